/*
 * Stand-in for the native generator engine: an action list, kept as SWF action records (the
 * public action codes), with the button transition that runs it.
 */
package com.lanvadex.generator.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class Action extends GenObject
{
	private Vector mRecords = new Vector();	// one byte[] per action record
	private Vector mJumps = new Vector();	// record indices of jumps not yet ended
	private Vector mIfs = new Vector();		// record indices of ifs not yet ended
	private int mTransitionState;

	public void setTransitionState(int state) throws GeneratorApiException
	{
		mTransitionState = state;
	}

	private void add(int code)
	{
		mRecords.addElement(new byte[] { (byte)code });
	}

	/**
	 * A record of a code from 0x80 on: the code, the body length (16 bits), the body.
	 */
	private void add(int code, byte[] body)
	{
		byte[] record = new byte[3 + body.length];
		record[0] = (byte)code;
		record[1] = (byte)body.length;
		record[2] = (byte)(body.length >> 8);
		System.arraycopy(body, 0, record, 3, body.length);
		mRecords.addElement(record);
	}

	private static void writeString(ByteArrayOutputStream out, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	private static byte[] string(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeString(out, text);
		return out.toByteArray();
	}

	private static byte[] word(int value)
	{
		return new byte[] { (byte)value, (byte)(value >> 8) };
	}

	/**
	 * Opens a branch (Jump or If) whose offset the matching end sets.
	 */
	private void open(Vector branches, int code)
	{
		branches.addElement(Integer.valueOf(mRecords.size()));
		add(code, word(0));
	}

	/**
	 * Ends the last open branch: its offset skips every record added since.
	 */
	private void close(Vector branches) throws GeneratorApiException
	{
		if (branches.isEmpty())
			throw new GeneratorApiException("branch end without its start");
		int index = ((Integer)branches.lastElement()).intValue();
		branches.removeElementAt(branches.size() - 1);
		int offset = 0;
		for (int i = index + 1; i < mRecords.size(); i++)
			offset += ((byte[])mRecords.elementAt(i)).length;
		byte[] record = (byte[])mRecords.elementAt(index);
		record[3] = (byte)offset;
		record[4] = (byte)(offset >> 8);
	}

	public void addNextFrame() throws GeneratorApiException { add(0x04); }

	public void addPrevFrame() throws GeneratorApiException { add(0x05); }

	public void addPlay() throws GeneratorApiException { add(0x06); }

	public void addStop() throws GeneratorApiException { add(0x07); }

	public void addToggleQuality() throws GeneratorApiException { add(0x08); }

	public void addStopSounds() throws GeneratorApiException { add(0x09); }

	public void addAdd() throws GeneratorApiException { add(0x0A); }

	public void addSubtract() throws GeneratorApiException { add(0x0B); }

	public void addMultiply() throws GeneratorApiException { add(0x0C); }

	public void addDivide() throws GeneratorApiException { add(0x0D); }

	public void addEq() throws GeneratorApiException { add(0x0E); }

	public void addLess() throws GeneratorApiException { add(0x0F); }

	public void addAnd() throws GeneratorApiException { add(0x10); }

	public void addOr() throws GeneratorApiException { add(0x11); }

	public void addNot() throws GeneratorApiException { add(0x12); }

	public void addStringEq() throws GeneratorApiException { add(0x13); }

	public void addStringLength() throws GeneratorApiException { add(0x14); }

	public void addStringExtract() throws GeneratorApiException { add(0x15); }

	public void addPop() throws GeneratorApiException { add(0x17); }

	public void addToInteger() throws GeneratorApiException { add(0x18); }

	public void addGetVariable() throws GeneratorApiException { add(0x1C); }

	public void addSetVariable() throws GeneratorApiException { add(0x1D); }

	public void addSetTarget2() throws GeneratorApiException { add(0x20); }

	public void addStringAdd() throws GeneratorApiException { add(0x21); }

	public void addGetProperty() throws GeneratorApiException { add(0x22); }

	public void addSetProperty() throws GeneratorApiException { add(0x23); }

	public void addCloneSprite() throws GeneratorApiException { add(0x24); }

	public void addRemoveSprite() throws GeneratorApiException { add(0x25); }

	public void addTrace() throws GeneratorApiException { add(0x26); }

	public void addStartDrag() throws GeneratorApiException { add(0x27); }

	public void addEndDrag() throws GeneratorApiException { add(0x28); }

	public void addStringLess() throws GeneratorApiException { add(0x29); }

	public void addRandomNumber() throws GeneratorApiException { add(0x30); }

	public void addMBStringLength() throws GeneratorApiException { add(0x31); }

	public void addCharToAscii() throws GeneratorApiException { add(0x32); }

	public void addAsciiToChar() throws GeneratorApiException { add(0x33); }

	public void addGetTime() throws GeneratorApiException { add(0x34); }

	public void addMBStringExtract() throws GeneratorApiException { add(0x35); }

	public void addMBCharToAscii() throws GeneratorApiException { add(0x36); }

	public void addMBAsciiToChar() throws GeneratorApiException { add(0x37); }

	public void addGotoFrame(int frame) throws GeneratorApiException { add(0x81, word(frame)); }

	public void addGetURL(String url, String target) throws GeneratorApiException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, url);
		writeString(body, target);
		add(0x83, body.toByteArray());
	}

	/**
	 * Skips the next action while the frame is not loaded.
	 */
	public void addWaitForFrame(int frame) throws GeneratorApiException { add(0x8A, new byte[] { (byte)frame, (byte)(frame >> 8), 1 }); }

	public void addTellTarget(String target) throws GeneratorApiException { add(0x8B, string(target)); }

	public void addGotoLabel(String label) throws GeneratorApiException { add(0x8C, string(label)); }

	public void addWaitForFrame2() throws GeneratorApiException { add(0x8D, new byte[] { 1 }); }

	/**
	 * Pushes the string (push type 0).
	 */
	public void addPush(String value) throws GeneratorApiException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		writeString(body, value);
		add(0x96, body.toByteArray());
	}

	/**
	 * Pushes the SWF index of the property (push type 1, a float). The parser's properties 1-8
	 * are x, y, xscale, yscale, alpha, visibility, rotation and name.
	 */
	public void addPushProperty(int property) throws GeneratorApiException
	{
		int[] swfIndex = { 0, 0, 1, 2, 3, 6, 7, 10, 13 };
		int bits = Float.floatToIntBits(swfIndex[property]);
		add(0x96, new byte[] { 1, (byte)bits, (byte)(bits >> 8), (byte)(bits >> 16), (byte)(bits >> 24) });
	}

	public void addJump() throws GeneratorApiException { open(mJumps, 0x99); }

	public void addEndJump() throws GeneratorApiException { close(mJumps); }

	/**
	 * The flags byte as given: send method in the low bits, 0x40 target, 0x80 variables.
	 */
	public void addGetURL2(int flags) throws GeneratorApiException { add(0x9A, new byte[] { (byte)flags }); }

	public void addIf() throws GeneratorApiException { open(mIfs, 0x9D); }

	public void addEndIf() throws GeneratorApiException { close(mIfs); }

	public void addCall() throws GeneratorApiException { add(0x9E, new byte[0]); }

	public void addGotoFrame2() throws GeneratorApiException { add(0x9F, new byte[] { 0 }); }
}
