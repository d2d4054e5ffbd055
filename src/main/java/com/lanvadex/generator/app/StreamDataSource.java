package com.lanvadex.generator.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Parses delimited text into rows of strings. The first non-blank line sets the column count for
 * every later row.
 */
public class StreamDataSource {
    protected FlashEnvironment env;
	private boolean doQuotes = true;
	private int quoteChar = '"';
	private int delimiterChar = ',';

    public void setEnvironment(FlashEnvironment pEnv) {
    	env = pEnv;
    }

	/**
	 * Set the single quote character.
	 */
	public void setSingleQuotes() {
		doQuotes = true;
		quoteChar = '\'';
	}
	
	/**
	 * Set the double quote character.
	 */
	public void setDoubleQuotes() {
		doQuotes = true;
		quoteChar = '"';
	}
	
	/**
	 * Remove any quoting character.
	 */
	public void setNoQuotes() {
		doQuotes = false;
	}
	
	/**
	 * Set a comma delimiter.  This is the default.
	 */
	public void setCommaDelimiter() {
		delimiterChar = ',';
	}
	
	/**
	 * Set a tab delimiter.
     */
	public void setTabDelimiter() {
		delimiterChar = '\t';
	}

	/**
	 * Set a semicolon delimiter.
     */
	public void setSemicolonDelimiter() {
		delimiterChar = ';';
	}

	/**
	 * Set a custom delimiter.
     */
	public void setCustomDelimiter(char cDelim) {
		delimiterChar = cDelim;
	}

    /**
     * Reads data from a stream data source
     * @param in - The input stream
     * @param szSource - Stream description, used for error reporting
     * @return - A 2 dimensional array of strings for the data
     */
	public String[][] getData(InputStream in, String szSource) {
        String[][] rowData = null;
		// env must be set before getData. A null encoding or "System" means the platform default.
		String strEncoding = env.getDataEncoding();

        try {
			Vector rows = new Vector();

			BufferedReader reader;
			if (strEncoding != null && !strEncoding.equals("System")) {
				reader = new BufferedReader(new InputStreamReader(in, strEncoding));
			}
			else {
				// use the platform default encoding
				reader = new BufferedReader(new InputStreamReader(in));
			}

			StreamTokenizer st = new StreamTokenizer(reader);
			// After resetSyntax every character is a separate ordinary token, so getStrings builds
			// each field one character at a time.
			st.resetSyntax();
			// Carriage return and linefeed are whitespace; with significant
			// EOLs a linefeed still comes in as an end-of-line token.
			st.whitespaceChars(0x0d, 0x0d);
			st.whitespaceChars(0x0a, 0x0a);
			// Lines are delimited by newline characters.
			st.eolIsSignificant(true);
			if (doQuotes) {
				// A quoted run comes back as one token equal to the quote character, with its text
				// in sval, so delimiters and spaces inside it are kept.
				st.quoteChar(quoteChar);
			}
			int expectedCols = 0;

        	// The header is read with 0, so its own width becomes the width for all data rows.
        	String[] strColumnData = getStrings(st, 0);
			if (strColumnData != null) {
				rows.addElement(strColumnData);
				expectedCols = strColumnData.length;
				strColumnData = getStrings(st, expectedCols);
				while (strColumnData != null) {
					rows.addElement(strColumnData);
					strColumnData = getStrings(st, expectedCols);
				}
			}

			if (!rows.isEmpty()) {
				int numStrings = rows.size();
				rowData = new String[numStrings][];
				
				for (int numString = 0; numString < numStrings; numString++) {
					rowData[numString] = (String[])rows.elementAt(numString);
				}
			}
		} catch (UnsupportedEncodingException uee) {
			env.logError("com.lanvadex.generator.resources.DataSourceData", "UnsupportedEncoding", strEncoding);
			rowData = null;
		} catch (Exception e) {
			env.logError("com.lanvadex.generator.resources.DataSourceData", "IOException", szSource);
			rowData = null;
        }

        return rowData;
    }

	/**
	 * Reads the next line of data from a StreamTokenizer.
	 * @param st: The StreamTokenizer
	 * @param expectedColumns number of expected columns, 0 means ignore
	 * @return an array of Strings from the line, or null at the end of the stream
	 * @exception IOException: from the StreamTokenizer.
	 */
	private String[] getStrings(StreamTokenizer st, int expectedColumns) throws IOException {
		String[] strReturn = null;
		StringBuffer sb = new StringBuffer(80);
		Vector strs = new Vector();

		int token = st.nextToken();
		// Loops past blank lines until one yields at least one field or the stream ends.
		while (strs.isEmpty() && token != StreamTokenizer.TT_EOF) {
			// Get a full line.
			while (token != '\n' && token != StreamTokenizer.TT_EOF) {
				// Characters at or below 0x20 before the first real character are dropped, and
				// trailing ones are counted so they can be cut. For example, " a b ," gives "a b".
				int trimSpaces = 0;
				sb.setLength(0);
				// Get the next word, prserve space characters.
				while (token != '\n' && token != StreamTokenizer.TT_EOF && token != delimiterChar) {
					if (doQuotes && token == quoteChar){
						// Quoted string can contain spaces, commas, etc.
						// Don't need to keep spaces, and quoted string
						// has invalidated any previous spaces.
						trimSpaces = 0;
						// A quoted string replaces anything gathered earlier in the same field.
						sb.setLength(0);
						sb.append(st.sval);
					}
					else if (token == StreamTokenizer.TT_WORD){
						// A StreamTokenizer-defined word (characters above 255); not a
						// space, so reset trailing space cnt.
						trimSpaces = 0;
						sb.append(st.sval);
					}
					else if (token > 0x20 || sb.length() > 0){
						if (token > 0x20) {
							// Not a space, so reset trailing 
							// space cnt.
							trimSpaces = 0;
						}
						else {
							// A space char.
							trimSpaces++;
						}

						// Append it to the word.
						sb.append((char)token);
					}

					token = st.nextToken();
				}
				if (trimSpaces > 0) {
					sb.setLength(sb.length() - trimSpaces);
				}
				// Only create words when there are
				// characters to add to them.
				// A trailing commas or space gives an 
				// empty string at the end of the line,
				// but an empty string on the beginning or
				// middle of the line is a useless word.
				if (token == delimiterChar || sb.length() > 0) {
					strs.addElement(sb.toString());
				}

				// Delimiter encountered, consume it.
				// This prevents an empty line from showing up
				// when a trailing comma or space is the last
				// delimiter in a line.
				if (token == delimiterChar) {
					token = st.nextToken();
				}
			}

			// If an EOL was seen with no intervening words,
			// it was a blank line.
			if (strs.isEmpty() && token == '\n') {
				token = st.nextToken();
			}
		}

		// Condense the strings into an array.
		int numStrings = strs.size();
		if (numStrings > 0) {
			// Short rows are padded with empty strings and long rows are cut. With 3 expected
			// columns, "x" gives "x", "", "" and "1,2,3,4" gives "1", "2", "3".
			if (expectedColumns > numStrings) {
				for (int i = numStrings; i < expectedColumns; i++) {
					strs.addElement(new String(""));
				}
				numStrings = expectedColumns;
			}
			if (expectedColumns > 0) {
				numStrings = expectedColumns;
			}
			if (numStrings > 0){
				strReturn = new String[numStrings];
				// Copy the strings to the array.
				for (int i = 0; i < numStrings; i++) {
					strReturn[i] = (String)strs.elementAt(i);
				}
			}
		}

		return strReturn;
	}
}
