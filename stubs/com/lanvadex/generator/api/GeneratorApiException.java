/*
 * Stand-in for the native generator engine: the checked exception its calls throw.
 */
package com.lanvadex.generator.api;

public class GeneratorApiException extends Exception
{
	public GeneratorApiException(String message)
	{
		super(message);
	}
}
