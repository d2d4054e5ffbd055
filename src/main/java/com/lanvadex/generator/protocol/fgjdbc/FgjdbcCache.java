package com.lanvadex.generator.protocol.fgjdbc;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FgjdbcCache class provides query caching for the
 * JDBC Generator protocol implementation.
 */
public class FgjdbcCache implements Runnable
{
    // Query cache resources -- 1000000 characters max
    private static int cacheMaxSize = 1000000;
    private int cacheSize = 0;
    private Hashtable cacheTable = null;
    private Thread cacheThread = null;

    // Cache instance
    private static FgjdbcCache cacheInstance = null;

    // Create the singleton instance
    static {
        if (cacheInstance == null) {
            cacheInstance = new FgjdbcCache();
        }
    }

    /**
     * FgjdbcCache constructor.
     */
    protected FgjdbcCache() {
        // Initialize cache table
        this.cacheTable = new Hashtable();

        // Create a background thread for expiration management
        this.cacheThread = new Thread(this, "FgjdbcCache");
        this.cacheThread.setDaemon(true);
        this.cacheThread.start();
    }

    /**
     * Finalizer; there is nothing to release.
     */
    protected void finalize() throws Throwable {
    }

    /**
     * Implements cache lookup functionality.
     *
     * @param driverName The class name of the JDBC Driver.
     * @param jdbcURL The Driver-specific URL for the database to query.
     * @param userID A user ID for access to the database.
     * @param password A password for access to the database.
     * @param jdbcQuery An SQL query Transaction statement.
     * @return The cached query result, or null if none is cached.
     */
    public synchronized String getCacheValue(
        String driverName,
        String jdbcURL,
        String userID,
        String password,
        String jdbcQuery) {
        String                  cacheValue = null;
        String                  cacheKey = null;
        FgjdbcCacheEntry        cacheEntry = null;

        // Lookup existing queries to prevent duplicates
        cacheKey = new StringBuffer()
            .append(driverName).append("|")
            .append(jdbcURL).append("|")
            .append(userID).append("|")
            .append(password).append("|")
            .append(jdbcQuery).toString();
        cacheEntry = (FgjdbcCacheEntry) this.cacheTable.get(cacheKey);
        if ((cacheEntry != null) && (cacheEntry.value != null)) {
            cacheValue = cacheEntry.value;
        } else {
            cacheValue = null;
        }

        return cacheValue;
    }

    /**
     * Implements cache store functionality.
     *
     * @param driverName The class name of the JDBC Driver.
     * @param jdbcURL The Driver-specific URL for the database to query.
     * @param userID A user ID for access to the database.
     * @param password A password for access to the database.
     * @param jdbcQuery An SQL query Transaction statement.
     * @param cacheValue The caching value, an SQL query "Result" statement.
     * @param cacheTimeout The time in seconds the value is valid for caching.
     */
    public synchronized void setCacheValue(
        String driverName,
        String jdbcURL,
        String userID,
        String password,
        String jdbcQuery,
        String cacheValue,
        int cacheTimeout) {
        FgjdbcCacheEntry         cacheEntry = null;
        String                   cacheKey   = null;
        int                      valueLen   = 0;

        // Construct cache key
        cacheKey = new StringBuffer()
            .append(driverName).append("|")
            .append(jdbcURL).append("|")
            .append(userID).append("|")
            .append(password).append("|")
            .append(jdbcQuery).toString();
        valueLen = cacheValue.length();

        // Check cache size limits
        if ((this.cacheSize + valueLen) < cacheMaxSize) {
            // Lookup existing queries to prevent duplicates
            if ((getCacheValue(driverName, jdbcURL, userID, password, jdbcQuery)) == null) {
                cacheEntry = new FgjdbcCacheEntry();
                cacheEntry.key = cacheKey;
                cacheEntry.value = cacheValue;
                cacheEntry.length = valueLen;
                cacheEntry.expires = System.currentTimeMillis() + (cacheTimeout * 1000L);

                // Store the query and response into the cache for later use
                this.cacheTable.put(cacheEntry.key, cacheEntry);
                this.cacheSize += valueLen;
            }
        }
    }

    /**
     * Implements cache expiration management.
     */
    private synchronized void expireCacheEntries() {
        FgjdbcCacheEntry    cacheEntry  = null;
        long                currentTime = 0;

        // Check cached entries
        currentTime = System.currentTimeMillis();
        for (Enumeration e = this.cacheTable.elements(); e.hasMoreElements();) {
            cacheEntry = (FgjdbcCacheEntry) e.nextElement();
            if ((cacheEntry.expires < currentTime)) {
                this.cacheTable.remove(cacheEntry.key);
                this.cacheSize -= cacheEntry.length;
            }
        }
    }

    /**
     * Implements cache timeout management thread functionality.
     */
    public void run() {
        while (this.cacheThread != null) {
            try {
                Thread.sleep(1000);
                expireCacheEntries();
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Get the singleton instance of cache management.
     *
     * @return FgjdbcCache The FgjdbcCache instance.
     */
    public static FgjdbcCache getCache() {
        return cacheInstance;
    }
}
