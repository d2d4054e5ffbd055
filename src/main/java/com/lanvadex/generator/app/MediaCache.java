package com.lanvadex.generator.app;

/**
 * A URLCache of media files (the images and sounds templates insert), kept in memory.
 */
public class MediaCache extends URLCache
{
	public MediaCache(long aMaxSize,
					boolean aForce,
					boolean aRecycle,
					long aDefaultExpire,
					boolean aCheckModifiedSince,
					int aDiskBufferSize,
					int aNetBufferSize,
					CacheLog aLog)
	{
		super(aMaxSize, aForce, aRecycle, aDefaultExpire, aCheckModifiedSince,
			  aDiskBufferSize, aNetBufferSize, aLog);
	}

	protected void logCacheMessage(String aMessage, int aLevel)
	{
		if (mLog == null) return;

		super.logCacheMessage("MediaCache: " + aMessage, aLevel);
	}
}
