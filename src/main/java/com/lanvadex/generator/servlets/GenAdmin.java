package com.lanvadex.generator.servlets;

import com.lanvadex.generator.api.Buffer;
import com.lanvadex.generator.api.Serial;
import com.lanvadex.generator.app.CacheProperties;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.utils.GenReport;
import com.lanvadex.generator.utils.GenReportFrame;
import com.lanvadex.generator.utils.GenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/** This is the Admin servlet class definition.  It implements a simple Java servlet to handle
 ** http requests for the Generator administration.
 **/
public class GenAdmin extends HttpServlet {

    /**
     * While false, DebugPropertyTable and DebugOut return at once and the table dumps after
     * loading and saving are skipped, so no debug output is produced.
     */
    private final boolean mDebugOutput = false;

	private final boolean kDoHTMLWrapper = true;

    // admin templates
	public static final String TEMPLATE_LOGON = "AdminLogon.swt";
	public static final String TEMPLATE_MESSAGE = "AdminMessage.swt";
	public static final String TEMPLATE_SERVICE = "AdminService.swt";

	/**
	 * Names of the same three pages when they are fetched over HTTP: doRemoteGetForAdmin appends
	 * one of them to mTemplateUrl, while the in-process path loads the AdminLogon, AdminMessage or
	 * AdminService file from the install's admin directory.
	 */
	public static final String TEMPLATE_LOGON_PROXY = "__Admin__Logon__.swt";
	public static final String TEMPLATE_MESSAGE_PROXY = "__Admin__Message__.swt";
	public static final String TEMPLATE_SERVICE_PROXY = "__Admin__Service__.swt";

    // default response header info.
    private final String cacheDirective = "private";
    private final String cachePragma = "no-cache";
    /**
     * Zero is written as the Expires date header in doGetForAdmin, which is the epoch and so marks
     * the Flash reply as already expired; cacheLastModified is added to the current time for
     * Last-modified.
     */
    private final long cacheExpires = 0;
    private final long cacheLastModified = 0;

	/* Begin - ASOBJ proxy process constants */
    private final String kSecureKey = "key";
    /**
     * Name of the query parameter whose first value picks the action in parseFormData. The kCall*
     * strings below are the accepted values; kCallReturn, kCallMessage and kCallDenyAccess are
     * also produced internally to choose which page doGet sends.
     */
    private final String kAdminCall = "adminCall";
    private final String kCallGenerate = "callGenerate";
    private final String kCallReturn = "callReturn";
    private final String kCallLogin = "callLogin";
    private final String kCallLogout = "callLogout";
    private final String kCallUpdateProps = "callUpdateProps";
    private final String kCallUpdateCache = "callUpdateCache";
    private final String kCallUpdateUser = "callUpdateUser";
    private final String kCallUpdateStats = "callUpdateStats";
    private final String kCallLogHits = "callLogHits";
    private final String kCallFlush = "callFlush";
    private final String kCallMessage = "callMessage";
    private final String kCallMessageOK = "callMessageOk";
    private final String kCallHelp = "callHelp";
    private final String kCallStatistics = "callStatistics";
	private final String kCallDenyAccess = "callDenyAccess";

    /**
     * User name accepted by userIsDefined, compared without regard to case, when the properties
     * hold no adminUserName entry.
     */
    private final String kDefaultUserName = "admin";

	/**
	 * Form fields: adminCheck is the password confirmation read by parseUserFields; logonusername
	 * and logonpassword carry a logon, and logonusername is also the template variable that shows
	 * either the current user or the text Invalid logon!.
	 */
	private final String kLogonCheck = "adminCheck";
    private final String kUserName = "logonusername";
    private final String kPassword = "logonpassword";

    private final String kSerial = "serial";
    private final String kDateTime = "datetime";

    private final String kMessage = "adminmessage";

    /**
     * Query parameter of a statistics call giving how many days back the report is shifted; parsed
     * into mDaysBack by parseFormData.
     */
    private final String kReportDaysBack = "daysBack";

    private final String kTab = "     ";
    private final String kTab2 = "          ";
	/* End - ASOBJ proxy process constants */

    private String mStartupTime = null;

    // request statistics

    int swfCnt = 0;
    /**
     * Snapshot of per-format request statistics. GetGeneratorStats overwrites these from the
     * generator, and GetStringValue turns them into strings for the template variables named in
     * mGenMiscNames; counts are ints, sizes and times longs.
     */
    long swfAvgSize = 0;
    long swfAvgTime = 0;
    long swfMaxSize = 0;
    long swfMaxTime = 0;

    int jpegCnt = 0;
    long jpegAvgSize = 0;
    long jpegAvgTime = 0;
    long jpegMaxSize = 0;
    long jpegMaxTime = 0;

    int pngCnt = 0;
    long pngAvgSize = 0;
    long pngAvgTime = 0;
    long pngMaxSize = 0;
    long pngMaxTime = 0;

    int gifCnt = 0;
    long gifAvgSize = 0;
    long gifAvgTime = 0;
    long gifMaxSize = 0;
    long gifMaxTime = 0;

    int xgifCnt = 0;
    long xgifAvgSize = 0;
    long xgifAvgTime = 0;
    long xgifMaxSize = 0;
    long xgifMaxTime = 0;

    int qtmCnt = 0;
    long qtmAvgSize = 0;
    long qtmAvgTime = 0;
    long qtmMaxSize = 0;
    long qtmMaxTime = 0;

	/**
	 * Generator thread count from the same refresh, reported to the page as threadCount.
	 */
	private long mThreadCount = 0;
    /**
     * Cached copy of the generator properties file. It stays null until loadPropertyTables reads
     * it; once loaded it is reused rather than reread for later logons and updates, and a failed
     * load sets it back to null.
     */
    private Properties mGeneratorProps = null;

    private String mGeneratorVersion = null;
    private String mGeneratorBuild = null;
    private String mGeneratorBuildDate = null;
    private String mGeneratorCopyright = null;
    /**
     * Layout of the 25 cache settings shared by mCacheNames and mSwtCacheNames: request entries at
     * 0..3, font at 4..8, media at 9..13, file at 14..19 and global at 20..24. Each start index is
     * the previous start plus its count, so changing a count shifts every later group and both
     * name arrays must be edited to match.
     */
    private static final int kCacheRequestIndex = 0;
    private static final int kCacheRequestCount = 4;
    private static final int kCacheFontIndex = kCacheRequestIndex + kCacheRequestCount;
    private static final int kCacheFontCount = 5;
    private static final int kCacheMediaIndex = kCacheFontIndex + kCacheFontCount;
    private static final int kCacheMediaCount = 5;
    private static final int kCacheFileIndex = kCacheMediaIndex + kCacheMediaCount;
    private static final int kCacheFileCount = 6;
    private static final int kCacheGlobalIndex = kCacheFileIndex + kCacheFileCount;
    private static final int kCacheGlobalCount = 5;

    /**
     * 5 + 20 = 25, the length of both cache name arrays; the loops in parseCacheFields,
     * AddCacheParams and getCachePropertiesValues run over this many entries.
     */
    private final int nCacheValues = kCacheGlobalCount + kCacheGlobalIndex;
    /**
     * Property names, without the com.lanvadex.generator. prefix, used as keys in the properties
     * file and when asking the generator for cache values; entry i corresponds to entry i of
     * mSwtCacheNames.
     */
    private final String[] mCacheNames = {
        "requestCacheMaxSize", "requestCacheForce", "requestCacheDefaultExpire", "requestCacheRecycle",
        "fontCacheMaxSize", "fontCacheForce", "fontCacheDefaultExpire", "fontCacheRecycle", "fontCacheCheckModifiedSince",
        "mediaCacheMaxSize", "mediaCacheForce", "mediaCacheDefaultExpire", "mediaCacheRecycle", "mediaCacheCheckModifiedSince",
        "fileCacheMaxSize", "fileCacheForce", "fileCacheDefaultExpire", "fileCacheRecycle", "fileCacheCheckModifiedSince", "fileCacheLoadIndex",
        "cacheDiskBufferSize", "cacheNetBufferSize", "cacheLoggingLevel", "cacheLogCycle", "cacheLogMaxFiles"
    };
    /**
     * Short variable names that the admin Flash page uses for the same settings, e.g. index 9
     * pairs mMaxSize with mediaCacheMaxSize. parseCacheFields reads these names from the request
     * and AddCacheParams sends them to the template.
     */
    private final String[] mSwtCacheNames = {
        "rMaxSize", "rForce", "rExpire", "rRecycle",
        "tMaxSize", "tForce", "tExpire", "tRecycle", "tModified",
        "mMaxSize", "mForce", "mExpire", "mRecycle", "mModified",
        "fMaxSize", "fForce", "fExpire", "fRecycle", "fModified", "fLoad",
        "cDiskSize", "cNetSize", "cLogLevel", "cLogCycle", "cLogsMax"
    };

    private final String kLoggingLevel = "loggingLevel";
    private final String kFontPath = "fontpath";
    private final String kMaxThreads = "maxThreads";
    private final String kTimeout = "requestTimeout";
    private final String kDefaultSymbolFile = "defaultSymbolFile";
    private final String kUserClassPath = "userclasspath";
    /**
     * Length of mGenPropNames; parseGeneratorFields and AddGeneratorParams loop over exactly this
     * many names.
     */
    private final int nGenPropValues = 6;
    /**
     * Each name serves both as a form and template variable and, once prefixed with
     * com.lanvadex.generator., as a property key.
     */
    private final String[] mGenPropNames = {
        kLoggingLevel, kFontPath, kMaxThreads, kTimeout, kDefaultSymbolFile, kUserClassPath
    };

    private final String kServerName = "serverName";
    private final String kServerPort = "serverPort";
    private final String kStartupTime = "startuptime";
    private final String kInstallPath = "installPath";

    private final String kGeneratorVersion = "genVersion";
    private final String kGeneratorBuild = "genBuild";
    private final String kGeneratorBuildDate = "genBuildDate";
    private final String kGeneratorCopyright = "generatorCopyright";

    private final String kOS = "os";
    private final String kJavaVersion = "javaVersion";
    private final String kServerInfo = "serverInfo";

    private final String kSwfCnt = "swfCnt";
    private final String kSwfAvgSize = "swfAvgSize";
    private final String kSwfAvgTime = "swfAvgTime";
    private final String kSwfMaxSize = "swfMaxSize";
    private final String kSwfMaxTime = "swfMaxTime";

    private final String kJpegCnt = "jpegCnt";
    private final String kJpegAvgSize = "jpegAvgSize";
    private final String kJpegAvgTime = "jpegAvgTime";
    private final String kJpegMaxSize = "jpegMaxSize";
    private final String kJpegMaxTime = "jpegMaxTime";

    private final String kPngCnt = "pngCnt";
    private final String kPngAvgSize = "pngAvgSize";
    private final String kPngAvgTime = "pngAvgTime";
    private final String kPngMaxSize = "pngMaxSize";
    private final String kPngMaxTime = "pngMaxTime";

    private final String kGifCnt = "gifCnt";
    private final String kGifAvgSize = "gifAvgSize";
    private final String kGifAvgTime = "gifAvgTime";
    private final String kGifMaxSize = "gifMaxSize";
    private final String kGifMaxTime = "gifMaxTime";

    private final String kXgifCnt = "xgifCnt";
    private final String kXgifAvgSize = "xgifAvgSize";
    private final String kXgifAvgTime = "xgifAvgTime";
    private final String kXgifMaxSize = "xgifMaxSize";
    private final String kXgifMaxTime = "xgifMaxTime";

    private final String kQtmCnt = "qtmCnt";
    private final String kQtmAvgSize = "qtmAvgSize";
    private final String kQtmAvgTime = "qtmAvgTime";
    private final String kQtmMaxSize = "qtmMaxSize";
    private final String kQtmMaxTime = "qtmMaxTime";

	private final String kThreadCount = "threadCount";

    /**
     * Must equal the 42 entries of mGenMiscNames (4 server, 4 build, 3 platform, 5 for each of 6
     * formats, 1 thread count), since AddGeneratorParams indexes the array up to this bound.
     */
    private final int nGenMiscValues = 42;
    private final String[] mGenMiscNames = {
        kServerName, kServerPort, kStartupTime, kInstallPath,
        kGeneratorVersion, kGeneratorBuild, kGeneratorBuildDate, kGeneratorCopyright,
        kOS, kServerInfo, kJavaVersion,
        kSwfCnt, kSwfAvgSize, kSwfAvgTime, kSwfMaxSize, kSwfMaxTime,
        kJpegCnt, kJpegAvgSize, kJpegAvgTime, kJpegMaxSize, kJpegMaxTime,
        kPngCnt, kPngAvgSize, kPngAvgTime, kPngMaxSize, kPngMaxTime,
        kGifCnt, kGifAvgSize, kGifAvgTime, kGifMaxSize, kGifMaxTime,
        kXgifCnt, kXgifAvgSize, kXgifAvgTime, kXgifMaxSize, kXgifMaxTime,
        kQtmCnt, kQtmAvgSize, kQtmAvgTime, kQtmMaxSize, kQtmMaxTime,
		kThreadCount
    };

