package com.lanvadex.generator.app;

/**
 * A URLCache of font files (external fonts of templates), kept in memory.
 */
public class FontCache extends URLCache
{
	public FontCache(long aMaxSize,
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

		super.logCacheMessage("FontCache: " + aMessage, aLevel);
	}
}
