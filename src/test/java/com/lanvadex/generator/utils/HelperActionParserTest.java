/*
 * Checks ActionParser, which turns whitespace-separated action words into Action objects. It reads
 * back the SWF records each Action keeps in its private mRecords through reflection and compares
 * them as hex. newAction starts a new Action, transition words set the current one's transition
 * state, and problems go to the FlashEnvironment message log only when logging is on. WORDS pairs
 * word sequences with their expected bytes, so one parse covers them all.
 */
package com.lanvadex.generator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.lanvadex.generator.api.Action;
import com.lanvadex.generator.app.FlashEnvironment;

public class HelperActionParserTest {

	/**
	 * Parses to two actions: Play Stop, then GotoFrame 3 with GetURL and its quoted URL and
	 * target.
	 */
	private static final String JOB = "Play Stop newAction GotoFrame 3 GetURL \"http://x\" \"_blank\"";

	/** Action words (with their arguments) and the SWF action records the engine gets for them. */
	private static final String[][] WORDS = {
		{ "NextFrame", "04" }, { "PrevFrame", "05" }, { "play", "06" }, { "STOP", "07" },
		{ "ToggleQuality", "08" }, { "StopSounds", "09" }, { "Add", "0a" }, { "Subtract", "0b" },
		{ "Multiply", "0c" }, { "Divide", "0d" }, { "Eq Equals", "0e0e" }, { "Less", "0f" },
		{ "And", "10" }, { "Or", "11" }, { "Not", "12" },
		{ "StrEq StrEquals StringEq StringEquals", "13131313" },
		{ "StrLen StrLength StringLen StringLength", "14141414" },
		{ "StrExtract StringExtract", "1515" }, { "StrAdd StringAdd", "2121" },
		{ "Pop", "17" }, { "ToInteger", "18" }, { "GetVariable", "1c" }, { "SetVariable", "1d" },
		{ "SetTarget2", "20" }, { "GetProperty", "22" }, { "SetProperty", "23" },
		{ "CloneSprite", "24" }, { "RemoveSprite", "25" }, { "Trace", "26" }, { "StartDrag", "27" },
		{ "EndDrag", "28" }, { "StringLess", "29" }, { "RandomNumber", "30" },
		{ "MBStringLength", "31" }, { "CharToAscii", "32" }, { "AsciiToChar", "33" },
		{ "GetTime", "34" }, { "MBStringExtract", "35" }, { "MBCharToAscii", "36" },
		{ "MBAsciiToChar", "37" },
		{ "GotoFrame 3", "8102000300" }, { "WaitForFrame 5", "8a0300050001" },
		{ "GetURL \"u\" \"t\"", "830400" + "7500" + "7400" }, { "TellTarget /t", "8b0300" + "2f7400" },
		{ "GotoLabel L", "8c0200" + "4c00" }, { "WaitForFrame2", "8d010001" },
		{ "Push \"v\"", "960300" + "007600" },
		{ "Jump Play EndJump", "9902000100" + "06" }, { "If Stop EndIf", "9d02000100" + "07" },
		{ "Call", "9e0000" }, { "GotoFrame2", "9f010000" },
		{ "GetURL2 GET GetURL2 post GetURL2 MOVIE GetURL2 LoadMovie GetURL2 NOSEND GetURL2 other",
			"9a010081" + "9a010082" + "9a010000" + "9a010000" + "9a010080" + "9a010080" },
		// property words in SWF order x, y, xscale, yscale, alpha, visibility, rotation, name;
		// an unknown one falls back to x
		{ "PushProp xposition PushProp xpos PushProperty yposition PushProperty ypos",
			push(0) + push(0) + push(1) + push(1) },
		{ "PushProp xscale PushProp yscale PushProp alpha PushProp visibility PushProp vis",
			push(2) + push(3) + push(6) + push(7) + push(7) },
		{ "PushProp rotation PushProp rot PushProp name PushProp bogus",
			push(10) + push(10) + push(13) + push(0) },
	};

	@Test
	public void parsesActionsFromStringAndFileIntoTheEnvironmentLog() throws Exception {
		FlashEnvironment env = new FlashEnvironment(3, false, null, null, null);
		Action[] fromString = new ActionParser(env, true).ParseActionsFromString(JOB);
		assertEquals(2, fromString.length);
		assertEquals("0607", hex(fromString[0]));
		// GotoFrame 3 gives code 81, length 0200 and frame 0300, both little-endian; GetURL's body
		// is both strings with zero terminators, 9 plus 7 = 16 bytes, hence 831000.
		assertEquals("8102000300" + "831000" + hex("http://x") + hex("_blank"), hex(fromString[1]));
		// The GetURL line is logged because this parser was made with logging on.
		assertTrue(env.getMessages(), env.getMessages().contains("GetURL: http://x, _blank"));

		File file = File.createTempFile("actions", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), JOB.getBytes(StandardCharsets.US_ASCII));
		Action[] fromFile = new ActionParser(env, true).ParseActionsFromFile(file.getPath());
		assertEquals(2, fromFile.length);
		assertEquals(hex(fromString[0]), hex(fromFile[0]));
		assertEquals(hex(fromString[1]), hex(fromFile[1]));

