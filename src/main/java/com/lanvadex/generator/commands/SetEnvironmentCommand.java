package com.lanvadex.generator.commands;

import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.app.CommandProperties;
import com.lanvadex.generator.app.FlashCommandException;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.GenericCommand;
import com.lanvadex.generator.utils.PropertyParser;

/**
 * Sets the GIF, JPEG and PNG output settings that FlashGenerator reads back from the
 * environment once the movie is generated. Each parameter is named by its environment key,
 * e.g. "GifWidth=320", and {name} in a value is replaced from the context. A missing or
 * unreadable parameter gets the value FlashGenerator uses when the template sets nothing.
 * Booleans are "true" or "false" in any case.
 */
public class SetEnvironmentCommand extends GenericCommand
{
	public void doCommand(FlashEnvironment env,
				Script script,
				Context context,
				int index,
				CommandProperties props) throws FlashCommandException
	{
		PropertyParser parser = new PropertyParser(getClass().getName(), env, context, props);

		// GIF
		env.put("GifInitialized", Boolean.TRUE);
		putInt(env, parser, "GifWidth", -1);
		putInt(env, parser, "GifHeight", -1);
		putInt(env, parser, "GifLoopCount", 0);
		putBoolean(env, parser, "GifAnimated", true);
		putBoolean(env, parser, "GifDither", false);
		putInt(env, parser, "GifDitherType", 2);
		putBoolean(env, parser, "GifSmooth", true);
		putBoolean(env, parser, "GifInterlace", false);
		putBoolean(env, parser, "GifTransparent", false);
		putBoolean(env, parser, "GifTransparentSmart", false);
		putInt(env, parser, "GifTransparentThreshold", 128);
		putBoolean(env, parser, "GifNoGradients", false);
		putBoolean(env, parser, "GifColorOpt", true);
		putInt(env, parser, "GifPaletteType", 0);
		putInt(env, parser, "GifMaxColors", 64);
		putString(env, parser, "GifPaletteFile", "");

		// JPEG
		env.put("JPEGInitialized", Boolean.TRUE);
		putInt(env, parser, "JPEGWidth", -1);
		putInt(env, parser, "JPEGHeight", -1);
		putInt(env, parser, "JPEGQuality", 50);
		putBoolean(env, parser, "JPEGProgressive", true);

		// PNG
		env.put("PNGInitialized", Boolean.TRUE);
		putInt(env, parser, "PNGType", 0);
		putInt(env, parser, "PNGWidth", -1);
		putInt(env, parser, "PNGHeight", -1);
		putInt(env, parser, "PNGOption", 0);
		putInt(env, parser, "PNGDitherType", 0);
		putBoolean(env, parser, "PNGInterlace", true);
		putBoolean(env, parser, "PNGSmooth", true);
		putBoolean(env, parser, "PNGDither", true);
		putBoolean(env, parser, "PNGNoGradients", false);
		putBoolean(env, parser, "PNGColorOpt", true);
		putInt(env, parser, "PNGPaletteType", 0);
		putInt(env, parser, "PNGMaxColors", 64);
		putString(env, parser, "PNGPaletteFile", "");
	}

	private static void putInt(FlashEnvironment env, PropertyParser parser, String key, int defaultValue)
	{
		env.put(key, Integer.valueOf(parser.GetIntParam(key, defaultValue)));
	}

	private static void putBoolean(FlashEnvironment env, PropertyParser parser, String key, boolean defaultValue)
	{
		boolean result = defaultValue;
		String value = parser.GetStringParam(key, null);
		if (value != null)
		{
			if (value.trim().equalsIgnoreCase("true"))
				result = true;
			else if (value.trim().equalsIgnoreCase("false"))
				result = false;
		}
		env.put(key, Boolean.valueOf(result));
	}

	private static void putString(FlashEnvironment env, PropertyParser parser, String key, String defaultValue)
	{
		env.put(key, parser.GetStringParam(key, defaultValue));
	}
}
