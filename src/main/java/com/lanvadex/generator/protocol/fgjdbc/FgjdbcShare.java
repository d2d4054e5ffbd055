package com.lanvadex.generator.protocol.fgjdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FgjdbcShare class provides shared connection
 * functionality for the JDBC Generator protocol
 * implementation.
 */
public class FgjdbcShare implements Runnable
{
    // Shared connection resources
    private Hashtable shareTable = null;
    private Hashtable shareDriverTable = null;
    private Thread shareThread = null;

    // Share instance
    private static FgjdbcShare shareInstance = null;

    // Create the singleton instance
    static {
        if (shareInstance == null) {
            shareInstance = new FgjdbcShare();
        }
    }

    /**
     * FgjdbcShare constructor.
     */
    protected FgjdbcShare() {
        // Initialize connection table, locks
        this.shareTable = new Hashtable();
        this.shareDriverTable = new Hashtable();

        // Create a background thread to manage expiration of connections
        this.shareThread = new Thread(this, "FgjdbcShare");
        this.shareThread.setDaemon(true);
        this.shareThread.start();
    }

    /**
     * Finalizer; there is nothing to release.
     */
    protected void finalize() throws Throwable {
    }

    /**
     * Implements shared connection access functionality.
     *
     * @param driverName The class name of the JDBC Driver.
     * @param jdbcURL The Driver-specific URL for the database to query.
     * @param userID A user ID for access to the database.
     * @param password A password for access to the database.
     * @param lockDriver A lock on the driverName for concurrency.
     * @param shareTimeout The time the value is valid for shared connections.
     * @param logLevel The level of message logging.
     * @param logWriter The writer for logging messages.
     * @return Connection The associated database connection, or null on failure.
     */
    public synchronized Connection getConnection(
        String driverName,
        String jdbcURL,
        String userID,
        String password,
        boolean lockDriver,
        int shareTimeout,
        int logLevel,
        PrintWriter logWriter) {
        Connection              jdbcConn = null;
        FgjdbcShareEntry        shareEntry = null;
        FgjdbcDriver            driverEntry = null;
        String                  sharedKey = null;
        long                    currentTime = 0;

        // Get driver table entry lock from table
        driverEntry = (FgjdbcDriver) this.shareDriverTable.get(driverName);
        if (driverEntry == null) {
            driverEntry = new FgjdbcDriver();
            driverEntry.driver = driverName;
            driverEntry.lock = lockDriver;
            driverEntry.owner = null;
            driverEntry.waitCount = 0;
            this.shareDriverTable.put(driverEntry.driver, driverEntry);
        }

        // Lock driver and wait for connection to be released
        if (driverEntry.lock) {
            while ((driverEntry.owner != null)) {
                try {
                    driverEntry.waitCount++;
                    wait(0);
                } catch (InterruptedException ie) {
                } finally {
                    driverEntry.waitCount--;
                }
            }
            driverEntry.owner = Thread.currentThread();
        }

        // Check shared connection
        if (shareTimeout > 0) {
            // Lookup shared connection
            currentTime = System.currentTimeMillis();
            sharedKey = new StringBuffer()
                .append(driverName).append("|")
                .append(jdbcURL).append("|")
                .append(userID).append("|")
                .append(password).toString();
            shareEntry = (FgjdbcShareEntry) this.shareTable.get(sharedKey);
            if (shareEntry != null) {
                // Check connection expiration
                if (shareEntry.expires > currentTime) {
                    // Update reference count, return shared connection reference
                    jdbcConn = shareEntry.connection;
                    shareEntry.refCount++;
                }
            }
        }

        // Check for existing connection
        if (jdbcConn == null) {
            try {
                // Load the driver and call the registration method
                Class.forName(driverName);

                // Connect to database
                jdbcConn = DriverManager.getConnection(jdbcURL, userID, password);
            } catch (SQLException sqe) {
                if (logWriter != null && (logLevel > 0)) {
                    logWriter.println("");
                    logWriter.println("\t*** SQL: Exception ***");
                    logWriter.println("");

                    while (sqe != null) {
                        logWriter.println(new StringBuffer().append("\tSQLState: ").append(sqe.getSQLState()).toString());
                        logWriter.println(new StringBuffer().append("\tMessage:  ").append(sqe.getMessage()).toString());
                        logWriter.println(new StringBuffer().append("\tVendor:   ").append(sqe.getErrorCode()).toString());
                        logWriter.println("");
                        sqe = sqe.getNextException();
                    }
                }
                jdbcConn = null;
            } catch (ClassNotFoundException cnf) {
                if (logWriter != null && (logLevel > 0)) {
                    logWriter.println("");
                    logWriter.println("\t*** SQL: Exception ***");
                    logWriter.println("");
                    logWriter.println(new StringBuffer().append("\tMessage:  ").append(cnf.getMessage()).toString());
                    logWriter.println("");
                }
                jdbcConn = null;
            }

            // Create shared value
            if ((jdbcConn != null) && (shareTimeout > 0)) {
                shareEntry = new FgjdbcShareEntry();
                shareEntry.key = new StringBuffer()
                    .append(driverName).append("|")
                    .append(jdbcURL).append("|")
                    .append(userID).append("|")
                    .append(password).toString();
                shareEntry.driver = driverName;
                shareEntry.connection = jdbcConn;
                shareEntry.expires = System.currentTimeMillis() + (shareTimeout * 1000L);
                shareEntry.refCount = 1;
                this.shareTable.put(shareEntry.key, shareEntry);
            }
        }

        // Release driver table entry lock
        if (jdbcConn == null) {
            driverEntry.owner = null;
            if (driverEntry.waitCount > 0) {
                notifyAll();
            }
        }

        return jdbcConn;
    }

