package com.lanvadex.generator.protocol.fgjdbc;

/**
 * The lock FgjdbcShare holds for one JDBC driver that is not thread-safe.
 */
class FgjdbcDriver
{
    // The class name of the JDBC driver
    String  driver = null;
    // True when only one thread at a time may use the driver
    boolean lock = false;
    // The thread using the driver, or null
    Thread  owner = null;
    // The number of threads waiting for the driver
    int     waitCount = 0;
}
