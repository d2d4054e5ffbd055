package com.lanvadex.generator.app;

/**
 * Holds the movie served in place of a template when the licence is invalid: a blank
 * placeholder movie (uncompressed SWF version 5, 550 x 400 pixels, 12 frames a second, a white
 * background and one frame).
 */
public class Invalid
{
	public static byte[] invalidData =
	{
		(byte)0x46, (byte)0x57, (byte)0x53, (byte)0x05, (byte)0x1E, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0x00,
		(byte)0x05, (byte)0x5F, (byte)0x00, (byte)0x00, (byte)0x0F, (byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x0C, (byte)0x01,
		(byte)0x00, (byte)0x43, (byte)0x02, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x40, (byte)0x00, (byte)0x00, (byte)0x00
	};
}
