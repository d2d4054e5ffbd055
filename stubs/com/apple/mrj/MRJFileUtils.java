/*
 * Stand-in for Apple's MRJ toolkit (classic Mac OS only): this system has no Mac file types.
 */
package com.apple.mrj;

import java.io.File;
import java.io.IOException;

public class MRJFileUtils
{
	public static void setFileTypeAndCreator(File file, MRJOSType type, MRJOSType creator) throws IOException
	{
		throw new IOException("no Mac file types on this system");
	}
}
