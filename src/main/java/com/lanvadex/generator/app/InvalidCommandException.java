package com.lanvadex.generator.app;

/**
 * Thrown when a command string cannot be parsed.
 */
public class InvalidCommandException extends Exception
{
	public InvalidCommandException(String message)
	{
		super(message);
	}
}
