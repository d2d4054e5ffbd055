package com.lanvadex.generator.app;

/**
 * Where commands and data sources send their log output. logLevel tells how much the receiver
 * wants: 0 nothing, above 0 errors, above 1 warnings, above 2 messages.
 */
public interface FlashCommandLog
{
	public int logLevel();

	public void logMessage(String message);

	/**
	 * Logs the text found under key in the named resource bundle, followed by addition.
	 */
	public void logMessage(String bundleName, String key, String addition);
}
