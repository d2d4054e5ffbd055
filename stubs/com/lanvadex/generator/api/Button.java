/*
 * Stand-in for the native generator engine: a button, keeping the shapes given for its states.
 */
package com.lanvadex.generator.api;

import java.util.Vector;

public class Button extends GenObject
{
	private boolean mTrackAsMenu;
	private Vector mShapes = new Vector();	// Object[] { Shape, Matrix, Integer state, Integer layer }

	public Button(boolean trackAsMenu)
	{
		mTrackAsMenu = trackAsMenu;
	}

	public void addShape(Shape shape, Matrix matrix, int state, int layer) throws GeneratorApiException
	{
		mShapes.addElement(new Object[] { shape, matrix, Integer.valueOf(state), Integer.valueOf(layer) });
	}
}
