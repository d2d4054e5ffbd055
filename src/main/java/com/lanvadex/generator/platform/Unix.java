package com.lanvadex.generator.platform;

/**
 * This class encapsulates all the Unix platform specific code. It insulates
 * all the Generator runtime so that cross platform issues are less of a hassel.
 */
public class Unix {
    /**
     * A single shared instance is created only for the four os.name values below; on any other
     * system it stays null.
     */
    private static Unix unixStuff = null;
    private static boolean initialized = false;
	/**
	 * Returns the shared instance. If we're on a Unix platform, this will eventually
     * create one of these classes and leave it around, otherwise null.
	 * PEOPLE SHOULD NEVER CREATE INSTANCES OF THIS OBJECT DIRECTLY!
	 */
    public static synchronized Unix getUnix() {
	    // The check runs once, and later calls return the cached result, including null.
	    if (!initialized) {
		    String osName = System.getProperty("os.name");
		    // Names must match exactly, ignoring case. Any other name gets null.
		    if (osName != null && (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS") || osName.equalsIgnoreCase("Linux") || osName.equalsIgnoreCase("AIX"))) {
			    // only Unixies get this!
			    unixStuff = new Unix();
		    }
		    initialized = true;
	    }

	    return unixStuff;
    }

    /**
     * Placeholder for Unix specific calls; currently does nothing.
     */
    public void unixSpecficCall() {
    }
}
