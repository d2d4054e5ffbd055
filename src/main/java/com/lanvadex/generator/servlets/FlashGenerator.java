package com.lanvadex.generator.servlets;

import com.lanvadex.generator.api.Buffer;
import com.lanvadex.generator.api.GifBuilder;
import com.lanvadex.generator.api.JPEGBuilder;
import com.lanvadex.generator.api.PngBuilder;
import com.lanvadex.generator.api.Serial;
import com.lanvadex.generator.app.CacheManager;
import com.lanvadex.generator.app.CacheProperties;
import com.lanvadex.generator.app.FlashCommandLog;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.GenLog;
import com.lanvadex.generator.platform.Mac;
import com.lanvadex.generator.platform.Unix;
import com.lanvadex.generator.utils.GenReportFrame;
import com.lanvadex.generator.utils.GenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a Java Servlet implementation of the Flash Generator.
 */
public class FlashGenerator extends HttpServlet implements FlashCommandLog {


protected static int	waitCount = 0;
/**
 * This initial value is replaced at first init, with 1 in limited mode and maxThreads otherwise.
 * The count only changes through take and release.
 */
protected static int	semaCount = 20;
protected boolean		m_adminLogging = true;
protected int			admin_maxThreads = 0;
protected int			admin_averageThreads = 0;
protected int			admin_currentRequests = 0;
protected int 			admin_getRequests = 0;
protected int 			admin_getReleases = 0;
protected long			admin_nSWFRequests = 0;
protected long			admin_nSWFAveSize = 0L;
protected long			admin_nSWFMinSize = -1L;
protected long			admin_nSWFMaxSize = 0L;
protected long			admin_nSWFMinReqTime = 0L;
protected long			admin_nSWFAveReqTime = 0L;
protected long			admin_nSWFMaxReqTime = 0L;

/**
 * Message resources.
 */
protected ResourceBundle	resources;

/**
 * Installation path.
 */
protected String	installPath = null;

protected static String	cacheDirective = "private";	// Cache directive to be used in response HTTP header for Cache-Control
protected static String cachePragma = "no-cache";	// Cache pragma to be used in response HTTP header for Pragma
protected static long cacheExpires = 0;				// Cache expires time (milliseconds) to be used in response HTTP header for Expires
protected static long cacheLastModified = 0;		// Allows modification of Latest time to be added to requested last modified time
protected static int  cacheMSoftSSLFix = 0;			// flag for disabling cache headers for Microsoft IIS/SSL bug
protected static boolean gifAltHeader = false;
/**
 * 300 * 1000 ms is 5 minutes. It is used only when gifAltHeader is true.
 */
protected static long gifCacheExpires = 300 * 1000;	// Cache expires time (milliseconds) to be used in response HTTP header for Expires
protected static long gifCacheLastModified = 0;

String	extFontLocation = null;

// Request types
public static final int	TYPE_UNKNOWN = 0;
public static final int	TYPE_SWF = 1;
public static final int	TYPE_GIF = 2;
public static final int TYPE_JPG = 3;
public static final int TYPE_PNG = 4;
public static final int TYPE_XGIF = 5;
public static final int TYPE_ADMIN = 6;
public static final int TYPE_QTM = 7;

/**
 * Generator caches.
 */
protected static CacheManager	cacheMgr = null;
protected CacheProperties cacheProps = null;

/**
 * Generator properties.
 */
protected static int	maxThreads = 20;
/**
 * Milliseconds for each wait for a generation slot.
 */
protected static int	timeout = 1000;
protected static int	loggingLevel = 1;
/**
 * The largest number of tickets that may already be outstanding when a new ticket is issued in
 * limited mode.
 */
protected static int	ticketQueueSize = 5;
protected static long	jobCountSinceLastGC = 0;
/**
 * A value of 0 disables the periodic collection in cleanUpMemory.
 */
protected static long	garbageCollectAfterJobCount = 0;
protected static boolean forceFinalizers = false;
protected static boolean forceGarbageCollection = false;

protected static boolean initialized = false;
protected static boolean publishSerialNum = true;
protected static Serial serial = null;

private final int kMinimumThreads = 5;
private final int kMaximumThreads = 1000;
private final boolean kCheckSerial = false;
private final int kDisabledThreads = 1;
private static boolean extendedDataSourceEnabled = false;
private static boolean parseAdminArgs = false;
private static boolean limitedVersion = false;

// Request count and timing info.
protected static int	swfCnt = 0;
protected static long	swfTotSize = 0L;
protected static long	swfTotTime = 0L;
protected static long	swfMaxSize = 0L;
protected static long	swfMaxTime = 0L;

protected static int	gifCnt = 0;
protected static long	gifTotSize = 0L;
protected static long	gifTotTime = 0L;
protected static long	gifMaxSize = 0L;
protected static long	gifMaxTime = 0L;

protected static int	xgifCnt = 0;
protected static long	xgifTotSize = 0L;
protected static long	xgifTotTime = 0L;
protected static long	xgifMaxSize = 0L;
protected static long	xgifMaxTime = 0L;

protected static int	jpegCnt = 0;
protected static long	jpegTotSize = 0L;
protected static long	jpegTotTime = 0L;
protected static long	jpegMaxSize = 0L;
protected static long	jpegMaxTime = 0L;

protected static int	pngCnt = 0;
protected static long	pngTotSize = 0L;
protected static long	pngTotTime = 0L;
protected static long	pngMaxSize = 0L;
protected static long	pngMaxTime = 0L;

protected static int qtmCnt = 0;
protected static long qtmTotSize = 0;
protected static long qtmTotTime = 0;
protected static long qtmMaxSize = 0;
protected static long qtmMaxTime = 0;

protected static long	totalJobCount = 0;
protected static int	maxSimultaneousRequests = 0;
protected static String	startupTime = null;
protected static long	statStartTime = 0;
private static GenReportFrame statLogValues = null;
protected static int	currentJobCount = 0;
protected static boolean requestLock = false; // disable servlet requests  (for admin use)
private static boolean adminInitialized = false;
private static boolean disableStats = false;

private static int instanceCount = 0;

private static long ticketCounter;					// Ticket counter for FIFO creation
private static long currentTicket;					// Current ticket for handing out ticket numbers (increased when
														//   giving out last available thread)
private static Object wait_mutex; 					// Sync object for synchronizing waiting threads
private static Object ticket_mutex;					// Sync object for synchronizing ticket counters, cannot be same
														//   object as used for wait otherwise deadlock can occur
private static int   memCount = 0;
private static int   reqCount = 0;
private static GenLog	memUsedLog = null;
private static GenLog	memTotalLog = null;

private static Runtime rt = null;

private static boolean mTweakJOS = false;

public static final String STATS_FILE_NAME = "GenStats.log";
/**
 * 86400000 ms is 24 * 60 * 60 * 1000. The reportday property can shorten it.
 */
private static long mOneDay = 86400000;

private static boolean useServletContextPath = false;

/**
 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
 */
public void init(ServletConfig config) throws ServletException {
	// The install path, cache manager and thread slots are kept in static fields and set up only
	// by the first init. Later instances reuse them.
	super.init(config);

	// Set install path if provided.
	if (!initialized) {
		// Install path lookup order: the InstallPath init parameter, then the system property,
		// then a path set earlier with setInstallPath, and finally "/".
		String tmp = config.getInitParameter("InstallPath");
		if (tmp == null)
			tmp = System.getProperty("com.lanvadex.generator.installpath");
		if (tmp == null) {
			if (installPath == null) {
				tmp = "/";
			} else {
				tmp = installPath;
			}
			config.getServletContext().log("Flash Generator: Install path not found, using default: " + tmp);
		}

		// initialize extendedDataSourceEnabled flag
		extendedDataSourceEnabled = false;
		// The init parameter wins over the system property. A true value in generator.properties
		// can still switch the flag on later, but never off.
		String extDataSource = config.getInitParameter("extDataSource");
		if (extDataSource == null)
			extDataSource = System.getProperty("com.lanvadex.generator.extdatasource");
		if (extDataSource != null && extDataSource.equalsIgnoreCase("true")) {
			extendedDataSourceEnabled = true;
		}

		// initialize statistics logging
		String  tmpStats = System.getProperty("com.lanvadex.generator.nostats");
		if ((tmpStats != null) && tmpStats.equalsIgnoreCase("true")) {
			disableStats = true;
		}
		
		// initialize parse arguments for admin pages
		parseAdminArgs = false;
		String adminArgs = config.getInitParameter("parseAdminArgs");
		if (adminArgs == null)
			adminArgs = System.getProperty("com.lanvadex.generator.parseAdminArgs");
		if (adminArgs != null && adminArgs.equalsIgnoreCase("true")) {
			parseAdminArgs = true;
		}

		// set install path property
		System.getProperties().put("com.lanvadex.generator.installpath", tmp);
	}

	// Initialize resources.
	initResources();

	// Initialize properties.
	initProperties();
	
	// Enable Japanese parameter conversion on these platforms.
	Hashtable  properties = System.getProperties();
	// On these platforms, getRequestParameters re-decodes parameters sent by Japanese-language
	// Windows browsers.
	String  osname = (String)properties.get("os.name");
	mTweakJOS = ((osname.indexOf("SunOS") != -1) ||
				(osname.indexOf("Linux") != -1) ||
				(osname.indexOf("AIX") != -1));

	// Change the day to sec, min, or hour for debugging.
	String reportDay = (String)properties.get("com.lanvadex.generator.reportday");
	// The reportday property shortens the stats reporting period for debugging: "sec" gives 1000
	// ms, "min" 60000, "hour" 3600000, "day" 86400000. Any other value keeps the current period.
	if (null != reportDay) {
		logMessage("reportDay = " + reportDay);
		if (reportDay.equalsIgnoreCase("sec")) {
			mOneDay = 1000;
		} else if (reportDay.equalsIgnoreCase("min")) {
			mOneDay = 60000;
		} else if (reportDay.equalsIgnoreCase("hour")) {
			mOneDay = 60000 * 60;
		} else if (reportDay.equalsIgnoreCase("day")) {
			mOneDay = 60000 * 60 * 24;
		}
	}

	// Initialize serialization resources.
	initSerialization();
		
	// Initialize caches.
	initCaches();

	// initProperties must already have run, since semaCount is taken from the maxThreads it read.
	if (!initialized) {
		// this is the first connection.
		if (limitedVersion) {
			// The FIFO mutexes are only created in limited mode; takeFIFO falls back to take(int)
			// when they are null.
			semaCount = 1;		// set to just one thread for limited version
			
			wait_mutex = new Object();
			ticket_mutex = new Object();
		} else {
			semaCount = getMaxThreads();
		}

		waitCount = 0;
	}

	extFontLocation = getExternalFontPath();

	// Set only after the one-time setup above, so that instances created later skip it.
	initialized = true;

	// Inidicate initialization.
	logMessage(getResString("ServletInit"));

	// Starts a new stats reporting period. The cumulative counters are reset only the first time.
	initAdminVariables();
}


/**
 * @see javax.servlet.Servlet#destroy()
 */
public void destroy() {
	// Dispose of cache resources.
	if (cacheMgr != null) {
		// Cleared after disposal; request handlers read cacheMgr without a null check.
		cacheMgr.dispose();
		cacheMgr = null;
	}
	// Write out stat values.
	logStats();

	// Indicate destruction.
	logMessage(getResString("ServletDestroy"));

	// Call super class.
	super.destroy();
}


/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

/**
 * This method sets the Generator installation path. This path can be used to
 * locate the generator.properties file, log files, etc.
 *
 * @param	path	Installation path.
 *
 * @see	#getInstallPath
 */
public void setInstallPath(String path)
{
	this.installPath = path;
	// A null path clears the field but leaves the system property unchanged.
	if (path != null) {
		System.getProperties().put("com.lanvadex.generator.installpath", path);
	}
}


/**
 * This method gets the Generator installation path. This path can be used to
 * locate the generator.properties, log files, etc.
 *
 * @return	Installation path.
 *
 * @see	#setInstallPath
 */
public String getInstallPath() {
	return installPath;
}


/**
 * This method returns the path where fonts used for external fonts reside.
 *
 * @return	external font location string.
 */
public String getExternalFontPath() {
	return getSystemProperty("com.lanvadex.generator.fontpath");
}


/**
 * This method sets the path where fonts used for external fonts reside.
 *
 * @param  location  new external font location string.
 */
public void setExternalFontPath(String location) {
	extFontLocation = location;
	// A null location removes the system property.
	setSystemProperty("com.lanvadex.generator.fontpath", location);
}


/**
 * This method returns information about the Generator Servlet.
 *
 * @return	The Flash Generator description as a string.
 */
public String getServletInfo() {
	return getResString("ServletFlashGenerator");
}

/**
 * This method returns the logging path string.
 *
 * @return	The Generator logging path.
 */
public String getLoggingPath()
{
	// The install path is followed by logs and Generator.log, for example "/opt/gen" becomes
	// "/opt/gen/logs/Generator.log".
	String	path = getSystemProperty("com.lanvadex.generator.installpath");
	String	sep = System.getProperty("file.separator");

	return path + sep + "logs" + sep + "Generator.log";
}


/**
 * This method returns the stats log path string.
 *
 * @return	The Generator stats log path.
 */
public String getStatsPath()
{
	String	path = getSystemProperty("com.lanvadex.generator.installpath");
	String  sep = System.getProperty("file.separator");

	return path + sep + "admin" + sep + STATS_FILE_NAME;
}


/**
 * This method returns a string containing the value of the "com.lanvadex.generator.<variable>"
 * property.
 *
 * @param	propName	The property name.
 *
 * @return	A string containing the property value.
 */
public String getSystemProperty(String propName) {
	// Keys are matched case-insensitively and the full prefix is added if missing, so "fontpath"
	// finds "com.lanvadex.generator.fontpath". The value is trimmed, and null is returned for a
	// null name or no match.
	String	propValue = null;

	if (propName == null)
		return propValue;

	Hashtable	sysProps = System.getProperties();

	if (sysProps == null)
		return propValue;
		
	if (!propName.startsWith("com.lanvadex.generator.")) {
		propName = "com.lanvadex.generator." + propName;
	}

	Enumeration keys = sysProps.keys();

	while (keys.hasMoreElements()) {
		String	key = (String)keys.nextElement();

		// If several keys differ only in case, the first one in enumeration order wins.
		if (key.equalsIgnoreCase(propName)) {
			propValue = (String)sysProps.get(key);
			if (propValue != null)
				propValue = propValue.trim();
			break;
		}
	}

	return propValue;
}


/**
 * This method sets a property value so that it can be retrieved via "getSystemProperty()".
 *	NOTE: Calling this method with a null value removes the system property.
 *
 * @param	propName	The property name.
 * @param	propValue	The property value.
 */
public void setSystemProperty(String propName, String propValue) {
	if (propName == null)
		return;

	Hashtable	sysProps = System.getProperties();

	if (sysProps == null)
		return;
		
	if (!propName.startsWith("com.lanvadex.generator.")) {
		propName = "com.lanvadex.generator." + propName;
	}

	Enumeration	keys = sysProps.keys();

	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();

		// An existing key keeps its original spelling and gets the trimmed value. A null value
		// removes that key.
		if (key.equalsIgnoreCase(propName)) {
			if (propValue != null)
				sysProps.put(key, propValue.trim());
			else
				sysProps.remove(key);
			return;
		}
	}

