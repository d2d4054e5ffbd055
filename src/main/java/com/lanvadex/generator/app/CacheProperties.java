package com.lanvadex.generator.app;

/**
 * The settings of the cache manager. Sizes are in thousands of bytes, expiry times in seconds and
 * the log cycle in minutes. Every size defaults to 0, which leaves that cache off.
 */
public class CacheProperties
{
	// Logging
	public int logLevel = 0;
	public long logCycle = 0;
	public int logsMax = 10;

	// Request cache
	public long rcMaxSize = 0;
	public boolean rcForce = false;
	public boolean rcRecycle = true;
	public long rcDefaultExpire = 0;

	// Font (text) cache
	public long tcMaxSize = 0;
	public boolean tcForce = false;
	public boolean tcRecycle = true;
	public long tcDefaultExpire = 0;
	public boolean tcCheckModifiedSince = true;

	// Media cache
	public long mcMaxSize = 0;
	public boolean mcForce = false;
	public boolean mcRecycle = true;
	public long mcDefaultExpire = 0;
	public boolean mcCheckModifiedSince = true;

	// File cache
	public long fcMaxSize = 0;
	public boolean fcForce = false;
	public boolean fcRecycle = true;
	public long fcDefaultExpire = 0;
	public boolean fcCheckModifiedSince = true;
	public boolean fcLoad = false;

	// Buffers for reading
	public int diskBufferSize = 4096;
	public int netBufferSize = 4096;

	// Internal caches of each FlashEnvironment
	public boolean useInternalCaches = false;
	public long itcMaxSize = 0;
	public long imcMaxSize = 0;

	private final String kPrefix = "com.lanvadex.generator.";

	// The property names, in the order of the cases below
	private final String[] kNames = {
		"requestCacheMaxSize", "requestCacheForce", "requestCacheDefaultExpire", "requestCacheRecycle",
		"fontCacheMaxSize", "fontCacheForce", "fontCacheDefaultExpire", "fontCacheRecycle", "fontCacheCheckModifiedSince",
		"mediaCacheMaxSize", "mediaCacheForce", "mediaCacheDefaultExpire", "mediaCacheRecycle", "mediaCacheCheckModifiedSince",
		"fileCacheMaxSize", "fileCacheForce", "fileCacheDefaultExpire", "fileCacheRecycle", "fileCacheCheckModifiedSince", "fileCacheLoadIndex",
		"cacheDiskBufferSize", "cacheNetBufferSize", "cacheLoggingLevel", "cacheLogCycle", "cacheLogMaxFiles",
		"useInternalCaches", "internalFontCacheMaxSize", "internalMediaCacheMaxSize"
	};

	/**
	 * Sets the named property, the name matched ignoring case and with or without the
	 * com.lanvadex.generator. prefix. Returns false when the name is not a cache property; a
	 * number that does not parse leaves the property as it was.
	 */
	public boolean set(String aName, String aValue)
	{
		int index = findName(aName);
		if (index == -1) return false;

		boolean aBoolean = "true".equalsIgnoreCase(aValue);
		try
		{
			switch (index)
			{
			case 0: rcMaxSize = Long.parseLong(aValue); break;
			case 1: rcForce = aBoolean; break;
			case 2: rcDefaultExpire = Long.parseLong(aValue); break;
			case 3: rcRecycle = aBoolean; break;
			case 4: tcMaxSize = Long.parseLong(aValue); break;
			case 5: tcForce = aBoolean; break;
			case 6: tcDefaultExpire = Long.parseLong(aValue); break;
			case 7: tcRecycle = aBoolean; break;
			case 8: tcCheckModifiedSince = aBoolean; break;
			case 9: mcMaxSize = Long.parseLong(aValue); break;
			case 10: mcForce = aBoolean; break;
			case 11: mcDefaultExpire = Long.parseLong(aValue); break;
			case 12: mcRecycle = aBoolean; break;
			case 13: mcCheckModifiedSince = aBoolean; break;
			case 14: fcMaxSize = Long.parseLong(aValue); break;
			case 15: fcForce = aBoolean; break;
			case 16: fcDefaultExpire = Long.parseLong(aValue); break;
			case 17: fcRecycle = aBoolean; break;
			case 18: fcCheckModifiedSince = aBoolean; break;
			case 19: fcLoad = aBoolean; break;
			case 20: diskBufferSize = Integer.parseInt(aValue); break;
			case 21: netBufferSize = Integer.parseInt(aValue); break;
			case 22: logLevel = Integer.parseInt(aValue); break;
			case 23: logCycle = Long.parseLong(aValue); break;
			case 24: logsMax = Integer.parseInt(aValue); break;
			case 25: useInternalCaches = aBoolean; break;
			case 26: itcMaxSize = Long.parseLong(aValue); break;
			case 27: imcMaxSize = Long.parseLong(aValue); break;
			}
		}
		catch (NumberFormatException e) {}
		return true;
	}

	/**
	 * The value of the named property as a string, or null when the name is not a cache property.
	 */
	public String toString(String aName)
	{
		switch (findName(aName))
		{
		case 0: return String.valueOf(rcMaxSize);
		case 1: return String.valueOf(rcForce);
		case 2: return String.valueOf(rcDefaultExpire);
		case 3: return String.valueOf(rcRecycle);
		case 4: return String.valueOf(tcMaxSize);
		case 5: return String.valueOf(tcForce);
		case 6: return String.valueOf(tcDefaultExpire);
		case 7: return String.valueOf(tcRecycle);
		case 8: return String.valueOf(tcCheckModifiedSince);
		case 9: return String.valueOf(mcMaxSize);
		case 10: return String.valueOf(mcForce);
		case 11: return String.valueOf(mcDefaultExpire);
		case 12: return String.valueOf(mcRecycle);
		case 13: return String.valueOf(mcCheckModifiedSince);
		case 14: return String.valueOf(fcMaxSize);
		case 15: return String.valueOf(fcForce);
		case 16: return String.valueOf(fcDefaultExpire);
		case 17: return String.valueOf(fcRecycle);
		case 18: return String.valueOf(fcCheckModifiedSince);
		case 19: return String.valueOf(fcLoad);
		case 20: return String.valueOf(diskBufferSize);
		case 21: return String.valueOf(netBufferSize);
		case 22: return String.valueOf(logLevel);
		case 23: return String.valueOf(logCycle);
		case 24: return String.valueOf(logsMax);
		case 25: return String.valueOf(useInternalCaches);
		case 26: return String.valueOf(itcMaxSize);
		case 27: return String.valueOf(imcMaxSize);
		}
		return null;
	}

	// The index of the name in kNames, or -1
	private int findName(String aName)
	{
		if (aName == null) return -1;

		if (aName.regionMatches(true, 0, kPrefix, 0, kPrefix.length()))
		{
			aName = aName.substring(kPrefix.length());
		}
		for (int i = 0; i < kNames.length; i++)
		{
			if (kNames[i].equalsIgnoreCase(aName)) return i;
		}
		return -1;
	}
}
