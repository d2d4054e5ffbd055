package com.lanvadex.generator.platform;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;

/**
 * This class encapsulates all the mac platform specific code. It insulates
 * all the Generator runtime so that cross platform issues are less of a hassel.
 */
public class Mac
{
	/**
	 * A single shared instance exists only when os.name is "Mac OS"; on any other system it stays
	 * null.
	 */
	private static Mac macStuff= null;
	private static boolean initialized= false;
	/**
	 * Returns the shared instance. If we're on a Mac, this will eventually
     * create one of these classes and leave it around, otherwise null.
	 * PEOPLE SHOULD NEVER CREATE INSTANCES OF THIS OBJECT DIRECTLY!
	 */
    public static synchronized Mac getMac()
    {
	    // os.name is checked once. The result, including null, is returned from the cache on every
	    // later call.
	    if (!initialized)
	    {
		    String osName= System.getProperty("os.name");
		    // The name must match exactly, ignoring case, so a longer name such as "Mac OS X" gets
		    // null.
		    if ((osName != null) && osName.equalsIgnoreCase("Mac OS"))
		    {
			    // only Macs get this!
			    macStuff= new Mac();
		    }
		    initialized= true;
	    }

	    return macStuff;
    }

    /**
     * Sets the MacOS file type and creator on the passed filespec.
     */
    public void setTypeAndCreator(File pAFile, String pAFileTypeStr, String pACreatorStr)
    {
        MRJOSType mrjType= new MRJOSType(pAFileTypeStr);
        MRJOSType mrjAppl= new MRJOSType(pACreatorStr);

		try{
		    // Any exception from this call is ignored, so the caller cannot tell whether the type
		    // and creator were set.
		    MRJFileUtils.setFileTypeAndCreator(pAFile, mrjType, mrjAppl);
		}
        catch (Exception tempE)
        { }
    }


    /**
     * Returns true if the character is a hex digit (0-9, A-F, a-f)
     */
    private boolean IsHexChar(char pCurrentChar)
    {
        // Both cases are accepted: makeJavaPretty writes lowercase digits, as in "%5b".
        if (
                ( ((pCurrentChar >= '0') && ('9' >= pCurrentChar)) ||
                ((pCurrentChar >= 'A') && ('F' >= pCurrentChar)) ||
                ((pCurrentChar >= 'a') && ('f' >= pCurrentChar)) )
           )
        {
            return true;
        }

        return false;
    }


    /**
     * Removes character encodings from the string. Note that this only
     * handles '%' encoding! Mac specific method!
     * @param pJavaStr path with encodings as '%'
     * @return path with % decoded and / seperators converted to MacOS ':' seperators,
     *         or null on failure
     */

    public String makeSystemPretty(String pJavaStr)
    {
        try
        {
            StringBuffer lNewString= new StringBuffer(16);
            int lCount= pJavaStr.length();
            for (int lIndex= 0; lIndex < lCount; lIndex++)
            {
                char lCurrentChar= pJavaStr.charAt(lIndex);

                switch (lCurrentChar)
                {
                    case '%':
                        // '%' is decoded only when two hex digits follow it. For example, "a%20b"
                        // gives "a b", while "a%2" is left as is.
                        if (((lIndex+2) < lCount) && IsHexChar(pJavaStr.charAt(lIndex+1)) &&
                                        IsHexChar(pJavaStr.charAt(lIndex+2)))
                        {
	                        try
            	            {
								lNewString.append((char)Integer.parseInt(pJavaStr.substring(lIndex+1,lIndex+3), 16));
                        		// Skips the two hex digits that were just consumed.
                        		lIndex= lIndex+2;
                            }
				            catch (NumberFormatException nfe)
                        	{
            	                throw new IllegalArgumentException();
        	                }
                        }
                        else
                        {
                            lNewString.append(lCurrentChar);
                        }
                        break;

                    default:
                        lNewString.append(lCurrentChar);
                }
            }

            String lTemp= lNewString.toString();
            // One leading '/' is dropped, then every remaining '/' becomes ':'. "/Disk/a%20b"
            // gives "Disk:a b".
            if (lTemp.startsWith("/"))
                lTemp= lTemp.substring(1);
            return lTemp.replace('/', ':');
        }
        catch (Exception tempE)
        {
            // Any failure, including a null path, gives null.
            return null;
        }
    }



    /**
     * Adds character encodings to the string. Thius code only
     * handles '%' encoding, but its much more complex than that!
     * Mac specific method!
     * @param pSystemStr MacOS path
     * @return path with special characters % encoded and : seperators converted
     *         to Java '/' seperators, or null on failure
     */
    public String makeJavaPretty(String pSystemStr)
    {
        try
        {
            int lCount= pSystemStr.length();
            String lNewString= new String();
            for (int lIndex= 0; lIndex < lCount; lIndex++)
            {
                char lCurrentChar= pSystemStr.charAt(lIndex);

                switch (lCurrentChar)
                {
                    case ':':
                        // ':' becomes '/' and a leading '/' is added when missing. "Disk:a b"
                        // gives "/Disk/a%20b".
                        lNewString+= "/";
                        break;

                    case ' ':
                    case '[':
                    case ']':
                    case '<':
                    case '>':
                    case '`':
                    case '^':
                    case '{':
                    case '}':
                    case '|':
                    case '\\':
                    case '\"':
                        // The hex digits are lowercase; '[' gives "%5b". A literal '%' is not
                        // encoded.
                        lNewString= lNewString + "%" + Integer.toHexString(lCurrentChar);
                        break;

                    default:
                        lNewString= lNewString + lCurrentChar;
                }
            }

            // if it doesn't start with '/', why not fix that?
            return lNewString.startsWith("/") ? lNewString : "/" + lNewString;
        }
        catch (Exception tempE)
        {
            return null;
        }
    }
}
