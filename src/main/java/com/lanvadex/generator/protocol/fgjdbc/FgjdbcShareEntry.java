package com.lanvadex.generator.protocol.fgjdbc;

import java.sql.Connection;

/**
 * One shared connection of FgjdbcShare.
 */
class FgjdbcShareEntry
{
    // Driver, URL, user ID and password joined by '|'
    String      key = null;
    // The class name of the JDBC driver
    String      driver = null;
    // The shared connection
    Connection  connection = null;
    // The time (milliseconds) the sharing ends at
    long        expires = 0;
    // The number of users of the connection
    int         refCount = 0;
}
