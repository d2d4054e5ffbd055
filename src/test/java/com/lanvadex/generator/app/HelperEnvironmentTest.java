/*
 * Tests FlashEnvironment by writing small templates with Templates, running them through
 * processTemplate, and reading the produced movie back to inspect its tags. The Paint command is
 * named in a template line as command=<class>, and it calls the environment's background and
 * embedded-string setters during that run, so each assertion checks what the environment does with
 * values set mid-processing. Messages are read from the environment afterwards. Several tests
 * reuse one environment across runs, which shows that a bad colour or a class that is not a
 * command does not stop later runs. The last test drives symbol-file lookup through system
 * properties.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieObject;
import com.lanvadex.generator.Templates;
import com.lanvadex.generator.api.Buffer;
import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.api.Serial;

public class HelperEnvironmentTest {

	/** A template command that hands its "bg" and "embed" values to the environment. */
	public static class Paint extends GenericCommand {
		/**
		 * Called for each template line that names this class; either property may be absent, and
		 * then its setter is not called.
		 */
		public void doCommand(FlashEnvironment env, Script script, Context context, int index, CommandProperties props) {
			if (props.getProperty("bg") != null) {
				env.setBackgroundColor(props.getProperty("bg"));
			}
			if (props.getProperty("embed") != null) {
				env.setEmbeddedString(props.getProperty("embed"));
			}
		}
	}

	/**
	 * Prefix of a command line; tests append ", key=value" pairs, which reach doCommand through
	 * CommandProperties.
	 */
	private static final String PAINT = "command=" + Paint.class.getName();

	@Test
	public void backgroundColorFromCommandsGoesIntoTheMovie() throws Exception {
		FlashEnvironment env = new FlashEnvironment(1, false, new Serial(), null, null);
		Movie movie = run(env, new Templates().background(1, 2, 3)
				.command(PAINT + ", bg=#102030").command(PAINT + ", bg=not a colour"));
		assertEquals("16,32,48", background(movie));
		// The message is the fixed text followed directly by the rejected value, with no separator
		// between them.
		assertTrue(env.getMessages(), env.getMessages().contains("Unable to set the background color.not a colour"));

		// A colour name is accepted too: Blue gives 0,0,255.
		assertEquals("0,0,255", background(run(env, new Templates().command(PAINT + ", bg=Blue"))));
		// The template's own background 1,2,3 is what comes out here, not red's 255,0,0, when an
		// empty bg follows red.
		assertEquals("1,2,3", background(run(env, new Templates().background(1, 2, 3)
				.command(PAINT + ", bg=red").command(PAINT + ", bg="))));
	}

	@Test
	public void embeddedStringGoesIntoTheMovieInTheDataEncoding() throws Exception {
		FlashEnvironment env = new FlashEnvironment(1, false, new Serial(), null, null);
		// The embedded string is encoded with this charset, so the expected bytes are the UTF-16LE
		// form of "héllo", two bytes per character.
		env.setDataEncoding("UTF-16LE");
		Movie movie = run(env, new Templates().command(PAINT + ", embed=h\u00e9llo"));
		assertArrayEquals("h\u00e9llo".getBytes(StandardCharsets.UTF_16LE), stringTag(movie));
		// A successful embed leaves the message log empty.
		assertEquals("", env.getMessages());

		// An unknown charset name makes the embed fail: no type-40 tag is written and a message is
		// logged instead.
		env.setDataEncoding("no-such-encoding");
		movie = run(env, new Templates().command(PAINT + ", embed=x"));
		assertNull(stringTag(movie));
		assertTrue(env.getMessages(), env.getMessages().contains("Unable to embed the string into the Flash movie."));
	}

	@Test
	public void classThatIsNoCommandIsLoggedAndLaterRunsStillWork() throws Exception {
		FlashEnvironment env = new FlashEnvironment(1, false, new Serial(), null, null);
		// java.lang.Object is not a GenericCommand, yet the same template still reaches the Paint
		// line after it and gets Blue's 0,0,255.
		assertEquals("0,0,255", background(run(env, new Templates().command("command=java.lang.Object").command(PAINT + ", bg=Blue"))));
		// The logged message includes the rejected command line itself.
		assertTrue(env.getMessages(), env.getMessages().contains("command=java.lang.Object"));
		// The next run on the same environment is unaffected.
		assertEquals("255,0,0", background(run(env, new Templates().command(PAINT + ", bg=red"))));
	}

	@Test
	public void loadDefaultSymbolsSearchesPropertyThenInstallBin() throws Exception {
		// A temporary install tree with a bin directory, found through the installpath property.
		File install = Files.createTempDirectory("install").toFile();
		File bin = new File(install, "bin");
		bin.mkdir();
		System.setProperty("com.lanvadex.generator.installpath", install.getPath());
		File own = new Templates().command("own").write(new File(install, "own.swt"));
		new Templates().command("mine").write(new File(bin, "mine.swt"));
		File fallback = new Templates().command("default").write(new File(bin, "DefaultSymbolFile.swt"));
		FlashEnvironment env = new FlashEnvironment(1, false, null, null, null);

		// Each case is a defaultSymbolFile value and the first command expected in the loaded
		// script. An absolute path is loaded as given, a bare name is found in install/bin, and
		// both a name that is not found and an unset property fall back to
		// bin/DefaultSymbolFile.swt.
		String[][] cases = { { own.getPath(), "own" }, { "mine.swt", "mine" }, { "absent.swt", "default" }, { null, "default" } };
		for (String[] c : cases) {
			if (c[0] == null) {
				System.clearProperty("com.lanvadex.generator.defaultSymbolFile");
			} else {
				System.setProperty("com.lanvadex.generator.defaultSymbolFile", c[0]);
			}
			Script symbols = env.loadDefaultSymbols();
			assertEquals(c[0], c[1], symbols.getCommandString(0));
			// The loaded script is also kept as the environment's default symbol script.
			assertSame(symbols, env.getDefaultSymbolScript());
		}

		// The property is unset after the last case, so only the fallback is tried: a fallback
		// that cannot be read as a movie, and then no fallback at all, both give null, and a
		// failed load clears the kept script.
		Files.write(fallback.toPath(), "not a movie".getBytes(StandardCharsets.US_ASCII));
		assertNull(env.loadDefaultSymbols());
		fallback.delete();
		assertNull(env.loadDefaultSymbols());
		assertNull(env.getDefaultSymbolScript());
	}

	/** Writes the template, processes it in the environment and reads the movie back. */
	private static Movie run(FlashEnvironment env, Templates template) throws Exception {
		File file = template.write(File.createTempFile("template", ".swt"));
		file.deleteOnExit();
		// A fresh empty Vector is passed on each run. The result can hold several buffer parts, so
		// they are joined in order before the movie is parsed.
		Buffer buffer = env.processTemplate(file, new Vector());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < buffer.getBufferCount(); i++) {
			out.write(buffer.getBuffer(i));
		}
		return Templates.read(out.toByteArray());
	}

	private static String background(Movie movie) {
		// Returns the colour of the first Background tag, or null if the movie has none.
		for (Object tag : movie.getObjects()) {
			if (tag instanceof Background) {
				com.flagstone.transform.datatype.Color c = ((Background) tag).getColor();
				return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
			}
		}
		return null;
	}

	private static byte[] stringTag(Movie movie) {
		for (Object tag : movie.getObjects()) {
			// The embedded string is looked for as a generic MovieObject of type 40; the method
			// returns null when there is none.
			if (tag instanceof MovieObject && ((MovieObject) tag).getType() == 40) {
				return ((MovieObject) tag).getData();
			}
		}
		return null;
	}
}
