package com.lanvadex.generator.app;

import com.lanvadex.generator.utils.Tokenizer;

import java.util.Properties;

/**
 * The name=value pairs of one command string, e.g. "command=SomeCommand, name=value".
 * Pairs are separated by ',' and '\' escapes the character after it.
 */
public class CommandProperties extends Properties
{
	/**
	 * Adds every pair of the command string. A pair without '=' or a string without a
	 * "command" pair throws InvalidCommandException. Empty pairs are skipped.
	 */
	public void parseCommand(String commandLine) throws InvalidCommandException
	{
		if (commandLine == null)
			throw new InvalidCommandException("no command string");

		Tokenizer tokenizer = new Tokenizer(commandLine);
		String token = tokenizer.nextToken();
		while (token != null)
		{
			if (token.length() > 0)
			{
				int index = token.indexOf('=');
				if (index < 0)
					throw new InvalidCommandException("pair without '=': " + token);
				put(token.substring(0, index).trim(), token.substring(index + 1).trim());
			}
			token = tokenizer.nextToken();
		}

		if (getProperty("command") == null)
			throw new InvalidCommandException("no command name: " + commandLine);
	}
}