    /**
     * Implements shared connection release functionality.
     *
     * @param driverName The class name of the JDBC Driver.
     * @param jdbcConn The JDBC connection to close.
     */
    public synchronized void releaseConnection(
        String driverName,
        Connection jdbcConn) {
        FgjdbcShareEntry        shareEntry = null;
        FgjdbcDriver            driverEntry = null;
        long                    currentTime = 0;

        // Check shared connection
        currentTime = System.currentTimeMillis();
        for (Enumeration e = this.shareTable.elements(); e.hasMoreElements();) {
            // Check for connection
            shareEntry = (FgjdbcShareEntry) e.nextElement();
            if (jdbcConn == shareEntry.connection) {
                shareEntry.refCount--;
                if ((shareEntry.refCount < 1) && (shareEntry.expires < currentTime)) {
                    // Remove the shared connection entry
                    this.shareTable.remove(shareEntry.key);
                } else {
                    // Keep the shared connection open
                    jdbcConn = null;
                }
                break;
            }
        }

        // Close connection if needed
        try {
            if (jdbcConn != null) {
                jdbcConn.close();
            }
        } catch (SQLException sqe) {
        }

        // Release driver table entry lock
        driverEntry = (FgjdbcDriver) this.shareDriverTable.get(driverName);
        if (driverEntry != null) {
            if (driverEntry.lock) {
                driverEntry.owner = null;
                if (driverEntry.waitCount > 0) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Implements shared connection expiration management.
     */
    private synchronized void expireSharedConnections() {
        FgjdbcShareEntry        shareEntry = null;
        long                    currentTime = 0;

        // Check shared connections
        currentTime = System.currentTimeMillis();
        for (Enumeration e = this.shareTable.elements(); e.hasMoreElements();) {
            // Check for expiration
            shareEntry = (FgjdbcShareEntry) e.nextElement();
            if (((shareEntry.expires < currentTime) && (shareEntry.refCount < 1)) ||
                ((currentTime - shareEntry.expires) > 120000)) {
                // Remove the shared connection entry and close
                this.shareTable.remove(shareEntry.key);
                try {
                    shareEntry.connection.close();
                } catch (SQLException sqe) {
                }
            }
        }
    }

    /**
     * Implements shared connection timeout management thread functionality.
     */
    public void run() {
        while (this.shareThread != null) {
            try {
                Thread.sleep(1000);
                expireSharedConnections();
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Get the singleton instance of shared connection management.
     *
     * @return FgjdbcShare The FgjdbcShare instance.
     */
    public static FgjdbcShare getShare() {
        return shareInstance;
    }
}
