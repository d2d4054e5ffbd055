package com.lanvadex.generator.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 *  General Purpose Generator Utillities (not sample specific)
 *  @exclude
 */

public class GenUtils
{

	// ---- private
	/**
	 * Gets the java version as a string
	 */
	private static String version = null;

	/**
	 * gets and updates the version
	 */
	static
    {
		// Runs once at class load, so every public method below can rely on version being set.
		getJavaVersionProp();
	}


	// public methods...

	/**
	 * Gets the java version as a float value
	 */
	public static float getJavaVersion()
    {
		// Parses the three-character form kept by getJavaVersionProp, e.g. "1.8" gives 1.8f and
		// "11." gives 11.0f.
		return Float.valueOf(version).floatValue();
	}

	/**
	 * Gets the java version as a string
	 */
	public static String getJavaVersionString()
    {
		return version;
	}

	/**
	 * Determines whether the local java version is 1.2 or later
	 */
	public static boolean isJava2()
    {
		if (getJavaVersion() >= 1.20)
        {
			return true;
		}

		return false;
	}

	/**
	 * Determine the java version once and cache
	 */
	private static void getJavaVersionProp()
    {
		if (version == null)
        {
			version = System.getProperty("java.version");
			// Keeps at most three characters, e.g. "1.8.0_292" becomes "1.8" and "11.0.2" becomes
			// "11.", so the value parses as a float.
			version = version.substring(0, Math.min(3, version.length()));
		}
	}

	/**
	 * Converts the hashtable to a vector
	 */
	public static Vector hashtableToVector (Hashtable hashtable) 
	{
		// Null in gives null out; only the values are copied, in the hashtable's enumeration
		// order, and the keys are dropped.
		if (hashtable == null)
			return null;
		else
		{  				
		   int size = hashtable.size();
		   Vector vect = new Vector(size);
	       Enumeration objs = hashtable.elements();
		   while (objs.hasMoreElements() )
				vect.addElement(objs.nextElement());
			
			return vect;
		}
	}

	/**
	 * Creates a temp file, safe for use with java 1.1.x
	 */
	public static File createTempFile(String prefix, String suffix, File folder) throws IOException
    {
		File result = null;

		if (isJava2())
        {
			result = File.createTempFile(prefix, suffix, folder);
		}
		else
        {
			// Before 1.2 this falls back to counter-based naming in the given folder.
			result = sun_createTempFile(prefix, suffix, folder);
		}

		return result;
	}

	/**
	 * Creates a new file, safe for use with java 1.1.x
	 */
	public static boolean createNewFile(File file) throws IOException
    {
		boolean result = false;

		if (isJava2())
        {
			result = file.createNewFile();
		}
		else
        {
			result = sun_createNewFile(file);
		}

		return result;
	}

	/**
	 * Get's the parent file form a given file, safe for use with java 1.1.x
	 */
	public static File getParentFile(File f)
    {
		File result = null;

		if (isJava2())
        {
			result = f.getParentFile();
		}
		else
        {
			// getParent returns null when the path has no parent, and the result then stays null.
			String parent = f.getParent();
			if (parent != null)
            {
				result = new File(parent);
			}
		}
		return result;
	}

	/**
	 * Makes a file array from an array of file names
	 */
	public static File[] makeFileArray(File parent, String[] fileNames)
    {
		File result[] = null;
		// Gives null, not an empty array, when there are no names or no parent.
		if (fileNames != null && fileNames.length != 0 && parent != null)
        {
			result = new File[fileNames.length];
			for (int i = 0; i < fileNames.length; i++)
            {
				result[i] = new File(parent, fileNames[i]);
			}
		}
		return result;
	}

	/**
	 * replaces the oldCharValue with new newCharValue from a string
	 */
	public static String replace(String s, String oldCharValue, char newCharValue)
    {
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		int start = 0;
		while (index >= 0)
        {
			int oldLength;
			oldLength = oldCharValue.length();

			// Every occurrence becomes one character, e.g. replace("a--b--c", "--", '+') gives
			// "a+b+c".
			index = s.indexOf(oldCharValue, start);
			if (index < 0)
            {
				break;
			}
			buffer.append(s.substring(start, index));
			buffer.append(newCharValue);
			// Searching resumes after the match, so overlaps are not replaced: "aaa" with "aa"
			// gives "+a".
			start = index + oldLength;
		}
		// Appends the tail after the last match, or the whole string when nothing matched.
		buffer.append(s.substring(start, s.length()));

		return buffer.toString();
	}

