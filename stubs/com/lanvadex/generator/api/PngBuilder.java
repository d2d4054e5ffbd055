/*
 * Stand-in for the native generator engine: its PNG renderer (see ImageBuilder).
 */
package com.lanvadex.generator.api;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class PngBuilder extends ImageBuilder
{
	private int mType;
	private int mOption;
	private int mDitherType;
	private boolean mInterlace;
	private boolean mSmooth;
	private boolean mDither;
	private boolean mGradient;
	private boolean mColorOptimization;
	private int mPaletteType;
	private int mMaxColors;
	private String mFilePalette;

	public void setType(int type) { mType = type; }

	public void setOption(int option) { mOption = option; }

	public void setDitherType(int type) { mDitherType = type; }

	public void setInterlace(boolean interlace) { mInterlace = interlace; }

	public void setSmooth(boolean smooth) { mSmooth = smooth; }

	public void setDither(boolean dither) { mDither = dither; }

	public void setGradient(boolean gradient) { mGradient = gradient; }

	public void setColorOptimization(boolean optimize) { mColorOptimization = optimize; }

	public void setPaletteType(int type) { mPaletteType = type; }

	public void setMaxColors(int colors) { mMaxColors = colors; }

	public void setFilePalette(String palette) { mFilePalette = palette; }

	protected void write(BufferedImage image, OutputStream out) throws IOException
	{
		ImageIO.write(image, "png", out);
	}
}
