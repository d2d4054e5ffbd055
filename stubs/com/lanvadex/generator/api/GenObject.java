/*
 * Stand-in for the native generator engine: the base of the engine's objects. In a real install
 * each object is the Java face of a native one, and release() frees it.
 */
package com.lanvadex.generator.api;

public class GenObject
{
	public void release()
	{
	}
}