    /**
     * Capacity of the init-parameter arrays, so init stops copying after 32 names; also the
     * initial size and growth step of the Vector built in getParams.
     */
    private final int mMaxArgs = 32;
    private int mArgCount = 0;
    private String[] mArgVals = new String[mMaxArgs];
    private String[] mArgNames = new String[mMaxArgs];

    /**
     * Logon state of the single admin session; it decides whether verifyIP checks addresses and
     * whether the logon or the service page is sent.
     */
    private boolean mLoggedIn = false;
	/**
	 * Raised once a logon name is submitted and lowered only when a logon succeeds; while raised,
	 * AddServerParams sends Invalid logon! to the page.
	 */
	private boolean mInvalid = false;
    /**
     * In-process generator servlet. When null, every read and write of generator settings and
     * statistics goes over HTTP through mFGURL instead.
     */
    private FlashGenerator mFG = null;
    /**
     * Base URL for the generator's setProp and getProp requests, ending in '?' so a parameter can
     * be appended directly; built once from the first request by buildFGURL.
     */
    private String mFGURL = null;
    private String mTemplateUrl = null;
    private String mInstallPath = null;

    private String mCurrentUser = null;

    /**
     * Locale name from a system property; the value japanese makes the HTML pages declare the
     * Shift_JIS charset.
     */
    private String mLocale = null;
    /**
     * URL scheme used for the embed source and the generator URLs; it defaults to http, and
     * setting the system property also selects the alternate wrapper page.
     */
    private String requestHeader = null;
    private boolean useAltHTMLWrapper = false;

    /**
     * Time of the previous request that passed verifyRequest; timedOut compares against it and
     * then overwrites it.
     */
    private long mLastAccessTime = 0;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, so a logged-in session idle for more than 30 minutes is
     * logged out.
     */
    private static final long SESSION_TIMOUT = 1000 * 60 * 30;

    // generic server parameters
    private String mServerName = null;
    private int mServerPort = 0;
    private String mOS = null;
    private String mJavaVersion = null;
    private String mServerInfo = null;

    /**
     * Random key handed to the service page at logon; update calls must echo it in the key
     * parameter. Null while nobody is logged in.
     */
    private String mSecureKey = null;
    private String mLoginIP = null;
    /**
     * Pending message for the next page. setMessage only fills it while it is null, so the first
     * message stays until a callMessageOk request clears it.
     */
    private String mMessage = null;

    /**
     * Property names sent as setProp or getProp values when the generator is reached over HTTP.
     */
    public static final String PROP_LOG_HIT_COUNTS = "logHitCounts";
    public static final String PROP_FLUSH_CACHES = "flushCaches";
    public static final String PROP_LOGGING_LEVEL = "loggingLevel";
    public static final String PROP_EXTERNAL_FONT_PATH = "extFontPath";
    public static final String PROP_PROPERTIES_PATH = "propPath";

    public static final String PROP_SERIAL = "serial";
    public static final String PROP_SERVER_NUMBER = "serverNumber";
    public static final String PROP_STARTUP_TIME = "startupTime";

    public static final String PROP_LOG_STATS = "logstats";
    public static final String PROP_SWF_CNT = "swfCnt";
    public static final String PROP_SWF_AVG_SIZE = "swfAvgSz";
    public static final String PROP_SWF_AVG_TIME = "swfAvgTime";
    public static final String PROP_SWF_MAX_SIZE = "swfMaxSz";
    public static final String PROP_SWF_MAX_TIME = "swfMaxTime";

    public static final String PROP_GIF_CNT = "gifCnt";
    public static final String PROP_GIF_AVG_SIZE = "gifAvgSz";
    public static final String PROP_GIF_AVG_TIME = "gifAvgTime";
    public static final String PROP_GIF_MAX_SIZE = "gifMaxSz";
    public static final String PROP_GIF_MAX_TIME = "gifMaxTime";

    public static final String PROP_JPG_CNT = "jpgCnt";
    public static final String PROP_JPG_AVG_SIZE = "jpgAvgSz";
    public static final String PROP_JPG_AVG_TIME = "jpgAvgTime";
    public static final String PROP_JPG_MAX_SIZE = "jpgMaxSz";
    public static final String PROP_JPG_MAX_TIME = "jpgMaxTime";

    public static final String PROP_PNG_CNT = "pngCnt";
    public static final String PROP_PNG_AVG_SIZE = "pngAvgSz";
    public static final String PROP_PNG_AVG_TIME = "pngAvgTime";
    public static final String PROP_PNG_MAX_SIZE = "pngMaxSz";
    public static final String PROP_PNG_MAX_TIME = "pngMaxTime";

    public static final String PROP_QTM_CNT = "qtmCnt";
    public static final String PROP_QTM_AVG_SIZE = "qtmAvgSz";
    public static final String PROP_QTM_AVG_TIME = "qtmAvgTime";
    public static final String PROP_QTM_MAX_SIZE = "qtmMaxSz";
    public static final String PROP_QTM_MAX_TIME = "qtmMaxTime";

	public static final String PROP_THREAD_COUNT = "threadCount";
    public static final String PROP_MAX_THREADS = "maxhreads";
    public static final String PROP_TIMEOUT = "timeout";
    public static final String PROP_DISABLE_REQUESTS = "disableReqs";
    public static final String PROP_CUR_JOB_COUNT = "curJobCount";

    /**
     * System property name under which each HTTP call to the generator stores its random value;
     * the same value is sent in the request URL under this name.
     */
    public static final String kReportKey = "com.lanvadex.generator.reportkey";
    public static final String kReportDebug = "com.lanvadex.generator.reportdebug";

    /**
     * Days-back value from the last statistics call; doGetForAdminReport reads it once and resets
     * it to 0.
     */
    private int mDaysBack = 0;

    /**
     * Created in init only in HTTP mode; sendFGProperty and receiveFGProperty draw their
     * per-request random value from it.
     */
    Random mRandomGenerator = null;

	/**
	 * Copies init parameters, looks up the generator servlet or falls back to HTTP mode, reads
	 * locale, install path and scheme from system properties, and records platform details. Any
	 * exception is printed and swallowed, so the servlet still starts with whatever fields were
	 * set before the failure.
	 */
	public void init(ServletConfig config) throws ServletException {
	    try {

            super.init(config);

            mArgCount = 0;
            Enumeration names = getInitParameterNames();
            // At most mMaxArgs (32) parameters are kept; further names are ignored.
            while (names.hasMoreElements() && mArgCount < mMaxArgs) {
                mArgNames[mArgCount] = names.nextElement().toString();
                mArgVals[mArgCount] = getInitParameter(mArgNames[mArgCount]);
                mArgCount++;
            }

    	    // get references to the generator servlet
    	    String fgName = "FlashGenerator";
    	    try {
        		// A failed lookup leaves mFG null, which switches the rest of the servlet to HTTP
        		// mode.
        		mFG = (FlashGenerator)getServletContext().getServlet(fgName);
    	    } catch (Exception e) {
                postMessage("noGenerator");
    	        System.out.println("GenAdmin Init " + "ServletException: " + e);
    	    }
            String useHTTP = config.getInitParameter("forceHTTP");
            // forceHTTP=true discards a found generator so the HTTP path is used even when the
            // in-process one is available.
            if (useHTTP != null && useHTTP.equalsIgnoreCase("true")) {
                mFG = null;
            }
    	    if (mFG == null) {
                AdminLog("FlashGenerator Admin Servlet: Http arguments");
            }

            // not a generator context loading method,
            // must load these values
            mLocale = System.getProperty("com.lanvadex.generator.locale");
	        // The system property wins over the InstallPath init parameter; when both are missing
	        // mInstallPath stays null and makeLogPath falls back to GenAdmin.log in the working
	        // directory.
	        mInstallPath = System.getProperty("com.lanvadex.generator.installpath");
            if (mInstallPath == null) {
                mInstallPath = config.getInitParameter("InstallPath");
                if (mInstallPath == null) {
                    System.err.println("Genadmin: Unable to locate InstallPath for GenAdmin Servlet.");
                }
            }
            // When the property is set, its value replaces http as the scheme and wrapperHTML
            // serves GenAdminHTTPS.html instead of GenAdmin.html.
            requestHeader = System.getProperty("com.lanvadex.generator.AdminHTMLtype");
            if (requestHeader == null) {
                requestHeader = "http";
                useAltHTMLWrapper = false;
            } else {
                useAltHTMLWrapper = true;
            }

            mLoggedIn = false;

            mOS = System.getProperty("os.name") + " " + System.getProperty("os.arch");
            mJavaVersion = System.getProperty("java.version");
            mServerInfo = getServletContext().getServerInfo();

            // Only HTTP mode needs the random source, because only sendFGProperty and
            // receiveFGProperty use it.
            if (mFG == null && mRandomGenerator == null) {
                mRandomGenerator = new SecureRandom();
            }

            AdminLog("Admin servlet initialized");

	    } catch (Exception e) {
	        System.out.println("GenAdmin Init " + "Exception: " + e);
	    }
	}

	public void destroy() {
    }

	/**
	 * Entry point for every admin request. The order matters: the address check comes first, then
	 * the idle timeout, then the generator URL is built, then the adminCall is parsed and may
	 * change state. Depending on the result it sends the HTML wrapper, a short reply, a help or
	 * report HTML page, or a Flash page from doGetForAdmin.
	 */
	public synchronized void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException {
			try {
    	        String callStr = "";
                // A request from another address while someone is logged in still gets a page, but
                // it is the message template carrying the multiple-login text.
                if (!verifyRequest(request)) {
                    // deny access
                    callStr = kCallDenyAccess;
                } else {

    	            // check if this user has timed out.
    	            if (timedOut()) {
                        // A timed-out session gets the timeout message and is logged out before
                        // its adminCall is looked at, so the call in this request is not
                        // processed.
                        setMessage("timedouterror", true);
                        callStr = kCallMessage;
                        logOut();
                        doGetForAdmin(request, response, callStr);
                        return;
    	            }

                    // Built on the first request that gets here, because the host and port come
                    // from that request.
                    if (mFG == null && mFGURL == null) {
                        buildFGURL(request);
                    }

    			    callStr = parseFormData(request, response);
					// Null means no recognised adminCall, or a failed logon check, as when a
					// browser opens the servlet directly; it is answered with the HTML page that
					// embeds the Flash client.
					if (callStr == null) {
                        // auto generate as browser call.
                        wrapperHTML(request, response);
						return;
					} else if (callStr.equals(kCallReturn)) {
                        // just return
						setFlashReply(response, "varsLoaded=yes");
						return;
					} else {
                        // test if there is an error message that need to be returned
                        if (getMessage() != null) {
                            callStr = kCallMessage;
                        } else if (callStr.equals(kCallHelp)) {
                            doGetForAdminHelp(
                                request,
                                response,
                                callStr);
                            return;
                         } else if (callStr.equals(kCallStatistics)) {
                            doGetForAdminReport(
                                request,
                                response,
                                callStr);
                            return;
                         } else {
                            // generate template to return to proxy
        			        GetGeneratorStats();
                        }
                    }
                }

                doGetForAdmin(
                    request,
                    response,
                    callStr);

            } catch(ServletException ex) {
                AdminLog("Admin Exception: " + ex);
                throw ex;
			} catch(Exception ex) {
                AdminLog("Admin Exception: " + ex);
                throw new ServletException(ex);
			}
	}

	/**
	 * Returning the current time makes the container treat the resource as newer than an earlier
	 * If-Modified-Since date, so conditional requests are normally answered in full.
	 */
	public long getLastModified(HttpServletRequest request) {
		return System.currentTimeMillis();
	}

    /**
     * Access is decided only by the logged-in address check in verifyIP.
     */
    private boolean verifyRequest(HttpServletRequest request) {
        // ip address filtering here
        if (!verifyIP(request)) {
            return false;
        }
        return true;
    }

    /**
     * Sends the HTML page that embeds the admin Flash client, taken from the install's admin
     * directory with its _HOST_ tokens filled in, or built by internalWrapperHTML when the file is
     * absent.
     */
    private void wrapperHTML(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (response == null) {
            return;
        }
        // The japanese locale name, in any case, selects Shift_JIS; every other value sends plain
        // text/html.
        if (mLocale != null && mLocale.equalsIgnoreCase("japanese")) {
		    response.setContentType("text/html; charset=Shift_JIS");
        } else {
            response.setContentType("text/html");
        }
		PrintWriter writer = response.getWriter();
        if (writer == null) {
            return;
        }

		long mStartTime = System.currentTimeMillis();
        String host = request.getServerName();
        String port = Integer.toString(request.getServerPort());

        String wrapperFileName = null;
        String fileSeparator = System.getProperty("file.separator");
        if (!useAltHTMLWrapper) {
            wrapperFileName = mInstallPath + fileSeparator + "admin" + fileSeparator + "GenAdmin.html";
        } else {
            wrapperFileName = mInstallPath + fileSeparator + "admin" + fileSeparator + "GenAdminHTTPS.html";
        }

        File wrapperFile = new File(wrapperFileName);
        if (wrapperFile != null && wrapperFile.exists()) {
            FileReader reader = new FileReader(wrapperFile);
            if (reader == null) {
                return;
            }
            // The buffer is sized by the file's byte length, which bounds its character count; the
            // content is then cut to what read returned, and Math.max turns the -1 of an empty
            // file into 0, so an empty page ends the method without writing.
            char[] content = new char[(int)wrapperFile.length()];
            try {
                content = String.valueOf(content, 0, Math.max(reader.read(content), 0)).toCharArray();
            } finally {
                reader.close();
            }
            if (content.length == 0) {
                return;
            }
            // Each _HOST_ in the file becomes host:port of this request, so the page points back
            // at the server the browser used.
            content = setHost(host, port, content);
            writer.write(content);

        } else {
            internalWrapperHTML(host, port, writer);
        }
        writer.close();
    }

