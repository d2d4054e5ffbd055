/*
 * Runs StreamDataSource over byte streams to check how it splits delimited text into rows. The
 * cases cover delimiters, quote characters, the encoding taken from the FlashEnvironment, and
 * logging of an unknown encoding. The shared helpers attach an environment and read the bytes
 * under the source name test.txt.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.Test;

public class DataSourceStreamTest {

	// A FlashEnvironment as the servlet builds it: its data encoding is the default, "System".
	private static FlashEnvironment env() {
		return new FlashEnvironment(1, false, null, null, null);
	}

	private static String[][] read(StreamDataSource source, FlashEnvironment env, byte[] data) {
		source.setEnvironment(env);
		return source.getData(new ByteArrayInputStream(data), "test.txt");
	}

	private static String[][] read(StreamDataSource source, String text) {
		// The bytes use the JVM default charset to match the environment's default "System"
		// encoding.
		return read(source, env(), text.getBytes(Charset.defaultCharset()));
	}

	@Test
	public void readsCommaSeparatedDoubleQuotedTextWithTheDefaultEncoding() {
		// Blank lines are skipped and spaces around a field are trimmed. The first row sets the
		// width at three: "x" is padded with empty fields, and the four-field row is cut to 1, 2,
		// 3.
		String[][] rows = read(new StreamDataSource(),
			"name,\"city, state\",zip\n\n \"Smith, J\" , Reno NV ,89501\r\nx\n1,2,3,4\n\n");

		assertArrayEquals(new String[][] {
			{"name", "city, state", "zip"},
			{"Smith, J", "Reno NV", "89501"},
			{"x", "", ""},
			{"1", "2", "3"}}, rows);
	}

	@Test
	public void delimitersAndQuotes() {
		StreamDataSource tab = new StreamDataSource();
		// With tab as the delimiter the comma is ordinary text, and double quotes still group "d
		// e".
		tab.setTabDelimiter();
		assertArrayEquals(new String[][] {{"a,b", "c"}, {"d e", "f"}}, read(tab, "a,b\tc\n\"d e\"\tf\n"));

		StreamDataSource semi = new StreamDataSource();
		semi.setSemicolonDelimiter();
		// With single quotes set, a quoted semicolon stays inside the field, and double quotes are
		// kept as data.
		semi.setSingleQuotes();
		assertArrayEquals(new String[][] {{"a", "b;c", "\"d\""}}, read(semi, "a;'b;c';\"d\"\n"));

		StreamDataSource custom = new StreamDataSource();
		custom.setCustomDelimiter('|');
		// With no quotes, quote characters are plain text and only '|' splits.
		custom.setNoQuotes();
		assertArrayEquals(new String[][] {{"\"a", "b\"", "c,d"}}, read(custom, "\"a|b\"|c,d\n"));
	}

	@Test
	public void wordOfCharactersAbove255AfterASpaceKeepsItsEnd() throws Exception {
		FlashEnvironment env = env();
		// Ж and ж lie above 255 in UTF-8, after a space; the field must keep both characters.
		env.setDataEncoding("UTF-8");
		assertArrayEquals(new String[][] {{"a \u0416\u0436", "b"}},
			read(new StreamDataSource(), env, "a \u0416\u0436,b\n".getBytes("UTF-8")));
	}

	@Test
	public void honoursTheEnvironmentsEncodingAndLogsAnUnknownOne() throws Exception {
		FlashEnvironment env = env();
		// Java's UTF-16 encoder writes a byte order mark, so the source must decode with the
		// environment's encoding, not the default.
		env.setDataEncoding("UTF-16");
		assertArrayEquals(new String[][] {{"\u00e9t\u00e9", "\u20ac"}},
			read(new StreamDataSource(), env, "\u00e9t\u00e9,\u20ac\n".getBytes("UTF-16")));

		env.setDataEncoding("NoSuchEncoding");
		// An unknown encoding gives null and logs the DataSourceData prefix followed by the
		// encoding's name.
		assertNull(read(new StreamDataSource(), env, "a,b\n".getBytes("UTF-8")));
		assertTrue(env.getMessages(), env.getMessages().contains("Unsupported data encoding: NoSuchEncoding"));
	}
}
