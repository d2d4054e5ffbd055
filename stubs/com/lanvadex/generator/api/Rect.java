/*
 * Stand-in for the native generator engine: a rectangle in twips.
 */
package com.lanvadex.generator.api;

public class Rect extends GenObject
{
	private int mXMin;
	private int mYMin;
	private int mXMax;
	private int mYMax;

	Rect(int xMin, int yMin, int xMax, int yMax)
	{
		mXMin = xMin;
		mYMin = yMin;
		mXMax = xMax;
		mYMax = yMax;
	}

	public int getXMin() { return mXMin; }

	public int getXMax() { return mXMax; }

	public int getYMin() { return mYMin; }

	public int getYMax() { return mYMax; }
}
