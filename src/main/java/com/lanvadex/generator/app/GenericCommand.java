package com.lanvadex.generator.app;

import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.Script;

/**
 * Base of every template command. FlashEnvironment creates a command from the class name given
 * by the command's "command" pair, through its public no-argument constructor, and runs it once
 * for each command string naming it.
 */
public abstract class GenericCommand
{
	/**
	 * @param env the environment processing the template
	 * @param script the script (movie or sprite) holding the command
	 * @param context the context of that script
	 * @param index the index of the command within the script
	 * @param props the parsed name=value pairs of the command string
	 */
	public abstract void doCommand(FlashEnvironment env,
				Script script,
				Context context,
				int index,
				CommandProperties props) throws FlashCommandException;
}