    // replaces every _HOST_ token with host:port
    private char[] setHost(String host, String port, char[] content) {
        // Example: host h, port 8080 and content a_HOST_b_HOST_ give ah:8080bh:8080. After each
        // replacement the search restarts one character after where the token began.
        String token = "_HOST_";
        String result = new String(content);
        int start = result.indexOf(token);
        int limit = start;
        while (limit != -1) {
            start = limit;
            String lval = result.substring(0, start);
            String rval = result.substring(start + token.length(), result.length());
            result = lval + host + ":" + port + rval;
            limit = result.indexOf(token, start + 1);
        }
        char[] retval = new char[result.length()];
        result.getChars(0, result.length(), retval, 0);

        return retval;
    }

    /**
     * Same replace-all loop as setHost with an arbitrary value; the report page uses it for each
     * of its tokens. Example: token __date__ and value D turn x__date__y into xDy, and content
     * without the token comes back unchanged.
     */
    private char[] replaceToken(String token, String value, char[] content) {
        String result = new String(content);
        int start = result.indexOf(token);
        int limit = start;
        while (limit != -1) {
            start = limit;
            String lval = result.substring(0, start);
            String rval = result.substring(start + token.length(), result.length());
            result = lval + value + rval;
            limit = result.indexOf(token, start + 1);
        }
        char[] retval = new char[result.length()];
        result.getChars(0, result.length(), retval, 0);

        return retval;
    }

    /**
     * Fallback page when the wrapper file is missing: an embed of this servlet with
     * adminCall=callGenerate at the request's host and port, using the configured scheme. Nothing
     * is written when host or port is null.
     */
    private void internalWrapperHTML(String host, String port, PrintWriter writer) throws IOException {
        if (host != null && port != null) {
            writer.print("<HTML>");
            writer.print("<HEAD><TITLE>Generator Admin</TITLE></HEAD>");
            writer.print("<BODY>");
            writer.print("<embed src=\"" + requestHeader + "://");
            writer.print(host);
            writer.print(":");
            writer.print(port);
            writer.print("/servlet/GenAdmin?adminCall=callGenerate\" type=\"application/x-shockwave-flash\" width=100% height=100%></embed>");
            writer.print("</BODY>");
            writer.print("</HTML>");
        }
    }

    private void doGetTimeoutHTML(
		HttpServletRequest request,
		HttpServletResponse response) throws IOException {
		if (response == null) {
            return;
        }

        response.setContentType("text/html");
		PrintWriter writer = response.getWriter();
        if (writer == null) {
            return;
        }
		writer.print("<html>");
		writer.print("<head>");
		writer.print("<title>Generator Admin Error Condition</title>");
		writer.print("</head>");
		writer.print("<body>");
		writer.print("<h1><b>Generator Administrator Message</b></h1>");
		writer.print("<p>Session time-out: Unable to process request please re-logon.</p>");
		writer.print("</body>");
		writer.print("</html>");

		writer.close();
    }

    // builds and sends the http response to the proxy server.
    private void setFlashReply(
		HttpServletResponse response, String replyVal) throws IOException {
		// The reply is sent with a length equal to the string's char count, which matches its byte
		// count for ASCII replies such as varsLoaded=yes.
		if (response == null || replyVal == null) {
            return;
        }

		response.setContentType("application/x-www-urlformencoded");
		response.setContentLength(replyVal.length());
		PrintWriter writer = null;
		writer = response.getWriter();
		if (writer != null)
			writer.print(replyVal);
    }

    // Fill a table with the http query parameters.
    private Hashtable getFormData(HttpServletRequest request) {
		// Only the query string is parsed, not a posted body; HttpUtils.parseQueryString maps each
		// name to a String[] of its values, and the callers use element 0.
		String str = request.getQueryString();
		Hashtable table = null;
		if (str != null) {
			table = HttpUtils.parseQueryString(str);
			if (table != null)
				return table;
		}
		return null;
    }

    // parse the http parameters for the proxy call.
    private String parseFormData(HttpServletRequest request, HttpServletResponse response) {
		// Performs the side effect of an adminCall and returns the page selector for doGet:
		// kCallReturn for a bare acknowledgement, kCallMessage for a result message, kCallHelp or
		// kCallStatistics for HTML pages, the call itself for generate and stats refresh, or null
		// when there is no call. Every update action first needs verifyLogin.
		if (request == null || response == null) {
            return null;
        }

        Hashtable table = getFormData(request);
		if (table == null) {
            return null;
        }

		// No adminCall parameter means a plain browser request.
		String[] args = (String[]) table.get(kAdminCall);
		if (args == null) {
            return null;
        }

		String admCall = args[0];
		if (admCall != null) {
			if (admCall.equals(kCallLogin)) {
				parseLogin(table, request);
				return kCallReturn;
			} else if (admCall.equals(kCallLogout)) {
				logOut();
				return kCallReturn;
			} else if (admCall.equals(kCallUpdateProps)) {
                // A failed check stores the error message and returns null; doGet then sends the
                // HTML wrapper, and the stored message is shown on the next Flash page request.
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				if (parseUpdateProps(table)) {
                    setMessage("changessuccessful", false);
                } else {
                    setMessage("changesunsuccessful", true);
                }
				return kCallMessage;
			} else if (admCall.equals(kCallUpdateCache)) {
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				if (parseUpdateCache(table)) {
                    setMessage("changessuccessful", false);
                } else {
                    setMessage("changesunsuccessful", true);
                }
				return kCallMessage;
			} else if (admCall.equals(kCallUpdateUser)) {
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				if (parseUpdateUser(table)) {
                    setMessage("changessuccessful", false);
                } else {
                    setMessage("changesunsuccessful", true);
                }
				return kCallMessage;
			} else if (admCall.equals(kCallUpdateStats)) {
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				// Returns callUpdateStats so doGet refreshes the numbers and sends the service
				// page to a logged-in user.
				parseUpdateStats(table);
				return admCall;
            } else if (admCall.equals(kCallLogHits)) {
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				// Called directly in-process; otherwise the generator gets a setProp=logHitCounts
				// request.
				if (mFG != null)  {
					mFG.logHitCounts();
				} else {
					setFGProperty(PROP_LOG_HIT_COUNTS);
				}
				setMessage("logsuccessful", false);
				return kCallMessage;
            } else if (admCall.equals(kCallFlush)) {
                if (!verifyLogin(table, request)) {
                    setMessage("verifyloginerror", true);
                    return null;
                }
				if (mFG != null) {
					mFG.flushCaches();
				} else {
					setFGProperty(PROP_FLUSH_CACHES);
				}
				setMessage("flushsuccessful", false);
				return kCallMessage;
			} else if (admCall.equals(kCallGenerate)) {
				return admCall;
			} else if (admCall.equals(kCallHelp)) {
				return kCallHelp;
            } else if (admCall.equals(kCallMessageOK)) {
				clearMessage();
				return kCallReturn;
            } else if (admCall.equals(kCallStatistics)) {
            
                // Statistics need no logon. Unless reportnoflush=true is sent, the generator first
                // writes out its current statistics so the report read from GenStats.log includes
                // them.
                boolean reportFlush = true;
                String[] aargs = (String[]) table.get("reportnoflush");
                if (aargs != null) {
                    if (aargs[0].equals("true")) {
                        reportFlush = false;
                    }
                    AdminLog("Report flush: " + reportFlush);
                }
                if (reportFlush)  {
                    if (mFG != null) {
                        mFG.logStats();
                    } else {
                        setFGProperty(PROP_LOG_STATS);
                    }
                }

                String[] daysArgs = (String[]) table.get(kReportDaysBack);
                if (daysArgs != null) {
                    try {
                        // A non-numeric daysBack is ignored and leaves the previous value in
                        // place.
                        mDaysBack = Integer.parseInt(daysArgs[0]);
                    } catch (NumberFormatException ex) {
                    }
                }

				return kCallStatistics;
            }
		}
		// Unknown adminCall values fall through to here and are answered like a browser call.
		return null;
    }

    // process login parameters for logon call.
    private void parseLogin(Hashtable table, HttpServletRequest request) {
        // Loading the properties first gives userIsDefined the stored user name and password to
        // compare against.
        loadProps();
    	parseLogonFields(table, request);
    }

    // Here we store a Message to post back to the proxy.
    private void setMessage(String message, boolean isError) {
        // Keeps the first message: a later call is dropped while one is pending. Error messages
        // get the adminerror text from the GenAdminData bundle in front of the looked-up text.
        if (getMessage() != null) {
            return;
        }
		ResourceBundle resources = ResourceBundle.getBundle(
                                        "com.lanvadex.generator.resources.GenAdminData",
                                        Locale.getDefault());
        mMessage = "";
        if (isError) {
            if (resources != null) {
                mMessage = resources.getString("adminerror");
            } else {
                mMessage = "Error: ";
            }
        }
        if (resources != null) {
            mMessage += resources.getString(message);
        } else {
            mMessage += message;
        }
    }

    // get Message.
    private String getMessage() {
        return mMessage;
    }

    // Clear Message
    private void clearMessage() {
        mMessage = null;
    }

    // set the key to verify login during call
    private void setSecurityKey(boolean clear) {
        if (!clear) {
            // Masking with Long.MAX_VALUE clears the sign bit so the key is a non-negative
            // decimal; e.g. a draw of -1 gives 9223372036854775807. A new key is made at every
            // logon.
            mSecureKey = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        } else {
            mSecureKey = null;
        }
    }

    // check the key sent with the call
    private boolean verifySecurityKey(String secureKeyStr) {
        // Matches only when a logon has set mSecureKey and the request sent the identical string.
        if (secureKeyStr != null && mSecureKey != null && mSecureKey.equals(secureKeyStr)) {
            return true;
        } else {
            return false;
        }
    }

    // Verify that user is logged in
    private boolean verifyLogin(Hashtable table, HttpServletRequest request) {
        // ip address filtering here
        if (!verifyIP(request)) {
            return false;
        }
		// All three must hold: the address passes verifyIP, the key parameter equals the session
		// key, and a user is logged in; a missing key parameter fails.
		String[] arg = (String[]) table.get(kSecureKey);
		String seqKey = null;
        if (arg != null) {
     		seqKey = arg[0];
        }
        if (seqKey != null && verifySecurityKey(seqKey) && mLoggedIn) {
            return true;
        }
        return false;
    }