		FlashEnvironment quiet = new FlashEnvironment(3, false, null, null, null);
		// With logging off even the unknown word Bogus leaves the log empty.
		new ActionParser(quiet, false).ParseActionsFromString(JOB + " Bogus");
		assertEquals("", quiet.getMessages());
	}

	@Test
	public void acceptsEveryActionWord() throws Exception {
		StringBuilder text = new StringBuilder();
		StringBuilder expected = new StringBuilder();
		for (String[] word : WORDS) {
			text.append(word[0]).append(' ');
			expected.append(word[1]);
		}
		FlashEnvironment env = new FlashEnvironment(3, false, null, null, null);
		// WORDS holds no newAction, so everything lands in one Action with records in WORDS order.
		Action[] actions = new ActionParser(env, true).ParseActionsFromString(text.toString());
		assertEquals(env.getMessages(), 1, actions.length);
		assertEquals(expected.toString(), hex(actions[0]));
		// The unknown property bogus falls back to x, push(0), and is logged; GetURL2 other gets
		// the NOSEND flags 80 and the send-type message.
		assertTrue(env.getMessages().contains("Invalid property: bogus"));
		assertTrue(env.getMessages().contains("Unrecognized send type.  Using NOSEND"));
	}

	@Test
	public void transitionWordsSetEachActionsState() throws Exception {
		FlashEnvironment env = new FlashEnvironment(3, false, null, null, null);
		Action[] actions = new ActionParser(env, true).ParseActionsFromString(
				"Play newAction transition Enter newAction transition up newAction transition Exit"
				+ " newAction transition Down newAction transition sideways Stop");
		int[] states = new int[actions.length];
		for (int i = 0; i < actions.length; i++) {
			states[i] = (Integer) field("mTransitionState").get(actions[i]);
		}
		// The first action, with no transition word, has 4; Enter, up and Exit give 1, 64 and 272
		// and Down gives 4. sideways is logged and leaves the last action at 4 with its Stop.
		assertEquals("[4, 1, 64, 272, 4, 4]", java.util.Arrays.toString(states));
		assertEquals("07", hex(actions[5]));
		assertTrue(env.getMessages().contains("InvalidTransition: sideways"));
	}

	@Test
	public void unknownWordOrBadFrameStopsTheParseAndMissingFileGivesNull() throws Exception {
		FlashEnvironment env = new FlashEnvironment(3, false, null, null, null);
		ActionParser parser = new ActionParser(env, true);

		// Bogus ends the parse: the Play and Stop actions built so far are returned, and the Play
		// after it is dropped.
		Action[] actions = parser.ParseActionsFromString("Play newAction Stop Bogus Play newAction");
		assertEquals(2, actions.length);
		assertEquals("06", hex(actions[0]));
		assertEquals("07", hex(actions[1]));
		assertTrue(env.getMessages().contains("Unknown command: Bogus"));

		// three is not a number, so parsing stops there and only the finished Play action is
		// returned.
		actions = parser.ParseActionsFromString("Play GotoFrame three Stop newAction");
		assertEquals(1, actions.length);
		assertEquals("06", hex(actions[0]));
		assertTrue(env.getMessages().contains("Number format exception"));

		// A file that cannot be opened gives null rather than an empty array, and the failure is
		// logged.
		assertNull(parser.ParseActionsFromFile(new File("no-such-dir", "actions.txt").getPath()));
		assertTrue(env.getMessages().contains("Failed to open data source"));
	}

	@Test
	public void unquotedAddressInAFileIsOneToken() throws Exception {
		File file = File.createTempFile("actions", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "GetURL http://x/a win Play".getBytes(StandardCharsets.US_ASCII));
		Action[] actions = new ActionParser(null, false).ParseActionsFromFile(file.getPath());
		assertEquals("830f00" + hex("http://x/a") + hex("win") + "06", hex(actions[0]));
	}

	@Test
	public void quotedStringArgumentKeepsItsSpaces() throws Exception {
		Action[] actions = new ActionParser(null, false).ParseActionsFromString("Push \"Hello  World\" Play");
		// Body length 0x0e is the type byte 00 plus twelve characters plus the terminator; both
		// spaces are kept.
		assertEquals("960e00" + "00" + hex("Hello  World") + "06", hex(actions[0]));
	}

	/** The records the stand-in kept for the action, as hex. */
	private static String hex(Action action) throws Exception {
		StringBuilder out = new StringBuilder();
		for (Object record : (Vector<?>) field("mRecords").get(action)) {
			out.append(hex((byte[]) record));
		}
		return out.toString();
	}

	private static String hex(String text) {
		// UTF-8 bytes plus a zero terminator, the way Action writes strings.
		return hex(text.getBytes(StandardCharsets.UTF_8)) + "00";
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b & 0xFF));
		}
		return out.toString();
	}

	/** A push of the float SWF property index. */
	private static String push(int index) {
		// The float's bits follow push code 96, length 5 and type 1, low byte first; push(0) gives
		// 960500 01 00000000.
		int bits = Float.floatToIntBits(index);
		return "960500" + "01" + hex(new byte[] { (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24) });
	}

	private static Field field(String name) throws Exception {
		Field field = Action.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
