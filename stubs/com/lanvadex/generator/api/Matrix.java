/*
 * Stand-in for the native generator engine: a placement matrix, offsets in twips.
 */
package com.lanvadex.generator.api;

public class Matrix extends GenObject
{
	int mXOffset;
	int mYOffset;
	float mXScale = 1.0f;
	float mYScale = 1.0f;

	public void setXOffset(int offset) { mXOffset = offset; }

	public void setYOffset(int offset) { mYOffset = offset; }

	public void setXScale(float scale) { mXScale = scale; }

	public void setYScale(float scale) { mYScale = scale; }
}