    // Verify that the request comes from the address the user logged in from
    private boolean verifyIP(HttpServletRequest request) {
        // only checked while a user is logged in
        if (mLoggedIn) {
            String aHost = request.getServerName();
            String rHost = request.getRemoteHost();
            String requestIP = request.getRemoteAddr();
            if (requestIP != null) {
                if (mLoginIP == null) {
                    return false;
                }
                // The caller's address must equal the one recorded at logon unless the remote host
                // name is localhost; a null caller address or no recorded address is rejected.
                // While nobody is logged in, any address passes.
                if (!mLoginIP.equals(requestIP) && !rHost.equals("localhost")) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    // Mark the user as logged in.
    private void logIn(String userName, HttpServletRequest request) {
        mLoggedIn = true;
       	mCurrentUser = userName;
        // Records the logon address that verifyIP requires from then on, and issues a new key.
        mLoginIP = request.getRemoteAddr();
        setSecurityKey(false);
    }

    // Here we log out.
    private void logOut() {
        mLoggedIn = false;
        mCurrentUser = null;
        mLoginIP = null;
        // Clearing the key makes any key still held by an old page fail verifySecurityKey.
        setSecurityKey(true);
    }

    // Here we store the updated generator values in the property table, and save the properties
    // to file.
    private boolean parseUpdateProps(Hashtable table) {
        // Load, overwrite with form values, then apply and save; a failing step stops the rest and
        // reports failure.
        if (!loadProps()) return false;
        if (!parseGeneratorFields(table)) return false;
		return saveProps();
    }

    // Here we store the updated cache values in the property table, and save the properties
    // to file.
    private boolean parseUpdateCache(Hashtable table) {
        if (!loadProps()) return false;
        if (!parseCacheFields(table)) return false;
		return saveProps();
    }

    // parse the http parameters to update the user name and password.
    private boolean parseUpdateUser(Hashtable table) {
        boolean retVal = loadProps();
        if (!retVal) return retVal;
        // If the fields are rejected the method still returns the load result true, so
        // parseFormData queues changessuccessful, but setMessage keeps the error that
        // parseUserFields stored first and that is what the user sees.
        if (parseUserFields(table)) {
        	retVal = saveProps();
        }
        return retVal;
    }

    // parse the http parameters to update the Stats.
    private void parseUpdateStats(Hashtable table) {
   		// The table is not read; the refresh takes everything from the generator.
   		GetGeneratorStats();
    }

    // Load the properties file and the current generator values.
    private boolean loadProps() {
        // Also overwrites the loaded table with the generator's live values, so the service page
        // shows what is in effect and not only what is on disk.
        if (!loadPropertyTables()) {
            return false;
        }
        return getGeneratorValues();
    }

    // Set the generator values and save the properties file.
    private boolean saveProps() {
        boolean retVal = true;
        // The status returned is that of writing the file; setGeneratorValues logs and posts its
        // own failures.
        setGeneratorValues();
        return savePropertyTables();
    }

    /**
     * Serves GenAdminHelp<panel>.html from the install's admin directory with _HOST_ filled in.
     * The panel comes from a parameter named panel in any case, defaulting to 0, and a missing
     * file gives a 500 error.
     */
    private void doGetForAdminHelp(
		HttpServletRequest request,
		HttpServletResponse response,
		String admCall) throws ServletException, IOException {

        long mStartTime = System.currentTimeMillis();

        String panel = "0";
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.equalsIgnoreCase("panel")) {
                panel = request.getParameterValues(name)[0];
                break;
            }
        }
        // keep the help file inside the admin directory
        panel = new File(panel).getName();

		if (response == null) {
            return;
        }

        if (mLocale != null && mLocale.equalsIgnoreCase("japanese")) {
		    response.setContentType("text/html; charset=Shift_JIS");
        } else {
            response.setContentType("text/html");
        }
		PrintWriter writer = response.getWriter();
        if (writer == null) {
            return;
        }

        String host = request.getServerName();
        String port = Integer.toString(request.getServerPort());

        String wrapperFileName = null;
        String fileSeparator = System.getProperty("file.separator");
        // After getName only the last path element of panel remains, e.g. ../x becomes x and the
        // file read is admin/GenAdminHelpx.html.
        wrapperFileName = mInstallPath + fileSeparator + "admin"
                            + fileSeparator + "GenAdminHelp" + panel + ".html";

        File wrapperFile = new File(wrapperFileName);
        if (wrapperFile != null && wrapperFile.exists()) {
            FileReader reader = new FileReader(wrapperFile);
            if (reader == null) {
                return;
            }
            char[] content = new char[(int)wrapperFile.length()];
            try {
                content = String.valueOf(content, 0, Math.max(reader.read(content), 0)).toCharArray();
            } finally {
                reader.close();
            }
            if (content.length == 0) {
                return;
            }
            content = setHost(host, port, content);
            writer.write(content);
        } else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        writer.close();
    }

    /**
     * Builds the statistics page: reads the GenAdminReport.html template, loads GenStats.log
     * through GenReport, and replaces date tokens, current-run tokens and the 30, 60 and 90 frame
     * tokens. A missing template or a stats log that fails to load gives a 500 error.
     */
    private synchronized void doGetForAdminReport(
		HttpServletRequest request,
		HttpServletResponse response,
		String admCall) throws ServletException, IOException {

        long mStartTime = System.currentTimeMillis();

        // The days-back value applies to this report only; resetting it means the next report
        // starts from 0 unless a new daysBack is sent.
        int daysBack = mDaysBack;
        mDaysBack = 0;

		if (response == null) {
            return;
        }

        if (mLocale != null && mLocale.equalsIgnoreCase("japanese")) {
		    response.setContentType("text/html; charset=Shift_JIS");
        } else {
            response.setContentType("text/html");
        }
		PrintWriter writer = response.getWriter();
        if (writer == null) {
            return;
        }

        String host = request.getServerName();
        String port = Integer.toString(request.getServerPort());

        String wrapperFileName = null;
        String fileSeparator = System.getProperty("file.separator");
        wrapperFileName = mInstallPath + fileSeparator + "admin"
                            + fileSeparator + "GenAdminReport.html";
        File wrapperFile = new File(wrapperFileName);
        if (wrapperFile != null && wrapperFile.exists()) {
            FileReader reader = new FileReader(wrapperFile);
            if (reader == null) {
                return;
            }
            char[] content = new char[(int)wrapperFile.length()];
            try {
                content = String.valueOf(content, 0, Math.max(reader.read(content), 0)).toCharArray();
            } finally {
                reader.close();
            }
            if (content.length == 0) {
                return;
            }
            content = setHost(host, port, content);

            String statsFileName = "";
            statsFileName = mInstallPath + fileSeparator + "admin"
                            + fileSeparator + "GenStats.log";
            GenReport report = new GenReport();

            report.setDaysBack(daysBack);
            // Milliseconds per reporting unit, used to turn a frame's statTime into a count of
            // units: a day by default, or one second, minute or hour when the reportday property
            // is sec, min or hour.
            long reportDivisor = 24 * 60 * 60 * 1000;
            String reportDay = System.getProperty("com.lanvadex.generator.reportday");
            if (reportDay != null) {
                AdminLog("reportDay: " + reportDay);
                report.setTimeFrame(reportDay);
                if (reportDay.equalsIgnoreCase("sec")) {
                    reportDivisor = 1 * 1000;
                } else if (reportDay.equalsIgnoreCase("min")) {
                    reportDivisor = 60 * 1000;
                } else if (reportDay.equalsIgnoreCase("hour")) {
                    reportDivisor = 60 * 60 * 1000;
                }
            }

            String reportDebug = System.getProperty("com.lanvadex.generator.reportdebug");

            // reportdebug=true, in any case, turns on the report's logging; any other value or no
            // property leaves it off.
            report.setReportLog((reportDebug != null) ? reportDebug.equalsIgnoreCase("true") : false);
            // A stats log that can't be loaded ends with a 500 error before anything is written.
            boolean rptStat = report.loadStats(statsFileName);
            if (!rptStat) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // __date__ gets the current time, __gendate__ the startup time from the current
            // results or an empty string, and __modate__ the current time with minus N days added
            // when a days-back offset was requested.
            String lmdt = (Calendar.getInstance(Locale.getDefault())).getTime().toString();
            content = replaceToken("__date__", lmdt, content);

            content = replaceToken("__gendate__", (report.resultsCurrent != null) ? report.resultsCurrent.startupTime : "", content);
            if (daysBack != 0) {
                lmdt += " minus " + daysBack + " days";
            }
            content = replaceToken("__modate__", lmdt, content);

            // Without current results these tokens stay in the page as written.
            if (report.resultsCurrent != null) {
                content = replaceToken("__swfCnt__", Long.toString(report.resultsCurrent.swfCnt), content);
                content = replaceToken("__gifCnt__", Long.toString(report.resultsCurrent.gifCnt), content);
                content = replaceToken("__jpgCnt__", Long.toString(report.resultsCurrent.jpgCnt), content);
                content = replaceToken("__pngCnt__", Long.toString(report.resultsCurrent.pngCnt), content);
                content = replaceToken("__qtmCnt__", Long.toString(report.resultsCurrent.qtmCnt), content);

                content = replaceToken("__swfASz__", Long.toString(report.resultsCurrent.getSwfAvgSize()), content);
                content = replaceToken("__gifASz__", Long.toString(report.resultsCurrent.getGifAvgSize()), content);
                content = replaceToken("__jpgASz__", Long.toString(report.resultsCurrent.getJpgAvgSize()), content);
                content = replaceToken("__pngASz__", Long.toString(report.resultsCurrent.getPngAvgSize()), content);
                content = replaceToken("__qtmASz__", Long.toString(report.resultsCurrent.getQtmAvgSize()), content);

                content = replaceToken("__swfMSz__", Long.toString(report.resultsCurrent.swfMaxSize), content);
                content = replaceToken("__gifMSz__", Long.toString(report.resultsCurrent.gifMaxSize), content);
                content = replaceToken("__jpgMSz__", Long.toString(report.resultsCurrent.jpgMaxSize), content);
                content = replaceToken("__pngMSz__", Long.toString(report.resultsCurrent.pngMaxSize), content);
                content = replaceToken("__qtmMSz__", Long.toString(report.resultsCurrent.qtmMaxSize), content);

                content = replaceToken("__swfATm__", Long.toString(report.resultsCurrent.getSwfAvgTime()), content);
                content = replaceToken("__gifATm__", Long.toString(report.resultsCurrent.getGifAvgTime()), content);
                content = replaceToken("__jpgATm__", Long.toString(report.resultsCurrent.getJpgAvgTime()), content);
                content = replaceToken("__pngATm__", Long.toString(report.resultsCurrent.getPngAvgTime()), content);
                content = replaceToken("__qtmATm__", Long.toString(report.resultsCurrent.getQtmAvgTime()), content);

                content = replaceToken("__swfMTm__", Long.toString(report.resultsCurrent.swfMaxTime), content);
                content = replaceToken("__gifMTm__", Long.toString(report.resultsCurrent.gifMaxTime), content);
                content = replaceToken("__jpgMTm__", Long.toString(report.resultsCurrent.jpgMaxTime), content);
                content = replaceToken("__pngMTm__", Long.toString(report.resultsCurrent.pngMaxTime), content);
                content = replaceToken("__qtmMTm__", Long.toString(report.resultsCurrent.qtmMaxTime), content);
            }

            GenReportFrame frame = null;
            String prefix = null;
            long divisor = -1;
            long timeFactor = -1;

            // The three frames differ only in their results and token prefix; all divide counts by
            // 30 and times by the same unit length.
            for (int i = 0; i < 3; i++) {
                switch (i) {
                case 0:
                    frame = report.results30;
                    prefix = "_30";
                    divisor = 30;
                    timeFactor = reportDivisor;
                    break;
                case 1:
                    frame = report.results60;
                    prefix = "_60";
                    divisor = 30;
                    timeFactor = reportDivisor;
                    break;
                case 2:
                    frame = report.results90;
                    prefix = "_90";
                    divisor = 30;
                    timeFactor = reportDivisor;
                    break;
                }
                if (frame != null) {
                    // Average requests per unit rounded to nearest: adding divisor >> 1 (15)
                    // before dividing by 30 makes 44 requests give 1 and 45 give 2.
                    long totCount = frame.swfCnt + frame.gifCnt + frame.jpgCnt + frame.pngCnt + frame.qtmCnt;
                    // rounded averages
                    String val = Long.toString((totCount + (divisor >> 1)) / divisor);
                    content = replaceToken(prefix + "AReq_", val, content);
                    val = Long.toString(frame.maxConcurReq);
                    content = replaceToken(prefix + "PReq_", val, content);
                    // Uptime in units, rounded and capped at 30: with day units a statTime of
                    // 129,600,000 ms gives (129,600,000 + 43,200,000) / 86,400,000 = 2.
                    long tempVal = (frame.statTime + (timeFactor >> 1)) / timeFactor;
                    if (tempVal > 30) tempVal = 30;
                    val = Long.toString(tempVal);
                    content = replaceToken(prefix + "Up_", val, content);
                    tempVal = frame.swfTotTime + frame.gifTotTime + frame.jpgTotTime + frame.pngTotTime + frame.qtmTotTime;
                    // Average response time over all formats, rounded; e.g. a total of 1000 over 3
                    // requests gives (1000 + 1) / 3 = 333, and no requests gives 0 instead of a
                    // division by zero.
                    tempVal = (totCount > 0)? (tempVal + (totCount >> 1)) / totCount : 0;
                    val = Long.toString(tempVal);
                    content = replaceToken(prefix + "ARes_", val, content);
                }
            }
            writer.write(content);
        } else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        writer.close();
    }

    /**
     * Renders one of the three admin Flash templates in-process and streams it back; without a
     * generator reference the work is handed to doRemoteGetForAdmin. getTemplate and getParams
     * choose the template and its variables from the call and the logon state.
     */
    private void doGetForAdmin(
		HttpServletRequest request,
		HttpServletResponse response,
		String admCall) throws ServletException, IOException {

        // if no reference to the generator servlet, use the remote server
        if (mFG == null) {
            doRemoteGetForAdmin(request, response, admCall);
            return;
        }

        // Stored so GetStringValue can hand serverName and serverPort to the template.
        mServerName = request.getServerName();
        mServerPort = request.getServerPort();

        // A missing template file gives null, and the request ends with 503.
        File template = getTemplate(admCall);
        if (template != null) {
            Buffer buffer = null;
            Vector myVars = getParams(admCall);

            if (buffer == null) {
                Serial fgSerialNumber = null;

                fgSerialNumber = getFGSerial();
                FlashEnvironment env = null;
                // The environment takes the generator's logging level, external font path, serial
                // and cache manager.
                if (mFG != null) {
                    env = new FlashEnvironment(mFG.getLoggingLevel(),
                                            false,
                                            FlashGenerator.serial,
                                            mFG.getExternalFontPath(),
                                            FlashGenerator.cacheMgr);
                } else {
                    env = new FlashEnvironment(getIntFGProperty(PROP_LOGGING_LEVEL),
                                            false,
                                            fgSerialNumber,
                                            getFGProperty(PROP_EXTERNAL_FONT_PATH),
                                            null);
                }

                try {
                    buffer = env.processTemplate(template,myVars);
                } catch (Exception ex) {
                    if (buffer != null) {
                        buffer.release();
                        buffer = null;
                    }
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    AdminLog("Something bad happened: " + ex);
                }
                // Runs after processing whether it succeeded or not; in HTTP mode it resets the
                // peer set by getFGSerial.
                releaseFGSerial(fgSerialNumber);
            }

            if (buffer != null) {
                try {
                    long Time = System.currentTimeMillis();
                    // The content length is the buffer's total size, and the chunks are written in
                    // index order with null chunks skipped; the buffer is released after writing
                    // or on error.
                    response.setContentType("application/x-shockwave-flash");
                    response.setContentLength(buffer.getSize());
                    // An Expires of 0 (the epoch) together with a Last-modified of now keeps
                    // clients from reusing a cached page.
                    response.setDateHeader("Expires",cacheExpires);
                    response.setDateHeader("Last-modified",Time + cacheLastModified);
                    int nbuf = buffer.getBufferCount();
                    OutputStream sout = response.getOutputStream();
                    byte[] currentBuff = null;
                    for (int i = 0; i < nbuf; i++) {
                        currentBuff = buffer.getBuffer(i);
                        if (currentBuff != null) {
                            sout.write(currentBuff);
                        }
                    }
                    sout.close();
                    buffer.release();
                } catch(Exception ex) {
                    if (buffer != null) {
                        buffer.release();
                    }
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
            }

        } else {
            AdminLog(TEMPLATE_SERVICE + " is missing!");
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * HTTP-mode counterpart of doGetForAdmin: builds the URL of the proxy template under the
     * generator's base URL with the page variables as a query string, then relays the generator's
     * response.
     */
    private void doRemoteGetForAdmin(
		HttpServletRequest request,
		HttpServletResponse response,
		String admCall) throws ServletException, IOException {

        mServerName = request.getServerName();
        mServerPort = request.getServerPort();

        String sFile = mTemplateUrl + getTemplateName(admCall);
        Vector myVars = getParams(admCall);
        Hashtable nVarTable = new Hashtable();
        int entryCnt = 0;
        Enumeration vars = myVars.elements();
        while (vars.hasMoreElements()) {
            String[] nextVar = (String[]) vars.nextElement();
            if (nextVar != null && nextVar.length == 2) {
                String userValName = nextVar[0];
                String userValValue = nextVar[1];
                // Pairs with an empty name or value are skipped, and for a repeated name only the
                // first value is used, which matters because AddServerParams and
                // AddGeneratorParams both add serverName and serverPort.
                if (userValName != null && userValName.length() > 0 &&
                    userValValue != null && userValValue.length() > 0) {
                    if (nVarTable.get(userValName) == null) {
                        // Values are URL-encoded as UTF-8; the first pair is joined with '?' and
                        // the rest with '&', giving e.g.
                        // base/__Admin__Logon__.swt?serverName=h&serverPort=8080.
                        userValValue = URLEncoder.encode(userValValue, "UTF-8");
                        if (entryCnt == 0) {
                            sFile = sFile + '?';
                        } else {
                            sFile = sFile + '&';
                        }
                        entryCnt += 1;
                        sFile += userValName + "=" + userValValue;
                        nVarTable.put(userValName, userValValue);
                    }
                }
            }
        }

        TransferFromGenerator(sFile, response);
    }

    private String replaceSpaces(String val) {
        int index = 0;
        for (index = val.lastIndexOf(' '); index != -1; index = val.lastIndexOf(' ')) {
            String left = val.substring(0, index);
            String right = val.substring(index + 1);
            val = left + "%20" + right;
        }
        return val;
    }

    /**
     * Opens the URL and copies its body byte by byte into the response as Flash content. A failure
     * while fetching sends a 500 error; an IOException while closing or sending that error is
     * swallowed.
     */
    private void TransferFromGenerator(String sFile, HttpServletResponse response) {
        InputStream incom = null;
        try {
            try {
                URL theURL = new URL(sFile);
                URLConnection gm_HttpConnection = theURL.openConnection();
                incom = gm_HttpConnection.getInputStream();
                long Time = System.currentTimeMillis();
                response.setContentType("application/x-shockwave-flash");
                OutputStream out = response.getOutputStream();
                int i;
                int totalSize = 0;
                while((i = incom.read()) != -1) {
                    totalSize++;
                    out.write((byte)i);
                }
                response.setContentLength(totalSize);
                incom.close();
                out.close();
            } catch (Exception ex) {
                if (incom != null) incom.close();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
           	}
        } catch(IOException e) {
        }
    }

    /**
     * Same choice as getTemplate, returning a proxy template name: message and deny-access calls
     * get the message page, otherwise a logged-in session gets the service page and anyone else
     * the logon page.
     */
    private String getTemplateName(String admCall) {
		String templateName = null;
		if (admCall != null &&
			(admCall.equals(kCallMessage) ||
		     admCall.equals(kCallDenyAccess))) {
			templateName = TEMPLATE_MESSAGE_PROXY;
		} else if (mLoggedIn) {
			templateName = TEMPLATE_SERVICE_PROXY;
		} else {
			templateName = TEMPLATE_LOGON_PROXY;
		}
		return templateName;
    }

    /**
     * Builds the template path under the install's admin directory; returns null and logs when the
     * file does not exist.
     */
    private File getTemplate(String admCall) {
		String templatePath = null;
        String fileSeparator = System.getProperty("file.separator");

		if (admCall != null &&
			(admCall.equals(kCallMessage) ||
		     admCall.equals(kCallDenyAccess))) {
                templatePath = mInstallPath + fileSeparator + "admin" + fileSeparator + TEMPLATE_MESSAGE;
		} else if (mLoggedIn) {
            templatePath = mInstallPath + fileSeparator + "admin" + fileSeparator + TEMPLATE_SERVICE;
		} else {
            templatePath = mInstallPath + fileSeparator + "admin" + fileSeparator + TEMPLATE_LOGON;
		}

        File retFile = new File(templatePath);

        if (!retFile.exists()) {
            AdminLog(templatePath + " not found!");
            return null;
        }


        return retFile;
    }

    /**
     * Checks logonusername and logonpassword with userIsDefined and logs the user in on success.
     * mInvalid is raised as soon as a name is present and lowered only on success, so a wrong or
     * missing password leaves it raised and is logged; a request without a name leaves mInvalid as
     * it was.
     */
    private boolean parseLogonFields(Hashtable table, HttpServletRequest request) {
        boolean retVal = false;
        try {
            String[] arg;
            String userName = null;
            arg = (String[]) table.get(kUserName);
            if (arg != null) {
                userName = arg[0];
        		mInvalid = true;
                arg = (String[]) table.get(kPassword);

                if (arg != null) {
                    String password = arg[0];
                    retVal = userIsDefined(userName, password);
                    if (retVal) {
                        logIn(userName, request);
        		        mInvalid = false;
                    }
                }
			}
            if (mInvalid) {
                if (userName == null) {
                    userName = "";
                }
                AdminLog("Invalid login attempt: " + userName);
            }
        } catch (Exception e) {
            AdminLog("parseLogonFields: " + e);
        }
        return retVal;
    }

    /**
     * Copies the six generator fields from the form into the table. A missing or invalid field is
     * passed as empty, which through setPropertiesValue removes the entry and immediately applies
     * the default in updateGeneratorProp. Always returns true.
     */
    private boolean parseGeneratorFields(Hashtable table) {
        boolean retVal = true;
        String[] arg;
        String val = null;
        for (int i = 0; i < nGenPropValues; i++) {
            arg = (String[]) table.get(mGenPropNames[i]);
            if (arg != null && verifyValue(arg[0])) {
                val = arg[0];
                setPropertiesValue(mGenPropNames[i], val);
            } else {
                setPropertiesValue(mGenPropNames[i], "");
            }
        }
        return retVal;
    }

    /**
     * Copies cache fields from the form into the table, mapping each mSwtCacheNames name to its
     * mCacheNames property. The cachePage parameter limits this to one group; without it, or with
     * a value outside 1..5, all 25 entries are processed.
     */
    private boolean parseCacheFields(Hashtable table) {
        boolean retVal = true;
        String[] arg;
        String val = null;

		int startIndex = 0;
		int endIndex = nCacheValues - 1;

		if (table != null) {
			arg = (String[]) table.get("cachePage");
			if (arg != null) {
				val = arg[0];
				try {
					int cacheIndex = Integer.parseInt(val);
					// Pages 1..5 select the request, font, media, file and global groups; e.g.
					// page 3 gives indices 9..13, mMaxSize through mModified.
					switch (cacheIndex) {
					case 1:
						startIndex = kCacheRequestIndex;
						endIndex = startIndex + kCacheRequestCount - 1;
						break;
					case 2:
						startIndex = kCacheFontIndex;
						endIndex = startIndex + kCacheFontCount - 1;
						break;
					case 3:
						startIndex = kCacheMediaIndex;
						endIndex = startIndex + kCacheMediaCount - 1;
						break;
					case 4:
						startIndex = kCacheFileIndex;
						endIndex = startIndex + kCacheFileCount - 1;
						break;
					case 5:
						startIndex = kCacheGlobalIndex;
						endIndex = startIndex + kCacheGlobalCount - 1;
						break;
					default:
						AdminLog("Invalid cache page: " + val);
					}
				} catch (NumberFormatException nfe) {
					AdminLog("Invalid cache page: " + val);
				}
			}
		}

		for (int i = startIndex; i <= endIndex; i++) {
            arg = (String[]) table.get(mSwtCacheNames[i]);
            if (arg != null && verifyValue(arg[0])) {
                val = arg[0];
                setPropertiesValue(mCacheNames[i], val);
            } else {
                // Fields missing from the form are cleared the same way as in
                // parseGeneratorFields.
                setPropertiesValue(mCacheNames[i], "");
            }
        }

        return retVal;
    }

    /**
     * Validates a new admin user name and password. The name must be present; the password and its
     * confirmation in adminCheck must both be present and equal, so abc and abd fail. Each failure
     * stores its own message and returns false with the table unchanged.
     */
    private boolean parseUserFields(Hashtable table) {
        boolean retVal = true;
        String[] arg;
        String userName = null;
        String password = null;
        String confirm = null;

        arg = (String[]) table.get("adminUserName");
        if (arg != null && verifyValue(arg[0])) {
			userName = arg[0];
        } else {
            setMessage("badusernameerror", true);
            return false;
        }

        arg = (String[]) table.get("adminPassword");
        if (arg != null && verifyValue(arg[0])) {
        	password = arg[0];
        }

        arg = (String[]) table.get(kLogonCheck);
        if (arg != null && verifyValue(arg[0])) {
        	confirm = arg[0];
        }

        if (password == null || !verifyValue(password) ||
            confirm == null || !verifyValue(confirm) ||
            !password.equals(confirm)) {
            setMessage("badpassworderror", true);
            return false;
        }

        // Stored as com.lanvadex.generator.adminUserName and adminPassword; they reach the file
        // only when saveProps runs afterwards.
        setPropertiesValue("adminUserName", userName);
        setPropertiesValue("adminPassword", password);
        return retVal;
    }

    /**
     * Assembles the name/value pairs for the page: server name and port always, then the message
     * for message calls, the multiple-login text for denied calls, or the key, generator,
     * statistics and cache values for a logged-in user.
     */
    private Vector getParams(String admCall) {
		Vector myVars = new Vector(mMaxArgs,mMaxArgs);
		myVars = AddServerParams(myVars);
		if (admCall != null && admCall.equals(kCallMessage)) {
			myVars = AddMessageParams(myVars);
		} else if (admCall != null && admCall.equals(kCallDenyAccess)) {
			myVars = AddDenyAccessParams(myVars);
		} else if (mLoggedIn) {
			myVars = AddSecurityParams(myVars);
			myVars = AddGeneratorParams(myVars);
			myVars = AddCacheParams(myVars);
		}
        return myVars;
    }

    /**
     * The page must send this value back as key with every update call; see verifyLogin.
     */
    private Vector AddSecurityParams(Vector myVars) {
        String[] nVar = new String[2];      // name, value
        nVar[0] = kSecureKey;
        nVar[1] = mSecureKey;
        myVars.addElement(nVar);
        return myVars;
    }

    private Vector AddMessageParams(Vector myVars) {
        String[] nVar = new String[2];      // name, value
        nVar[0] = kMessage;
        nVar[1] = mMessage;
        myVars.addElement(nVar);
        return myVars;
    }

    /**
     * The text comes from the multiloginerror resource in the GenAdminData bundle.
     */
    private Vector AddDenyAccessParams(Vector myVars) {
	    ResourceBundle resources = ResourceBundle.getBundle(
                                    "com.lanvadex.generator.resources.GenAdminData",
                                    Locale.getDefault());
        String message = resources.getString("multiloginerror");
        String[] nVar = new String[2];      // name, value
        nVar[0] = kMessage;
        nVar[1] = message;
        myVars.addElement(nVar);
        return myVars;
    }

    private Vector AddServerParams(Vector myVars) {
        for (int i = 0; i < nGenMiscValues; i++) {
            // Only the first two misc names, serverName and serverPort, are sent here; the full
            // list goes out through AddGeneratorParams.
            if (i > 1) {
                break;
            }
            String[] nVar = new String[2];      // name, value
            nVar[0] = mGenMiscNames[i];
            nVar[1] = GetStringValue(nVar[0]);
            myVars.addElement(nVar);
        }
        // Lets the logon page show the failure in its user name field.
        if (mInvalid) {
            String[] Var = new String[2];
            Var[0] = kUserName;
            Var[1] = "Invalid logon!";
            myVars.addElement(Var);
        }
        return myVars;
    }

    private Vector AddGeneratorParams(Vector myVars) {
        for (int i = 0; i < nGenPropValues; i++) {
            String[] nVar = new String[2];      // name, value
            nVar[0] = mGenPropNames[i];
            nVar[1] = GetStringValue(nVar[0]);
            myVars.addElement(nVar);
        }
        // All 42 misc values, including the statistics and build details refreshed by
        // GetGeneratorStats.
        for (int i = 0; i < nGenMiscValues; i++) {
            String[] nVar = new String[2];      // name, value
            nVar[0] = mGenMiscNames[i];
            nVar[1] = GetStringValue(nVar[0]);
            myVars.addElement(nVar);
        }
        String[] Var = new String[2];
        Var[0] = kUserName;
        Var[1] = mCurrentUser;
        myVars.addElement(Var);
		Var = new String[2];
        Var[0] = kSerial;
        // The serial shown on the page is the generator's server number, read in-process or over
        // HTTP.
        Var[1] = (mFG != null)? mFG.getServerNumber() : getFGProperty(PROP_SERVER_NUMBER);
        myVars.addElement(Var);
		Var = new String[2];
        Var[0] = kDateTime;
        Var[1] = new Date().toString();
        myVars.addElement(Var);
        return myVars;
    }

    /**
     * Sends each cache value under its short page name; settings without a valid value in the
     * table are left out of the list.
     */
    private Vector AddCacheParams(Vector myVars) {
        for (int i = 0; i < nCacheValues; i++) {
            String[] nVar = new String[2];      // name, value
            nVar[0] = mSwtCacheNames[i];
			nVar[1] = GetStringValue(mCacheNames[i]);
            if (verifyValue(nVar[1])) {
                myVars.addElement(nVar);
            }
        }
        return myVars;
    }

	/**
	 * Maps a variable name, without regard to case, to the field holding its value; names not
	 * listed here, such as the cache and generator property names, are looked up in the property
	 * table with the com.lanvadex.generator. prefix. Results may be null, e.g. before the first
	 * statistics refresh.
	 */
	private String GetStringValue(String name) {

        if (name.equalsIgnoreCase(kStartupTime)) {
            if (mStartupTime == null || mStartupTime.equals("")) {
                return mStartupTime;
            } else {
                return mStartupTime;
            }
        } else if (name.equalsIgnoreCase(kSwfCnt)) {
            return Integer.toString(swfCnt);
        } else if (name.equalsIgnoreCase(kSwfAvgSize)) {
            return Long.toString(swfAvgSize);
        } else if (name.equalsIgnoreCase(kSwfAvgTime)) {
            return Long.toString(swfAvgTime);
        } else if (name.equalsIgnoreCase(kSwfMaxSize)) {
            return Long.toString(swfMaxSize);
        } else if (name.equalsIgnoreCase(kSwfMaxTime)) {
            return Long.toString(swfMaxTime);
        } else if (name.equalsIgnoreCase(kJpegCnt)) {
            return Integer.toString(jpegCnt);
        } else if (name.equalsIgnoreCase(kJpegAvgSize)) {
            return Long.toString(jpegAvgSize);
        } else if (name.equalsIgnoreCase(kJpegAvgTime)) {
            return Long.toString(jpegAvgTime);
        } else if (name.equalsIgnoreCase(kJpegMaxSize)) {
            return Long.toString(jpegMaxSize);
        } else if (name.equalsIgnoreCase(kJpegMaxTime)) {
            return Long.toString(jpegMaxTime);
        } else if (name.equalsIgnoreCase(kPngCnt)) {
            return Integer.toString(pngCnt);
        } else if (name.equalsIgnoreCase(kPngAvgSize)) {
            return Long.toString(pngAvgSize);
        } else if (name.equalsIgnoreCase(kPngAvgTime)) {
            return Long.toString(pngAvgTime);
        } else if (name.equalsIgnoreCase(kPngMaxSize)) {
            return Long.toString(pngMaxSize);
        } else if (name.equalsIgnoreCase(kPngMaxTime)) {
            return Long.toString(pngMaxTime);
        } else if (name.equalsIgnoreCase(kGifCnt)) {
            return Integer.toString(gifCnt);
        } else if (name.equalsIgnoreCase(kGifAvgSize)) {
            return Long.toString(gifAvgSize);
        } else if (name.equalsIgnoreCase(kGifAvgTime)) {
            return Long.toString(gifAvgTime);
        } else if (name.equalsIgnoreCase(kGifMaxSize)) {
            return Long.toString(gifMaxSize);
        } else if (name.equalsIgnoreCase(kGifMaxTime)) {
            return Long.toString(gifMaxTime);
        } else if (name.equalsIgnoreCase(kXgifCnt)) {
            return Integer.toString(xgifCnt);
        } else if (name.equalsIgnoreCase(kXgifAvgSize)) {
            return Long.toString(xgifAvgSize);
        } else if (name.equalsIgnoreCase(kXgifAvgTime)) {
            return Long.toString(xgifAvgTime);
        } else if (name.equalsIgnoreCase(kXgifMaxSize)) {
            return Long.toString(xgifMaxSize);
        } else if (name.equalsIgnoreCase(kXgifMaxTime)) {
            return Long.toString(xgifMaxTime);
        } else if (name.equalsIgnoreCase(kQtmCnt)) {
            return Integer.toString(qtmCnt);
        } else if (name.equalsIgnoreCase(kQtmAvgSize)) {
            return Long.toString(qtmAvgSize);
        } else if (name.equalsIgnoreCase(kQtmAvgTime)) {
            return Long.toString(qtmAvgTime);
        } else if (name.equalsIgnoreCase(kQtmMaxSize)) {
            return Long.toString(qtmMaxSize);
        } else if (name.equalsIgnoreCase(kQtmMaxTime)) {
            return Long.toString(qtmMaxTime);
        } else if (name.equalsIgnoreCase(kThreadCount)) {
            return Long.toString(mThreadCount);
        } else if (name.equalsIgnoreCase(kServerName)) {
            return mServerName;
        } else if (name.equalsIgnoreCase(kServerPort)) {
            return Integer.toString(mServerPort);
        } else if (name.equalsIgnoreCase(kInstallPath)) {
            return mInstallPath;
        } else if (name.equalsIgnoreCase(kGeneratorVersion)) {
            return mGeneratorVersion;
        } else if (name.equalsIgnoreCase(kGeneratorBuild)) {
            return mGeneratorBuild;
        } else if (name.equalsIgnoreCase(kGeneratorBuildDate)) {
            return mGeneratorBuildDate;
        } else if (name.equalsIgnoreCase(kGeneratorCopyright)) {
            return mGeneratorCopyright;
        } else if (name.equalsIgnoreCase(kOS)) {
            return mOS;
        } else if (name.equalsIgnoreCase(kJavaVersion)) {
            return mJavaVersion;
        } else if (name.equalsIgnoreCase(kServerInfo)) {
            return mServerInfo;
        } else if (name.equalsIgnoreCase("currentUser")) {
            return mCurrentUser;
        } else {
			return getPropertiesValue(name);
		}
	}

    /**
     * Refreshes startup time, per-format statistics, thread count and build details. In-process
     * every value comes from the generator; over HTTP each value is a separate getProp request.
     */
    private void GetGeneratorStats() {
        if (mFG != null) {
            mStartupTime = mFG.getStartupTime();
        } else {
            mStartupTime = getFGProperty(PROP_STARTUP_TIME);
        }
        if (mFG != null) {
            swfCnt = mFG.getSwfCnt();
            swfAvgSize = mFG.getSwfAvgSize();
            swfAvgTime = mFG.getSwfAvgTime();
            swfMaxSize = mFG.getSwfMaxSize();
            swfMaxTime = mFG.getSwfMaxTime();

            jpegCnt = mFG.getJpegCnt();
            jpegAvgSize = mFG.getJpegAvgSize();
            jpegAvgTime = mFG.getJpegAvgTime();
            jpegMaxSize = mFG.getJpegMaxSize();
            jpegMaxTime = mFG.getJpegMaxTime();

            pngCnt = mFG.getPngCnt();
            pngAvgSize = mFG.getPngAvgSize();
            pngAvgTime = mFG.getPngAvgTime();
            pngMaxSize = mFG.getPngMaxSize();
            pngMaxTime = mFG.getPngMaxTime();

            gifCnt = mFG.getGifCnt();
            gifAvgSize = mFG.getGifAvgSize();
            gifAvgTime = mFG.getGifAvgTime();
            gifMaxSize = mFG.getGifMaxSize();
            gifMaxTime = mFG.getGifMaxTime();

            xgifCnt = mFG.getXGifCnt();
            xgifAvgSize = mFG.getXGifAvgSize();
            xgifAvgTime = mFG.getXGifAvgTime();
            xgifMaxSize = mFG.getXGifMaxSize();
            xgifMaxTime = mFG.getXGifMaxTime();

            qtmCnt = mFG.getQtmCnt();
            qtmAvgSize = mFG.getQtmAvgSize();
            qtmAvgTime = mFG.getQtmAvgTime();
            qtmMaxSize = mFG.getQtmMaxSize();
            qtmMaxTime = mFG.getQtmMaxTime();
			mThreadCount = mFG.getThreadCount();
        } else {
            // Over HTTP the xgif fields are not fetched and keep their previous values; a failed
            // request leaves -1 from getIntFGProperty or getLongFGProperty.
            swfCnt = getIntFGProperty(PROP_SWF_CNT);
            swfAvgSize = getLongFGProperty(PROP_SWF_AVG_SIZE);
            swfAvgTime = getLongFGProperty(PROP_SWF_AVG_TIME);
            swfMaxSize = getLongFGProperty(PROP_SWF_MAX_SIZE);
            swfMaxTime = getLongFGProperty(PROP_SWF_MAX_TIME);

            jpegCnt = getIntFGProperty(PROP_JPG_CNT);
            jpegAvgSize = getLongFGProperty(PROP_JPG_AVG_SIZE);
            jpegAvgTime = getLongFGProperty(PROP_JPG_AVG_TIME);
            jpegMaxSize = getLongFGProperty(PROP_JPG_MAX_SIZE);
            jpegMaxTime = getLongFGProperty(PROP_JPG_MAX_TIME);

            pngCnt = getIntFGProperty(PROP_PNG_CNT);
            pngAvgSize = getLongFGProperty(PROP_PNG_AVG_SIZE);
            pngAvgTime = getLongFGProperty(PROP_PNG_AVG_TIME);
            pngMaxSize = getLongFGProperty(PROP_PNG_MAX_SIZE);
            pngMaxTime = getLongFGProperty(PROP_PNG_MAX_TIME);

            gifCnt = getIntFGProperty(PROP_GIF_CNT);
            gifAvgSize = getLongFGProperty(PROP_GIF_AVG_SIZE);
            gifAvgTime = getLongFGProperty(PROP_GIF_AVG_TIME);
            gifMaxSize = getLongFGProperty(PROP_GIF_MAX_SIZE);
            gifMaxTime = getLongFGProperty(PROP_GIF_MAX_TIME);

            qtmCnt = getIntFGProperty(PROP_QTM_CNT);
            qtmAvgSize = getLongFGProperty(PROP_QTM_AVG_SIZE);
            qtmAvgTime = getLongFGProperty(PROP_QTM_AVG_TIME);
            qtmMaxSize = getLongFGProperty(PROP_QTM_MAX_SIZE);
            qtmMaxTime = getLongFGProperty(PROP_QTM_MAX_TIME);
			mThreadCount = getLongFGProperty(PROP_THREAD_COUNT);
        }

        ResourceBundle resources = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData",
                                        Locale.getDefault());
        mGeneratorVersion = resources.getString("Version");
        mGeneratorBuild = resources.getString("Build");
        mGeneratorBuildDate = resources.getString("BuildDate");
        mGeneratorCopyright = resources.getString("Copyright");
    }

    /**
     * Overwrites the loaded table with the values in effect in the generator (max threads,
     * timeout, logging level, font path, default symbol file, user class path) and then the cache
     * values. Returns false when no table is loaded.
     */
    private boolean getGeneratorValues() {
        String val = null;

        if (mGeneratorProps == null) {
            return false;
        }
        int propIval = 0;
        // get max threads
		propIval = -1;
        if (mFG != null) {
    		propIval = mFG.getMaxThreads();
        } else {
            propIval = getIntFGProperty(PROP_MAX_THREADS);
        }
        // Over HTTP a failed request yields -1, which is stored as the text -1.
        setPropertiesValue(kMaxThreads, Integer.toString(propIval));

        // get request timeout
		propIval = -1;
        if (mFG != null) {
    		propIval = mFG.getTimeout();
        } else {
            propIval = getIntFGProperty(PROP_TIMEOUT);
        }
        setPropertiesValue(kTimeout, Integer.toString(propIval));

        // get logging level
		propIval = 0;
        if (mFG != null) {
    		propIval = mFG.getLoggingLevel();
        } else {
            propIval = getIntFGProperty(PROP_LOGGING_LEVEL);
        }
        setPropertiesValue(kLoggingLevel, Integer.toString(propIval));

        // get external font path
        String sVal = null;
        if (mFG != null) {
    		sVal = mFG.getExternalFontPath();
        } else {
            sVal = getFGProperty(PROP_EXTERNAL_FONT_PATH);
        }
        // A null path is ignored by setPropertiesValue, so the table keeps its existing entry.
        setPropertiesValue(kFontPath, sVal);

        // get default symbol file
        sVal = null;
        if (mFG != null) {
    		sVal = mFG.getSystemProperty("com.lanvadex.generator.defaultSymbolFile");
        } else {
            sVal = getFGSystemProperty("com.lanvadex.generator.defaultSymbolFile");
        }
        setPropertiesValue(kDefaultSymbolFile, sVal);

        // get user class path
        sVal = null;
        if (mFG != null) {
    		sVal = mFG.getSystemProperty("com.lanvadex.generator.userclasspath");
        } else {
            sVal = getFGSystemProperty("com.lanvadex.generator.userclasspath");
        }
        setPropertiesValue(kUserClassPath, sVal);

        return getCachePropertiesValues();
    }

    /**
     * Applies the table to the generator while it takes no requests: requests are disabled, up to
     * 100 checks wait for running jobs to reach 0, then all generator and cache properties are
     * pushed and requests are enabled again. Each return path re-enables requests; false means
     * jobs did not finish or an exception occurred.
     */
    private boolean setGeneratorValues() {
        boolean retVal = true;
        int cnt = 0;

        int waits = 0;
        if (mFG != null) {
            mFG.disableRequests(true);
        } else {
            setFGProperty(PROP_DISABLE_REQUESTS, "true");
        }
        try {
            if (mFG != null) {
                cnt = mFG.getCurrentJobCount();
            } else {
                cnt = getIntFGProperty(PROP_CUR_JOB_COUNT);
            }

            // wait for the running jobs to finish
            while (cnt > 0 && waits < 100) {
                try {
                    // wait needs this object's monitor, which the synchronized doGet holds on the
                    // path that reaches here; each wait lasts at most 100 ms and releases the
                    // monitor meanwhile.
                    this.wait(100);
                } catch (Exception ex) {
                    if (mFG != null) {
                        mFG.disableRequests(false);
                    } else {
                        setFGProperty(PROP_DISABLE_REQUESTS, "false");
                    }
                    AdminLog("Exception: " + ex);
                }
                if (mFG != null) {
                    cnt = mFG.getCurrentJobCount();
                } else {
                    cnt = getIntFGProperty(PROP_CUR_JOB_COUNT);
                }
                waits += 1;
            }
            // After 100 checks the generator still had jobs, so nothing is changed and the
            // unableToShutDown text is logged.
            if (waits >= 100) {
                postMessage("unableToShutDown");
                if (mFG != null) {
                    mFG.disableRequests(false);
                } else {
                    setFGProperty(PROP_DISABLE_REQUESTS, "false");
                }
                return false;
            }

            // parse through the properties and update as we go
            updateGeneratorProperties();
		    // Generator properties are applied before cache properties.
		    updateCacheProperties();
        } catch (Exception e) {
    		if (mFG != null) {
                mFG.disableRequests(false);
            } else {
                setFGProperty(PROP_DISABLE_REQUESTS, "false");
            }
			AdminLog("SetGeneratorValues: " + e);
            return false;
        }

        if (mFG != null) {
            mFG.disableRequests(false);
        } else {
            setFGProperty(PROP_DISABLE_REQUESTS, "false");
        }

        return retVal;
    }

    /**
     * Passes every key in the table, with its trimmed value, to updateGeneratorProp; keys it does
     * not recognise are ignored there.
     */
    private boolean updateGeneratorProperties() {
        boolean retVal = true;

        if (mGeneratorProps == null) {
            return false;
        }
        Enumeration keys = mGeneratorProps.keys();
        String propName = null;
        while (keys.hasMoreElements()) {
            propName = (String)keys.nextElement();
            String propVal = (String)mGeneratorProps.get(propName);
            propVal = propVal.trim();
            updateGeneratorProp(propName, propVal);
        }
        return retVal;
    }

    /**
     * Applies one property to the generator. The name is prefixed if needed and matched without
     * case against six settings; invalid values (null, empty, null text) reset max threads to 20,
     * timeout to 1000 and the three path settings to null, while the logging level is left alone.
     * A non-numeric number returns false, anything else true.
     */
    private boolean updateGeneratorProp(String name, String val) {
        boolean retVal = true;
        if (!name.startsWith("com.lanvadex.generator.")) {
            name = "com.lanvadex.generator." + name;
        }

        if (name.equalsIgnoreCase("com.lanvadex.generator.maxThreads")) {
            if (verifyValue(val)) {
                try {
                    int tint = Integer.valueOf(val).intValue();
                    if (mFG != null) {
                        mFG.setMaxThreads(tint);
                    } else {
                        setFGProperty(PROP_MAX_THREADS, Integer.toString(tint));
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                if (mFG != null) {
                    mFG.setMaxThreads(20);
                } else {
                    setFGProperty(PROP_MAX_THREADS, "20");
                }
            }
        } else if (name.equalsIgnoreCase("com.lanvadex.generator.requestTimeout")) {
            if (verifyValue(val)) {
                try {
                    int ti = Integer.valueOf(val).intValue();
                    // Negative timeouts become 0, e.g. -5 gives 0.
                    if (ti < 0) {
                        ti = 0;
                    }
                    if (mFG != null) {
                        mFG.setTimeout(ti);
                    } else {
                        setFGProperty(PROP_TIMEOUT, Integer.toString(ti));
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                if (mFG != null) {
                    mFG.setTimeout(1000);
                } else {
                    setFGProperty(PROP_TIMEOUT, "1000");
                }
            }
        } else if (name.equalsIgnoreCase("com.lanvadex.generator.loggingLevel")) {
            if (verifyValue(val)) {
                try {
                    int tint = Integer.valueOf(val).intValue();
                    // Clamped to 0..3: -2 gives 0 and 7 gives 3.
                    tint = (tint < 0) ? 0 : tint;
                    tint = (tint > 3) ? 3 : tint;
                    if (mFG != null) {
                        mFG.setLoggingLevel(tint);
                    } else {
                        setFGProperty(PROP_LOGGING_LEVEL, Integer.toString(tint));
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }

        } else if (name.equalsIgnoreCase("com.lanvadex.generator.fontpath")) {
            if (verifyValue(val)) {
                if (mFG != null) {
                    mFG.setExternalFontPath(val);
                } else {
                    setFGProperty(PROP_EXTERNAL_FONT_PATH, val);
                }
            } else {
                if (mFG != null) {
                    mFG.setExternalFontPath(null);
                } else {
                    setFGProperty(PROP_EXTERNAL_FONT_PATH, null);
                }
            }
        } else if (name.equalsIgnoreCase("com.lanvadex.generator.defaultSymbolFile")) {
            if (verifyValue(val)) {
                if (mFG != null) {
                    mFG.setSystemProperty("com.lanvadex.generator.defaultSymbolFile", val);
                } else {
                    setFGSystemProperty("com.lanvadex.generator.defaultSymbolFile", val);
                }
            } else {
                if (mFG != null) {
                    mFG.setSystemProperty("com.lanvadex.generator.defaultSymbolFile", null);
                } else {
                    setFGSystemProperty("com.lanvadex.generator.defaultSymbolFile", null);
                }
            }
        } else if (name.equalsIgnoreCase("com.lanvadex.generator.userclasspath")) {
            if (verifyValue(val)) {
                if (mFG != null) {
                    mFG.setSystemProperty("com.lanvadex.generator.userclasspath", val);
                } else {
                    setFGSystemProperty("com.lanvadex.generator.userclasspath", val);
                }
            } else {
                if (mFG != null) {
                    mFG.setSystemProperty("com.lanvadex.generator.userclasspath", null);
                } else {
                    setFGSystemProperty("com.lanvadex.generator.userclasspath", null);
                }
            }
        }

        return retVal;
    }

    private String stripClassPath(String SwfName) {
        String rVal = null;
        String strippedPath = null;
        String classPath = null;
        if (mFG != null) {
    		classPath = mFG.getSystemProperty("com.lanvadex.generator.userclasspath");
        } else {
            classPath = getFGSystemProperty("com.lanvadex.generator.userclasspath");
        }

        if (classPath != null && classPath != "") {
            rVal = SwfName;
            int index = rVal.indexOf(classPath);
            if (index > 0) {
                String lval = rVal.substring(0, index);
                String rval = rVal.substring(index + classPath.length(), rVal.length());
                rVal = lval + rval;
            }
        } else {
            rVal = SwfName;
        }
        return rVal;
    }

    /**
     * Offers every table entry to the cache settings, not only cache keys, then asks for them to
     * take effect: updateCacheProperties in-process, or setCacheProp=all over HTTP.
     */
    private boolean updateCacheProperties() {
        boolean retVal = true;

        if (mGeneratorProps == null) {
            return false;
        }
        Enumeration keys = mGeneratorProps.keys();
        String propName = null;
        while (keys.hasMoreElements()) {
            propName = (String)keys.nextElement();
            String propVal = (String)mGeneratorProps.get(propName);
            propVal = propVal.trim();
            if (mFG != null) {
                mFG.setCacheProperty(propName, propVal);
            } else {
                setFGCacheProperty(propName, propVal);
            }
        }
        if (mFG != null) {
            mFG.updateCacheProperties();
        } else {
            setFGCacheProperty("all", null);
        }
        return retVal;
    }

    /**
     * Reads all 25 cache settings from the generator into the table under their prefixed names,
     * from its CacheProperties in-process or by getCacheProp over HTTP. Values that are null,
     * empty or the text null leave the table entry as it was.
     */
    private boolean getCachePropertiesValues() {
		boolean retVal = true;
		String propName = null;

        CacheProperties cacheProp = null;
        if (mFG != null) {
            cacheProp = mFG.getCacheProperties(true);
        }

        if (mGeneratorProps == null) {
            return false;
        }
        for (int i = 0; i < nCacheValues; i++) {
            String propVal = null;
			propName = "com.lanvadex.generator." + mCacheNames[i];
            if (cacheProp != null) {
				propVal = cacheProp.toString(propName);
            } else {
                propVal = getFGCacheProperty(mCacheNames[i]);
            }
            if (verifyValue(propVal)) {
                setPropertiesValue(propName, propVal);
            }
        }
        return retVal;
    }

    /**
     * True when a logged-in session has been idle longer than 30 minutes. Every call records the
     * current time as the last access, so any request reaching here restarts the idle period, and
     * before logon nothing times out.
     */
    private boolean timedOut()
    {
        boolean isTimedOut = false;
        long currTime = System.currentTimeMillis();
        long sessionTime = currTime - mLastAccessTime;
        if (mLoggedIn && sessionTime > SESSION_TIMOUT) {
            isTimedOut = true;
            AdminLog("Session timed out.");
        }
        mLastAccessTime = currTime;
        return isTimedOut;
    }

    /**
     * Loads the properties file once; a table already loaded is returned as is, so later edits to
     * the file are not picked up. The path is the generator's properties path or, when that is
     * empty, <install>/properties/generator.properties. On failure the table is left null and
     * false is returned.
     */
    private boolean loadPropertyTables() {
        if (mGeneratorProps != null) {
            return true;
        }

        String name = null;
        if (mFG != null) {
            name = mFG.getPropertiesPath();
        } else {
            name = getFGProperty(PROP_PROPERTIES_PATH);
        }
        // invalid path
        if (name == null || name.equals("")) {
            String filSep = System.getProperty("file.separator");
            name = mInstallPath + filSep + "properties" + filSep + "generator.properties";
        }

        mGeneratorProps = new Properties();
        FileInputStream inStream = null;
		try {
            inStream = new FileInputStream(name);
            if (inStream != null) {
                try {
                    mGeneratorProps.load(inStream);
                } catch (Exception e) {
                    inStream.close();
                    AdminLog("Exception loading generator.properties: " + e);
                    mGeneratorProps = null;
                    return false;
                }
            } else {
                AdminLog("loadPropertyTables: inputStream = null");
                return false;
            }
            inStream.close();
		} catch (Exception e) {
            mGeneratorProps = null;
	    	if (inStream != null) {
	        	try {
                    inStream.close();
				} catch (IOException ioe) {
                    return false;
                }
			}
			postMessage("noProptable");
            return false;
		}

        if (mDebugOutput) DebugPropertyTable();
        return true;
    }

    /**
     * Writes the table back to the same path loadPropertyTables uses, after making sure the
     * protocol handler entry exists. Opening the output stream truncates the existing file before
     * anything is written; failures log or post a message and return false.
     */
    private boolean savePropertyTables() {
        String name = null;
        if (mFG != null) {
            name = mFG.getPropertiesPath();
        } else {
            name = getFGProperty(PROP_PROPERTIES_PATH);
        }
        // invalid path
        if (name == null || name.equals("")) {
            String filSep = System.getProperty("file.separator");
            name = mInstallPath + filSep + "properties" + filSep + "generator.properties";
        }
        FileOutputStream outStream = null;
		try {
            outStream = new FileOutputStream(name);
            if (outStream != null) {
                try {
                    verifyManditoryProps();
                    // Properties.save is used on runtimes older than Java 2 and store on later
                    // ones; both write the Generator Properties header comment.
                    if (!GenUtils.isJava2()) {
                        mGeneratorProps.save(outStream, "Generator Properties");
                    } else {
                        mGeneratorProps.store(outStream, "Generator Properties");
                    }
                    outStream.close();
                } catch (Exception e) {
                    outStream.close();
                    AdminLog("Error writing properties file");
                    return false;
                }
            }
		} catch (Exception e) {
	    	if (outStream != null) {
	        	try {
                    outStream.close();
				} catch (IOException ioe) {
                    return false;
                }
			}
			postMessage("noWriteProps");
            return false;
		}

        if (mDebugOutput) DebugPropertyTable();
        return true;
    }

    /**
     * Adds java.protocol.handler.pkgs=com.lanvadex.generator.protocol when the table lacks a valid
     * value for it, so the saved file always carries the entry.
     */
    private void verifyManditoryProps() {
        String propVal = (String)mGeneratorProps.get("java.protocol.handler.pkgs");
        if (!verifyValue(propVal)) {
            mGeneratorProps.put("java.protocol.handler.pkgs", "com.lanvadex.generator.protocol");
        }
    }

    /**
     * Rejects null, the empty string and the text null in any case; the property and form checks
     * all go through this.
     */
    private boolean verifyValue(String sVal) {
        boolean retVal = true;
        if (sVal == null || sVal.equals("") || sVal.equalsIgnoreCase("null")) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Finds a property by its prefixed name without regard to case, e.g. adminusername matches
     * com.lanvadex.generator.adminUserName. Returns the trimmed value, or null when no table is
     * loaded, no key matches or the value is empty or the text null.
     */
    private String getPropertiesValue(String name) {
        if (mGeneratorProps == null) {
            return null;
        }

        String curr = null;
        if (!name.startsWith("com.lanvadex.generator.")) {
            name = "com.lanvadex.generator." + name;
        }

        Enumeration keys = mGeneratorProps.keys();
        while (keys.hasMoreElements()) {
            curr = (String)keys.nextElement();
            if (curr.equalsIgnoreCase(name)) {
                String val = (String)mGeneratorProps.get(curr);
                val = val.trim();
                if (val != null && verifyValue(val)) {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Stores a value under the prefixed name. A null or null-text value is ignored. An empty value
     * removes the entry and at once passes the empty value to updateGeneratorProp, which applies
     * its default. Otherwise a key matching without case keeps its spelling and gets the new
     * value, or a new key is added. Returns true only when an existing key was replaced.
     */
    private boolean setPropertiesValue(String name, String val) {
        String curr = null;
        if (mGeneratorProps == null) {
            return false;
        }
        if (val != null && !val.equalsIgnoreCase("null")) {
            if (!name.startsWith("com.lanvadex.generator.")) {
                name = "com.lanvadex.generator." + name;
            }

            if (val.equals("")) {
                updateGeneratorProp(name, val);
                mGeneratorProps.remove(name);
                return false;
            }
            Enumeration keys = mGeneratorProps.keys();
            while (keys.hasMoreElements()) {
                curr = (String)keys.nextElement();
                if (curr.equalsIgnoreCase(name)) {
                    mGeneratorProps.put(curr, val);
                    return true;
                }
            }

            mGeneratorProps.put(name, val);
            return false;
        } else {
           return false;
        }
    }

    private void removeProperty(String name) {
        String curr = null;
        if (mGeneratorProps == null) {
            return;
        }
        if (!name.startsWith("com.lanvadex.generator.")) {
            name = "com.lanvadex.generator." + name;
        }
        Enumeration keys = mGeneratorProps.keys();
        while (keys.hasMoreElements()) {
            curr = (String)keys.nextElement();
            if (curr.equalsIgnoreCase(name)) {
                mGeneratorProps.remove(curr);
                break;
            }
        }
    }

    private void DebugPropertyTable() {
        if (!mDebugOutput) {
            return;
        }

        DebugOut("\nDebugging Properties files Table...\n");
        Enumeration keys = mGeneratorProps.keys();
        String propName = null;
        int pcnt = 0;
        while (keys.hasMoreElements()) {
            pcnt += 1;
            propName = (String)keys.nextElement();
            String propVal = (String)mGeneratorProps.get(propName);
            DebugOut("property " + pcnt + " == " + propName + ": " + propVal + "\n");
        }
    }

    /**
     * Logon check against the table. The name must equal the stored adminUserName without regard
     * to case, or be admin when none is stored. The trimmed password must equal the stored
     * adminPassword exactly; with no stored password the generator's server number serves as the
     * password, unless it starts with x or X, in which case no logon succeeds.
     */
    private boolean userIsDefined(String userStr, String passwordStr) {
        if (userStr == null || passwordStr == null) return false;
        String tempVal = null;
        passwordStr = passwordStr.trim();
        loadPropertyTables();
        tempVal = getPropertiesValue("adminUserName");
        if (tempVal == null && !userStr.equalsIgnoreCase(kDefaultUserName)) {
            return false;
        }
        if (tempVal != null && !tempVal.equalsIgnoreCase(userStr)) {
            return false;
        }
        tempVal = getPropertiesValue("adminPassword");
        if (tempVal == null) {
            // no password set: the server number is the password
            String sNmber = null;
            if (mFG != null) {
                sNmber = mFG.getServerNumber();
            } else {
                sNmber = getFGProperty(PROP_SERVER_NUMBER);
            }
            if (sNmber != null) {
                if (sNmber.startsWith("x") || sNmber.startsWith("X")) {
                    return false;
                } else if (passwordStr.equals(sNmber)) {
                    return true;
                }
            }
            return false;
        } else if (tempVal.equals(passwordStr)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the message text in the GenAdminData bundle and only writes it to the log; it does
     * not set mMessage for the page.
     */
    private void postMessage(String messageTok) {
        ResourceBundle resources = ResourceBundle.getBundle(
                                        "com.lanvadex.generator.resources.GenAdminData",
                                        Locale.getDefault());
        String message = resources.getString(messageTok);
        AdminLog(message);
    }

    private synchronized void DebugOut(String logMessage) {
        if (!mDebugOutput) return;
    }

    /**
     * The log goes to <install>/logs/GenAdmin.log, or to GenAdmin.log in the working directory
     * when no install path is known.
     */
    private String makeLogPath() {
        String logPath = null;
        if (mInstallPath == null) {
            logPath = "GenAdmin.log";
        } else {
            String filSep = System.getProperty("file.separator");
            logPath = mInstallPath + filSep + "logs" + filSep + "GenAdmin.log";
        }
        return logPath;
    }

    /**
     * Appends one line per call, opening and closing the file each time; any error is swallowed so
     * logging never fails a request.
     */
    private synchronized void AdminLog(String logMessage) {
        String logPath = makeLogPath();
        if (logPath == null) return;
        try {
            FileOutputStream fos = new FileOutputStream(logPath, true);
            PrintWriter oStream = new PrintWriter(fos);
            oStream.println(logMessage);
            oStream.flush();
            oStream.close();
        } catch (Exception e) { }
    }

    /**
     * Builds both generator URLs once from the request's host and port with the configured scheme:
     * mFGURL targets a fixed .swt path and ends in '?', mTemplateUrl is the server root for the
     * proxy templates.
     */
    private void buildFGURL(HttpServletRequest request) {
        if (mFGURL != null) return;
        String host = request.getServerName();
        String port = Integer.toString(request.getServerPort());
        mFGURL = requestHeader + "://" + host + ":" + port + "/ttttttt.swt?";
        mTemplateUrl = requestHeader + "://" + host + ":" + port + "/";
    }

    // Generator Property setting calls
    private void setFGProperty(String property) {
        // Produces mFGURL followed by setProp=<name>, e.g. setProp=flushCaches; the value-taking
        // forms below add &value=<value>.
        String postURL = mFGURL + "setProp=" + property;
        sendFGProperty(postURL);
    }

    private void setFGProperty(String property, String value) {
        // The value is appended as is, so a null value is sent as the text null.
        String postURL = mFGURL + "setProp=" + property + "&value=" + value;
        sendFGProperty(postURL);
    }

    private void setFGSystemProperty(String property, String value) {
        String postURL = mFGURL + "setSysProp=" + property + "&value=" + value;
        sendFGProperty(postURL);
    }

    private void setFGCacheProperty(String property, String value) {
        String postURL = mFGURL + "setCacheProp=" + property + "&value=" + value;
        sendFGProperty(postURL);
    }

    /**
     * Returns the generator's answer as text, or null when the request fails or the body is empty.
     */
    private String getFGProperty(String property) {
        String response = "";
        String postURL = mFGURL + "getProp=" + property;
        response = receiveFGProperty(postURL);
        return response;
    }

    private String getFGSystemProperty(String property) {
        String response = "";
        String postURL = mFGURL + "getSysProp=" + property;
        response = receiveFGProperty(postURL);
        return response;
    }

    private String getFGCacheProperty(String property) {
        String response = "";
        String postURL = mFGURL + "getCacheProp=" + property;
        response = receiveFGProperty(postURL);
        return response;
    }

    /**
     * Returns -1 when the request fails or the body is empty or not a number; a parse failure is
     * also logged.
     */
    private int getIntFGProperty(String property) {
        int propVal = -1;
        String response = "";
        String postURL = mFGURL + "getProp=" + property;
        response = receiveFGProperty(postURL);
        if (response != null) {
            try {
                propVal = Integer.parseInt(response);
            } catch (NumberFormatException nfe) {
                AdminLog("getIntFGProperty NumberFormatException: " + nfe);
                propVal = -1;
            }
        }
        return propVal;
    }

    /**
     * Same as getIntFGProperty for long values, without logging.
     */
    private long getLongFGProperty(String property) {
        long propVal = -1;
        String response = "";
        String postURL = mFGURL + "getProp=" + property;
        response = receiveFGProperty(postURL);
        if (response != null) {
            try {
                propVal = Long.parseLong(response);
            } catch (NumberFormatException nfe) {
                propVal = -1;
            }
        }
        return propVal;
    }

    /**
     * Sends one setting request and discards the body. A random value is put both into the JVM
     * system properties under kReportKey and into the URL, in that order, before connecting.
     * Errors are ignored, so the caller can't tell whether the setting arrived.
     */
    private void sendFGProperty(String postURL) {
        java.net.URL gm_URL;
        URLConnection gm_HttpConnection = null;
        InputStream incom = null;

        try {
            String hashcode = Integer.toString(mRandomGenerator.nextInt());
            System.getProperties().put(kReportKey, hashcode);
            postURL += "&" + kReportKey + "=" + hashcode;
            gm_URL = new URL(postURL);
            gm_HttpConnection = gm_URL.openConnection();
            incom = gm_HttpConnection.getInputStream();
            while(incom.read() != -1) {}
            incom.close();
        } catch(MalformedURLException e) {
        } catch (IOException re) {
            try {
                if (incom != null) incom.close();
            } catch (IOException ce) { }
        }
    }

    /**
     * Fetches one value with the same random-key handling as sendFGProperty, then reads the body
     * byte by byte, each byte becoming one char. An empty body or any error gives null.
     */
    private String receiveFGProperty(String postURL) {
        String response = "";
        java.net.URL gm_URL;
        URLConnection gm_HttpConnection = null;
        InputStream incom = null;

        try {
            String hashcode = Integer.toString(mRandomGenerator.nextInt());
            System.getProperties().put(kReportKey, hashcode);
            postURL += "&" + kReportKey + "=" + hashcode;
            gm_URL = new URL(postURL);
            gm_HttpConnection = gm_URL.openConnection();
            incom = gm_HttpConnection.getInputStream();
            int i;
            while((i = incom.read()) != -1) {
                response += (char)i;
            }
            incom.close();

            if (response.length() == 0) {
                response = null;
            }

            return response;
        } catch(MalformedURLException e) {
        } catch (IOException re) {
            try {
                if (incom != null) incom.close();
            } catch (IOException ce) { }
        }
        return null;
    }

    /**
     * In-process the generator's shared serial is used. Over HTTP a new Serial is created,
     * released and given the remote serial number as its peer; releaseFGSerial resets that peer to
     * 0 after the template is processed.
     */
    private Serial getFGSerial() {
        Serial fgSerial = null;
        if (mFG != null) {
            fgSerial = FlashGenerator.serial;
        } else {
            fgSerial = new Serial();
            fgSerial.release();
            fgSerial.setPeer(getIntFGProperty(PROP_SERIAL));
        }
        return fgSerial;
    }

    /**
     * Only the HTTP-mode Serial is reset; the generator's shared serial is left as it is.
     */
    private void releaseFGSerial(Serial fgSerialNumber) {
        if (mFG == null) {
            fgSerialNumber.setPeer(0);
        }
    }

}
