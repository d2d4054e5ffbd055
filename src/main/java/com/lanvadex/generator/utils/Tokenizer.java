package com.lanvadex.generator.utils;

/*
 * A simple tokenizer looks for delimited fields and returns the processesed
 * un-escaped values
 * 
 */
public class Tokenizer
{

	/*
	 * sets the separators to be used to separate tokens
	 * default is a ','
	 */
	public void setDelimiter(char delim) { delimiterChar = delim; }
	
	/*
	 * sets the esacpe char to be used to mask separators for tokenizing
	 * default is a '\'
	 */
	public void setEscape(char esc) { escapeChar = esc; }
	
	
	// reset to the beginning of the string
	//   note: this retains escape/delim settings
	// 
	public void reset() { strIndex = 0; }
	
	/**
	 * With culling, "a,,b" yields "a","b" instead of "a","","b".
	 */
	public void cullEmptyTokens(boolean cull) { eatEmptyTokens = cull; }
	
	// returns a new token
	public String nextToken() {
		// For "a, b\,c" successive calls return "a", then "b,c", then null.
		String token = "";
		
		// A null source leaves strLen 0, so the first call returns null.
		if (EOS()) return null;
		
		// skip the leading delimiters (empty tokens)
		if (eatEmptyTokens) {
			while ( !EOS() && isDelimiter()) {
				incCharPtr();
			}
			if (EOS()) return null;
		}

		// pull off the next token
		while (!EOS() && !isDelimiter()) {
			char ch = curChar();
			// curChar gives the escaped character itself, so the escape character never appears in
			// the token.
			token += ch;
			incCharPtr();
		}
		
		// move the ptr so the next call points to next token
		incCharPtr();
		
		// leading and trailing spaces are not included
		return token.trim();
	}
	
	// returns true if the tokenizer is pointing past the end of the string
	public boolean EOS() { return strIndex >= strLen; }
	
	
	// constructor 
	public Tokenizer(String str)
	{
		srcString = str;
		if (srcString != null) strLen = srcString.length();
		strIndex = 0;
		// defaults
		delimiterChar = ',';
		escapeChar = '\\';
		eatEmptyTokens = false;
	} 

	
	//------------------------------------
	
	private char charAt(int pos)
	{
		if ((pos<0) || (pos>=strLen))
			return (char)0x0A; // marker for bad pos
		
		return srcString.charAt(pos);

	}
	
	//true if string's pointer is pointing at a delimiter char
	private boolean isDelimiter()
	{
		boolean	result = false;
		
		// A delimiter counts only after an even number of escapes: "\\," splits but "\," does not.
		if (srcString.charAt(strIndex) == delimiterChar) {
			int idx = strIndex - 1;
			
			/*
			  It was unescaped if it was preceded by an even number
			  of escape characters.
			*/
			int escCount = 0;
			while (charAt(idx) == escapeChar)
			{
				escCount += 1;
				--idx;
			}
		
			/* If there was an even number then it wasn't escaped. */
			if ((escCount % 2) == 0)
				result = true;
		}
		return result;
	}
	
	// true if string's pointer is pointing at whitespace
	private boolean isSpace() { return Character.isWhitespace(srcString.charAt(strIndex)); }
	
	// inc the ptr (could be 1 or 2 if esc-ing next char)
	private void incCharPtr() { 	
		// An escape uses up two positions, itself and the character it masks.
		if ( charAt(strIndex) == escapeChar ) strIndex += 2;
		else strIndex++; 
	}
	
	// get the character that that the str ptr is pointing at
	private char curChar() {
		char ch;
		
		 ch = srcString.charAt(strIndex);
		if ( ch == escapeChar) {
			// An escape as the last character yields a space.
			if (strIndex < strLen - 1) 
				ch = srcString.charAt(strIndex + 1);
			else ch = ' ';
		}
		
		return ch; 
	}

	//------------------------------------
	
	// source string defined during construction
	private String srcString;
	
	// current position in string
	private int strIndex;
	
	// passed in string's length
	private int strLen;
	
	// default separators and escape char
	private char delimiterChar;
	private char escapeChar;
	private boolean eatEmptyTokens = false;



}
