/*
 * Stand-in for the native generator engine: the licence (serial number). The engine keeps each
 * licence behind an int handle (its peer) that another Serial can attach to. This stand-in can
 * verify no licence: it is always limited, and flush never reports a valid one.
 */
package com.lanvadex.generator.api;

import java.util.Hashtable;

public class Serial extends GenObject
{
	private static Hashtable sPeers = new Hashtable();
	private static int sNextPeer = 1;

	private int mPeer;

	public Serial()
	{
		synchronized (sPeers)
		{
			mPeer = sNextPeer++;
			sPeers.put(Integer.valueOf(mPeer), new Hashtable());
		}
	}

	/**
	 * The values of the licence this Serial is attached to; an empty table when it is attached
	 * to none.
	 */
	private Hashtable values()
	{
		Hashtable values = (Hashtable)sPeers.get(Integer.valueOf(mPeer));
		return (values != null) ? values : new Hashtable();
	}

	private void setValue(String name, String value)
	{
		if (value == null)
			values().remove(name);
		else
			values().put(name, value);
	}

	public void setFirstName(String name) { setValue("FirstName", name); }

	public void setMiddleName(String name) { setValue("MiddleName", name); }

	public void setLastName(String name) { setValue("LastName", name); }

	public void setOrganization(String name) { setValue("Organization", name); }

	public void setServerNumber(String number) { setValue("ServerNumber", number); }

	public String getServerNumber() { return (String)values().get("ServerNumber"); }

	public void setPublished(boolean published) { values().put("Published", Boolean.valueOf(published)); }

	public boolean getLimited()
	{
		return true;
	}

	/**
	 * 3: unregistered (no server number, the caller stamps the logo), 2: invalid (a server
	 * number this stand-in cannot verify). Never 0 (valid) or 1 (expired).
	 */
	public int flush(boolean preview)
	{
		String number = getServerNumber();
		return (number == null || number.length() == 0) ? 3 : 2;
	}

	public int getPeer()
	{
		return mPeer;
	}

	public void setPeer(int peer)
	{
		mPeer = peer;
	}

	public void release()
	{
		sPeers.remove(Integer.valueOf(mPeer));
		mPeer = 0;
	}
}
