/*
 * Stand-in for the native generator engine: a context, the name -> value pairs that replace
 * {name} in a movie's text, looked up here first and then in the parent contexts.
 */
package com.lanvadex.generator.api;

import java.util.Hashtable;

public class Context extends GenObject
{
	private Hashtable mValues = new Hashtable();
	private Context mParent;

	public void setValue(String name, String value)
	{
		mValues.put(name, value);
	}

	public void setParent(Context parent)
	{
		mParent = parent;
	}

	/**
	 * Replaces each {name} with its value. An unknown name is left as it stands.
	 */
	public String apply(String text)
	{
		StringBuffer result = new StringBuffer();
		int start = 0;
		int open;
		while ((open = text.indexOf('{', start)) >= 0)
		{
			int close = text.indexOf('}', open + 1);
			if (close < 0)
				break;
			String value = getValue(text.substring(open + 1, close));
			result.append(text.substring(start, open));
			if (value != null)
			{
				result.append(value);
				start = close + 1;
			}
			else
			{
				result.append('{');
				start = open + 1;
			}
		}
		result.append(text.substring(start));
		return result.toString();
	}

	private String getValue(String name)
	{
		String value = (String)mValues.get(name);
		if (value == null && mParent != null)
			value = mParent.getValue(name);
		return value;
	}

	public void release()
	{
		mValues.clear();
		mParent = null;
	}
}
