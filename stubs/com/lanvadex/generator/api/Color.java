/*
 * Stand-in for the native generator engine: a colour, given as #RRGGBB, 0xRRGGBB or a basic
 * colour name.
 */
package com.lanvadex.generator.api;

public class Color extends GenObject
{
	private static final String[] kNames = { "black", "white", "red", "green", "blue", "yellow", "cyan", "magenta", "gray" };
	private static final int[] kValues = { 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x808080 };

	int mRGB;

	public void setRGBValue(String value) throws GeneratorApiException
	{
		for (int i = 0; i < kNames.length; i++)
		{
			if (kNames[i].equalsIgnoreCase(value))
			{
				mRGB = kValues[i];
				return;
			}
		}
		String digits = null;
		if (value.startsWith("#"))
			digits = value.substring(1);
		else if (value.startsWith("0x") || value.startsWith("0X"))
			digits = value.substring(2);
		try
		{
			if (digits != null && digits.length() == 6)
			{
				mRGB = Integer.parseInt(digits, 16);
				return;
			}
		}
		catch (NumberFormatException e)
		{
		}
		throw new GeneratorApiException("not a colour: " + value);
	}
}
