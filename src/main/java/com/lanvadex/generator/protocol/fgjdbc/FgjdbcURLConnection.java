package com.lanvadex.generator.protocol.fgjdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * JDBC URLConnection class for GET requests.
 * The following parameters are expected on the URL:
 *         driver   - The class name of the JDBC Driver.
 *         url      - The Driver-specific URL for the database to query.
 *         userid   - A user ID for access to the database.
 *         password - A password for access to the database.
 *         query    - An SQL query Transaction statement.
 *                    (Query strings MUST be URL compliant)
 *         lock     - lock 'true'/'false' if shared driver is not thread-safe
 *                    action is NOT part of cache key.
 *         cache    - cache timeout interval in seconds, (zero 0 disables)
 *         share    - shared connection interval in seconds, (zero 0 disables)
 *         timeout  - query timeout interval in seconds, (zero 0 disables)
 */
public class FgjdbcURLConnection extends URLConnection
{
    // Debug options
    int            logLevel = 0;
    PrintWriter    logWriter = null;

    // The data stream
    InputStream inputStream;

    /**
     * The constructor.
     *
     * @param url The URL to use for the connection.
     */
    FgjdbcURLConnection(URL url) {
        super(url);
    }

    /**
     * Crude logging interface.
     *
     * @param logLevel The level of log messages to output.
     * @param logWriter Standard Generator log writer passed in.
     */
    public void setLogWriter(int logLevel, PrintWriter logWriter) {
        this.logLevel = logLevel;
        this.logWriter = logWriter;
    }

    /**
     * Logs a message to an output stream.
     *
     * @param message The message to log.
     */
    public void logMessage(String message) {
        if (this.logWriter != null) {
            this.logWriter.println(new StringBuffer().append("\t").append(message).toString());
        }
    }

