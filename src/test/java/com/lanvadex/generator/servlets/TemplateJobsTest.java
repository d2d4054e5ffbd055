/*
 * Drives FlashGenerator end to end: each test writes a template built with Templates into the
 * harness web root, requests it over HTTP and parses the reply back into a Movie. The Probe
 * command, placed in those templates, records into a static map what it sees during generation:
 * environment values and the generator's slot count. Tests read that map after the reply to check
 * command order and context. Checks on the generator log poll where messages appear only after the
 * answer is sent.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.movieclip.DefineMovieClip;
import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.WebAppHarness.Reply;
import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.app.CommandProperties;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.GenericCommand;

/**
 * FlashGenerator turns .swt templates into movies, through the webapp in Jetty. No
 * .serialize in this JVM: the servlet runs unlicensed.
 */
public class TemplateJobsTest {

	/**
	 * Used as prefixes of a command string; further properties follow after ", ", as in SET_ENV +
	 * ", GifWidth=40".
	 */
	static final String SET_ENV = "command=com.lanvadex.generator.commands.SetEnvironmentCommand";
	static final String SET_ENV2 = "command=com.lanvadex.generator.commands.SetEnvironment2Command";
	static final String PROBE = "command=" + Probe.class.getName();

	/** A template command that notes what it sees under its "as" name, and may set "set=name:value" in its context. */
	public static class Probe extends GenericCommand {
		/**
		 * Keyed by the "as" property and written on the servlet's request thread, then read by the
		 * test after the reply; a template whose Probe has no "as" would make Hashtable.put throw
		 * on the null key.
		 */
		static final Map<String, Object[]> seen = new Hashtable<String, Object[]>();

