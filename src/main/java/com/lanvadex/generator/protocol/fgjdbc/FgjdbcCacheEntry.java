package com.lanvadex.generator.protocol.fgjdbc;

/**
 * One cached query result of FgjdbcCache.
 */
class FgjdbcCacheEntry
{
    // Driver, URL, user ID, password and query joined by '|'
    String  key = null;
    // The query result text
    String  value = null;
    // The length of value, counted against the cache size
    int     length = 0;
    // The time (milliseconds) the entry expires at
    long    expires = 0;
}
