/*
 * Stand-in for the native generator engine: a buffer, a list of byte chunks.
 */
package com.lanvadex.generator.api;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class Buffer extends GenObject
{
	private Vector mChunks = new Vector();

	/**
	 * Appends a copy of the bytes as one more chunk.
	 */
	public void write(byte[] data) throws GeneratorApiException
	{
		mChunks.addElement(data.clone());
	}

	public int getBufferCount() throws GeneratorApiException
	{
		return mChunks.size();
	}

	public byte[] getBuffer(int index) throws GeneratorApiException
	{
		return (byte[])mChunks.elementAt(index);
	}

	/**
	 * The total byte count of all chunks.
	 */
	public int getSize()
	{
		int size = 0;
		for (int i = 0; i < mChunks.size(); i++)
			size += ((byte[])mChunks.elementAt(i)).length;
		return size;
	}

	public void release()
	{
		mChunks.removeAllElements();
	}

	/**
	 * All chunks joined, for the engine's own readers.
	 */
	byte[] getBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < mChunks.size(); i++)
		{
			byte[] chunk = (byte[])mChunks.elementAt(i);
			out.write(chunk, 0, chunk.length);
		}
		return out.toByteArray();
	}
}
