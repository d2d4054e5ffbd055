package com.lanvadex.generator.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the data sources (app.SqlDataSource, app.StreamDataSource). Every message is a
 * prefix: the caller appends its detail after it (a SQL state, an encoding name, a source ...).
 * Callers look messages up by the keys in the first column.
 */
public final class DataSourceData extends ListResourceBundle
{
	public Object[][] getContents()
	{
		return contents;
	}

	private static final String strSQLWarning = "*** SQL: Warning ***";
	private static final String strSQLState = "SQLState: ";
	private static final String strSQLMessage = "Message:  ";
	private static final String strSQLVendor = "Vendor:   ";
	private static final String strDumpData = "Data read from: ";
	private static final String strDumpRow = "Row ";
	private static final String strUnsupportedEncoding = "Unsupported data encoding: ";
	private static final String strIOException = "Unable to read data from: ";

	static final Object[][] contents = {
		// sql
		{"SQLWarning", strSQLWarning},
		{"SQLState", strSQLState},
		{"SQLMessage", strSQLMessage},
		{"SQLVendor", strSQLVendor},
		{"DumpData", strDumpData},
		{"DumpRow", strDumpRow},

		// stream
		{"UnsupportedEncoding", strUnsupportedEncoding},
		{"IOException", strIOException},
	};
}
