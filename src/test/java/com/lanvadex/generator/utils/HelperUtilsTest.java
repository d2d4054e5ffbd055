/*
 * Checks the helper utilities. Tokenizer splits on commas with backslash escapes, and
 * PropertyParser reads template parameters, filling {name} placeholders from a context chain and
 * matching words through the WordsData bundle. GenUtils replaces substrings, builds file URLs and
 * reports the Java version. Messages reach the environment log only after SetErrorLog(true).
 */
package com.lanvadex.generator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Properties;

import org.junit.Test;

import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.app.FlashEnvironment;

public class HelperUtilsTest {

	/** The bundle a command named HelperUtilsTest$Words reads its words and messages from. */
	public static class WordsData extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] { { "Center", "middle" }, { "InvalidParamName", "Missing parameter: " } };
		}
	}

	@Test
	public void tokenizerUnescapesAndKeepsOrCullsEmptyTokens() {
		// The input is a,, b\\, c\,d, e\ : the empty token is kept, \\ becomes one backslash, \,
		// keeps the comma inside c,d, the leading space of each token goes and the trailing lone
		// backslash is dropped.
		assertEquals("[a, , b\\, c,d, e]", tokens(new Tokenizer("a,, b\\\\, c\\,d, e\\"), false).toString());
		// With culling, the leading and repeated commas give no empty tokens.
		assertEquals("[a, b]", tokens(new Tokenizer(",a,,,b"), true).toString());
		assertEquals("[]", tokens(new Tokenizer(null), false).toString());
	}

	@Test
	public void propertyParserAppliesContextAndDefaults() {
		FlashEnvironment env = new FlashEnvironment(1, false, null, null, null);
		Context parent = new Context();
		parent.setValue("who", "World");
		parent.setValue("n", "7");
		Context context = new Context();
		context.setParent(parent);
		context.setValue("where", "MIDDLE");
		Properties params = new Properties();
		params.setProperty("text", "Hello {who} {unknown}");
		params.setProperty("count", "{n}");
		params.setProperty("size", "12px");
		params.setProperty("scale", "2.5");
		params.setProperty("ratio", "half");
		params.setProperty("align", "{where}");
		params.setProperty("other", "left");
		PropertyParser parser = new PropertyParser(getClass().getName() + "$Words", env, context, params);

		// {who} resolves through the parent context; {unknown} has no value anywhere and stays as
		// written.
		assertEquals("Hello World {unknown}", parser.GetStringParam("text"));
		assertTrue(parser.Suceeded());
		assertEquals(7, parser.GetIntParam("count", -1));
		assertTrue(parser.ParamEquals("count", 7));
		assertEquals(2.5f, parser.GetFloatParam("scale", -1f), 0f);
		// {where} gives MIDDLE from the child context, and Center matches through the bundle's
		// middle, ignoring case.
		assertTrue(parser.ParamEquals("align", "Center"));
		assertFalse(parser.ParamEquals("other", "Center"));

		// The default comes back as given, without placeholder filling, and Suceeded turns false.
		assertEquals("{who}", parser.GetStringParam("missing", "{who}"));
		assertFalse(parser.Suceeded());
		// 12px and half do not parse as numbers, so the defaults come back and failure is
		// recorded.
		assertEquals(-1, parser.GetIntParam("size", -1));
		assertFalse(parser.Suceeded());
		assertEquals(-1f, parser.GetFloatParam("ratio", -1f), 0f);
		assertFalse(parser.Suceeded());
		assertFalse(parser.ParamEquals("missing", 0));
		assertFalse(parser.ParamEquals("missing", "Center"));
		// Every failure above wrote nothing, because error logging is still off.
		assertEquals("", env.getMessages());

		parser.SetErrorLog(true);
		assertNull(parser.GetStringParam("absent"));
		assertEquals("Missing parameter: absent", env.getMessages().trim());
	}

	@Test
	public void genUtilsReplaceUrlAndJavaVersion() throws Exception {
		assertEquals("a+b+c", GenUtils.replace("a--b--c", "--", '+'));
		// Matches are replaced left to right without overlap: "aa" is replaced first, leaving
		// "+a".
		assertEquals("+a", GenUtils.replace("aaa", "aa", '+'));
		assertEquals("abc", GenUtils.replace("abc", "x", '+'));

		File dir = Files.createTempDirectory("genutils").toFile();
		File file = new File(dir, "a.txt");
		URL dirUrl = GenUtils.toURL(dir);
		assertEquals("file", dirUrl.getProtocol());
		// A directory URL ends with a slash, so resolving a.txt against it equals the file's own
		// URL.
		assertEquals(dir.getAbsolutePath() + "/", dirUrl.getPath());
		assertEquals(new URL(dirUrl, "a.txt"), GenUtils.toURL(file));
		dir.delete();

		// The version is the runtime's feature number compared as a float.
		assertEquals(Runtime.version().feature(), GenUtils.getJavaVersion(), 0f);
		assertTrue(GenUtils.isJava2());
	}

	private static List<String> tokens(Tokenizer tokenizer, boolean cull) {
		tokenizer.cullEmptyTokens(cull);
		List<String> list = new ArrayList<String>();
		for (String token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
			list.add(token);
		}
		return list;
	}
}
