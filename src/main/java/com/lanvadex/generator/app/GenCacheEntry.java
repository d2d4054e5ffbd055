package com.lanvadex.generator.app;

/**
 * One entry of a GenCache. size is in bytes; time is the insertion time and expires a duration
 * from it, both in milliseconds (expires 0: the entry never expires).
 */
public class GenCacheEntry
{
	public Object key = null;
	public Object value = null;
	public long size = 0;
	public long time = 0;
	public long expires = 0;
	public int hits = 0;
}
