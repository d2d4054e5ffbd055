/*
 * Stand-in for the native generator engine: a solid fill style.
 */
package com.lanvadex.generator.api;

public class FillStyle extends GenObject
{
	private Color mColor;

	public void setColor(Color color) throws GeneratorApiException
	{
		mColor = color;
	}
}
