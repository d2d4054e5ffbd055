package com.lanvadex.generator.commands;

/**
 * The environment command under its later name; it behaves exactly as SetEnvironmentCommand.
 */
public class SetEnvironment2Command extends SetEnvironmentCommand
{
}
