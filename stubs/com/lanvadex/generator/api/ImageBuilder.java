/*
 * Stand-in for the native generator engine: the part its image renderers share. The renderer is
 * not rebuilt: an image is the movie's background colour (white without one) over the given
 * dimensions, else the movie's frame size in pixels. Settings a plain fill cannot show are kept
 * and not used.
 */
package com.lanvadex.generator.api;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.datatype.Bounds;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

abstract class ImageBuilder extends GenObject
{
	protected Serial mSerial;
	protected int mWidth;
	protected int mHeight;

	public void setSerial(Serial serial)
	{
		mSerial = serial;
	}

	public void setDimensions(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Renders the movie in swf and appends the image to out.
	 */
	public void build(Buffer swf, Buffer out) throws GeneratorApiException
	{
		Movie movie = new Movie();
		try
		{
			movie.decodeFromStream(new ByteArrayInputStream(swf.getBytes()));
		}
		catch (Exception e)
		{
			throw new GeneratorApiException("cannot read movie: " + e);
		}
		List tags = movie.getObjects();
		Bounds frame = ((MovieHeader)tags.get(0)).getFrameSize();
		int width = (mWidth > 0) ? mWidth : Math.max(1, frame.getWidth() / 20);
		int height = (mHeight > 0) ? mHeight : Math.max(1, frame.getHeight() / 20);
		int rgb = 0xFFFFFF;
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof Background)
			{
				com.flagstone.transform.datatype.Color color = ((Background)tag).getColor();
				rgb = (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
				break;
			}
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(image, bytes);
		}
		catch (IOException e)
		{
			throw new GeneratorApiException("cannot write image: " + e);
		}
		out.write(bytes.toByteArray());
	}

	protected abstract void write(BufferedImage image, OutputStream out) throws IOException;
}
