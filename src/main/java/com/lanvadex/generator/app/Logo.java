package com.lanvadex.generator.app;

/**
 * Holds the logo stamped on movies of an unregistered server: a blank placeholder movie
 * (uncompressed SWF version 5, 100 x 25 pixels, 12 frames a second, a white background and one
 * frame).
 */
public class Logo
{
	public static byte[] logoData =
	{
		(byte)0x46, (byte)0x57, (byte)0x53, (byte)0x05, (byte)0x1C, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x60, (byte)0x00,
		(byte)0x3E, (byte)0x80, (byte)0x00, (byte)0x0F, (byte)0xA0, (byte)0x00, (byte)0x0C, (byte)0x01, (byte)0x00, (byte)0x43,
		(byte)0x02, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x40, (byte)0x00, (byte)0x00, (byte)0x00
	};
}
