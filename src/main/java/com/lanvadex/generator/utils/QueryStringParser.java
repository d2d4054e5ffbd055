package com.lanvadex.generator.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Splits the query part of a URL (after the first '?') into its name=value pairs.
 */
public class QueryStringParser
{
	/**
	 * Returns the decoded pairs as a Hashtable of name -> value Strings. A name without '='
	 * gets the empty string, and a later pair of the same name replaces an earlier one. The
	 * table is empty when there is no query.
	 */
	public Hashtable parse(String url)
	{
		Hashtable result = new Hashtable();
		if (url == null)
			return result;

		int index = url.indexOf('?');
		if (index < 0)
			return result;

		StringTokenizer pairs = new StringTokenizer(url.substring(index + 1), "&");
		while (pairs.hasMoreTokens())
		{
			String pair = pairs.nextToken();
			int equals = pair.indexOf('=');
			if (equals < 0)
				result.put(decode(pair), "");
			else
				result.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
		}
		return result;
	}

	/**
	 * Undoes the form encoding ('+' and %XX, as UTF-8); text that is not well formed is kept
	 * as it stands.
	 */
	private static String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}
		catch (IllegalArgumentException e)
		{
			return text;
		}
	}
}
