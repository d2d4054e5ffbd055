/*
 * Picks out, among a directory's files, those that belong to the GenLogFile given to it.
 */
package com.lanvadex.generator.app;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of one log: name.ext and name_N.ext, where N is a number.
 */
public class LogFileFilter implements FilenameFilter
{
	private GenLogFile mLog = null;

	public LogFileFilter(GenLogFile aLog)
	{
		mLog = aLog;
	}

	public boolean accept(File aDirectory, String aName)
	{
		String aBase = mLog.getName();
		String anExtension = mLog.getExtension();

		if (aName.equals(aBase + anExtension)) return true;

		if ((aName.startsWith(aBase + "_") == false) || (aName.endsWith(anExtension) == false)) return false;

		// The index is the text between the underscore and the extension, e.g. "GenCache_12.log"
		// with name "GenCache" and extension ".log" gives "12"; "GenCache_.log" gives "" and is
		// rejected.
		String anIndex = aName.substring(aBase.length() + 1, aName.length() - anExtension.length());
		if (anIndex.length() == 0) return false;
		for (int i = 0; i < anIndex.length(); i++)
		{
			if (Character.isDigit(anIndex.charAt(i)) == false) return false;
		}
		return true;
	}
}
