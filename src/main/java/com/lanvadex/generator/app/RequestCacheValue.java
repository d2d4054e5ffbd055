package com.lanvadex.generator.app;

/**
 * The value RequestCache keeps for one request: its URL and the response bytes.
 */
public class RequestCacheValue
{
	public String request = null;
	public byte[] data = null;
}
