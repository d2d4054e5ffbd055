/*
 * Keeps a size-bounded, expiring in-memory map from keys to values. Sizes are held in bytes and
 * expiry times in milliseconds, while the setters and getters use thousands of bytes and seconds.
 * Values enter through setCacheValue, which wraps them in a GenCacheEntry for setCacheEntry; that
 * rejects locked, duplicate-key or oversized entries and, when recycling is allowed, asks
 * freeCacheSpace to evict. Lookups through getCacheValue drop expired or invalid entries as they
 * meet them and count hits. Every removal goes through removeCacheEntry, which keeps mCurrentSize
 * in step with the index and does nothing while the lock flag is set.
 */
package com.lanvadex.generator.app;

import com.lanvadex.generator.platform.Mac;
import com.lanvadex.generator.utils.GenUtils;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class GenCache
{
    /**
     * Maps each entry's key to its GenCacheEntry. Every method checks it for null, because
     * finalize sets it to null after purging.
     */
    protected Hashtable mIndex = null;

    protected CacheLog mLog = null;
    protected final String kLineBreak = "\r\n";

    // Mutex lock for editing the cache
    private boolean mLock = false;

    // Maximum cache memory and size
    // Implemented in bytes
    protected long mMaxSize = 0;
    /**
     * Sum of the sizes of the entries now in mIndex. setCacheEntry raises it and removeCacheEntry
     * lowers it, so it is only right when sizes change through those two methods.
     */
    protected long mCurrentSize = 0;

    // Recycle esentially causes the cache to start removing the 
    // oldest elements if more space is needed.
    protected boolean mRecycle = true;

    // Default expiration time
    protected long mDefaultExpire = 0;

    /**
     * Gates both the shrinking done in setMaxSize and the eviction tried in setCacheEntryValidate;
     * with it off, an entry that would overflow is simply refused.
     */
    protected boolean mDynamicMaintanence = true;

    /**
     * Passed as a level to logCacheMessage to write a message whatever the log's level: the log's
     * force flag is turned on just for that call.
     */
    private final int kForceLog = -1;

    public GenCache(long aMaxSize, boolean aRecycle, long aDefaultExpire, CacheLog aLog)
    {
        mLog = aLog;
        // mLog is assigned first so that this message and the setters' messages below can be
        // logged.
        logCacheMessage(getResString("CreatingCache"), 1);

        setMaxSize(aMaxSize);

        setRecycle(aRecycle);
        setDefaultExpire(aDefaultExpire);

        // The index is created last; mCurrentSize is still 0 here, so setMaxSize never needs to
        // free space before the index exists.
        mIndex = new Hashtable();
    }

    protected void finalize() throws Throwable
    {
        logCacheMessage(getResString("DeletingCache"), 1);

        dispose();
        mIndex = null;
    }

    protected void dispose()
    {
        purge();
    }

    public long getMaxSize()
    {
        // Returns thousands of bytes, mirroring setMaxSize: setMaxSize(500) stores 500000 and this
        // returns 500.
        return mMaxSize / 1000;
    }

    /**
     * aMaxSize is in thousands of bytes, e.g. 500 becomes 500000. Shrinking below the current
     * usage first asks freeCacheSpace for that overflow.
     */
    public void setMaxSize(long aMaxSize)
    {
        if (aMaxSize < 0) aMaxSize = 0;
        // Negative sizes are clamped to 0 before scaling, and a maximum of 0 makes isCacheEnabled
        // report false.
        aMaxSize *= 1000;

        if (mDynamicMaintanence)
        {
            if (aMaxSize < mCurrentSize)
            {
                long spaceToFree = mCurrentSize - aMaxSize;
                // Runs while mMaxSize still holds the old limit. Example: 600000 bytes in use and
                // a new limit of 500 asks for 100000 bytes.
                freeCacheSpace(spaceToFree);
            }
        }
        mMaxSize = aMaxSize;

        logCacheMessage(getResString("SetMaxSize") + Long.toString(aMaxSize / 1000) + "K", 2);
    }

    public boolean getRecycle()
    {
        return mRecycle;
    }

    public void setRecycle(boolean aRecycle)
    {
        mRecycle = aRecycle;
        logCacheMessage(getResString("SetRecycle") + new Boolean(mRecycle).toString(), 2);
    }

    public long getDefaultExpire()
    {
        // Returns seconds, since setDefaultExpire stores milliseconds (30 becomes 30000).
        return mDefaultExpire / 1000;
    }

    public void setDefaultExpire(long aDefaultExpire)
    {
        if (aDefaultExpire < 0) aDefaultExpire = 0;
        // A default of 0 means entries stored without their own expiry never expire, as
        // isCacheEntryExpired treats 0 as no limit.
        mDefaultExpire = aDefaultExpire * 1000;
        logCacheMessage(getResString("SetDefaultExpire") + Long.toString(aDefaultExpire) + getResString("Seconds"), 2);
    }

    /**
     * While the flag is set, setCacheEntry refuses new entries and removeCacheEntry refuses
     * removals, so purge and expiry have no effect; lookups still return values.
     */
    public synchronized boolean getLock()
    {
        return mLock;
    }

    public synchronized void setLock(boolean aLock)
    {
        mLock = aLock;
        logCacheMessage(getResString("SetLock") + new Boolean(aLock).toString(), 2);
    }

    public boolean isCacheEnabled()
    {
        // The cache counts as disabled when Mac.getMac() returns non-null, when
        // FlashEnvironment.isLimited() is true, or when the maximum size is 0.
        if (Mac.getMac() != null)
        {
            return false;
        }
        if (FlashEnvironment.isLimited())
        {
            return false;
        }
        if (mMaxSize == 0)
        {
            return false;
        }
        return true;        
    }

    public void purge()
    {
        if (mIndex == null) return;

        Enumeration anEnum = mIndex.elements();
        if (anEnum == null) return;

        while (anEnum.hasMoreElements() == true)
        {
            GenCacheEntry anEntry = (GenCacheEntry) anEnum.nextElement();
            // Each entry goes through removeCacheEntry so that mCurrentSize drops with it; under
            // the lock nothing is removed.
            removeCacheEntry(anEntry);
        }
        logCacheMessage(getResString("Purged"), 2);
    }

    public void logHitCounts()
    {
        if (mIndex == null) return;

        Enumeration anEnum = mIndex.elements();
        if (anEnum == null) return;

        logCacheMessage(getResString("LogHitCounts"), kForceLog);

        boolean found = false;

        while (anEnum.hasMoreElements() == true)
        {
            GenCacheEntry anEntry = (GenCacheEntry) anEnum.nextElement();

            // The key is cast to String for logging, so a non-String key would throw
            // ClassCastException here.
            logCacheMessage((String) anEntry.key, kForceLog);
            logCacheMessage(getResString("HitCount") + anEntry.hits, kForceLog);

            found = true;
        }

        if (found == false)
        {
            logCacheMessage(getResString("None"), kForceLog);
        }
    }

    protected synchronized boolean setCacheValue(Object aKey, Object aValue, long aSize, long aExpireTime)
    {
        GenCacheEntry anEntry = new GenCacheEntry();

        anEntry.key = aKey;
        anEntry.value = aValue;
        anEntry.size = aSize;
        anEntry.time = System.currentTimeMillis();
        // aExpireTime is in seconds; 0 stays 0 and is replaced by the default expiry in
        // setCacheEntryValidate.
        anEntry.expires = 1000 * aExpireTime; // Convert to milliseconds
        anEntry.hits = 0;

        return setCacheEntry(anEntry);
    }

    protected synchronized boolean setCacheEntry(GenCacheEntry aEntry)
    {
        if (mIndex == null) return false;

        if (mLock)
        {
            logCacheMessage(getResString("CacheLockedSet") + aEntry.key, 3);
            return false;
        }

        // An existing live entry under the same key is never replaced; the call returns false.
        // This check goes through getCacheValue, so it also counts a hit on that entry, and an
        // expired entry under the key is removed first, which lets the new one in.
        if (existsCacheEntry(aEntry)) return false;

        if (setCacheEntryValidate(aEntry))
        {
            if (mLog != null)
            {
                int level = mLog.getLevel();
                if (level >= 3)
                {
                    logCacheMessage(getResString("AddingCacheEntry") + aEntry.key, 3);
                    // Dates use the default locale's date-time format; sizes are shown in whole
                    // thousands of bytes, truncated.
                    logCacheMessage(getResString("Size") + Long.toString(aEntry.size / 1000) + " K," +
                                    getResString("Time") + DateFormat.getDateTimeInstance().format(new Date(aEntry.time)) + "," +
                                    getResString("Expires") + Long.toString(aEntry.expires / 1000) + getResString("Seconds"), 5);
                }
            }

            mIndex.put(aEntry.key, aEntry);
            mCurrentSize += aEntry.size;
            return true;
        }
        return false;
    }

    protected boolean existsCacheEntry(GenCacheEntry aEntry)
    {
        if (aEntry == null) return false;
        Object anObject = getCacheValue(aEntry.key);
        if (anObject == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Over capacity, eviction is tried only when both recycle and dynamic maintenance are on. It
     * asks for the overflow, and the entry is taken when it then fits, an exact fit included.
     */
    private boolean setCacheEntryValidate(GenCacheEntry aEntry)
    {
        if ((aEntry == null) || (aEntry.value == null)) return false;
        if (aEntry.expires == 0)
        {
            // Entries stored with 0 expiry take the cache default, which may itself be 0, meaning
            // no expiry.
            aEntry.expires = mDefaultExpire;
        }
        if ((mCurrentSize + aEntry.size) > mMaxSize)
        {
            if ((mRecycle == false) || (mDynamicMaintanence == false)) return false;

            // Example: limit 500000, 480000 in use, a 30000-byte entry asks for 10000 bytes, and
            // it is accepted if usage falls to 470000 or below.
            freeCacheSpace(mCurrentSize + aEntry.size - mMaxSize);
            if ((mCurrentSize + aEntry.size) > mMaxSize)
            {
                return false;
            }
        }
        return true;
    }

    protected synchronized Object getCacheValue(Object aKey)
    {
        if (mIndex == null) return null;

        GenCacheEntry anEntry = (GenCacheEntry) mIndex.get(aKey);
        if (anEntry != null)
        {
            // Subclasses override verifyCacheValue, and an entry that fails it is removed rather
            // than returned.
            if (verifyCacheValue(anEntry) == true)
            {
                // Verify whether the entry is expired or not
                if (isCacheEntryExpired(anEntry) == false)
                {
                    logCacheMessage(getResString("FoundValue") + anEntry.key, 4);
                    anEntry.hits++;
                    logCacheMessage(getResString("HitCount") + anEntry.hits, 5);
                    return anEntry.value;
                }
                else
                {
                    // Remove the entry if it is expired
                    removeCacheEntry(anEntry);
                }
            }
            else
            {
                removeCacheEntry(anEntry);
            }
        }
        return null;
    }

    protected boolean verifyCacheValue(GenCacheEntry aEntry)
    {
        // The base check only requires a non-null value.
        return (aEntry.value != null);        
    }

    protected synchronized void removeCacheValue(Object aKey)
    {
        if (mIndex == null) return;

        GenCacheEntry anEntry = (GenCacheEntry) mIndex.get(aKey);
        if (anEntry != null)
        {
            removeCacheEntry(anEntry);
        }
    }

    protected synchronized void removeCacheEntry(GenCacheEntry aEntry)
    {
        if (mIndex == null) return;

        if (mLock)
        {
            logCacheMessage(getResString("CacheLockedGet") + aEntry.key, 3);
            return;
        }

        if (aEntry != null)
        {
            if (mLog != null)
            {
                int level = mLog.getLevel();
                if (level >= 3)
                {
                    logCacheMessage(getResString("RemovingCacheEntry") + aEntry.key, 3);
                    logCacheMessage(getResString("Size") + Long.toString(aEntry.size / 1000) + " K," +
                                    getResString("Time") + DateFormat.getDateTimeInstance().format(new Date(aEntry.time)) + "," +
                                    getResString("Expires") + Long.toString(aEntry.expires / 1000) + getResString("Seconds"), 5);
                }
            }
            // Size is subtracted before the key is removed; both steps are skipped together under
            // the lock.
            mCurrentSize -= aEntry.size;
            mIndex.remove(aEntry.key);
        }
    }

    protected synchronized long freeCacheSpace(long spaceNeeded)
    {
        if (mIndex == null) return 0;

        logCacheMessage(getResString("RequestFree") + Long.toString(spaceNeeded / 1000) + "K", 3);

        // Remove all expired entries and if we've freed enough space return
        long freedSpace = mCurrentSize;
        // Expired entries are dropped first, and freedSpace is the byte difference before and
        // after expiry.
        expireCacheEntries();
        freedSpace -= mCurrentSize;
        // Success needs strictly more than spaceNeeded; an exact match falls through to the sorted
        // removal.
        if (freedSpace > spaceNeeded) return freedSpace;

        // We haven't freed enough space, so we need to remove additional entries...

        // We sort using the last time expired algorithm
        Vector sortedVector = null;

        // Both branches sort a snapshot of the entries with the expire comparators, and removal
        // then follows that order.
        if (GenUtils.isJava2())
            {
                sortedVector = new Vector(mIndex.values());
                Collections.sort(sortedVector, new GenCacheExpireComparator2());
            }
        else
            {
                sortedVector = GenUtils.hashtableToVector(mIndex);
                GenCacheExpireComparator aComp = new GenCacheExpireComparator();
                aComp.Sort(sortedVector);
            }

        // Bytes freed by expiry above count towards the totals checked and returned below.
        long previousSize = mCurrentSize + freedSpace;

        // Do the actual cache entry removal
        Enumeration sortedEnum = sortedVector.elements();
        while (sortedEnum.hasMoreElements())
        {
            GenCacheEntry anEntry = (GenCacheEntry) sortedEnum.nextElement();

            // Remove the entry
            removeCacheEntry(anEntry);

            // Calculate the space removed thus far
            freedSpace = previousSize - mCurrentSize;

            // Stops at the first entry that pushes freed bytes past the request and returns the
            // total, including bytes freed by expiry.
            if (freedSpace > spaceNeeded)
            {
                logCacheMessage(getResString("Freed") + Long.toString(freedSpace / 1000) + "K", 1);
                return freedSpace;
            }
        }

        // We were unable to recover enough space        
        if (freedSpace > 0)
        {
            // We did recover some space however
            logCacheMessage(getResString("Freed") + Long.toString(freedSpace / 1000) + "K", 1);
        }
        else
        {
            // We recovered no space at all
            logCacheMessage(getResString("Freed") + getResString("None"), 1);
        }
        // 0 is returned whenever the request is not exceeded, even if some entries were removed.
        return 0;
    }

    protected synchronized long freeCacheItems(int itemsNeeded)
    {
        if (mIndex == null) return 0;

        // Remove all expired entries and if we've freed enough space return
        int previousSize = mIndex.size();
        expireCacheEntries();
        long freedItems = (previousSize - mIndex.size());
        // If expiry alone removed more than itemsNeeded entries, no further entries are removed.
        if (freedItems > itemsNeeded) return freedItems;

        // We haven't freed enough space, so we need to remove additional entries...

        // We sort using the last time expired algorithm
        Vector sortedVector = null;

        if (GenUtils.isJava2())
            {
                sortedVector = new Vector(mIndex.values());
                Collections.sort(sortedVector, new GenCacheExpireComparator2());
            }
        else
            {
                sortedVector = GenUtils.hashtableToVector(mIndex);
                GenCacheExpireComparator aComp = new GenCacheExpireComparator();
                aComp.Sort(sortedVector);
            }

        // Do the actual cache entry removal
        Enumeration sortedEnum = sortedVector.elements();

        int i = 0;
        // Removes up to itemsNeeded more entries on top of those already expired, so the returned
        // count can exceed itemsNeeded.
        while ((i < itemsNeeded) && sortedEnum.hasMoreElements())
        {
            GenCacheEntry anEntry = (GenCacheEntry) sortedEnum.nextElement();

            // Remove the entry
            removeCacheEntry(anEntry);

            i++;
            freedItems++;
        }
        logCacheMessage(getResString("FreedItems") + Long.toString(freedItems), 1);
        return freedItems;
    }

    // Removes all expired entries
    protected void expireCacheEntries()
    {
        if (mIndex == null) return;

        Enumeration anEnum = mIndex.elements();
        while (anEnum.hasMoreElements())
        {
            GenCacheEntry anEntry = (GenCacheEntry) anEnum.nextElement();
            if (isCacheEntryExpired(anEntry))
            {
                removeCacheEntry(anEntry);
            }
        }        
    }

    protected boolean isCacheEntryExpired(GenCacheEntry anEntry)
    {
        long currTime = System.currentTimeMillis();
        long expireTime = 0;

        // A expire value of 0 means that there is no expiration limit
        if (anEntry.expires == 0) return false;

        expireTime = anEntry.time + anEntry.expires;

        // An entry stored at time T with 60000 ms expiry counts as expired once the clock passes
        // T+60000.
        if (expireTime < currTime)
        {
            logCacheMessage(getResString("Expired") + anEntry.key, 5);
            return true;
        }

        return false;
    }

    protected void logCacheMessage(String aMessage, int aLevel)
    {
        logCacheMessage(aMessage, true, aLevel);
    }

    private void logCacheMessage(String aMessage, boolean aNewLine, int aLevel)
    {
        if (mLog == null) return;

        if (aLevel == kForceLog)
        {
            mLog.setForce(true);
        }

        // Messages whose level is above the log's level are dropped; since kForceLog is -1, it
        // passes this test for any level of 0 or more.
        if (aLevel <= mLog.getLevel())
        {
            mLog.logMessage(aMessage, aNewLine);
        }

        if (aLevel == kForceLog)
        {
            mLog.setForce(false);
        }
    }

    protected String getResString(String aKey)
    {
        // The bundle is looked up again on every call; a missing key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("com.lanvadex.generator.app.CacheData", Locale.getDefault()).getString(aKey);
    }
}
