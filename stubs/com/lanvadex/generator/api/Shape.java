/*
 * Stand-in for the native generator engine: a shape, keeping its styles and outline points.
 */
package com.lanvadex.generator.api;

import java.util.Vector;

public class Shape extends GenObject
{
	private FillStyle mFill0;
	private FillStyle mFill1;
	private LineStyle mLine;
	private Vector mPoints = new Vector();	// int[] { x, y, 1 for a move, 0 for a line }

	public void setFillStyle(FillStyle fill0, FillStyle fill1) throws GeneratorApiException
	{
		mFill0 = fill0;
		mFill1 = fill1;
	}

	public void setLineStyle(LineStyle line) throws GeneratorApiException
	{
		mLine = line;
	}

	public void moveTo(int x, int y) throws GeneratorApiException
	{
		mPoints.addElement(new int[] { x, y, 1 });
	}

	public void lineTo(int x, int y) throws GeneratorApiException
	{
		mPoints.addElement(new int[] { x, y, 0 });
	}
}
