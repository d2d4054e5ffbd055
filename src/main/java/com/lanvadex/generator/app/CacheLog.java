package com.lanvadex.generator.app;

/**
 * The log shared by the caches: <installpath>/logs/GenCache.log.
 */
public class CacheLog extends GenLog
{
	/**
	 * aCycle is in minutes (0: never cycle); aMaxLogs is the number of log files kept.
	 */
	public CacheLog(int aLevel, long aCycle, int aMaxLogs)
	{
		super(aLevel);
		setCycle(aCycle, aMaxLogs);

		String installPath = System.getProperty("com.lanvadex.generator.installpath");
		String separator = System.getProperty("file.separator");
		setLogFilePath(installPath + separator + "logs" + separator + "GenCache.log");
	}
}
