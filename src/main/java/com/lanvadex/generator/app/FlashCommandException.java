package com.lanvadex.generator.app;

/**
 * Thrown by a command that could not be carried out.
 */
public class FlashCommandException extends Exception
{
	public FlashCommandException(String message)
	{
		super(message);
	}
}
