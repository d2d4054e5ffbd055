/*
 * Stand-in for the native generator engine: its GIF renderer (see ImageBuilder).
 */
package com.lanvadex.generator.api;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class GifBuilder extends ImageBuilder
{
	private boolean mDither;
	private boolean mSmooth;
	private boolean mInterlace;
	private boolean mTransparent;
	private boolean mTransparentSmart;
	private int mTransparentThreshold;
	private boolean mGradient;
	private int mLoopCount;
	private int mDitherType;
	private boolean mColorOptimization;
	private int mPaletteType;
	private int mMaxColors;
	private boolean mQuality;
	private boolean mAnimated;
	private String mFilePalette;

	public void setDither(boolean dither) { mDither = dither; }

	public void setSmooth(boolean smooth) { mSmooth = smooth; }

	public void setInterlace(boolean interlace) { mInterlace = interlace; }

	public void setTransparent(boolean transparent) { mTransparent = transparent; }

	public void setTransparentSmart(boolean smart) { mTransparentSmart = smart; }

	public void setTransparentThreshold(int threshold) { mTransparentThreshold = threshold; }

	public void setGradient(boolean gradient) { mGradient = gradient; }

	public void setLoopCount(int count) { mLoopCount = count; }

	public void setDitherType(int type) { mDitherType = type; }

	public void setColorOptimization(boolean optimize) { mColorOptimization = optimize; }

	public void setPaletteType(int type) { mPaletteType = type; }

	public void setMaxColors(int colors) { mMaxColors = colors; }

	public void setQuality(boolean quality) { mQuality = quality; }

	public void setAnimated(boolean animated) { mAnimated = animated; }

	public void setFilePalette(String palette) { mFilePalette = palette; }

	protected void write(BufferedImage image, OutputStream out) throws IOException
	{
		ImageIO.write(image, "gif", out);
	}
}
