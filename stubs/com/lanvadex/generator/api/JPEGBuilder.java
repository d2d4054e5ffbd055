/*
 * Stand-in for the native generator engine: its JPEG renderer (see ImageBuilder), honouring
 * quality (0-100) and progressive.
 */
package com.lanvadex.generator.api;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGBuilder extends ImageBuilder
{
	private int mQuality = 50;
	private boolean mProgressive = true;

	public void setQuality(int quality) { mQuality = quality; }

	public void setProgressive(boolean progressive) { mProgressive = progressive; }

	protected void write(BufferedImage image, OutputStream out) throws IOException
	{
		ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(0, Math.min(100, mQuality)) / 100.0f);
		param.setProgressiveMode(mProgressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		stream.close();
		writer.dispose();
	}
}