	// A new key is stored under the prefixed name with the value untrimmed. A null value with no
	// existing key changes nothing.
	if (propValue != null)
		sysProps.put(propName, propValue);

	return;
}


/**
 * This method returns the Generator's properties path string.
 *
 * @return	The Generator Properties Path.
 */
public String getPropertiesPath()
{
	String path = System.getProperty("com.lanvadex.generator.installpath");
	String sep = System.getProperty("file.separator");

	return path + sep + "properties" + sep + "generator.properties";
}


/**
 * This method returns the Generator's serialization path string.
 *
 * @return	The Generator serialization path.
 */
public String getSerializePath()
{
	String  path = System.getProperty("com.lanvadex.generator.installpath");
	String  sep = System.getProperty("file.separator");

	return path + sep + ".serialize";
}


/**
 * This method returns the Generator's server number string.
 *
 * @return	The Generator Server Number.
 */
public String getServerNumber() {
	if (serial != null)
		return serial.getServerNumber();
	return null;
}


/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

/**
 * This method initializes the Generator resources.
 */
protected void initResources() {
	resources = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",
										Locale.getDefault());
}


/**
 * This method loads the Generator's properties file.
 */

protected void initProperties() {
	// The file is read only by the first init. Values are trimmed, and keys are matched
	// case-insensitively.
	if (!initialized) {
		// Read Generator properties.
		Properties  properties = new Properties();

		if (loggingLevel >= 3) {
			log(getResString("Title") + " " + getResString("Version") + " " + " - " + getResString("BuildDate"));
		}

		// Read generator.properties file.
		try {
			FileInputStream fis = new FileInputStream(getPropertiesPath());
			properties.load(fis);
			fis.close();
		} catch (IOException e) {
			logMessage(getResString("ServletPropertyLoadError") + getPropertiesPath());
		}

		// Set the properties.
		cacheProps = new CacheProperties();
		Hashtable	sysProps = System.getProperties();
		Enumeration keys = properties.keys();

		while (keys.hasMoreElements()) 	{
			String key = (String)keys.nextElement();
			String value = ((String)properties.get(key)).trim();

			if (key.equalsIgnoreCase("com.lanvadex.generator.userclasspath")) {
				// Appended to the existing class path with the platform path separator, for
				// example "a.jar" plus ":" plus the value.
				sysProps.put("java.class.path", (String)sysProps.get("java.class.path") +
						sysProps.get("path.separator") + value);
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.garbageCollectAfterJobCount")) {
				try {
					garbageCollectAfterJobCount = new Long(value).longValue();
					logMessage("Setting garbageCollectAfterJobCount = " + value);
				}
				catch (NumberFormatException e) {
					logMessage("Invalid setting for garbageCollectAfterJobCount " + value);
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.loggingLevel")) {
				logMessage(getResString("ServletLogLevel") + value);

				// Get the logging level; notice default is 1
				loggingLevel = 1;
				// Starts from 1, and each line overrides the result only on a matching name or
				// digit. "Warnings" or "2" gives 2, while an unrecognised value such as "debug"
				// leaves 1.
				loggingLevel = (!value.equalsIgnoreCase("None") && !value.equals("0")) ? loggingLevel : 0;
				loggingLevel = (!value.equalsIgnoreCase("Errors") && !value.equals("1")) ? loggingLevel : 1;
				loggingLevel = (!value.equalsIgnoreCase("Warnings") && !value.equals("2")) ? loggingLevel : 2;
				loggingLevel = (!value.equalsIgnoreCase("Verbose") && !value.equals("3")) ? loggingLevel : 3;
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.cacheDirective")) {
				cacheDirective = value;
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.expires")) {
				try {
					cacheExpires = new Long(value).longValue();
					logMessage("Setting cache expires to " + value);
				}
				catch (NumberFormatException e) {
					logMessage("Invalid setting for cache Expires " + value);
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.gifAltHeader")) {
				gifAltHeader = value.equalsIgnoreCase("true");
				logMessage("Setting gif alternate header to " + gifAltHeader);
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.gifExpires")) {
				try {
					gifCacheExpires = new Long(value).longValue();
					logMessage("Setting gif cache expires to " + value);
				}
				catch (NumberFormatException e) {
					logMessage("Invalid setting for cache Expires " + value);
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.cachePragma")) {
				cachePragma = value;
				logMessage("Setting cache pragma to " + cachePragma);
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.cacheMSoftSSL")) {
				if (value.equalsIgnoreCase("true")) {
					cacheMSoftSSLFix = 1;
					logMessage("Enabling flag to disable HTTP cache settings.  This flag should be set when using IIS with");
					logMessage("the Secure Socket Layer in order to avoid the problem of IIS not putting the resulting SWF");
					logMessage("This was specifically to fix a bug in Micorsoft IIS.");
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.lastModified")) {
				try {
					cacheLastModified = new Long(value).longValue();
					logMessage("Setting last modified to " + value);
				}
				catch (NumberFormatException e) {
					logMessage("Invalid setting for last modified " + value);
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.gifLastModified")) {
				try {
					gifCacheLastModified = new Long(value).longValue();
					logMessage("Setting gif last modified to " + value);
				}
				catch (NumberFormatException e) {
					logMessage("Invalid setting for gif last modified " + value);
				}
			}
			else if (key.equalsIgnoreCase("com.lanvadex.generator.maxThreads")) {
				try {
					// Assigned directly, without the 5..1000 clamp that setMaxThreads applies.
					maxThreads = new Integer(value).intValue();
					logMessage(getResString("ServletMaxThreads") + value);
				} catch (NumberFormatException e) {
					logMessage(getResString("ServletInvalidMaxThreads") + value);
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.requestTimeout")) {
				try {
					// Milliseconds for each wait in take(). A value of 0 waits without limit.
					timeout = new Integer(value).intValue();
					logMessage(getResString("ServletTimeout") + value);
				} catch (NumberFormatException e) {
					logMessage(getResString("ServletInvalidTimeout") + value);
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.forceFinalizers")) {
				forceFinalizers = false;
				if (value.equalsIgnoreCase("true"))	{
					forceFinalizers = true;
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.forceGarbageCollection")) {
				forceGarbageCollection = false;
				if (value.equalsIgnoreCase("true"))	{
					forceGarbageCollection = true;
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.fontpath")) {
				// store the font path directly as a system property
				sysProps.put(key, value);
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.qastud")) {
				if (value.equalsIgnoreCase("jdoe")) {
					// disable serial number reporting
					publishSerialNum = false;

					if (serial != null) {
						serial.setPublished(false);
					}
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.nostats")) {
				if (value.equalsIgnoreCase("true")) {
					// disable statistics logging
					disableStats = true;
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.parseadminargs")) {
				if (value.equalsIgnoreCase("true")) {
					// parse arguments for admin pages
					parseAdminArgs = true;
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.extdatasource")) {
				if (value.equalsIgnoreCase("true")) {
					// initialize extendedDataSourceEnabled flag
					extendedDataSourceEnabled = true;
				}
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.realPathFromServletContext")) {
				// initialize useServletContextPath flag
				useServletContextPath = value.equalsIgnoreCase("true");
				logMessage("Setting realPathFromServletContext flag to: " + useServletContextPath);
			} else if (key.equalsIgnoreCase("com.lanvadex.generator.queueSize")) {
				try {
					int tmpQueueSize = new Integer(value).intValue();

					// Zero or negative sizes are refused, and the previous queue size is kept.
					if (tmpQueueSize > 0) {
						ticketQueueSize = tmpQueueSize;
						logMessage(getResString("ServletQueueSize") + value);
					} else {
						logMessage(getResString("ServletInvalidQueueSize") + value);
					}
				} catch (NumberFormatException e) {
					logMessage(getResString("ServletInvalidQueueSize") + value);
				}
			} else if (setCacheProperty(key, value)) {
				// Note: set the cache propery if found.
			} else {
				// Just tack any other variables into the system variables.
				sysProps.put(key, value);
			}
		}

		if (loggingLevel > 2) {
			Enumeration propKeys = sysProps.keys();

			while (propKeys.hasMoreElements()) {
				String key = (String ) propKeys.nextElement();
				// Never write the admin report key to the log.
				String shownValue = key.equalsIgnoreCase("com.lanvadex.generator.reportkey")
						? "****" : (String)sysProps.get(key);
				logMessage("System Property '" + key + "' = '" + shownValue + "'");
			}
		}
	}
}


/**
 * Returns false when there are no cache properties yet, so the caller can treat the key as a
 * system property instead.
 */
protected boolean setCacheProperty(String propName, String propValue) {
	if (cacheProps != null) {
		return cacheProps.set(propName,propValue);
	}
	return false;
}


protected String getCacheProperty(String propName) {
	if (cacheProps != null) {
		return cacheProps.toString(propName);
	}
	return null;
}


/**
 * This method gets the Generator serialization info.
 */
protected void initSerialization()
{
	// Built once per JVM. The .serialize file is read only on Unix, and a missing file leaves all
	// the name fields null.
	if (serial == null)
		{
		serial = new Serial();
		if (Unix.getUnix() != null)
			{
			Properties	properties = new Properties();

			// Read serialization properties file.
			try
				{
				FileInputStream fis = new FileInputStream(getSerializePath());
				properties.load(fis);
				fis.close();
				}
			catch (IOException e)
				{
				logMessage(getResString("ServletSerializeLoadError") + getSerializePath());
				}

			// Get and set properties.
			serial.setFirstName((String)properties.get("FirstName"));
			serial.setMiddleName((String)properties.get("MiddleName"));
			serial.setLastName((String)properties.get("LastName"));
			serial.setOrganization((String)properties.get("Organization"));
			serial.setServerNumber((String)properties.get("ServerNumber"));
			}

		// Applies a publish flag that initProperties may have cleared before the serial existed.
		serial.setPublished(publishSerialNum);
		
		// This flag decides between the FIFO and plain semaphore for every take() and release().
		limitedVersion = serial.getLimited();
		}
}


/**
 * This method initializes the Generator caches.
 */

protected void initCaches() {
	// Uses the cache settings read from generator.properties when there are any.
	if (!initialized) {
		if (cacheProps != null) {
			cacheMgr = new CacheManager(cacheProps);
		} else {
			cacheMgr = new CacheManager();
		}
	}
}

/**
 * Refreshes cacheProps from the manager on every call. Edits made to the returned object reach the
 * manager only through setCacheProperties or updateCacheProperties.
 */
public CacheProperties getCacheProperties(boolean forceCreate) {
        if (cacheMgr != null) {
                cacheProps = cacheMgr.getProperties();
        }

        if ((cacheProps == null) && forceCreate) {
                cacheProps = new CacheProperties();
        }

        return cacheProps;
}

public void setCacheProperties(CacheProperties props) {
        if ((cacheMgr != null) && (props != null)) {
                cacheMgr.setProperties(props);
        }
}

public void updateCacheProperties() {
        if ((cacheMgr != null) && (cacheProps != null)) {
                cacheMgr.setProperties(cacheProps);
        }
}

public void flushCaches() {
	if (cacheMgr != null) {
		cacheMgr.purgeCaches();
	}
}

public void logHitCounts() {
	if (cacheMgr != null) {
		cacheMgr.logHitCounts();
	}
}

/**
 * This method appends the specified message to the Generator's log file.
 *
 * @param	message	The message to append to the log file.
 */
protected synchronized void appendMessageToLogFile(String message) {
	// Opens, appends and closes the file on every call. The method is synchronized so lines from
	// concurrent requests in this instance do not interleave.
	try {
		Date date = new Date();
		String line = date.toString() + ": " + message + System.getProperty("line.separator", "\n");

		// Open the log file (read/write).
		RandomAccessFile	raf = new RandomAccessFile(new File(getLoggingPath()), "rw");

		// Write the message at the end of the file.
		try {
			raf.seek(raf.length());
			// Written with the platform default charset.
			raf.write(line.getBytes());
		} finally {
			raf.close();
		}
	} catch (IOException e) {
		// Indicate error in logging code.
		log(message);
	}
}


/**
 * This method appends the request URL and the specified messages to the Generator's log file.
 *
 * @param	requestUrl	The request URL.
 * @param	message	The messages to append to the log file.
 */
protected synchronized void appendMessagesToLogFile(String requestUrl, String message) {
	// An empty message skips the entry entirely, including the URL line. The message is written
	// without an added line separator.
	if (message.length() > 0) {
		try {
			Date date = new Date();
			requestUrl = date.toString() + ": " + requestUrl + System.getProperty("line.separator", "\n");

			// Open the log file (read/write).
			RandomAccessFile	raf = new RandomAccessFile(new File(getLoggingPath()), "rw");

			// Write the message at the end of the file.
			try {
				raf.seek(raf.length());
				raf.write(requestUrl.getBytes());
				raf.write(message.getBytes());
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			// Indicate error in logging code.
			log(message);
		}
	}
}


/**
 * This method extracts the request parameters.
 *
 * @param	request		The servlet request.
 *
 * @return	A vector containing arrays of name- and value-pairs.
 */
protected Vector getRequestParameters(HttpServletRequest request) {
	// Conversion is applied only on SunOS, Linux or AIX, and only for Windows user agents whose
	// accepted languages include "ja".
	boolean convertJapanese = false;
	if (mTweakJOS
		&& (null != request.getHeader("USER_AGENT"))
		&& (null != request.getHeader("ACCEPT_LANGUAGE"))
		&& (request.getHeader("USER_AGENT").indexOf("Win") != -1)
		&& (request.getHeader("ACCEPT_LANGUAGE").indexOf("ja") != -1)) {
		convertJapanese = true;
	}

	// Setup a storage vector for this request's parameters.
	// Note: Storage is an array of arrays of strings of
	//			two elements: name and value
	Vector	requestVector = new Vector(16, 16);

	Enumeration keys = request.getParameterNames();

	// Extract the parameters from the list.
	while (keys.hasMoreElements()) {
		String[] pair = new String[2];

		// Vector order follows the container's parameter name order.
		pair[0] = (String)keys.nextElement();
		pair[1] = "";

		// Extract this parameter's values.
		String[] values = request.getParameterValues(pair[0]);

		// Handle multiple values of duplicate parameters.
		for (int i = 0; i < values.length; i++) {
			if (i == 0) {
				pair[1] = values[i];
				if (convertJapanese) {
					try {
						// Convert to Japanese String from ISO-8859-1.
						pair[1] = new String(pair[1].getBytes("ISO-8859-1"),
											"JISAutoDetect");
					} catch (Exception ignore) {
					}
				}

			} else {
				// Repeated parameters are joined with single spaces; a=1&a=2 gives "1 2".
				pair[1] = pair[1] + " " + values[i];
			}
		}


		// Turns the two-character text sequences \r and \n into real CR and LF characters, for
		// example "a\nb" becomes two lines.
		pair[1] = GenUtils.replace(pair[1], "\\r", '\r');
		pair[1] = GenUtils.replace(pair[1], "\\n", '\n');

		requestVector.addElement(pair);
	}

	return requestVector;
}

/**
 * This method processes admin requests.
 *
 * @param	request		The servlet request.
 * @param	response	The servlet response.
 *
 * @return	true for admin requests, false otherwise.
 */
protected boolean processAdminRequest(HttpServletRequest request, HttpServletResponse response) {
	// All flags share one propName, so with several flag parameters the last one enumerated names
	// the property.
	int getPropFlag = 0;
	int setPropFlag = 0;
	int getSysPropFlag = 0;
	int setSysPropFlag = 0;
	int getCachePropFlag = 0;
	int setCachePropFlag = 0;
	String propName = null;
	String propValue = null;
	String reportKey = null;

	String[] values;

	Enumeration keys = request.getParameterNames();
	if (keys == null) {
		return false;
	}

	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();

		if (key.equalsIgnoreCase("setProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				setPropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("setSysProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				setSysPropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("setCacheProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				setCachePropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("getProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				getPropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("getSysProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				getSysPropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("getCacheProp")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propName = values[0];
				getCachePropFlag = 1;
			}
		} else if (key.equalsIgnoreCase("value")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				propValue = values[0];
			}
		} else if (key.equalsIgnoreCase("com.lanvadex.generator.reportkey")) {
			values = request.getParameterValues(key);
			if ((values != null) && (values.length > 0)) {
				reportKey = values[0];
			}
		}
	}

	// Check if this is an administrative request.
	boolean isAdminRequest = (getPropFlag != 0 || setPropFlag != 0 ||
								getSysPropFlag != 0 || setSysPropFlag != 0 ||
								getCachePropFlag != 0 || setCachePropFlag != 0);
	// Compared case-sensitively against the system property. If that property is unset, every
	// admin request is refused.
	boolean reportKeyOK = (reportKey != null && reportKey.equals(System.getProperty("com.lanvadex.generator.reportkey")));

	// A request with a refused key still counts as an admin request. doGet then returns without
	// generating anything.
	if (isAdminRequest && !reportKeyOK) logMessage(getResString("adminKeyError"));

	if (isAdminRequest && reportKeyOK) {
		// Perform administrative operation.
		String propInfo = null;

		// When more than one flag is set, the system and cache property operations take priority
		// over the named properties below.
		if (getSysPropFlag != 0) {
			propInfo = getSystemProperty(propName);
		} else if (setSysPropFlag != 0) {
			setSystemProperty(propName, propValue);
		} else if (getCachePropFlag != 0) {
			propInfo = getCacheProperty(propName);
		} else if (setCachePropFlag != 0) {
			// "all" pushes the whole current cacheProps object to the cache manager.
			if (propName.equalsIgnoreCase("all")) {
				updateCacheProperties();
			} else {
				setCacheProperty(propName, propValue);
			}
		} else if (propName.equalsIgnoreCase("logHitCounts")) {
			// Action names work with either getProp or setProp. Only loggingLevel, maxhreads and
			// timeout tell the two apart.
			logHitCounts();
		} else if (propName.equalsIgnoreCase("flushCaches")) {
			flushCaches();
		} else if (propName.equalsIgnoreCase("logstats")) {
			logStats();
		} else if (propName.equalsIgnoreCase("loggingLevel")) {
			if (getPropFlag != 0) {
				propInfo = Integer.toString(getLoggingLevel());
			} else if (propValue != null) {
				try {
					setLoggingLevel(Integer.parseInt(propValue));
				} catch (NumberFormatException nfe) { }
			}

		} else if (propName.equalsIgnoreCase("startupTime")) {
			propInfo = getStartupTime();
		} else if (propName.equalsIgnoreCase("extFontPath")) {
			propInfo = getExternalFontPath();
		} else if (propName.equalsIgnoreCase("serial")) {
			propInfo = Integer.toString(serial.getPeer());
		} else if (propName.equalsIgnoreCase("serverNumber")) {
			propInfo = getServerNumber();
		} else if (propName.equalsIgnoreCase("propPath")) {
			propInfo = getPropertiesPath();
		} else if (propName.equalsIgnoreCase("swfAvgSz")) {
			propInfo = Long.toString(getSwfAvgSize());
		} else if (propName.equalsIgnoreCase("swfMaxSz")) {
			propInfo = Long.toString(getSwfMaxSize());
		} else if (propName.equalsIgnoreCase("swfAvgTime")) {
			propInfo = Long.toString(getSwfAvgTime());
		} else if (propName.equalsIgnoreCase("swfMaxTime")) {
			propInfo = Long.toString(getSwfMaxTime());
		} else if (propName.equalsIgnoreCase("swfCnt")) {
			propInfo = Integer.toString(getSwfCnt());
		} else if (propName.equalsIgnoreCase("pngCnt")) {
			propInfo = Integer.toString(getPngCnt());
		} else if (propName.equalsIgnoreCase("gifCnt")) {
			propInfo = Integer.toString(getGifCnt());
		} else if (propName.equalsIgnoreCase("jpgCnt")) {
			propInfo = Integer.toString(getJpegCnt());
		} else if (propName.equalsIgnoreCase("qtmCnt")) {
			propInfo = Integer.toString(getQtmCnt());
		} else if (propName.equalsIgnoreCase("pngAvgSz")) {
			propInfo = Long.toString(getPngAvgSize());
		} else if (propName.equalsIgnoreCase("pngMaxSz")) {
			propInfo = Long.toString(getPngMaxSize());
		} else if (propName.equalsIgnoreCase("pngAvgTime")) {
			propInfo = Long.toString(getPngAvgTime());
		} else if (propName.equalsIgnoreCase("pngMaxTime")) {
			propInfo = Long.toString(getPngMaxTime());
		} else if (propName.equalsIgnoreCase("jpgAvgSz")) {
			propInfo = Long.toString(getJpegAvgSize());
		} else if (propName.equalsIgnoreCase("jpgMaxSz")) {
			propInfo = Long.toString(getJpegMaxSize());
		} else if (propName.equalsIgnoreCase("jpgAvgTime")) {
			propInfo = Long.toString(getJpegAvgTime());
		} else if (propName.equalsIgnoreCase("jpgMaxTime")) {
			propInfo = Long.toString(getJpegMaxTime());
		} else if (propName.equalsIgnoreCase("gifAvgSz")) {
			propInfo = Long.toString(getGifAvgSize());
		} else if (propName.equalsIgnoreCase("gifMaxSz")) {
			propInfo = Long.toString(getGifMaxSize());
		} else if (propName.equalsIgnoreCase("gifAvgTime")) {
			propInfo = Long.toString(getGifAvgTime());
		} else if (propName.equalsIgnoreCase("gifMaxTime")) {
			propInfo = Long.toString(getGifMaxTime());
		} else if (propName.equalsIgnoreCase("qtmAvgSz")) {
			propInfo = Long.toString(getQtmAvgSize());
		} else if (propName.equalsIgnoreCase("qtmMaxSz")) {
			propInfo = Long.toString(getQtmMaxSize());
		} else if (propName.equalsIgnoreCase("qtmAvgTime")) {
			propInfo = Long.toString(getQtmAvgTime());
		} else if (propName.equalsIgnoreCase("qtmMaxTime")) {
			propInfo = Long.toString(getQtmMaxTime());
		} else if (propName.equalsIgnoreCase("threadCount")) {
			propInfo = Long.toString(getThreadCount());
		} else if (propName.equalsIgnoreCase("maxhreads")) {
			if (getPropFlag != 0) {
				propInfo = Integer.toString(getMaxThreads());
			} else if (propValue != null) {
				try {
					setMaxThreads(Integer.parseInt(propValue));
				} catch (NumberFormatException nfe) { }
			}
		} else if (propName.equalsIgnoreCase("timeout")) {
			if (getPropFlag != 0) {
				propInfo = Integer.toString(getTimeout());
			} else if (propValue != null) {
				try {
					setTimeout(Integer.parseInt(propValue));
				} catch (NumberFormatException nfe) { }
			}
		} else if (propName.equalsIgnoreCase("curJobCount")) {
			propInfo = Integer.toString(getCurrentJobCount());
		} else if (propName.equalsIgnoreCase("disableReqs")) {
			if (propValue != null) {
				disableRequests(propValue.equalsIgnoreCase("true"));
			}
		} else {
			logMessage("Invalid Admin property: " + propName);
		}

		// Set operations produce no propInfo and so write no body.
		if (propInfo != null) {
			try {
				response.setContentType("text/html");
				ServletOutputStream os = response.getOutputStream();
				os.print(propInfo);
				os.close();
			} catch (IOException e) {
			}
		}
	}

	// True means the request was consumed, whether or not the key matched.
	return(isAdminRequest);
}


/**
 * This method does the actual work of determining what type of output is being
 * requested.
 *
 * @param	request		The servlet request.
 *
 * @return	The request type.
 */
protected int getRequestType(HttpServletRequest request) {
	int			requestType = TYPE_SWF;
	String		typeValue = "swf";

	Enumeration keys = request.getParameterNames();

	// Extract the parameters from the list.
	while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();

		// Only the first value of the first "type" parameter is used. Without one, the request is
		// treated as swf.
		if (key.equalsIgnoreCase("type")) {
			typeValue = request.getParameterValues(key)[0];
			break;
		}
	}

	if (typeValue.equalsIgnoreCase("swf")) {
		requestType = TYPE_SWF;
	} else if (typeValue.equalsIgnoreCase("gif")) {
		requestType = TYPE_GIF;
	} else if (typeValue.equalsIgnoreCase("xgif")) {
		requestType = TYPE_XGIF;
	} else if (typeValue.equalsIgnoreCase("jpg")) {
		requestType = TYPE_JPG;
	} else if (typeValue.equalsIgnoreCase("png")) {
		requestType = TYPE_PNG;
	} else if (typeValue.equalsIgnoreCase("admin")) {
		requestType = TYPE_ADMIN;
	} else if (typeValue.equalsIgnoreCase("mov")) {
		requestType = TYPE_QTM;
	} else {
		// doGet logs this type and still serves the request as SWF.
		requestType = TYPE_UNKNOWN;
	}

	return requestType;
}

/**
 * This method searches for the File to process.
 *
 * @param	request		The servlet request.
 *
 * @return	The input file to process.
 */
protected File getRequestFile(HttpServletRequest request) {
	File file = null;
	String fname = null;
	String[] templatePath = request.getParameterValues("templatePath");

	if ((templatePath != null) && (templatePath.length != 0)) {
		fname = templatePath[0];

		// A templatePath that does not start with "/" is resolved against the directory of the
		// translated request path. For example, "t.swt" under "/web/a/page.swt" becomes
		// "/web/a/t.swt".
		if (fname.indexOf("/") != 0) {
			// Under an extension mapping such as *.swt there is no path info, so the request's
			// own real path is the translated path.
			String translated = (request.getPathTranslated() != null) ? request.getPathTranslated() : getServletContext().getRealPath(request.getServletPath());
			fname = translated.substring(0, translated.lastIndexOf("/") + 1) + fname;
		}

		// templates named by the request must reside under the web root
		if (!isInsideWebRoot(fname)) {
			// A rejected template path gives a null file, and the caller answers 404.
			fname = null;
		}
	} else {
		// Without templatePath, the template is the requested resource itself.
		if (request.getPathInfo() != null) {
			fname = request.getPathTranslated();
		} else {
			if (useServletContextPath) {
				fname = getServletContext().getRealPath(request.getServletPath());
			} else {
				fname = request.getRealPath(request.getServletPath());
			}
		}
	}

	// Admin placeholders are matched on the final name only and redirected into the install path's
	// admin directory. This happens after the web-root check.
	if (parseAdminArgs && fname != null) {
		// map the admin placeholder templates to the admin directory of the install path
		String	sep = System.getProperty("file.separator");
		String installPath = getSystemProperty("com.lanvadex.generator.installpath");
		if (installPath != null && !installPath.endsWith(sep)) {
			installPath += sep;
		}

		int index = fname.lastIndexOf(sep);
		String lastPart = (index >= 0) ? fname.substring(index + 1) : fname;

		if (lastPart.equalsIgnoreCase("__Admin__Logon__.swt")) {
			fname = installPath + "admin" + sep + "AdminLogon.swt";
		} else if (lastPart.equalsIgnoreCase("__Admin__Message__.swt")) {
			fname = installPath + "admin" + sep + "AdminMessage.swt";
		} else if (lastPart.equalsIgnoreCase("__Admin__Service__.swt")) {
			fname = installPath + "admin" + sep + "AdminService.swt";
		}
	}

	// create the file to process
	if (null != fname) {
		file = new File(fname);
		// The target must exist and be a regular file; a directory yields null.
		if (file == null || !file.exists() || !file.isFile()) {
			file = null;
		}
	}

	return file;
}

/**
 * Returns whether the given path resolves to a location inside the web root.
 */
private boolean isInsideWebRoot(String fname) {
	// Returns false when the container cannot map "/" to a real directory, or when a path cannot
	// be resolved.
	String root = getServletContext().getRealPath("/");
	if (root == null || fname == null) {
		return false;
	}
	try {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String base = new File(root).getCanonicalPath();
		String target = new File(fname).getCanonicalPath();
		// The trailing separator stops "/web" from admitting a sibling such as "/webother".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	} catch (IOException e) {
		return false;
	}
}

/**
 * This method does the actual work of creating the SWF file.
 *
 * @param	request		The servlet request.
 * @param	response	The servlet response.
 *
 * @exception	Exception
 * @exception	Error
 */
public void doGetForFlash(HttpServletRequest request, HttpServletResponse response) throws Exception, Error {
	// Grab the file to process
	File file = null;
	FlashEnvironment env = null;
	Buffer	buffer = null;

	// Timing and stats cover every outcome, including 404 and 503, which count with size 0.
	long startTicks = System.currentTimeMillis();
	long endTicks;
	int nSize = 0;

	file = getRequestFile(request);
	if (file != null) {
		// Setup an environment in which to do the work.
		env = null;

		// Setup a storage vector for this request's parameters.
		// Note: Storage is an array of arrays of strings of
		//			two elements: name and value
		Vector	requestVector = getRequestParameters(request);

		// setup the client's request caching scheme
		CacheManager	cm = cacheMgr;
		// The cache key combines the template path and the raw query string, so identical requests
		// are served from the cache without taking a slot.
		String			key = cm.makeRequestString(file.toString(), request.getQueryString());

		// note: we don't wait when checking the request cache.
		buffer = cm.getRequestBuffer(key);

		// On a cache hit env stays null, so no generator messages are logged for the request.
		if (buffer == null) {
			// setup environment
			env = new FlashEnvironment(loggingLevel, false, serial, extFontLocation, cacheMgr);

			// setup servlet context stuff
			if (extendedDataSourceEnabled) {
				env.getGenInfo().setRequestBuffer(request);
				env.getGenInfo().setResponseBuffer(response);
				env.getGenInfo().setServletContext(this.getServletContext());
			}

			// When no slot is free, nothing is generated and buffer stays null, so only the 503 is
			// sent.
			if (take()) {
				// processTemplate returns the generated buffer.
				try {
					// Failures here release both the buffer and the slot through handleException.
					// The plain release() below runs only on success.
					buffer = env.processTemplate(file, requestVector);

					// setup caching for this buffer
					if (buffer != null) {
						cm.addRequest(key, buffer);
					}
				}
				catch (Exception e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				catch (Error e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				// Release the ticket.
				release();
			} else {
				response.sendError(503);	// service unavailable
			}
		}


		// Check if we got a buffer before dereferencing it.
		if (buffer != null) {
			try {
				long nowTicks = System.currentTimeMillis();

				response.setContentType("application/x-shockwave-flash");
				nSize = buffer.getSize();
				response.setContentLength(nSize);

				// skip the cache headers when the IIS/SSL workaround is enabled
				if (cacheMSoftSSLFix != 1) {
					// Expires is set cacheExpires milliseconds from now; the default 0 marks the
					// response as already expiring now.
					response.setDateHeader("Expires", nowTicks + cacheExpires);
					response.setHeader("Cache-Control", cacheDirective);
					response.setHeader("Pragma", cachePragma);
				} else {
					response.setDateHeader("Expires", 0);
				}
				// Last-modified is moved forward by cacheLastModified milliseconds from the
				// current time.
				response.setDateHeader("Last-modified", nowTicks + cacheLastModified);

				// write SWF to the response stream
				int nBuffers = buffer.getBufferCount();
				OutputStream outStream = response.getOutputStream();

				for (int iBuffer = 0; iBuffer < nBuffers; iBuffer++) {
					byte[]	bytes = buffer.getBuffer(iBuffer);

					if (bytes != null) {
						outStream.write(bytes);
					}
				}

				outStream.close();
				buffer.release();
			}
			catch (Exception e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
			catch (Error e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
		}
		
		if (env != null) {
			appendMessagesToLogFile(request.getRequestURI(), env.getMessages());
		}

	} else {
		// Write out any messages to the log file.
		if (loggingLevel > 0) logMessage(getResString("InvalidURL") + request.getRequestURI());

		response.sendError(404);
	}

	// Memory cleanup
	cleanUpMemory();

	endTicks = System.currentTimeMillis() - startTicks;

	// Rounds to whole kilobytes: 1499 bytes gives 1, and 1500 gives 2. Totals stay in bytes, while
	// maxima are kept in kilobytes.
	int	kSize = (nSize + 500) / 1000;

	++swfCnt;
	swfTotSize += nSize;
	if (kSize > swfMaxSize) {
		swfMaxSize = kSize;
	}
	swfTotTime += endTicks;
	if (endTicks > swfMaxTime) {
		swfMaxTime = endTicks;
	}

	if (statLogValues != null) {
		synchronized (statLogValues) {
			++statLogValues.swfCnt;
			statLogValues.swfTotSize += nSize;
			if (kSize > statLogValues.swfMaxSize) {
				statLogValues.swfMaxSize = kSize;
			}
			statLogValues.swfTotTime += endTicks;
			if (endTicks > statLogValues.swfMaxTime) {
				statLogValues.swfMaxTime = endTicks;
			}
		}
	}
}


public void doGetForGif(HttpServletRequest request, HttpServletResponse response, boolean xgif) throws Exception, Error {
	// Grab the file to process
	File file = null;
	FlashEnvironment env = null;
	Buffer	buffer = null;

	long startTicks = System.currentTimeMillis();
	long endTicks;
	int nSize = 0;

	// Read back after generation to choose the GIF headers. It stays 0 on cache hits.
	int loop = 0;

	file = getRequestFile(request);
	if (file != null) {
		// Setup an environment in which to do the work.
		env = null;

		// Setup a storage vector for this request's parameters.
		// Note: Storage is an array of arrays of strings of
		//			two elements: name and value
		Vector	requestVector = getRequestParameters(request);

		// setup the client's request caching scheme
		CacheManager	cm = cacheMgr;
		String			key = cm.makeRequestString(file.toString(), request.getQueryString());

		// note: we don't wait when checking the request cache.
		buffer = cm.getRequestBuffer(key);

		if (buffer == null) {
			// setup environment
			env = new FlashEnvironment(loggingLevel,false,serial, extFontLocation, cacheMgr);

			// setup servlet context stuff
			if (extendedDataSourceEnabled) {
				env.getGenInfo().setRequestBuffer(request);
				env.getGenInfo().setResponseBuffer(response);
				env.getGenInfo().setServletContext(this.getServletContext());
			}

			if (take()) {
				// processTemplate returns the generated SWF buffer.
				try {
					Buffer swfBuffer = env.processTemplate(file, requestVector);

					// convert the SWF buffer to a GIF
					if (swfBuffer != null) {
						int		width = -1;
						int		height = -1;
						int		ditherType = 2;
						int		paletteType = 0;
						int		colors = 64;
						int		alphaThreshold = 128;
						boolean	animate = true;
						boolean	dither = false;
						boolean	interlace = false;
						boolean transparent = false;
						boolean transparentSmart = false;
						boolean antiAlias = true;
						boolean gradients = false;
						boolean optimize = true;
						String	palette = "";

						Boolean GifInit = (Boolean)env.get("GifInitialized");

						// Once GifInitialized is true, every Gif* entry must be present, because a
						// missing one fails when unboxed. Otherwise the defaults above are used.
						if (GifInit != null && GifInit.booleanValue() == true) {
							// Gotta be able to get the width and height
							width = ((Integer)env.get("GifWidth")).intValue();
							height = ((Integer)env.get("GifHeight")).intValue();
							// Loop count
							loop = ((Integer)env.get("GifLoopCount")).intValue();
							// Animate setting
							animate = ((Boolean)env.get("GifAnimated")).booleanValue();
							// Needs to determine dithering
							dither = ((Boolean)env.get("GifDither")).booleanValue();
							// Dither type
							ditherType = ((Integer)env.get("GifDitherType")).intValue();
							// Antialiasing
							antiAlias = ((Boolean)env.get("GifSmooth")).booleanValue();
							// Interlacing
							interlace = ((Boolean)env.get("GifInterlace")).booleanValue();
							// Transparency
							transparent = ((Boolean)env.get("GifTransparent")).booleanValue();
							transparentSmart = ((Boolean)env.get("GifTransparentSmart")).booleanValue();
							alphaThreshold = ((Integer)env.get("GifTransparentThreshold")).intValue();
							gradients = ((Boolean)env.get("GifNoGradients")).booleanValue();
							optimize = ((Boolean)env.get("GifColorOpt")).booleanValue();
							paletteType = ((Integer)env.get("GifPaletteType")).intValue();
							colors = ((Integer)env.get("GifMaxColors")).intValue();
							palette = (String)env.get("GifPaletteFile");
						}

						GifBuilder builder = new GifBuilder();
						// Set Serial
						builder.setSerial(serial);
						builder.setDither(dither);
						builder.setSmooth(antiAlias);
						builder.setInterlace(interlace);
						builder.setTransparent(transparent);
						builder.setTransparentSmart(transparentSmart);
						builder.setTransparentThreshold(alphaThreshold);
						builder.setGradient(gradients);
						// setLoop
						builder.setLoopCount(loop);
							// Dithering
						builder.setDitherType(ditherType);
						builder.setColorOptimization(optimize);
						builder.setPaletteType(paletteType);
						builder.setMaxColors(colors);
						// The xgif flag selects the builder's quality mode.
						builder.setQuality(xgif);
						builder.setAnimated(animate);
						
						// On the Mac, the palette path is converted to the platform's form first.
						if (Mac.getMac() != null) {
							palette = Mac.getMac().makeSystemPretty(palette);
						}

						builder.setFilePalette(palette);
							// Dimensions
						if (width > 0 && height > 0) {
							// Size is forced only when both dimensions are positive. Otherwise the
							// builder's own size applies.
							builder.setDimensions(width, height);
						}

						// Build the Gif
						buffer = new Buffer();
						builder.build(swfBuffer, buffer);
						swfBuffer.release();
						builder.release();

					}
					if (buffer != null)
						cm.addRequest(key, buffer);
				}
				catch (Exception e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				catch (Error e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				// Release the ticket.
				release();
			} else {
				response.sendError(503);	// service unavailable
			}
		}


		// Check if we got a buffer before dereferencing it.
		if (buffer != null) {
			try {
				long nowTicks = System.currentTimeMillis();

				boolean isMozilla = false;
				String userAgent = request.getHeader("User-Agent");
				// Matches Mozilla-based browsers. MSIE-style agents that announce "compatible" are
				// excluded.
				if (userAgent != null &&
					userAgent.startsWith("Mozilla") &&
					// MSIE admits to being Mozilla compatible
					userAgent.indexOf("compatible") < 0) {
					isMozilla = true;
				}

				if (isMozilla && (loop != 1)) {
					response.setContentType("image/gif");
					nSize = buffer.getSize();
					response.setContentLength(nSize);

					response.setHeader("Cache-Control", cacheDirective);

					if (gifAltHeader == false) {
						// Adds a fixed 5 minutes (300000 ms) on top of cacheExpires.
						response.setDateHeader("Expires", nowTicks + (5 * 60000) + cacheExpires);
						response.setDateHeader("Last-modified", nowTicks + cacheLastModified);
					} else {
						Calendar cal = Calendar.getInstance();
						// The int cast means values over 2147483647 ms (about 24.8 days) wrap.
						// These headers use Date.toString text rather than setDateHeader.
						cal.add(Calendar.MILLISECOND, (int)gifCacheExpires);
						response.setHeader("Expires", cal.getTime().toString());
						cal = Calendar.getInstance();
						cal.add(Calendar.MILLISECOND, (int)gifCacheLastModified);
						response.setHeader("Last-modified", cal.getTime().toString());
					}
				} else {
					response.setContentType("image/gif");
					response.setContentLength(buffer.getSize());
					response.setDateHeader("Last-modified", nowTicks + cacheLastModified);
					response.setDateHeader("Expires", nowTicks + cacheExpires);
					response.setHeader("Pragma", cachePragma);
					response.setHeader("Cache-Control", cacheDirective);
					nSize = buffer.getSize();
				}

				// write GIF to the response stream
				int nBuffers = buffer.getBufferCount();
				OutputStream outStream = response.getOutputStream();

				for (int iBuffer = 0; iBuffer < nBuffers; iBuffer++) {
					outStream.write(buffer.getBuffer(iBuffer));
				}

				outStream.close();
				buffer.release();
			}
			catch (Exception e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
			catch (Error e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
		}
		
		if (env != null) {
			appendMessagesToLogFile(request.getRequestURI(), env.getMessages());
		}

	} else {

		// Write out any messages to the log file.
		if (loggingLevel > 0) logMessage(getResString("InvalidURL") + request.getRequestURI());

		response.sendError(404);
	}

	// Memory cleanup
	cleanUpMemory();

	endTicks = System.currentTimeMillis() - startTicks;

	int		kSize = (nSize + 500) / 1000;

	// xgif requests have their own count, totals and maxima.
	if (xgif) {
		++xgifCnt;
		xgifTotSize += nSize;
		if (kSize > xgifMaxSize) {
			xgifMaxSize = kSize;
		}
		xgifTotTime += endTicks;
		if (endTicks > xgifMaxTime) {
			xgifMaxTime = endTicks;
		}
	} else {
		++gifCnt;
		gifTotSize += nSize;
		if (kSize > gifMaxSize) {
			gifMaxSize = kSize;
		}
		gifTotTime += endTicks;
		if (endTicks > gifMaxTime) {
			gifMaxTime = endTicks;
		}
	}

	if (statLogValues != null) {
		synchronized (statLogValues) {
			++statLogValues.gifCnt;
			statLogValues.gifTotSize += nSize;
			if (kSize > statLogValues.gifMaxSize) {
				statLogValues.gifMaxSize = kSize;
			}
			statLogValues.gifTotTime += endTicks;
			if (endTicks > statLogValues.gifMaxTime) {
				statLogValues.gifMaxTime = endTicks;
			}
		}
	}
}


public void doGetForJpeg(HttpServletRequest request, HttpServletResponse response) throws Exception, Error {
	// Grab the file to process
	File file = null;
	FlashEnvironment env = null;
	Buffer	buffer = null;

	long startTicks = System.currentTimeMillis();
	long endTicks;
	int nSize = 0;

	file = getRequestFile(request);
	if (file != null) {
		// Setup an environment in which to do the work.
		env = null;

		// Setup a storage vector for this request's parameters.
		// Note: Storage is an array of arrays of strings of
		//			two elements: name and value
		Vector	requestVector = getRequestParameters(request);

		// setup the client's request caching scheme
		CacheManager	cm = cacheMgr;
		String			key = cm.makeRequestString(file.toString(), request.getQueryString());

		// note: we don't wait when checking the request cache.
		buffer = cm.getRequestBuffer(key);

		if (buffer == null) {
			// setup environment
			env = new FlashEnvironment(loggingLevel, false, serial, extFontLocation, cacheMgr);

			// setup servlet context stuff
			if (extendedDataSourceEnabled) {
				env.getGenInfo().setRequestBuffer(request);
				env.getGenInfo().setResponseBuffer(response);
				env.getGenInfo().setServletContext(this.getServletContext());
			}

			if (take()) {

				// processTemplate returns the generated SWF buffer.
				try
				{
					Buffer swfBuffer = env.processTemplate(file, requestVector);

					// convert the SWF buffer to a JPEG
					if (swfBuffer != null)
					{
					int	width = -1;
					int	height = -1;
					// Used when the template does not set JPEGInitialized. Once it is set, all
					// four JPEG entries must be present.
					int	quality = 50;
					boolean progressive = true;

					Boolean JPEGInit = (Boolean)env.get("JPEGInitialized");

						if (JPEGInit != null && JPEGInit.booleanValue() == true) {
							// Gotta be able to get the width and height
							width = ((Integer)env.get("JPEGWidth")).intValue();
							height = ((Integer)env.get("JPEGHeight")).intValue();
							quality = ((Integer)env.get("JPEGQuality")).intValue();
							progressive = ((Boolean)env.get("JPEGProgressive")).booleanValue();
						}

						JPEGBuilder builder = new JPEGBuilder();
						builder.setSerial(serial);

						if (width > 0 && height > 0) {
							builder.setDimensions(width, height);
						}

						builder.setQuality(quality);
						builder.setProgressive(progressive);

						buffer = new Buffer();
						builder.build(swfBuffer, buffer);

						swfBuffer.release();
						builder.release();
						}
					if (buffer != null)
						cm.addRequest(key, buffer);
				}
				catch (Exception e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				catch (Error e) {
					// release any resources prior to the process() call.
					handleException(buffer, response, true);
					// Throw exception again so we can log it.
					throw e;
				}
				// Free the ticket.
				release();
			} else {
				response.sendError(503);	// service unavailable
			}
		}


		// Check if we got a buffer before dereferencing it.
		if (buffer != null) {
			try {
				long nowTicks = System.currentTimeMillis();
				response.setContentType("image/jpeg");
				nSize = buffer.getSize();
				response.setContentLength(nSize);
				response.setDateHeader("Expires", nowTicks + cacheExpires);
				response.setDateHeader("Last-modified", nowTicks + cacheLastModified);
				response.setHeader("Pragma", cachePragma);
				response.setHeader("Cache-Control", cacheDirective);

				// write JPEG to the response stream
				int nBuffers = buffer.getBufferCount();
				OutputStream outStream = response.getOutputStream();

				for (int iBuffer = 0; iBuffer < nBuffers; iBuffer++) {
					outStream.write(buffer.getBuffer(iBuffer));
				}

				outStream.close();
				buffer.release();
			}
			catch (Exception e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
			catch (Error e) {
				// release any resources prior to the process() call.
				handleException(buffer, response, false);
				// Throw exception again so we can log it.
				throw e;
			}
		}
		
		if (env != null) {
			appendMessagesToLogFile(request.getRequestURI(), env.getMessages());
		}

	} else {

		// Write out any messages to the log file.
		if (loggingLevel > 0) logMessage(getResString("InvalidURL") + request.getRequestURI());

		response.sendError(404);
	}

	// Memory cleanup
	cleanUpMemory();

	endTicks = System.currentTimeMillis() - startTicks;

	int		kSize = (nSize + 500) / 1000;

	++jpegCnt;
	jpegTotSize += nSize;
	if (kSize > jpegMaxSize) {
		jpegMaxSize = kSize;
	}
	jpegTotTime += endTicks;
	if (endTicks > jpegMaxTime) {
		jpegMaxTime = endTicks;
	}

	if (statLogValues != null) {
		synchronized (statLogValues) {
			++statLogValues.jpgCnt;
			statLogValues.jpgTotSize += nSize;
			if (kSize > statLogValues.jpgMaxSize) {
				statLogValues.jpgMaxSize = kSize;
			}
			statLogValues.jpgTotTime += endTicks;
			if (endTicks > statLogValues.jpgMaxTime) {
				statLogValues.jpgMaxTime = endTicks;
			}
		}
	}
}


public void doGetForPng(HttpServletRequest request, HttpServletResponse response) throws Exception, Error {
	// Grab the file to process
	File file = null;
	FlashEnvironment env = null;
	Buffer	buffer = null;

	long startTicks = System.currentTimeMillis();
	long endTicks;
	int nSize = 0;

	file = getRequestFile(request);
	if (file != null) {
		// Setup an environment in which to do the work.
		env = null;

		// Setup a storage vector for this request's parameters.
		// Note: Storage is an array of arrays of strings of
		//			two elements: name and value
		Vector	requestVector = getRequestParameters(request);

		// setup the client's request caching scheme
		CacheManager	cm = cacheMgr;
		String			key = cm.makeRequestString(file.toString(), request.getQueryString());

		// note: we don't wait when checking the request cache.
		buffer = cm.getRequestBuffer(key);

		if (buffer == null) {
			// setup environment
			env = new FlashEnvironment(loggingLevel,false,serial, extFontLocation, cacheMgr);

			// setup servlet context stuff
			if (extendedDataSourceEnabled) {
				env.getGenInfo().setRequestBuffer(request);
				env.getGenInfo().setResponseBuffer(response);
				env.getGenInfo().setServletContext(this.getServletContext());
			}

			if (take()) {
				// processTemplate returns the generated SWF buffer.
				try {
					Buffer swfBuffer = env.processTemplate(file, requestVector);

					// convert the SWF buffer to a PNG
					if (swfBuffer != null) {
						// Defaults apply unless PNGInitialized is set, and then every PNG entry
						// must be present.
						int	type = 0;

						int		width = -1;
						int		height = -1;
						int		ditherType = 0;
						int		paletteType = 0;
						int		colors = 64;
						boolean	smooth = true;
						boolean	interlace = true;
						boolean dither = true;
						boolean gradients = false;
						boolean optimize = true;
						String	palette = "";
						int		options = 0;

						Boolean PNGInit = (Boolean)env.get("PNGInitialized");

						if (PNGInit != null && PNGInit.booleanValue() == true) {
							type = ((Integer)env.get("PNGType")).intValue();
							width = ((Integer)env.get("PNGWidth")).intValue();
							height = ((Integer)env.get("PNGHeight")).intValue();
							options = ((Integer)env.get("PNGOption")).intValue();
							ditherType = ((Integer)env.get("PNGDitherType")).intValue();
							interlace = ((Boolean)env.get("PNGInterlace")).booleanValue();
							smooth = ((Boolean)env.get("PNGSmooth")).booleanValue();
							dither = ((Boolean)env.get("PNGDither")).booleanValue();
							gradients = ((Boolean)env.get("PNGNoGradients")).booleanValue();
							optimize = ((Boolean)env.get("PNGColorOpt")).booleanValue();
							paletteType = ((Integer)env.get("PNGPaletteType")).intValue();
							colors = ((Integer)env.get("PNGMaxColors")).intValue();
							palette = (String)env.get("PNGPaletteFile");
						}

						PngBuilder builder = new PngBuilder();
						// Set Serial
						builder.setSerial(serial);
						builder.setType(type);
						builder.setOption(options);
						// Dithering
						builder.setDitherType(ditherType);
						builder.setInterlace(interlace);
						builder.setSmooth(smooth);
						builder.setDither(dither);
						builder.setGradient(gradients);
						builder.setColorOptimization(optimize);
						builder.setPaletteType(paletteType);
						builder.setMaxColors(colors);

						if (Mac.getMac() != null) {
							palette = Mac.getMac().makeSystemPretty(palette);
						}

						builder.setFilePalette(palette);
						// Dimensions
						if (width > 0 && height > 0) {
							builder.setDimensions(width, height);
						}

						// Create the buffer.
						buffer = new Buffer();
						builder.build(swfBuffer, buffer);
						swfBuffer.release();
						builder.release();
					}
					if (buffer != null) {
						cm.addRequest(key, buffer);
					}
				}
				catch (Exception e) {
					// Release any resources allocated prior to the process() call.
					handleException(buffer, response, true);

					// Throw exception again so we can log it.
					throw e;
				}
				catch (Error e) {
					// Release any resources allocated prior to the process() call.
					handleException(buffer, response, true);

					// Throw exception again so we can log it.
					throw e;
				}
				// Free the lock.
				release();
			} else {
				response.sendError(503);		// service unavailable
			}
		}


		// Check if we got a buffer before dereferencing it.
		if (buffer != null) {
			try {
				long nowTicks = System.currentTimeMillis();

				response.setContentType("image/png");
				nSize = buffer.getSize();
				response.setContentLength(nSize);
				response.setDateHeader("Expires", nowTicks + cacheExpires);
				response.setDateHeader("Last-modified", nowTicks + cacheLastModified);
				response.setHeader("Pragma", cachePragma);
				response.setHeader("Cache-Control", cacheDirective);

				// write PNG to the response stream
				int nBuffers = buffer.getBufferCount();
				OutputStream outStream = response.getOutputStream();

				for (int iBuffer = 0; iBuffer < nBuffers; iBuffer++) {
					outStream.write(buffer.getBuffer(iBuffer));
				}

				outStream.close();
				buffer.release();
			}
			catch (Exception e) {
				// Release any resources allocated prior to the process() call.
				handleException(buffer, response, false);

				// Throw exception again so we can log it.
				throw e;
			}
			catch (Error e) {
				// Release any resources allocated prior to the process() call.
				handleException(buffer, response, false);

				// Throw exception again so we can log it.
				throw e;
			}
		}
		
		if (env != null) {
			appendMessagesToLogFile(request.getRequestURI(), env.getMessages());
		}

	} else {

		// Write out any messages to the log file.
		if (loggingLevel > 0) logMessage(getResString("InvalidURL") + request.getRequestURI());

		response.sendError(404);
	}

	// Memory cleanup
	cleanUpMemory();

	endTicks = System.currentTimeMillis() - startTicks;

	int		kSize = (nSize + 500) / 1000;

	++pngCnt;
	pngTotSize += nSize;
	if (kSize > pngMaxSize) {
		pngMaxSize = kSize;
	}
	pngTotTime += endTicks;
	if (endTicks > pngMaxTime) {
		pngMaxTime = endTicks;
	}

	if (statLogValues != null) {
		synchronized (statLogValues) {
			++statLogValues.pngCnt;
			statLogValues.pngTotSize += nSize;
			if (kSize > statLogValues.pngMaxSize) {
				statLogValues.pngMaxSize = kSize;
			}
			statLogValues.pngTotTime += endTicks;
			if (endTicks > statLogValues.pngMaxTime) {
				statLogValues.pngMaxTime = endTicks;
			}
		}
	}
}


public void doGetForQTM(HttpServletRequest request, HttpServletResponse response) throws Exception, Error {
	// Grab the file to process
	File file = null;
	FlashEnvironment env = null;
	Buffer	buffer = null;

	long startTicks = System.currentTimeMillis();
	long endTicks;
	int nSize = 0;

	file = getRequestFile(request);
	if (file != null) {
		// Setup an environment in which to do the work.
		env = null;

		// Setup a storage vector for this request's parameters.
		// Note: Storage is an array of arrays of strings of
		//			two elements: name and value
		Vector	requestVector = getRequestParameters(request);

		// setup the client's request caching scheme
		CacheManager	cm = cacheMgr;
		String			key = cm.makeRequestString(file.toString(), request.getQueryString());

		// note: we don't wait when checking the request cache.
		buffer = cm.getRequestBuffer(key);

		if (buffer == null) {
			// setup environment
			env = new FlashEnvironment(loggingLevel,false,serial, extFontLocation, cacheMgr);

			// setup servlet context stuff
			if (extendedDataSourceEnabled) {
				env.getGenInfo().setRequestBuffer(request);
				env.getGenInfo().setResponseBuffer(response);
				env.getGenInfo().setServletContext(this.getServletContext());
			}


			if (take()) {
				// processTemplate returns the generated buffer.
				try {
					buffer = env.processTemplate(file, requestVector);

					// setup caching for this buffer
					if (buffer != null) {
						cm.addRequest(key, buffer);
					}
				}
				catch (Exception e) {
					// Release any resources allocated prior to the process() call.
					handleException(buffer, response, true);

					// Throw exception again so we can log it.
					throw e;
				}
				catch (Error e) {
					// Release any resources allocated prior to the process() call.
					handleException(buffer, response, true);

					// Throw exception again so we can log it.
					throw e;
				}
				// Free the lock.
				release();
			} else {
				response.sendError(503);		// service unavailable
			}
		}


		// Check if we got a buffer before dereferencing it.
		if (buffer != null) {
			try {
				long nowTicks = System.currentTimeMillis();

				response.setContentType("video/quicktime");
				nSize = buffer.getSize();
				response.setContentLength(nSize + 8);
				response.setDateHeader("Expires", nowTicks + cacheExpires);
				response.setDateHeader("Last-modified", nowTicks + cacheLastModified);
				response.setHeader("Pragma", cachePragma);
				response.setHeader("Cache-Control", cacheDirective);

				// This eight-byte marker is written ahead of the movie data.
				byte swfMarker[] = {(byte)'S',(byte)'W',(byte)'F',(byte)'L',(byte)'t',(byte)'e',(byte)'x',(byte)'t'};

				// write the marker and the movie to the response stream
				int nBuffers = buffer.getBufferCount();

				ServletOutputStream outStream = response.getOutputStream();

				outStream.write(swfMarker);
				
				for (int iBuffer = 0; iBuffer < nBuffers; iBuffer++) {
					outStream.write(buffer.getBuffer(iBuffer));
				}

				outStream.close();
				buffer.release();
			}
			catch (Exception e) {
				// Release any resources allocated prior to the process() call.
				handleException(buffer, response, false);

				// Throw exception again so we can log it.
				throw e;
			}
			catch (Error e) {
				// Release any resources allocated prior to the process() call.
				handleException(buffer, response, false);

				// Throw exception again so we can log it.
				throw e;
			}
		}
		
		if (env != null) {
			appendMessagesToLogFile(request.getRequestURI(), env.getMessages());
		}

	} else {

		// Write out any messages to the log file.
		if (loggingLevel > 0) logMessage(getResString("InvalidURL") + request.getRequestURI());

		response.sendError(404);
	}

	// Memory cleanup
	cleanUpMemory();

	endTicks = System.currentTimeMillis() - startTicks;

	int		kSize = (nSize + 500) / 1000;

	++qtmCnt;
	qtmTotSize += nSize;
	if (kSize > qtmMaxSize) {
		qtmMaxSize = kSize;
	}
	qtmTotTime += endTicks;
	if (endTicks > qtmMaxTime) {
		qtmMaxTime = endTicks;
	}

	if (statLogValues != null) {
		synchronized (statLogValues) {
			++statLogValues.qtmCnt;
			statLogValues.qtmTotSize += nSize;
			if (kSize > statLogValues.qtmMaxSize) {
				statLogValues.qtmMaxSize = kSize;
			}
			statLogValues.qtmTotTime += endTicks;
			if (endTicks > statLogValues.qtmMaxTime) {
				statLogValues.qtmMaxTime = endTicks;
			}
		}
	}
}


/**
 * Releases the buffer, and the slot too when takePerformed is true. takePerformed is true only
 * inside the generation block, where take() succeeded and release() has not yet run, so a slot is
 * never returned twice.
 */
private void handleException(Buffer buffer, HttpServletResponse response, boolean takePerformed)
	throws IOException {
	if (buffer != null) {
		buffer.release();
	}

	if (takePerformed) {
		release();
	}
}




/**
 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
 */
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// Handle administrative requests.

	if (parseAdminArgs && processAdminRequest(request, response)) {
		// Processed administrative request.
		return;
	}

	// Check lock.
	if (requestLock) {
		// Rejected before the job counters change, so no decrement is needed.
		response.sendError(503);
		return;
	}
	
	// Note the fact that a request is happening.
	++currentJobCount;

	// Note the maximum simultaneous request count.
	if (currentJobCount > maxSimultaneousRequests) {
		maxSimultaneousRequests = currentJobCount;
	}
	// statLogValues must already exist; init creates it through initAdminVariables.
	if (currentJobCount > statLogValues.maxConcurReq) {
		statLogValues.maxConcurReq = currentJobCount;
	}

	// Flush the log once per report day.
	if ((System.currentTimeMillis() - statStartTime) > mOneDay) {
		// logStats starts a new period, which resets statStartTime and totalJobCount, so this
		// fires once per period.
		logStats();
	}

	// Bump the job count and log every 10000 jobs.
	++totalJobCount;
	// Writes the report early when more than 10000 jobs arrive within one period.
	if (totalJobCount > 10000) {
		logStats();
	}

	// Handle request according to type
	try {
		// Every path out of the switch, normal or exceptional, decrements currentJobCount once.
		switch (getRequestType(request)) {
			case TYPE_SWF:
				if (m_adminLogging) ++admin_nSWFRequests;
				doGetForFlash(request, response);
				break;
			case TYPE_GIF:
				doGetForGif(request, response,false);
				break;
			case TYPE_JPG:
				doGetForJpeg(request, response);
				break;
			case TYPE_PNG:
				doGetForPng(request, response);
				break;
			case TYPE_XGIF:
				doGetForGif(request, response,true);
				break;
			// Admin parameters were handled, or refused, before this point. A plain type=admin
			// request gets an empty response.
			case TYPE_ADMIN: // admin stuff now handled in processAdminRequest method
				break;
			case TYPE_QTM:
				doGetForQTM(request, response);
				break;
			default:
				if (loggingLevel > 0) {
					logMessage(getResString("ServletInvalidType") + request.getRequestURI());
				}
				doGetForFlash(request, response);
				break;
		}

		// One less job currently being served.
		--currentJobCount;
	}
	catch (Exception e) {
		// Decrement so we have an accurate count.
		--currentJobCount;

		if (loggingLevel >= 1) {
			logMessage("Exception (doGet): " + "" + ": " + e);
		}

		// After a failure, finalization and collection are forced before the 500 is sent.
		System.runFinalization();
		System.gc();
		response.sendError(500);
	}
	catch (Error e) {
		// Decrement so we have an accurate count.
		--currentJobCount;

		if (loggingLevel >= 1) {
			logMessage("Exception (doGet): " + "" + ": " + e);
		}

		System.runFinalization();
		System.gc();
		response.sendError(500);
	}
}


/**
 * This method enables or disables servlet requests.
 *
 * @param	lock	true to reject requests, false to accept them.
 */
public void disableRequests(boolean lock) {
	requestLock = lock;
}


public int getCurrentJobCount() {
	return currentJobCount;
}

/**
 * This method returns the localized resource string for the given key.
 *
 * @param	key		The key in the Bundle
 *
 * @return	The localized string.
 */
public String getResString(String key) {
	// resources must be loaded by initResources first. A missing key makes ResourceBundle throw
	// MissingResourceException.
	return resources.getString(key);
}


/**
 ******************************** FlashCommandLog methods *********************************
 */


/**
 * This method is used for notifying the controlling object that items can be logged.
 **/
public int logLevel() {
	return this.loggingLevel;
}


/**
 * This method allows logging of messages.
 *
 * @brief	logMessage() - log message using the given bundle name and key
 */
public void logMessage(String resName, String key, String name) {
	// The bundle is looked up on every call, and a null name counts as empty text.
	ResourceBundle tempResources = ResourceBundle.getBundle(resName, Locale.getDefault());

	// Format the text string.
	if (name == null) name = "";

	String	message = tempResources.getString(key) + name;

	logMessage(message);	// logging utility
}


/**
 * This method allows logging of messages.
 *
 * @brief	logMessage() - append message string to the Generator log file
 */
public void logMessage(String message) {
	// Write the log message.
	appendMessageToLogFile(message);
}


/**
 ********************************* Sync routines **************************************
 */


public static synchronized boolean take(int waitTime) {
	// Counting semaphore on the class's monitor, which every instance shares with the static
	// count, used when not in the limited mode. A waitTime
	// of 0 makes Object.wait block until notified, so the loop waits for as long as it takes. Any
	// other value allows one timed wait, and the call returns false if no slot is free after it. A
	// negative waitTime makes Object.wait throw IllegalArgumentException.
	try
	{
		// The count is re-checked after every wake-up, because another waiter may have taken the
		// slot that the notify freed.
		while (semaCount < 1) {
			try
			{
				// waitCount lets release() skip notify when nobody is waiting; the finally block
				// keeps it balanced even if the wait is interrupted.
				waitCount++;
				FlashGenerator.class.wait(waitTime);
			}
			finally
			{
				waitCount--;
			}


			// tickle time so that we don't have to do another wait if the time has elapsed
			if (waitTime != 0 && semaCount < 1)
				return false; // not enough resources are available
		}
	}
	catch (InterruptedException e)
	{
		// An interrupted wait takes no slot, so the caller must not call release() for it.
		return false;
	}

	semaCount--;
	
	return true;
}

/**
 * Strict first-in, first-out admission for the limited mode: each caller draws a ticket, and slots
 * are granted in ticket order. Once a ticket is issued, waitTime only bounds each individual
 * sleep, not the total wait. The call returns true when this ticket is served, or false if the
 * queue is full or the wait is interrupted.
 */
public boolean takeFIFO(int waitTime) {
	// ticket_mutex or wait_mutex is null before first initialization so be sure they are
	//  non-null before entering block that uses them
	if (ticket_mutex != null && wait_mutex != null) {
		long myTicket;

		// Get ticket #
		synchronized (ticket_mutex) {
			// Bounds the queue: with ticketQueueSize 5, a new ticket is refused once 6 tickets are
			// outstanding (for example ticketCounter 16, currentTicket 10).
			if ((ticketCounter - currentTicket) > ticketQueueSize) {
				return false;	// this will return a 503
			}
				
			// Give this thread the next ticket number available
			myTicket = ticketCounter++;
		}

		boolean haveTicket = false;

		try {
			while (!haveTicket) {
				boolean isWaiting = true;

				synchronized (ticket_mutex) {
					// Check to see if a thread is available and if it's this threads turn(ticket)
					if (semaCount > 0) {
						// A slot is free, so this thread does not sleep. If an earlier ticket
						// still holds the turn, the loop comes straight back to re-check instead
						// of waiting.
						isWaiting = false;
						// Only the ticket at the head of the queue may take a slot; advancing
						// currentTicket passes the turn to the next ticket.
						if (myTicket <= currentTicket) {
							--semaCount;	// take a thread
							++currentTicket;
							haveTicket = true;
						}
					}
				}


				if (isWaiting) {
					// try to wait for a turn
					synchronized (wait_mutex)
					{
						waitCount++;

						try
						{
							// Sleeps on wait_mutex, not ticket_mutex, so release() can bump the
							// count under ticket_mutex without having to wake anyone while holding
							// it. A slot freed since the check above is not waited for.
							if (semaCount < 1) wait_mutex.wait(waitTime);
						}
						finally
						{
							waitCount--;
						}
					}
				}

			}// End of while
			
			return true;

		}
		catch (InterruptedException e) {
			return false;
		}

	} else {
		logMessage("Error occurred in processing synchronization resources.");
		// Without the mutexes, which are created only at first init in limited mode, falls back to
		// the plain semaphore.
		return take(waitTime);
	}
}

/**
 * Every successful take() must be matched by exactly one release(). Both pick their path from
 * isLimited(), so the limited flag must not change between the two calls.
 */
public boolean take() {
	// if limited version, use queue
	if (isLimited()) {
		return takeFIFO(timeout);
	}
	return take(timeout);
}


/**
 * Returns a slot taken by take() or takeFIFO().
 */
public void release() {
	if (isLimited()) {
		// Notify all for it to go down to normal operation
		synchronized (ticket_mutex) {
			semaCount++;
		}

		// Notify anything which may be waiting.
		synchronized (wait_mutex) {
			if (waitCount > 0) {
				// notifyAll is needed because FIFO waiters each hold a different ticket. Waking a
				// single thread could wake one whose turn has not come, leaving the head of the
				// queue asleep.
				wait_mutex.notifyAll();
			}
		}
	} else {
		synchronized (FlashGenerator.class) {
			semaCount++;

			if (waitCount > 0)
			{
				// Any waiter may take the freed slot here, so waking one is enough.
				FlashGenerator.class.notify();
			}
		}
	}
}

/**
 * Clean up memory and clear resources.
 */
public void cleanUpMemory() {
	// A value of 0 disables the periodic collection. With 100, collection runs on the 101st job
	// after the last one, since the test is strictly greater.
	if (garbageCollectAfterJobCount > 0) {
		++jobCountSinceLastGC;

		if (jobCountSinceLastGC > garbageCollectAfterJobCount) {
			System.runFinalization();
			System.gc();
			jobCountSinceLastGC = 0;
		}
	}

	// These flags apply on every request, independent of the job count.
	if (forceFinalizers) {
		System.runFinalization();
	}

	if (forceGarbageCollection) {
		System.gc();
	}
}




/**
 * The per-type counters and startupTime are set only on the first call. Every call resets the
 * reporting-period frame, its start time and totalJobCount.
 */
private void initAdminVariables() {
	// Set the startup time.
	if (!adminInitialized) {
		startupTime = Calendar.getInstance().getTime().toString();

		swfCnt = 0;
		swfTotSize = 0L;
		swfTotTime = 0L;
		swfMaxSize = 0L;
		swfMaxSize = 0L;

		gifCnt = 0;
		gifTotSize = 0L;
		gifTotTime = 0L;
		gifMaxSize = 0L;
		gifMaxSize = 0L;

		xgifCnt = 0;
		xgifTotSize = 0L;
		xgifTotTime = 0L;
		xgifMaxSize = 0L;
		xgifMaxSize = 0L;

		jpegCnt = 0;
		jpegTotSize = 0L;
		jpegTotTime = 0L;
		jpegMaxSize = 0L;
		jpegMaxSize = 0L;

		pngCnt = 0;
		pngTotSize = 0L;
		pngTotTime = 0L;
		pngMaxSize = 0L;
		pngMaxSize = 0L;

		qtmCnt = 0;
		qtmTotSize = 0L;
		qtmTotTime = 0L;
		qtmMaxSize = 0L;
		qtmMaxSize = 0L;

		adminInitialized = true;
		maxSimultaneousRequests=0;
		statLogValues = new GenReportFrame();
	}

	// Reset the stat log values for the next reporting period.
	synchronized (statLogValues) {
		// Runs under the statLogValues lock. Monitors are reentrant, so the call from logStats,
		// which holds the same lock, proceeds.
		statLogValues.resetValues(startupTime);
		statStartTime = System.currentTimeMillis();
		totalJobCount = 0;
	}
}


/**
 * This method returns the Generator's startup time.
 *
 * @return	The Generator's startup time.
 */
public String getStartupTime() {
	return startupTime;
}


public int getSwfCnt() {
	return swfCnt;
}


public long getSwfAvgSize() {
	// Average size in kilobytes, rounded twice: first to whole bytes, then to kilobytes. For a
	// total of 5000 bytes over 3 requests, (5000+1)/3 = 1667, then (1667+500)/1000 = 2.
	return ((swfCnt > 0) ? (((swfTotSize + (swfCnt >> 1)) / swfCnt + 500L) / 1000L) : 0L);
}


public long getSwfAvgTime() {
	// Whole milliseconds, truncated.
	return (swfCnt > 0) ? (swfTotTime / swfCnt) : 0L;
}


public long getSwfMaxSize() {
	return swfMaxSize;
}


public long getSwfMaxTime() {
	return swfMaxTime;
}


public int getGifCnt() {
	return gifCnt;
}


public long getGifAvgSize() {
	return ((gifCnt > 0) ? (((gifTotSize + (gifCnt >> 1)) / gifCnt + 500L) / 1000L) : 0L);
}


public long getGifAvgTime() {
	return (gifCnt > 0) ? (gifTotTime / gifCnt) : 0L;
}


public long getGifMaxSize() {
	return gifMaxSize;
}


public long getGifMaxTime() {
	return gifMaxTime;
}


public int getXGifCnt() {
	return xgifCnt;
}


public long getXGifAvgSize() {
	return ((xgifCnt > 0) ? (((xgifTotSize + (xgifCnt >> 1)) / xgifCnt + 500L) / 1000L) : 0L);
}


public long getXGifAvgTime() {
	return (xgifCnt > 0) ? (xgifTotTime / xgifCnt) : 0L;
}


public long getXGifMaxSize() {
	return xgifMaxSize;
}


public long getXGifMaxTime() {
	return xgifMaxTime;
}


public int getJpegCnt() {
	return jpegCnt;
}


public long getJpegAvgSize() {
	return ((jpegCnt > 0) ? (((jpegTotSize + (jpegCnt >> 1)) / jpegCnt + 500L) / 1000L) : 0L);
}


public long getJpegAvgTime() {
	return (jpegCnt > 0) ? (jpegTotTime / jpegCnt) : 0L;
}


public long getJpegMaxSize() {
	return jpegMaxSize;
}


public long getJpegMaxTime() {
	return jpegMaxTime;
}


public int getPngCnt() {
	return pngCnt;
}


public long getPngAvgSize() {
	return ((pngCnt > 0) ? (((pngTotSize + (pngCnt >> 1)) / pngCnt + 500L) / 1000L) : 0L);
}


public long getPngAvgTime() {
	return (pngCnt > 0) ? (pngTotTime / pngCnt) : 0L;
}


public long getPngMaxSize() {
	return pngMaxSize;
}


public long getPngMaxTime() {
	return pngMaxTime;
}


public int getQtmCnt() {
	return qtmCnt;
}


public long getQtmAvgSize() {
	return ((qtmCnt > 0) ? (((qtmTotSize + (qtmCnt >> 1)) / qtmCnt + 500L) / 1000L) : 0L);
}


public long getQtmAvgTime() {
	return (qtmCnt > 0) ? (qtmTotTime / qtmCnt) : 0L;
}


public long getQtmMaxSize() {
	return qtmMaxSize;
}


public long getQtmMaxTime() {
	return qtmMaxTime;
}


public long getThreadCount() {
	// In-use slots, assuming semaCount started at maxThreads. Changing maxThreads after the first
	// init changes this figure but not the number of slots.
	return (getMaxThreads() - semaCount);
}


public int getMaxThreads() {
	return maxThreads;
}


public void setMaxThreads(int value) {

	// Clamped to 5..1000; for example 2 becomes 5 and 5000 becomes 1000.
	if (value < kMinimumThreads) {
		value = kMinimumThreads;
	} else if (value > kMaximumThreads) {
		value = kMaximumThreads;
	}

	maxThreads = value;
}


public int getTimeout() {
	return timeout;
}


public void setTimeout(int value) {
	timeout = value;
}


public int getLoggingLevel() {
	return loggingLevel;
}


public void setLoggingLevel(int level) {
	// Clamped to 0 (none) through 3 (verbose).
	if (level < 0) {
		level = 0;
	}

	if (level > 3) {
		level = 3;
	}

	loggingLevel = level;
}


private void logServletRequestInfo(HttpServletRequest request) {
	logMessage("");
	logMessage("-------------------- HttpServletRequest Info ---------------------");
	logMessage("Request Server Name = " + request.getServerName());
	logMessage("Request Server Port = " + request.getServerPort());
	logMessage("Request Remote Addr = " + request.getRemoteAddr());
	logMessage("Request Remote Host = " + request.getRemoteHost());
	logMessage("Request Auth Type = " + request.getAuthType());
	logMessage("Request Method = " + request.getMethod());
	logMessage("Request Path Info = " + request.getPathInfo());
	logMessage("Request Path Translated = " + request.getPathTranslated());
	logMessage("Request Query String = " + request.getQueryString());
	logMessage("Request Remote User = " + request.getRemoteUser());
	logMessage("Request Requested Session ID = " + request.getRequestedSessionId());
	logMessage("Request Request URI = " + request.getRequestURI());
	logMessage("Request Servlet Path = " + request.getServletPath());
	logMessage("Request isRequestedSessionIdFromCookie = " + request.isRequestedSessionIdFromCookie());
	logMessage("Request isRequestedSessionIdFromURL = " + request.isRequestedSessionIdFromUrl());
	logMessage("Request isRequestedSessionIdValid = " + request.isRequestedSessionIdValid());
	String encoding = "?";
	logMessage("Request Char Encoding = " + encoding);

	logMessage("Request Content Length = " + request.getContentLength());
	logMessage("Request Content Type = " + request.getContentType());
	logMessage("Request Protocol = " + request.getProtocol());
	logMessage("Request Scheme = " + request.getScheme());
	logMessage("Request Encoding = " + encoding);
	logMessage("Request Encoding = " + encoding);


	// Log header info.
	String	name;
	Enumeration keys = request.getHeaderNames();
	while (keys != null && keys.hasMoreElements()) {
		name = (String) keys.nextElement();
		logMessage("Request Header Name = " + name);
		logMessage("Request Header Info = " + request.getHeader(name));
	}


	// Log parameter info.
	keys = request.getParameterNames();
	while (keys != null && keys.hasMoreElements()) {
		name = (String) keys.nextElement();
		logMessage("Request Parameter Name = " + name);

		String[] values = request.getParameterValues(name);
		for (int i = 0; i < values.length; i++) {
			logMessage("Request Parameter Info = " + values[i]);
		}
	}
}



public void logStats() {
	// With stats disabled, nothing is written, but the reporting period still restarts.
	if (disableStats) {
		// initialize numbers but skip everything else
		initAdminVariables();
		return;
	}
	
	if (statLogValues == null) {
		// With no frame yet, a new one is created and nothing is written.
		statLogValues = new GenReportFrame();
		statLogValues.resetValues(startupTime);
		return;
	}

	synchronized (statLogValues) {
		// An empty period writes nothing and does not restart the period.
		if (statLogValues.isEmpty()) {
			return;
		}

		String filePath = getStatsPath();
		
		try {
			// Appends one line per period to admin/GenStats.log. A missing directory is ignored,
			// and the period still restarts.
			FileOutputStream logFile = new FileOutputStream(filePath, true);
			PrintWriter fileOut = new PrintWriter(logFile);

			fileOut.println(statLogValues.getWriteString());
			fileOut.flush();
			fileOut.close();
		} catch (FileNotFoundException e) {
		}

		initAdminVariables();
	} // synch
}


// Print out memory info.
private synchronized void logMemoryInfo() {
	// The two logs and the runtime are created on first use. Any failure is swallowed, so logging
	// never affects a request.
	try {
		if (memUsedLog == null) {
			memUsedLog = new GenLog(1);
			memTotalLog = new GenLog(1);
			String  installDir = System.getProperty("com.lanvadex.generator.installpath");
			String  sep = System.getProperty("file.separator");

			String  pathname = installDir + sep + "logs" + sep + "GenMemoryU.txt";
			memUsedLog.setLogFilePath(pathname);

			pathname = installDir + sep + "logs" + sep + "GenMemoryT.txt";
			memTotalLog.setLogFilePath(pathname);
			rt = Runtime.getRuntime();
		}

		++memCount;
		++reqCount;
		// Every 10th call writes the running call count with used memory to one log and total
		// memory to the other.
		if ((memCount >= 10) && (rt != null)) {
			long totalMem;
			long usedMem;

			memCount = 0;
			totalMem = rt.totalMemory();
			usedMem = totalMem - rt.freeMemory();
			if (memUsedLog != null && memTotalLog != null) {
				String str = "" + reqCount + " ";

				str += usedMem;
				memUsedLog.logMessage(str, false);

				str = "" + reqCount + " ";
				str += totalMem;
				memTotalLog.logMessage(str, false);
			}
		}
	}
	catch (Exception ignore) {
	}
}

public static boolean isLimited() {
	return limitedVersion;
}
}
