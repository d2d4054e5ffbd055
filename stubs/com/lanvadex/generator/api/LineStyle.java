/*
 * Stand-in for the native generator engine: a line style.
 */
package com.lanvadex.generator.api;

public class LineStyle extends GenObject
{
	private Color mColor;

	public void setColor(Color color) throws GeneratorApiException
	{
		mColor = color;
	}
}
