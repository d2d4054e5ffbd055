package com.lanvadex.generator.app;

import com.lanvadex.generator.platform.Mac;
import com.lanvadex.generator.utils.GenUtils;
import com.lanvadex.generator.utils.QueryStringParser;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CacheManager
{
	//CacheManager implements per runtime cache management.

	public CacheManager()
	{
		init(new CacheProperties());
	}
	public CacheManager(CacheProperties cacheProperties)
	{
		init(cacheProperties);
	}
	private void init(CacheProperties cacheProperties)
	{
		// Create the cache log
		mLog = new CacheLog(cacheProperties.logLevel,
							cacheProperties.logCycle,
							cacheProperties.logsMax);
	
		if(mLog != null)
		{
			// Set the log level to 0 while creating a cache with a zero size
			if(cacheProperties.rcMaxSize == 0L) mLog.setLevel(0);
		}
	
		logCacheBreak();
		mRequestCache = new RequestCache(cacheProperties.rcMaxSize, 
												cacheProperties.rcForce,
												cacheProperties.rcRecycle,
												cacheProperties.rcDefaultExpire,
												mLog);
	
		if(mLog != null)
		{
			// Reset the log level and set the level to 0 if required
			mLog.setLevel(cacheProperties.logLevel);
			if(cacheProperties.tcMaxSize == 0L) mLog.setLevel(0);
		}
	
		mFontCache = new FontCache(cacheProperties.tcMaxSize,
											cacheProperties.tcForce,
											cacheProperties.tcRecycle,
											cacheProperties.tcDefaultExpire,
											cacheProperties.tcCheckModifiedSince,
											cacheProperties.diskBufferSize,
											cacheProperties.netBufferSize,
											mLog);
	
		if(mLog != null)
		{
			// Reset the log level and set the level to 0 if required
			mLog.setLevel(cacheProperties.logLevel);
			if(cacheProperties.mcMaxSize == 0L) mLog.setLevel(0);
		}
	
		mMediaCache = new MediaCache(cacheProperties.mcMaxSize,
											cacheProperties.mcForce,
											cacheProperties.mcRecycle,
											cacheProperties.mcDefaultExpire,
											cacheProperties.mcCheckModifiedSince,
											cacheProperties.diskBufferSize,
											cacheProperties.netBufferSize,
											mLog);
	
		if(mLog != null)
		{
			// Reset the log level and set the level to 0 if required
			mLog.setLevel(cacheProperties.logLevel);
			if(cacheProperties.fcMaxSize == 0L) mLog.setLevel(0);
		}
	
		mFileCache = new FileCache(cacheProperties.fcMaxSize,
											cacheProperties.fcForce,
											cacheProperties.fcRecycle,
											cacheProperties.fcDefaultExpire,
											cacheProperties.fcCheckModifiedSince,
											cacheProperties.fcLoad,
											cacheProperties.diskBufferSize,
											cacheProperties.netBufferSize,
											mLog);
	
		if(mLog != null)
		{
			// Reset the log level
			mLog.setLevel(cacheProperties.logLevel);
		}
		
		// Settings for the internal caches
		mUseInternalCaches = cacheProperties.useInternalCaches;
		mInternalFontCacheMaxSize = cacheProperties.itcMaxSize;
		mInternalMediaCacheMaxSize = cacheProperties.imcMaxSize;
	}
	
	protected void finalize()
		throws Throwable
	{
		dispose();
	}
	
	public void dispose()
	{
		logCacheMessage(getCacheResString("DisposeCache"), 2);
		
		// Dispose the request cache
		if(mRequestCache != null)
		{
			mRequestCache.dispose();
			mRequestCache = null;
		}
	
		// Dispose the font cache
		if(mFontCache != null)
		{
			mFontCache.dispose();
			mFontCache = null;
		}
	
		// Dispose the media cache
		if(mMediaCache != null)
		{
			mMediaCache.dispose();
			mMediaCache = null;
		}
	
		// Dispose the file cache
		if(mFileCache != null)
		{
			mFileCache.dispose();
			mFileCache = null;
		}
	}
	
	public void setProperties(CacheProperties cacheProperties)
	{
		if(mLog != null)
		{
			// Set the logging values
			logCacheBreak();
			logCacheMessage(getCacheResString("SettingCacheProps"), 2);
			mLog.setLevel(cacheProperties.logLevel);
			mLog.setCycle(cacheProperties.logCycle, cacheProperties.logsMax);
		}
		
		// Set the request cache properties
		if(mRequestCache != null)
		{
			mRequestCache.setMaxSize(cacheProperties.rcMaxSize);
			mRequestCache.setForce(cacheProperties.rcForce);
			mRequestCache.setDefaultExpire(cacheProperties.rcDefaultExpire);
			mRequestCache.setRecycle(cacheProperties.rcRecycle);
		}
	
		// Set the font cache properties
		if(mFontCache != null)
		{
			mFontCache.setMaxSize(cacheProperties.tcMaxSize);
			mFontCache.setForce(cacheProperties.tcForce);
			mFontCache.setDefaultExpire(cacheProperties.tcDefaultExpire);
			mFontCache.setRecycle(cacheProperties.tcRecycle);
			mFontCache.setCheckModifiedSince(cacheProperties.tcCheckModifiedSince);
			mFontCache.setBufferSize(cacheProperties.diskBufferSize, cacheProperties.netBufferSize);
		}
	
		// Set the media cache properties
		if(mMediaCache != null)
		{
			mMediaCache.setMaxSize(cacheProperties.mcMaxSize);
			mMediaCache.setForce(cacheProperties.mcForce);
			mMediaCache.setDefaultExpire(cacheProperties.mcDefaultExpire);
			mMediaCache.setRecycle(cacheProperties.mcRecycle);
			mMediaCache.setCheckModifiedSince(cacheProperties.mcCheckModifiedSince);
			mMediaCache.setBufferSize(cacheProperties.diskBufferSize, cacheProperties.netBufferSize);
		}
		
		// Set the file cache properties
		if(mFileCache != null)
		{
			mFileCache.setMaxSize(cacheProperties.fcMaxSize);
			mFileCache.setForce(cacheProperties.fcForce);
			mFileCache.setDefaultExpire(cacheProperties.fcDefaultExpire);
			mFileCache.setRecycle(cacheProperties.fcRecycle);
			mFileCache.setCheckModifiedSince(cacheProperties.fcCheckModifiedSince);
			mFileCache.setBufferSize(cacheProperties.diskBufferSize, cacheProperties.netBufferSize);
			mFileCache.setLoad(cacheProperties.fcLoad);
		}
	
		if(mLog != null)
		{
			// Log the end of the cache properties
			logCacheBreak();
		}
	}
		
	public CacheProperties getProperties()
	{
		CacheProperties cacheProperties = new CacheProperties();
		
		if(mLog != null)
		{
			// Get the logging values
			cacheProperties.logLevel = mLog.getLevel();
			cacheProperties.logCycle = mLog.getCycle();
			cacheProperties.logsMax = mLog.getMaxLogFiles();
		}
		
		// Get the request cache properties
		if(mRequestCache != null)
		{
			cacheProperties.rcMaxSize = mRequestCache.getMaxSize();
			cacheProperties.rcForce = mRequestCache.getForce();
			cacheProperties.rcDefaultExpire = mRequestCache.getDefaultExpire();
			cacheProperties.rcRecycle = mRequestCache.getRecycle();
		}
	
		// Get the font cache properties
		if(mFontCache != null)
		{
			cacheProperties.tcMaxSize = mFontCache.getMaxSize();
			cacheProperties.tcForce = mFontCache.getForce();
			cacheProperties.tcDefaultExpire = mFontCache.getDefaultExpire();
			cacheProperties.tcRecycle = mFontCache.getRecycle();
			cacheProperties.tcCheckModifiedSince = mFontCache.getCheckModifiedSince();
		}
	
		// Get the media cache properties
		if(mMediaCache != null)
		{
			cacheProperties.mcMaxSize = mMediaCache.getMaxSize();
			cacheProperties.mcForce = mMediaCache.getForce();
			cacheProperties.mcDefaultExpire = mMediaCache.getDefaultExpire();
			cacheProperties.mcRecycle = mMediaCache.getRecycle();
			cacheProperties.mcCheckModifiedSince = mMediaCache.getCheckModifiedSince();
		}
		
		// Get the file cache properties
		if(mFileCache != null)
		{
			cacheProperties.fcMaxSize = mFileCache.getMaxSize();
			cacheProperties.fcForce = mFileCache.getForce();
			cacheProperties.fcDefaultExpire = mFileCache.getDefaultExpire();
			cacheProperties.fcRecycle = mFileCache.getRecycle();
			cacheProperties.fcCheckModifiedSince = mFileCache.getCheckModifiedSince();
			cacheProperties.fcLoad = mFileCache.getLoad();
			cacheProperties.diskBufferSize = mFileCache.getDiskBufferSize();
			cacheProperties.netBufferSize = mFileCache.getNetBufferSize();
		}
		
		return cacheProperties;
	}
	
	// Getters
	public RequestCache getRequestCache()
	{
		return mRequestCache;	
	}
	public FontCache getFontCache()
	{
		return mFontCache;	
	}
	public MediaCache getMediaCache()
	{
		return mMediaCache;	
	}
	public FileCache getFileCache()
	{
		return mFileCache;	
	}
	public CacheLog getCacheLog()
	{
		return mLog;	
	}
	public boolean useInternalCache()
	{
		return mUseInternalCaches;
	}
	public long getInternalFontCacheMaxSize()
	{
		return mInternalFontCacheMaxSize;
	}
	public long getInternalMediaCacheMaxSize()
	{
		return mInternalMediaCacheMaxSize;
	}
	
	public void purgeCaches()
	{
		// Purge the caches 
		if(mRequestCache != null) mRequestCache.purge();
		if(mFontCache != null) mFontCache.purge();
		if(mMediaCache != null) mMediaCache.purge();
		if(mFileCache != null) mFileCache.purge();
	}

	public void logHitCounts()
	{
		// Dump the hit counts to the log
		logCacheBreak(true);
		if(mRequestCache != null) mRequestCache.logHitCounts();
		if(mFontCache != null) mFontCache.logHitCounts();
		if(mMediaCache != null) mMediaCache.logHitCounts();
		if(mFileCache != null) mFileCache.logHitCounts();
		logCacheBreak(true);
	}

	public String makeRequestString(String requestBase, String queryString)
	{
		if(requestBase == null)
			return null;
			
		StringBuffer sb = new StringBuffer(requestBase);
		sb.append((queryString != null) ? "?" + queryString : "");
		return sb.toString();
	}
	
	public boolean addRequest(String requestUrl, com.lanvadex.generator.api.Buffer requestBuffer)
	{
	
		if(mRequestCache == null)
			return false;
	
		boolean force = false;
		long expire = 0L;
		
		QueryStringParser parser = new QueryStringParser();
		Hashtable properties = parser.parse(requestUrl);
		if(properties != null && properties.size() > 0)
		{
			Object value = null;
			
			value = properties.get(kGenRequestCacheParam);
			if(value != null)
			{
				String stringValue = (String)value;
				if(stringValue.equalsIgnoreCase("true"))
					force = true;
				else if(stringValue.equalsIgnoreCase("false"))
					force = false;
			}
			value = properties.get(kGenRequestExpiresParam);
			if(value != null)
			{
				String stringValue = (String)value;
				try
				{
					expire = Long.parseLong(stringValue);
				}
				catch(NumberFormatException nfe)
				{
					// a value that is no number is ignored
				}
			}
			
			// Strip the generator params from the URL
			requestUrl = stripGeneratorParams(requestUrl);
		}
		
		return mRequestCache.addRequest(requestUrl, requestBuffer, force, expire);
	}
	
	public String stripGeneratorParams(String requestUrl)
	{
		if(requestUrl == null)
			return null;
			
		String operativeURL = requestUrl;
		
		int q = requestUrl.indexOf('?');
		if(q > -1)
		{
			// Strip the query string to create a key for the hash 
			operativeURL = requestUrl.substring(0, q + 1);
			String queryString = requestUrl.substring(q + 1, requestUrl.length());
			StringTokenizer tokens = new StringTokenizer(queryString, "&");
			
			boolean firstName = true;
			while(tokens.hasMoreTokens())
			{
				String namevalue = tokens.nextToken();
				String name = (namevalue.indexOf('=') > -1) ? namevalue.substring(0, namevalue.indexOf('=')) : namevalue;
				if(q <= 0 || name.equals(kGenRequestCacheParam) || name.equals(kGenRequestExpiresParam))
					continue;
				
				if(firstName == false)
					operativeURL  += "&";
					
				operativeURL += namevalue;
				firstName = false;
			}
			if(operativeURL.endsWith("?"))
				operativeURL = operativeURL.substring(0, operativeURL.length() - 1);
		}
	
		return operativeURL;
	}
	
	public com.lanvadex.generator.api.Buffer getRequestBuffer(String requestUrl)
	{
		com.lanvadex.generator.api.Buffer buffer = null;
	
		if(mRequestCache != null && requestUrl != null)
		{
			// Strip generator params
			String operativeURL = stripGeneratorParams(requestUrl);
			buffer = mRequestCache.getMatchingRequestBuffer(operativeURL);
		}
	
		return buffer;
	}
	
	public void loadExternalFonts(FlashEnvironment environment, com.lanvadex.generator.api.Script script)
		throws com.lanvadex.generator.api.GeneratorApiException
	{
		try
		{
			int numFonts = script.getExternalFontCount();
			if(numFonts > 0)
				logWarning(environment, getGeneratorResString("ExtFontWarn"));
			
			for(int f = 0;f < numFonts;f ++)
			{
				String fontFile = script.getExternalFontFile(f);
				
				Object fontData = getFontData(environment, fontFile);
	
				if(fontData != null)
				{
					com.lanvadex.generator.api.Buffer dataBuffer = new com.lanvadex.generator.api.Buffer();
					try
					{
						dataBuffer.write((byte[])fontData);
						script.loadExternalFontBuffer(f, dataBuffer);
					}
					finally
					{
						dataBuffer.release();
					}
				}
			}
		}
		catch(com.lanvadex.generator.api.GeneratorApiException gae)
		{
			logError(environment, getGeneratorResString("ExtFontErrProcess"));
			throw gae;
		}
	}
	
	private Object getFontData(FlashEnvironment environment, String fontFile)
	{
		if(fontFile == null || mFontCache == null)
			return null;
	
		String fontFilePath = null;
		URL fontFileURL = null;
		Object fontData = null;
	
		fontFilePath = createFontPath(environment, fontFile);
		if(fontFilePath == null)
			return null;
	
		fontFileURL = createURLFromPath(environment, fontFilePath);
		if(fontFileURL == null)
			return null;
		
		try
		{
			if(environment.getFontCache() != null)
			{
				fontData = environment.getFontCache().getURLData(fontFileURL);
				if(fontData == null)
					fontData = environment.getFontCache().fetchURLData(fontFileURL, true, 0L);
			}
			else
			{
				fontData = mFontCache.getURLData(fontFileURL);
				if(fontData == null)
					fontData = mFontCache.fetchURLData(fontFileURL, true, 0L);
			}
	
			if(fontData == null)
				logError(environment, getGeneratorResString("ExtFontErr") + fontFileURL.toString());
		}
		catch(java.io.IOException io)
		{
			logError(environment, getGeneratorResString("ExtFontErr") + fontFileURL.toString() + ": " + io);
		}
	
		return fontData;
	}
	
	private String createFontPath(FlashEnvironment environment, String filename)
	{
		String fontPath = null;
		File fontFile = new File(filename);
	
		// See if the file is absolute
		if(fontFile.isAbsolute() == false)
		{
			File currentDirectory = null;
			if(environment != null)
				currentDirectory = environment.getDirectory();
			
			if(currentDirectory != null)
				fontFile = new File(currentDirectory, fontFile.getPath());
			else
				logError(environment, getGeneratorResString("ExtFontErr") + fontFile.getPath());
		}
	
		// Test for a valid file using just the filename
		if(fontFile.exists() && fontFile.isFile())
			fontPath = fontFile.getPath();
		else
		{
			// Append the filename to the external font location
			String fontLocationTemplate = null;
			if(environment != null)
				fontLocationTemplate = environment.getExternalFontLocation();
			
			if(fontLocationTemplate != null)
			{
				fontLocationTemplate = stripQuotes(fontLocationTemplate);
				String fileSeparator = System.getProperty("file.separator");
				String evaluatedPath = fontLocationTemplate + fileSeparator + filename;
	
				File evaluatedFile = new File(evaluatedPath);
				if(evaluatedFile.exists() && evaluatedFile.isFile())
					fontPath = evaluatedFile.getPath();
				else
				{
					File afterDirectory = new File(environment.getDirectory(), evaluatedPath);
	
					if(afterDirectory.exists() && afterDirectory.isFile())
						fontPath = afterDirectory.getPath();
					else
					{
						if(evaluatedPath.startsWith("\\"))
						{
							// Last resort is to assume a web server path without the "http:" part
							fontPath = "http:" + evaluatedPath;
							fontPath = fontPath.replace('\\', '/');
						}
						else logError(environment, getGeneratorResString("ExtFontErr") + afterDirectory.getPath());
					}
				}
			}
			else
				logError(environment, getGeneratorResString("ExtFontErr") + fontFile.getPath());
		}
	
		return fontPath;
	}
	
	private String stripQuotes(String filename)
	{
		if(filename.startsWith("\""))
			filename = filename.substring(1);
	
		if(filename.endsWith("\""))
			filename = filename.substring(0, filename.length() - 1);
	
		return filename;
	}
	
	// Resolve the path to a URL and perform the search for media data
	public Object getMediaData(FlashEnvironment environment, String path, boolean forceCache)
	{
		Object mediaData = null;
		URL mediaFileURL = null;
		long expire = 0L;
	
		// Create a URL from the path search string.
		mediaFileURL = createURLFromPath(environment, path);
		if(mediaFileURL == null)
			return null;
	
		// Parse the string and check for generator cache parameters
		QueryStringParser parser = new QueryStringParser();
		Hashtable properties = parser.parse(path);
		if(properties != null && properties.size() > 0)
		{
			Object value = null;
			
			value = properties.get(kGenMediaCacheParam);
			if(value != null)
			{
				String stringValue = (String)value;
				if(stringValue.equalsIgnoreCase("true"))
					forceCache = true;
				else if(stringValue.equalsIgnoreCase("false"))
					forceCache = false;
			}
			value = properties.get(kGenMediaExpiresParam);
			if(value != null)
			{
				String stringValue = (String)value;
				try
				{
					expire = Long.parseLong(stringValue);
				}
				catch(NumberFormatException nfe)
				{
					// a value that is no number is ignored
				}
			}
		}
	
		// Get the data for the URL
		mediaData = getMediaURLData(environment, mediaFileURL, forceCache, expire);
	
		return mediaData;
	}
	
	// Get a media file from the URL into the data buffer
	private Object getMediaURLData(FlashEnvironment environment, URL mediaFileURL, boolean forceCache, long expire)
	{
		if(mediaFileURL == null || mMediaCache == null || mFileCache == null)
			return null;
	
		Object mediaData = null;
	
		try
		{
			if(environment.getMediaCache() != null)
			{
				// Look for the media data in the runtime media cache
				mediaData = environment.getMediaCache().getURLData(mediaFileURL);
				if(mediaData == null)
					mediaData = environment.getMediaCache().fetchURLData(mediaFileURL, true, 0L);
			}
			else
			{
				// Look for the media data in the media cache
				mediaData = mMediaCache.getURLData(mediaFileURL);
	
				// Only search for a cached file buffer if the media data is not found
				if(mediaData == null)
				{
					mediaData = mFileCache.getURLData(mediaFileURL);
					if(mediaData == null)
					{
						// First fetch the URL from the file cache
						mediaData = mFileCache.fetchURLData(mediaFileURL, forceCache, expire);
						if(mediaData == null)
						{
							// If the file could not be fetched by the file cache then fetch it
							// through the media cache
							mediaData = mMediaCache.fetchURLData(mediaFileURL, forceCache, expire);
						}
						else
						{
							// If the file is found in the file cache then create a media cache
							// mapping so later pages will use the media cache only
							mMediaCache.setCacheURL(mediaFileURL, mediaData, ((byte[])mediaData).length, expire);
						}
					}
					else
					{
						// If the media is in the file cache then create a media cache
						// mapping so later pages will use the media cache only
						mMediaCache.setCacheURL(mediaFileURL, mediaData, ((byte[])mediaData).length, expire);
					}
				}
			}
		}
		catch(java.io.IOException io)
		{
			logError(environment, getCacheResString("ErrorReadingMediaData") + mediaFileURL.toString() + ": " + io);
			return null;
		}
		
		if(mediaData == null)
			logCacheMessage(getCacheResString("UnableToGetURLData") + mediaFileURL.toString(), 2);
			
		return mediaData;
	}
	
	// Creates a URL from a path string
	private URL createURLFromPath(FlashEnvironment environment, String path)
	{
		URL url = null;
		File file = null;
	
		try
		{
			// Try creating a URL from the file name
			url = new URL(path);
		}
		catch(java.net.MalformedURLException mue)
		{
			// Try creating a file from the path string
			file = createFileFromPath(environment, path);
			if(file == null)
				return null;
			
			try
			{
				// Create a file URL
				String filename = file.getAbsolutePath();
				
				// UNC network file references
				if(filename.startsWith("\\") && !GenUtils.isJava2())
				{
					url = GenUtils.toURL(file);
				}
				else
				{
					if(filename.startsWith("\\") && GenUtils.isJava2())
					{
						// Leave the UNC specifier unchanged under Java2
						url = file.toURL();
					}
					else
					{
						// Normalize the filename for a file url by converting
						// separators to unix style
						String fileName;
						String fileSeparator = System.getProperty("file.separator");
						if(fileSeparator.length() == 1)
						{
							char dirChar = fileSeparator.charAt(0);
							if(dirChar != '/')
							{
								// Convert non-'/' separators to '/'
								filename = filename.replace(dirChar, '/');
							}
							
							// Start with a forward slash
							if(filename.charAt(0) != '/')
								filename = "/" + filename;
						}
						fileName = "file://" + filename;
						url = new URL(fileName);
					}
				}
			}
			catch(java.net.MalformedURLException mue2)
			{
				url = null;
			}
		}
	
		return url;
	}
	
	// Creates a File object from a path string
	private File createFileFromPath(FlashEnvironment environment, String path)
	{
		File file = null;
		if(path == null)
			return null;
	
		// On the Mac normalize the path to the current OS
		Mac mac = Mac.getMac();
		if(mac != null)
		{
			// Get the JavaTM pretty path
			String javaPrettyPath = mac.makeJavaPretty(path);
			file = new File(javaPrettyPath);
			if(file != null && file.exists() && file.isFile())
			{
				// File was found
			}
			else
			{
				// File did not exist, retry without the leading character
				file = new File(javaPrettyPath.substring(1));
			}
		}
		else
		{
			// Just test the name as is
			file = new File(path);
		}
	
		if(file != null)
		{
			// See if the file is absolute
			if(file.isAbsolute() == false)
			{
				// Resolve the path against the environment directory
				File currentDirectory = null;
				if(environment != null)
					currentDirectory = environment.getDirectory();
				
				if(currentDirectory != null)
					file = new File(currentDirectory, file.getPath());
			}
			if(file.exists() == false || file.isFile() == false)
			{
				file = null;
			}
		}
	
		return file;
	}
	
	// Helper method to dump messages
	private void logMessage(FlashEnvironment environment, String message)
	{
		if(environment != null)
			environment.logMessage(message);
		else System.out.println(message);
	}
	private void logWarning(FlashEnvironment environment, String message)
	{
		if(environment != null)
			environment.logWarning(message);
		else System.out.println(message);
	}
	private void logError(FlashEnvironment environment, String message)
	{
		if(environment != null)
			environment.logError(message);
		else System.out.println(message);
	}


	// logging accessors
	private void logCacheBreak() { logCacheBreak(false); }
	private void logCacheBreak(boolean force)
	{
		if(mLog != null)
		{
			if(force) mLog.setForce(true);
			mLog.logMessage("", false);
			if(force) mLog.setForce(false);
		}
	}
	private void logCacheMessage(String message, int level)
	{
		if(mLog != null && level <= mLog.getLevel())
			mLog.logMessage(message);
	}
 
	// Get a string from the resource bundle based on the key
	private String getCacheResString(String key)
	{
		return getResString("com.lanvadex.generator.app.CacheData", key);
	}
	private String getGeneratorResString(String key)
	{
		return getResString("com.lanvadex.generator.resources.ResourceData", key);
	}

	
	private String getResString(String bundleSpec, String key)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(bundleSpec, Locale.getDefault());
	
		return bundle.getString(key);
	}
	
	private boolean			mDebug = true;
	private void DebugOut(String out)									{ if(mDebug) { System.out.println(out); } }
	
	// Data members
	private RequestCache		mRequestCache = null;			// Request cache manager
	private FontCache			mFontCache = null;				// Font cache manager
	private MediaCache			mMediaCache = null;				// Media cache manager
	private FileCache			mFileCache = null;				// File cache manager
	private CacheLog			mLog = null;					// Log for the Cache Manager
	
	// Settings for internal font and media cache data sizes
	private boolean				mUseInternalCaches = false;		// use the internal cache engines
	private long				mInternalFontCacheMaxSize = 0L;	// text cache max size 
	private long				mInternalMediaCacheMaxSize = 0L;// media cache max size 
	
	private final String		kGenRequestCacheParam = "grc";
	private final String		kGenRequestExpiresParam = "gre";
	private final String		kGenMediaCacheParam = "gmc";
	private final String		kGenMediaExpiresParam = "gme";

	private final String		kLineBreak = "\r\n"; 
}
