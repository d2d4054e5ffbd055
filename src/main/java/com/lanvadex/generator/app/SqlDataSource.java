package com.lanvadex.generator.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * Runs one SQL query and returns every row as strings; any failure ends in a null result instead
 * of an exception.
 */
public class SqlDataSource {
    protected FlashCommandLog log;
    protected String szResourceBundle = "com.lanvadex.generator.resources.DataSourceData";
    
    public void setLog(FlashCommandLog pLog) {
    	log = pLog;
    }

    /**
     * Reads data from a SQL data source
     * @param szConnectionString - The connection string used to connect to the data source, specific to the driver
     * @param szUserName - The user name on the data source
     * @param szUserKey - The user password on the data source
     * @param szSqlQuery - The sql query to run on the data source
     * @return - A 2 dimensional array of strings for the data
     */
    public String[][] getData(String szConnectionString, String szUserName, String szUserKey, String szSqlQuery) {
        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;
		String[][] rowData = null;

        try {
            // Load the JDBC-ODBC bridge driver
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

            // The connection string goes to DriverManager unchanged, so its form depends on the
            // driver.
            connection = DriverManager.getConnection(szConnectionString, szUserName, szUserKey);
            
            // Check for warnings
            checkForWarning(connection.getWarnings());

            // Get the database meta information
            connection.getMetaData();

            statement = connection.createStatement();
			result = statement.executeQuery(szSqlQuery);
            rowData = processQuery(result);

			result.close();
			result = null;
            
            statement.close();
            statement = null;
            
            connection.close();
            connection = null;
        } catch (SQLException e) {
            // A SQLException may carry a chain of further exceptions; each one is logged (when a
            // log is set) before null is returned.
            if (log != null)
                log.logMessage(szResourceBundle, "SQLWarning", "");
            while (log != null && e != null) {
                log.logMessage(szResourceBundle, "SQLState", e.getSQLState());
                log.logMessage(szResourceBundle, "SQLMessage", e.getMessage());
                log.logMessage(szResourceBundle, "SQLVendor", e.getErrorCode() + "\n");
                e = e.getNextException();
            }
            rowData = null;
        } catch(Exception e) {
            // Other failures, such as the driver class not loading, also give null but log
            // nothing.
            rowData = null;
        } finally {
            // After a failure, whatever is still open is closed here.
            try { if (result != null) result.close(); } catch (SQLException e) { }
            try { if (statement != null) statement.close(); } catch (SQLException e) { }
            try { if (connection != null) connection.close(); } catch (SQLException e) { }
        }

		// Dump the strings to the log
		if (rowData != null && log != null && log.logLevel() > 2) {
            log.logMessage(szResourceBundle, "DumpData", szConnectionString + szSqlQuery);
			int numRows = rowData.length;
			StringBuffer szStr = new StringBuffer(128);
			for (int numRow = 0; numRow < numRows; numRow++) {
				szStr.setLength(0);
				szStr.append(numRow + 1);
				szStr.append(": ");
				
				int numColumns = rowData[numRow].length;
				for (int numColumn = 0; numColumn < numColumns; numColumn++) {
					if (numColumn > 0) {
						szStr.append(", ");
					}
					szStr.append(rowData[numRow][numColumn]);
				}
                log.logMessage(szResourceBundle, "DumpRow", szStr.toString());
			}
		}
        
        return rowData;
    }
    
	/**
     * Checks for a SQL warning
     * @param sqlWarning: The warning object to be processed
     * @return true if a warning was logged, false otherwise
	 * @exception SQLException: Thrown an exception when a database access error
     */
    private boolean checkForWarning(SQLWarning sqlWarning) throws SQLException {
        boolean bReturn = false;
        
        // If a SQLWarning object was given, log the warning messages
        if (sqlWarning != null && log != null) {
            bReturn = true;
            log.logMessage(szResourceBundle, "SQLWarning", "");
            // A warning may chain further warnings; all are logged under one header.
            while (sqlWarning != null) {
                log.logMessage(szResourceBundle, "SQLState", sqlWarning.getSQLState());
                log.logMessage(szResourceBundle, "SQLMessage", sqlWarning.getMessage());
                log.logMessage(szResourceBundle, "SQLVendor", sqlWarning.getErrorCode() + "\n");
                sqlWarning = sqlWarning.getNextWarning();
            }
        }

        return bReturn;
    }

    /**
     * Returns the data 
     * @param resultSet: A SQL resultset to be processed
     * @return The data in a string array format.  The first row is the fieldnames, following rows have the data
     * @exception SQLException: Thrown an exception when a database access error
     */
    private String[][] processQuery(ResultSet resultSet) throws SQLException  {
        String[][] rowData = null;

        Vector rows = new Vector();
        
        // Get the meta data information about the table/result
        ResultSetMetaData metaData = resultSet.getMetaData();
        int numColCnt = metaData.getColumnCount();
        // A result with zero columns gives null, not an empty array.
        if (numColCnt > 0) {
			// Output the titles
            String[] strColumnData = new String[numColCnt];
            for (int numCol = 0; numCol < numColCnt; numCol++) {
                // JDBC columns are numbered from 1. Labels are used, so a column alias shows
                // instead of the column name.
                strColumnData[numCol] = metaData.getColumnLabel(numCol + 1);
            }
			rows.addElement(strColumnData);

            // Output the data rows
            while (resultSet.next()) {
                strColumnData = new String[numColCnt];
                for (int numCol = 0; numCol < numColCnt; numCol++) {
                    strColumnData[numCol] = resultSet.getString(numCol + 1);
					// SQL NULL becomes the empty string, so no returned cell is null.
					if (strColumnData[numCol] == null) {
						strColumnData[numCol] = "";
					}
                }
				rows.addElement(strColumnData);
                strColumnData = null;
            }

			if (!rows.isEmpty()) {
				int numStrings = rows.size();
				rowData = new String[numStrings][];
				
				for (int numString = 0; numString < numStrings; numString++) {
					rowData[numString] = (String[])rows.elementAt(numString);
				}
			}
        }

        return rowData;
    }
}
