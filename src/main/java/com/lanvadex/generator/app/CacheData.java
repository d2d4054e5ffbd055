/*
 * Supplies the English text of the cache log messages as a ListResourceBundle, grouped by the
 * cache class that uses each key. The caches look a text up by its key and join it to the value
 * they log. For example, URLCache.setForce(true) logs getResString("SetForce") + true, which reads
 * "Force set to true". Values that begin with a space, such as " seconds" or " Time: ", read
 * correctly only when joined after other text.
 */
package com.lanvadex.generator.app;

import java.util.ListResourceBundle;

/**
 * Messages of the caches and the cache manager. Most are prefixes the caller appends a value to.
 */
public final class CacheData extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this to build its key lookup; it gets the shared static table
	 * itself rather than a copy.
	 */
	public Object[][] getContents()
	{
		return ResourceTable;
	}

	/**
	 * Each row is a {key, text} pair, and the key is the name callers pass to the lookup.
	 */
	static final Object[][] ResourceTable =
	{
		// GenCache
		{"CreatingCache", "Creating cache"},
		{"DeletingCache", "Deleting cache"},
		{"SetMaxSize", "Maximum size set to "},
		{"SetRecycle", "Recycle set to "},
		{"SetDefaultExpire", "Default expiry set to "},
		{"Seconds", " seconds"},
		{"SetLock", "Lock set to "},
		{"Purged", "Cache purged"},
		{"LogHitCounts", "Hit counts:"},
		{"HitCount", "Hits: "},
		{"None", "none"},
		{"CacheLockedSet", "Cache locked, entry not added: "},
		{"CacheLockedGet", "Cache locked, entry not removed: "},
		{"AddingCacheEntry", "Adding entry: "},
		{"RemovingCacheEntry", "Removing entry: "},
		{"Size", "Size: "},
		{"Time", " Time: "},
		{"Expires", " Expires after: "},
		{"FoundValue", "Found entry: "},
		{"RequestFree", "Freeing space: "},
		{"Freed", "Freed: "},
		{"FreedItems", "Entries freed: "},
		{"Expired", "Entry expired: "},

		// RequestCache and URLCache
		{"SetForce", "Force set to "},
		{"SetCheckModifiedSince", "Check modified since set to "},
		{"SetBufferSize", "Buffer sizes (disk, net) set to "},
		{"FileModified", "File changed since it was cached: "},
		{"ReadTimeout", "Timed out reading data"},

		// FileCache
		{"LoadingIndex", "Loading the cache index"},
		{"Flushing", "Writing the cache index"},
		{"ErrorCreatingNewCacheFile", "Could not create a new cache file"},
		{"ErrorReadingInputStream", "Could not read the input stream"},
		{"InvalidCachePath", "Invalid cache path"},
		{"InvalidCacheDirectory", "Invalid cache directory"},
		{"CreatedNewCacheFile", "Created cache file: "},
		{"CouldntGetIndexFile", "Could not get the cache index file"},
		{"CreateNewFileFailed", "Could not create the cache index file"},
		{"CouldntCreateIndexFile", "Could not create the cache index file"},
		{"CleaningCacheDirectory", "Cleaning the cache directory"},
		{"DeletingCacheFile", "Deleting cache file: "},

		// CacheManager
		{"DisposeCache", "Disposing the caches"},
		{"SettingCacheProps", "Setting the cache properties"},
		{"ErrorReadingMediaData", "Error reading media data: "},
		{"UnableToGetURLData", "Unable to get the data for: "},
	};
}
