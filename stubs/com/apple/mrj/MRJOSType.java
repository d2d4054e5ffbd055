/*
 * Stand-in for Apple's MRJ toolkit (classic Mac OS only): a Mac OS file type or creator code.
 */
package com.apple.mrj;

public class MRJOSType
{
	private String mCode;

	/**
	 * Keeps the first four characters, padded with spaces.
	 */
	public MRJOSType(String code)
	{
		mCode = (code + "    ").substring(0, 4);
	}

	public String toString()
	{
		return mCode;
	}
}