	// protected methods...
	/**
	 * Creates new file exclusively, safe for use when using java 1.1.x
	 */
	private static boolean sun_createNewFile(File file) throws IOException
    {
		// The write permission is checked before the existence test, so a denied path throws
		// SecurityException.
		SecurityManager manager = System.getSecurityManager();
		if (manager != null)
			manager.checkWrite(file.getPath());

		return createFileExclusively(file);

	}

	/**
	 * Creates temp file, safe for use when using java 1.1.x
	 */
	public static File sun_createTempFile(String prefix, String suffix, File tmpDir)
    throws IOException
    {
		// Null and too-short prefixes are rejected the same way File.createTempFile rejects them.
		if (prefix == null)
        {
			throw new NullPointerException();
		}
		if (prefix.length() < 3)
        {
			throw new IllegalArgumentException("Prefix string too short");
		}

		if (suffix == null)
        {
			// A null suffix defaults to ".tmp".
			suffix = ".tmp";
		}

		// The lock guards counter and the name check, so two threads can't be handed the same
		// name.
		synchronized (tmpFileLock) // don't allow other instances of this method to execute 
        
		{
			// A null directory is rejected here; no default temp directory is used.
			if (tmpDir == null)
            {
				throw new IllegalArgumentException("directory is null");
			}
			SecurityManager manager = System.getSecurityManager();
			File result;
			// New names are tried until one passes sun_checkAndCreate.
			do 
            {
				result = sun_generateFile(prefix, suffix, tmpDir);
			}
			while (!sun_checkAndCreate(result.getPath(), manager));
			return result;
		}
	}

	private static final Object tmpFileLock = new Object();

	/**
	 * -1 means the counter has not been seeded yet.
	 */
	private static int counter = -1;

	private static File sun_generateFile(String prefix, String suffix, File dir)
    throws IOException
    {
		if (counter == -1)
        {
			// The seed falls in 0..65535, and names then count up from it: seed 4000 gives prefix
			// + "4001" + suffix first.
			counter = new Random().nextInt() & 65535;
		}
		counter++;
		return new File(dir, prefix + Integer.toString(counter) + suffix);
	}

	private static boolean sun_checkAndCreate(String filename, SecurityManager manager)
    throws IOException
    {
		if (manager != null)
			try 
            {
				manager.checkWrite(filename);
			}
			catch (SecurityException se)
            {
				// Rethrown with a generic message, so the path is not exposed.
				throw new SecurityException("Unable to create temporary file");
			}

		return createFileExclusively(filename);
	}

	private static boolean createFileExclusively(File fullPathName)
    {
		if (fullPathName.exists())
        {
			return false;
		}

		return true;
	
    }

	private static boolean createFileExclusively(String fullPathName)
    {
		if (fullPathName == null)
        {
			throw new SecurityException("Unable to create temporary file");
		}
		return createFileExclusively(new File(fullPathName));
	}

	/**
	 * to URL, safe for use when using java 1.1.x
	 */
	public static URL toURL(File file) throws MalformedURLException
    {
		String path = file.getAbsolutePath();

		// Separators become '/', e.g. "C:\dir\a.txt" becomes "/C:/dir/a.txt".
		if (File.separatorChar != '/')
        {
			path = path.replace(File.separatorChar, '/');
		}
		if (!path.startsWith("/"))
        {
			path = "/" + path;
		}
		// Directories get a trailing '/' so relative URLs resolve inside them; isDirectory queries
		// the file system.
		if (!path.endsWith("/") && file.isDirectory())
        {
			path = path + "/";
		}
		// Builds a file URL with an empty host, e.g. file:/C:/dir/a.txt.
		return new URL("file", "", path);
	}

}