		public void doCommand(FlashEnvironment env, Script script, Context context, int index, CommandProperties props) {
			String set = props.getProperty("set");
			if (set != null) {
				// Splits at the first colon, so set=who:sprite sets who to sprite; a value with no
				// colon makes indexOf return -1 and substring(0, -1) throw.
				context.setValue(set.substring(0, set.indexOf(':')), set.substring(set.indexOf(':') + 1));
			}
			Object slots;
			try {
				// Reads FlashGenerator's private static semaCount by reflection; any failure is
				// stored in the slot, so the probe never throws and an assertion on it shows the
				// exception.
				java.lang.reflect.Field field = FlashGenerator.class.getDeclaredField("semaCount");
				field.setAccessible(true);
				slots = field.get(null);
			} catch (Exception e) {
				slots = e;
			}
			// Index 0 is GifWidth, 1 JPEGQuality, 2 PNGInitialized and 3 the semaCount value, as
			// the tests read them.
			Object[] values = { env.get("GifWidth"), env.get("JPEGQuality"), env.get("PNGInitialized"), slots };
			seen.put(props.getProperty("as"), values);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	private static void template(String name, Templates t) throws Exception {
		t.write(new File(WebAppHarness.webRoot, name));
	}

	/**
	 * Checks status and type before parsing, so a failed generation shows as a status or type
	 * mismatch rather than a parse error.
	 */
	private static Movie swf(Reply reply) throws Exception {
		assertEquals(200, reply.status);
		assertEquals("application/x-shockwave-flash", reply.type);
		return Templates.read(reply.body);
	}

	/** The logo the servlet stamps: a sprite placed under the numeric seed as its name. */
	private static boolean hasLogo(Movie movie) {
		// Needs both a Place2 whose name is all digits and a DefineMovieClip with the same
		// identifier; a name alone is not enough.
		for (MovieTag tag : movie.getObjects()) {
			if (tag instanceof Place2 && ((Place2) tag).getName() != null && ((Place2) tag).getName().matches("\\d+")) {
				for (MovieTag other : movie.getObjects()) {
					if (other instanceof DefineMovieClip && ((DefineMovieClip) other).getIdentifier() == ((Place2) tag).getIdentifier()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The Generator log once it holds the text (or after five seconds). */
	private static String logWith(String text) throws Exception {
		String log = WebAppHarness.generatorLog();
		// 100 tries 50 ms apart give the five seconds; the assertion below carries the whole log
		// as its message.
		for (int i = 0; i < 100 && !log.contains(text); i++) {
			Thread.sleep(50);
			log = WebAppHarness.generatorLog();
		}
		assertTrue(log, log.contains(text));
		return log;
	}

	@Test
	public void pageWithNameGivesHelloWorldAndRunsItsCommands() throws Exception {
		// GifWidth 40 comes from SET_ENV before Probe runs; the probe's expected JPEGQuality 50
		// and PNGInitialized true are not set by this template.
		template("page.swt", new Templates().text("Hello {name}").command(SET_ENV + ", GifWidth=40").command(PROBE + ", as=page"));

		Movie movie = swf(WebAppHarness.get("/page.swt?name=World"));

		assertEquals(Arrays.asList("Hello World"), Templates.texts(movie));
		// Command tags are used up during generation, so none remain in the served movie.
		assertEquals(0, Templates.count(movie, Templates.COMMAND_TAG));
		Object[] seen = Probe.seen.get("page");
		assertEquals(40, seen[0]);
		assertEquals(50, seen[1]);
		assertEquals(Boolean.TRUE, seen[2]);
	}

	@Test
	public void repeatedParametersJoinWithASpaceAndBackslashNBreaksTheLine() throws Exception {
		template("join.swt", new Templates().text("{a}|{b}"));

		// %5C decodes to a backslash, so b arrives as x\ny, which the servlet turns into a line
		// break; the two a values join as "one two".
		Movie movie = swf(WebAppHarness.get("/join.swt?a=one&a=two&b=x%5Cny"));

		assertEquals(Arrays.asList("one two|x\ny"), Templates.texts(movie));
	}

	@Test
	public void unlicensedTheMovieCarriesTheLogoAndOneGenerationRunsAtATime() throws Exception {
		template("plain.swt", new Templates().text("Hi").command(PROBE + ", as=plain"));
		// The same template built directly has no logo, so the one found below comes from the
		// servlet.
		assertFalse(hasLogo(Templates.read(new Templates().text("Hi").bytes())));

		Movie movie = swf(WebAppHarness.get("/plain.swt"));

		assertTrue(hasLogo(movie));
		assertTrue(FlashEnvironment.isLimited());
		// Index 3 is semaCount as read while generating: 0 means this request holds the only slot.
		assertEquals("the one slot is taken while generating", 0, Probe.seen.get("plain")[3]);
	}

	@Test
	public void typeMovGivesTheQuickTimeMarkerThenTheMovie() throws Exception {
		template("clip.swt", new Templates().text("Hello {name}"));

		Reply reply = WebAppHarness.get("/clip.swt?type=mov&name=World");

		assertEquals(200, reply.status);
		assertEquals("video/quicktime", reply.type);
		assertEquals("SWFLtext", new String(reply.body, 0, 8, "ISO-8859-1"));
		assertEquals("bytes received equal the content length sent", reply.length, reply.body.length);
		byte[] swf = Arrays.copyOfRange(reply.body, 8, reply.body.length);
		// SWF header bytes 4 to 7 give the uncompressed length, little-endian; with the C
		// signature everything after the 8-byte header is zlib data, so inflating must finish with
		// exactly stated minus 8 bytes.
		int stated = (swf[4] & 0xFF) | (swf[5] & 0xFF) << 8 | (swf[6] & 0xFF) << 16 | (swf[7] & 0xFF) << 24;
		assertEquals('C', swf[0]);
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		inflater.setInput(swf, 8, swf.length - 8);
		int inflated = inflater.inflate(new byte[stated]);
		assertTrue("the whole movie follows the marker", inflater.finished() && inflated == stated - 8);
		Movie movie = Templates.read(swf);
		assertEquals(Arrays.asList("Hello World"), Templates.texts(movie));
	}

	@Test
	public void spritesRunTheirCommandsInTheirOwnContext() throws Exception {
		// At top level SET_ENV sets 40 and the following SET_ENV2 80 is skipped; the first
		// sprite's SET_ENV2 sets 60, which the second sprite's probe sees. Only that sprite sets
		// who, so only its text shows "sprite" and the top-level {who} stays as written.
		template("sprites.swt", new Templates().text("{who}|{name}")
				.command(SET_ENV + ", GifWidth=40").command(SET_ENV2 + ", GifWidth=80").command(PROBE + ", as=top")
				.sprite(SET_ENV2 + ", GifWidth=60", "{who}")
				.sprite(PROBE + ", as=sprite, set=who:sprite", "{who} {name}"));

		Movie movie = swf(WebAppHarness.get("/sprites.swt?name=World"));

		assertEquals(Arrays.asList("{who}|World", "{who}", "sprite World"), Templates.texts(movie));
		assertEquals(0, Templates.count(movie, Templates.COMMAND_TAG));
		assertEquals("second environment command of the movie skipped", 40, Probe.seen.get("top")[0]);
		assertEquals("a sprite runs its own", 60, Probe.seen.get("sprite")[0]);

		// Reversed order: here SetEnvironment is the one skipped, so the probe sees 80.
		template("env21.swt", new Templates().text("x")
				.command(SET_ENV2 + ", GifWidth=80").command(SET_ENV + ", GifWidth=40").command(PROBE + ", as=env21"));
		swf(WebAppHarness.get("/env21.swt"));
		assertEquals("SetEnvironment after SetEnvironment2 skipped", 80, Probe.seen.get("env21")[0]);
	}

	@Test
	public void missingOrOutsideTemplatesGive404AndALogLine() throws Exception {
		// Lies one level above the web root; both a .. path and an absolute path to it must give
		// 404.
		File outside = new File(WebAppHarness.webRoot.getParentFile(), "outside.swt");
		new Templates().text("secret").write(outside);

		assertEquals(404, WebAppHarness.get("/nothere.swt").status);
		assertTrue(WebAppHarness.generatorLog().contains("Invalid URL reference to Flash Generator template: /nothere.swt"));
		assertEquals(404, WebAppHarness.get("/any.swt?templatePath=../outside.swt").status);
		// The logged path is the request path, not the templatePath value.
		assertTrue(WebAppHarness.generatorLog().contains("Invalid URL reference to Flash Generator template: /any.swt"));
		assertEquals(404, WebAppHarness.get("/any.swt?templatePath=" + outside.getPath()).status);
	}

	@Test
	public void unknownTypeIsServedAsSwfAndLogged() throws Exception {
		template("typed.swt", new Templates().text("Hello {name}"));

		Movie movie = swf(WebAppHarness.get("/typed.swt?type=bogus&name=World"));

		assertEquals(Arrays.asList("Hello World"), Templates.texts(movie));
		assertTrue(WebAppHarness.generatorLog().contains("Invalid file type requested: /typed.swt"));
	}

	@Test
	public void badCommandsAreLoggedAndSkipped() throws Exception {
		// The second string has no command= key; it is logged with its index 1 and skipped, as is
		// the unknown class, and the probe after them still runs.
		template("bad.swt", new Templates().text("Hello {name}")
				.command("command=com.lanvadex.generator.commands.NoSuchCommand, x=1")
				.command("GifWidth=40")
				.command(PROBE + ", as=bad"));

		Movie movie = swf(WebAppHarness.get("/bad.swt?name=World"));

		assertEquals(Arrays.asList("Hello World"), Templates.texts(movie));
		assertNotNull("the commands after them still run", Probe.seen.get("bad"));
		// the request's messages are written once the answer is sent
		String log = logWith("Error processing command string 1: GifWidth=40");
		assertTrue(log, log.contains("Flash command com.lanvadex.generator.commands.NoSuchCommand")
				&& log.contains("template class not found exception."));
	}
}