    /**
     * Do what is needed to connect.
     *
     * @exception IOException If anything goes wrong.
     */
    public void connect() throws IOException {
        Hashtable               params = null;
        String                  driverName = null;
        String                  jdbcURL = null;
        String                  userID = null;
        String                  password = null;
        String                  jdbcQuery = null;
        String                  lockDriver = null;
        String                  cacheTimeout = null;
        String                  shareTimeout = null;
        int                     cacheTime    = 0;
        int                     shareTime    = 0;
        String                  queryTimeout = null;
        int                     queryTime    = 0;
        String                  jdbcResult = null;
        int                     lockFlag = 1;

        // Extract params from request URL
        try {
            params = parseQueryString(this.url.getFile());
            driverName = (String) params.get("driver");
            jdbcURL    = (String) params.get("url");
            userID     = (String) params.get("userid");
            password   = (String) params.get("password");
            jdbcQuery  = (String) params.get("query");
            lockDriver = (String) params.get("lock");
            cacheTimeout = (String) params.get("cache");
            shareTimeout = (String) params.get("share");
            queryTimeout = (String) params.get("timeout");
        } catch (IllegalArgumentException iae) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLInvalidArgument")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLInvalidArgument")).append(this.url.toExternalForm()).toString());
        }

        // Validate parameters
        if (driverName == null) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLMissingDrv")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLMissingDrv")).append(this.url.toExternalForm()).toString());
        }
        if (jdbcURL == null) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLMissingURL")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLMissingURL")).append(this.url.toExternalForm()).toString());
        }
        if (userID == null) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLMissingUserID")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLMissingUserID")).append(this.url.toExternalForm()).toString());
        }
        if (password == null) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLMissingPassword")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLMissingPassword")).append(this.url.toExternalForm()).toString());
        }
        if (jdbcQuery == null) {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLMissingQuery")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLMissingQuery")).append(this.url.toExternalForm()).toString());
        }
        if (lockDriver == null) {
            lockDriver = "true";
        }
        if (cacheTimeout == null) {
            cacheTimeout = "0";
        }
        if (shareTimeout == null) {
            shareTimeout = "0";
        }
        if (queryTimeout == null) {
            queryTimeout = "0";
        }
        try {
            cacheTime = Integer.valueOf(cacheTimeout).intValue();
        } catch (NumberFormatException nfe) {
            cacheTime = 0;
        }
        try {
            shareTime = Integer.valueOf(shareTimeout).intValue();
        } catch (NumberFormatException nfe) {
            shareTime = 0;
        }
        try {
            queryTime = Integer.valueOf(queryTimeout).intValue();
        } catch (NumberFormatException nfe) {
            queryTime = 0;
        }
        lockFlag = lockDriver.equalsIgnoreCase("true") ? 1 : 0;

        // Debug output of JDBC parameters
        if (this.logLevel > 2) {
            logMessage("JDBC DEBUG OUTPUT ENABLED");
            logMessage("");
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String nextElement = (String) e.nextElement();
                // Never write the password to the log
                String nextValue = "password".equals(nextElement) ? "********" : (String) params.get(nextElement);
                logMessage(new StringBuffer().append("JDBC parameter: ").append(nextElement).append(" = '").append(nextValue).append("'").toString());
            }
        }

        // Execute JDBC query
        jdbcResult = processSqlQuery(driverName, jdbcURL, userID, password,
            jdbcQuery, lockFlag == 1, cacheTime, shareTime, queryTime);

        // Finally, set our input stream for the pipe
        if (jdbcResult != null) {
            if (this.logLevel > 2) {
                logMessage("JDBC Query Response Text Stream:");
                logMessage(jdbcResult);
            }
            this.inputStream = new ByteArrayInputStream(jdbcResult.getBytes());
            connected = true;
        } else {
            if (this.logLevel > 0) {
                logMessage(new StringBuffer().append(getResString("SQLProcessError")).append(this.url.toExternalForm()).toString());
            }
            throw new IOException(new StringBuffer().append(getResString("SQLProcessError")).append(this.url.toExternalForm()).toString());
        }
    }

    /**
     * Does what's necessary to return a readable InputStream.
     *
     * @return An InputStream.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return this.inputStream;
    }

    /**
     * Gets the filename component of the argument, i.e. everything before the ?.
     *
     * @param file The file and query from the URL.
     * @return The filename part of the argument.
     */
    private static String parseFileString(String file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        int queryidx = file.indexOf('?');
        if (queryidx == -1) {
            throw new IllegalArgumentException();
        }

        return file.substring(0, queryidx);
    }

    /**
     * Parses out the query string and returns the arguments as a Hashtable of variable/value
     * Strings.  Throws an IllegalArgumentException if it there's a problem with the format.
     *
     * @param query The file and query from the URL.
     * @return The parse query string.
     */
    private static Hashtable parseQueryString(String query) {
        if (query == null) {
            throw new IllegalArgumentException();
        }

        int queryidx = query.indexOf('?');
        if (queryidx == -1) {
            throw new IllegalArgumentException();
        }

        String queryString = query.substring(queryidx + 1, query.length());
        Hashtable retv = new Hashtable();

        StringBuffer scratch = new StringBuffer();

        StringTokenizer t = new StringTokenizer(queryString, "&");
        while (t.hasMoreTokens()) {
            String seg = t.nextToken();
            int idx = seg.indexOf('=');
            if (idx == -1) {
                throw new IllegalArgumentException();
            }

            String name  = parseName(seg.substring(0, idx), scratch);
            String value = parseName(seg.substring(idx + 1, seg.length()), scratch);

            retv.put(name, value);
        }

        return retv;
    }

    /**
     * Parse parts of the query string and converts from application/x-www-form-urlencoded style encoding
     * to string.
     *
     * @param s A piece of the query string.
     * @param scratch A scratch buffer.
     * @return The decoded string.
     */
    private static String parseName(String s, StringBuffer scratch) {
        scratch.setLength(0);

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
               case '+':
                  scratch.append(' ');
                  break;
               case '%':
                  try {
                      // A run of escapes holds the UTF-8 bytes of its characters
                      byte[] bytes = new byte[s.length()];
                      int count = 0;
                      for (; i < s.length() && s.charAt(i) == '%'; i += 3) {
                          bytes[count++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                      }
                      scratch.append(new String(bytes, 0, count, StandardCharsets.UTF_8));
                      i--;
                  } catch (NumberFormatException | IndexOutOfBoundsException e) {
                      throw new IllegalArgumentException();
                  }
                  break;
               default:
                  scratch.append(c);
                  break;
            }
        }

        return scratch.toString();
    }

    /**
     * Implements SQL database access functionality
     *     using standard JDBC method calls.
     *
     * @param driverName The class name of the JDBC Driver.
     * @param jdbcURL The Driver-specific URL for the database to query.
     * @param userID A user ID for access to the database.
     * @param password A password for access to the database.
     * @param jdbcQuery An SQL query Transaction statement.
     * @param lockDriver A lock action for the connection's driver.
     * @param cacheTimeout Query result caching interval in seconds.
     * @param shareTimeout Connection sharing interval in seconds.
     * @param queryTimeout SQL query timeout interval in seconds.
     * @return The query result text, or null on failure.
     */
    private String processSqlQuery(
        String    driverName,
        String    jdbcURL,
        String    userID,
        String    password,
        String    jdbcQuery,
        boolean    lockDriver,
        int        cacheTimeout,
        int        shareTimeout,
        int        queryTimeout) {
        FgjdbcShare        jdbcShare      = FgjdbcShare.getShare();
        FgjdbcCache        jdbcCache      = FgjdbcCache.getCache();
        Connection         jdbcConn       = null;
        Statement          jdbcStmt       = null;
        String             jdbcResult     = null;
        ResultSet          jdbcResultSet  = null;
        DatabaseMetaData   jdbcDBMeta     = null;

        // Lookup existing queries to prevent duplicates
        if (cacheTimeout > 0) {
            jdbcResult = jdbcCache.getCacheValue(driverName, jdbcURL, userID, password, jdbcQuery);
        } else {
            jdbcResult = null;
        }

        // Check if existing query string lookups produced any result
        if (jdbcResult == null) {
            // Allocate shared JDBC Connection
            jdbcConn = jdbcShare.getConnection(driverName, jdbcURL, userID, password, lockDriver, shareTimeout, this.logLevel, this.logWriter);

            // Process JDBC Connection
            if (jdbcConn != null) {
                try {
                    // Check for Connection Warnings
                    checkForWarning(jdbcConn.getWarnings());
                    if (this.logLevel > 2) {
                        jdbcDBMeta = jdbcConn.getMetaData();
                        logMessage("");
                        logMessage(new StringBuffer().append("Connected to ").append(jdbcDBMeta.getURL()).toString());
                        logMessage(new StringBuffer().append("Driver ").append(jdbcDBMeta.getDriverName()).toString());
                        logMessage(new StringBuffer().append("Version ").append(jdbcDBMeta.getDriverVersion()).toString());
                        logMessage("");
                    }

                    // Allocate JDBC Statement
                    jdbcStmt = jdbcConn.createStatement();
                    if (queryTimeout > 0) {
                        jdbcStmt.setQueryTimeout(queryTimeout);
                    }

                    // Process JDBC Result Set
                    jdbcResultSet = jdbcStmt.executeQuery(jdbcQuery);
                    jdbcResult = processSqlResultSet(jdbcResultSet);
                    jdbcResultSet.close();
                    jdbcStmt.close();
                } catch (SQLException sqe) {
                    if (this.logLevel > 0) {
                        logMessage("");
                        logMessage("*** SQL: Exception ***");
                        logMessage("");
                    }
                    while (sqe != null) {
                        if (this.logLevel > 0) {
                            logMessage(new StringBuffer().append("SQLState: ").append(sqe.getSQLState()).toString());
                            logMessage(new StringBuffer().append("Message:  ").append(sqe.getMessage()).toString());
                            logMessage(new StringBuffer().append("Vendor:   ").append(sqe.getErrorCode()).toString());
                            logMessage("");
                        }
                        sqe = sqe.getNextException();
                    }
                    jdbcResult = null;
                } catch (Exception e) {
                    if (this.logLevel > 0) {
                        logMessage("");
                        logMessage("*** SQL: Java Exception ***");
                        logMessage("");
                        logMessage(new StringBuffer().append("Message:  ").append(e.getMessage()).toString());
                        logMessage("");
                    }
                    jdbcResult = null;
                } finally {
                    try {
                        if (jdbcStmt != null) {
                            jdbcStmt.close();
                        }
                    } catch (SQLException sqe) {
                    }
                }
                jdbcShare.releaseConnection(driverName, jdbcConn);
            } else {
                if (this.logLevel > 0) {
                    logMessage("");
                    logMessage("*** SQL: Failed to get JDBC connection ***");
                    logMessage("");
                }
            }

            // Cache the query and response for later use
            if ((cacheTimeout > 0) && (jdbcResult != null)) {
                jdbcCache.setCacheValue(driverName, jdbcURL, userID, password, jdbcQuery, jdbcResult, cacheTimeout);
            }
        }

        return jdbcResult;
    }

    /**
     * Check for SQL Connection Warnings.
     *
     * @param jdbcWarning JDBC SQL Connection Warning.
     * @return true if there was at least one warning.
     */
    private boolean checkForWarning(SQLWarning jdbcWarning) throws SQLException {
        boolean jdbcWarned = false;

        if (jdbcWarning != null) {
            if (this.logLevel > 1) {
                logMessage("");
                logMessage("*** SQL: Warning ***");
                logMessage("");
            }
            while (jdbcWarning != null) {
                jdbcWarned = true;
                if (this.logLevel > 1) {
                    logMessage(new StringBuffer().append("SQLState: ").append(jdbcWarning.getSQLState()).toString());
                    logMessage(new StringBuffer().append("Message:  ").append(jdbcWarning.getMessage()).toString());
                    logMessage(new StringBuffer().append("Vendor:   ").append(jdbcWarning.getErrorCode()).toString());
                    logMessage("");
                }
                jdbcWarning = jdbcWarning.getNextWarning();
            }
        }

        return jdbcWarned;
    }

    /**
     * Implements SQL result set processing functionality
     *     using standard JDBC method calls.
     *
     * @param jdbcResultSet SQL result set from query.
     * @return String for result set, or null if no result set.
     */
    private String processSqlResultSet(ResultSet jdbcResultSet) throws SQLException {
        String             jdbcResult      = null;
        ResultSetMetaData  jdbcResultMeta  = null;
        StringBuffer       jdbcColumns     = null;
        int                jdbcColumnCount = 0;
        String             jdbcValue       = null;

        // Process JDBC Result Set
        jdbcResultMeta = jdbcResultSet.getMetaData();
        jdbcColumnCount = jdbcResultMeta.getColumnCount();

        if (jdbcColumnCount > 0) {
            // Write column header
            jdbcColumns = new StringBuffer();
            jdbcColumns.setLength(0);
            for (int i = 0; i < jdbcColumnCount; i++) {
                jdbcColumns.append(new StringBuffer().append("\"").append(jdbcResultMeta.getColumnLabel(i + 1)).append("\"").toString());
                if ((i + 1) < jdbcColumnCount) {
                    jdbcColumns.append(",");
                }
            }
            jdbcColumns.append(System.getProperty("line.separator", "\n"));

            // Write result set
            while (jdbcResultSet.next()) {
                for (int i = 0; i < jdbcColumnCount; i++) {
                    jdbcValue = jdbcResultSet.getString(i + 1);
                    if (jdbcValue != null) {
                        jdbcColumns.append(new StringBuffer().append("\"").append(jdbcValue.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString());
                    } else {
                        jdbcColumns.append("\"\"");
                    }
                    if ((i + 1) < jdbcColumnCount) {
                        jdbcColumns.append(",");
                    }
                }
                jdbcColumns.append(System.getProperty("line.separator", "\n"));
            }
            jdbcResult = jdbcColumns.toString();
        }

        return jdbcResult;
    }

    /**
     * Get a resource string from the bundle based on the key.
     *
     * @param key    The key for the resource string.
     * @return        The resource string.
     */
    public String getResString(String key) {
        ResourceBundle r = null;

        // Get the message string from the bundle
        r = ResourceBundle.getBundle("com.lanvadex.generator.resources.ResourceData", Locale.getDefault());

        // Get specific resource string
        return r.getString(key);
    }
}
