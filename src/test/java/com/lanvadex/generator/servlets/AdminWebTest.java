/*
 * Drives the GenAdmin servlet and FlashGenerator, running together in WebAppHarness's Jetty
 * server, over HTTP. Admin calls go to /servlet/GenAdmin as adminCall parameters. Most of them
 * answer with an admin movie whose first text, read by movie, shows either the service state or
 * the last result message; that message stays until callMessageOk clears it. Calls that change
 * anything need the key that login reads from the service movie. Their effects are checked live
 * through fg's queries to FlashGenerator and in the saved generator.properties. Some tests set
 * GenAdmin's private fields by reflection to age the session or swap its properties, and restore
 * them in finally blocks.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.WebAppHarness.Reply;

/** The web admin (GenAdmin) in Jetty, reaching FlashGenerator over HTTP. */
public class AdminWebTest {

	static final String DONE = "Changes were successfully applied.";
	static final String NO_LOGIN = "Error:Could not verify login!";
	/**
	 * Not final: updateUserChangesTheLogin switches these to the new login, so tests that run
	 * after it can still log in.
	 */
	static String user = "admin";
	static String password = "admin";

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	@Before
	public void loggedOut() throws Exception {
		// Logout and message-ok run before each test, so no session or leftover message from an
		// earlier test carries over.
		admin("callLogout");
		admin("callMessageOk");
	}

	static Reply admin(String call) throws Exception {
		// An empty call asks for the wrapper page without any adminCall parameter.
		return WebAppHarness.get("/servlet/GenAdmin" + (call.isEmpty() ? "" : "?adminCall=" + call));
	}

	/** The text of the admin movie in the reply. */
	static String movie(Reply reply) throws Exception {
		assertEquals(200, reply.status);
		assertEquals("application/x-shockwave-flash", reply.type);
		// Only the first text of the movie is returned; tests either search it for fields or
		// compare it with a whole message.
		return Templates.texts(Templates.read(reply.body)).get(0);
	}

	static String generate() throws Exception {
		return movie(admin("callGenerate"));
	}

	/** The admin protocol of FlashGenerator, with a report key of our own. */
	static String fg(String query) throws Exception {
		// The report key is given the value test both as the system property named by
		// GenAdmin.kReportKey and as a parameter in the query.
		System.setProperty(GenAdmin.kReportKey, "test");
		return WebAppHarness.get("/any.swt?" + query + "&" + GenAdmin.kReportKey + "=test").text();
	}

	/** Has FlashGenerator make a GIF and returns its GIF count once the request is counted. */
	static int gifServed() throws Exception {
		// Writes a one-text template under the web root, so a GIF request for stat.swt has
		// something to render.
		new Templates().text("x").write(new File(WebAppHarness.webRoot, "stat.swt"));
		int before = Integer.parseInt(fg("getProp=gifCnt"));
		assertEquals(200, WebAppHarness.get("/stat.swt?type=gif").status);
		// The count can change after the response is sent, so it is polled up to 100 times, 20 ms
		// apart (about 2 seconds). The method returns before + 1 whatever the polling saw.
		for (int i = 0; i < 100 && Integer.parseInt(fg("getProp=gifCnt")) == before; i++) {
			Thread.sleep(20);
		}
		return before + 1;
	}

	/** Logs in and returns the security key the service movie shows. */
	static String login() throws Exception {
		// The login call itself only answers varsLoaded=yes. Success shows in the service movie
		// that follows, and the digits between " key " and the next space are taken from it.
		assertEquals("varsLoaded=yes", admin("callLogin&logonusername=" + user + "&logonpassword=" + password).text());
		String service = generate();
		Matcher key = Pattern.compile(" key (\\d+) ").matcher(service);
		assertTrue(service, key.find());
		return key.group(1);
	}

	static Properties saved() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(WebAppHarness.install, "properties/generator.properties"))) {
			props.load(in);
		}
		return props;
	}

	static String file(String path) throws Exception {
		File file = new File(WebAppHarness.install, path);
		// ISO-8859-1 maps each byte to one char, so string lengths here are byte counts and can
		// later serve as substring offsets into the grown log.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
	}

	@Test
	public void browserGetsTheWrapperPage() throws Exception {
		String host = "127.0.0.1:" + WebAppHarness.port;
		// The built-in wrapper page embeds the callGenerate movie URL with this server's host and
		// port.
		assertTrue(admin("").text().contains("<embed src=\"http://" + host + "/servlet/GenAdmin?adminCall=callGenerate\""));

		File page = new File(WebAppHarness.install, "admin/GenAdmin.html");
		// A page file in admin/ takes the place of the built-in page, with each _HOST_ replaced by
		// host:port; deleting it afterwards brings the built-in page back for later tests.
		Files.write(page.toPath(), "<p>_HOST_</p><embed src=\"http://_HOST_/servlet/GenAdmin\">".getBytes());
		try {
			assertEquals("<p>" + host + "</p><embed src=\"http://" + host + "/servlet/GenAdmin\">", admin("").text());
		} finally {
			page.delete();
		}
	}

	@Test
	public void logonGivesTheServiceMovieUntilLogout() throws Exception {
		assertTrue(generate().contains("server 127.0.0.1:" + WebAppHarness.port));

		// The wrong password and the upper-cased right password both fail, so the password check
		// is case-sensitive.
		assertEquals("varsLoaded=yes", admin("callLogin&logonusername=" + user + "&logonpassword=wrong").text());
		assertTrue(generate().contains("Invalid logon!"));
		admin("callLogin&logonusername=" + user + "&logonpassword=" + password.toUpperCase());
		assertTrue(generate().contains("Invalid logon!"));

		String key = login();
		String service = generate();
		// The service text must show the user, the literal {serial}, the key, and values that
		// match what FlashGenerator reports through getProp.
		assertTrue(service, service.contains("user " + user + " serial {serial} key " + key + " "));
		assertTrue(service, service.contains("started " + fg("getProp=startupTime") + " install "
				+ WebAppHarness.install.getPath() + " "));
		assertTrue(service, service.contains("maxThreads " + fg("getProp=maxhreads") + " requestTimeout "
				+ fg("getProp=timeout") + " "));
		// At least one SWF has been served by now, so the swf count begins with a nonzero digit.
		assertTrue(service, Pattern.compile("\nswf [1-9]\\d* ").matcher(service).find());

		assertEquals("varsLoaded=yes", admin("callLogout").text());
		assertTrue(generate().contains("Generator administration - server"));
	}

	@Test
	public void updatePropsAppliesAndSaves() throws Exception {
		String key = login();
		// One call sets four values; each is checked live in FlashGenerator and in the saved file
		// under its com.lanvadex.generator. name.
		assertEquals(DONE, movie(admin("callUpdateProps&key=" + key
				+ "&maxThreads=6&requestTimeout=45&loggingLevel=2&defaultSymbolFile=sym.swf")));
		assertEquals("6", fg("getProp=maxhreads"));
		assertEquals("45", fg("getProp=timeout"));
		assertEquals("2", fg("getProp=loggingLevel"));
		assertEquals("sym.swf", fg("getSysProp=com.lanvadex.generator.defaultSymbolFile"));
		Properties props = saved();
		assertEquals("6", props.get("com.lanvadex.generator.maxThreads"));
		assertEquals("45", props.get("com.lanvadex.generator.requestTimeout"));
		assertEquals("2", props.get("com.lanvadex.generator.loggingLevel"));
		assertEquals("sym.swf", props.get("com.lanvadex.generator.defaultSymbolFile"));

		// the message stays until callMessageOk
		assertEquals(DONE, generate());
		assertEquals("varsLoaded=yes", admin("callMessageOk").text());
		assertTrue(generate().contains("maxThreads 6 requestTimeout 45 "));

		// a field left out goes back to its default and out of the file
		assertEquals(DONE, movie(admin("callUpdateProps&key=" + key + "&maxThreads=6&loggingLevel=2")));
		assertEquals("1000", fg("getProp=timeout"));
		assertNull(saved().get("com.lanvadex.generator.requestTimeout"));
	}

	@Test
	public void updateCacheAppliesEachPage() throws Exception {
		String key = login();
		// Each row holds the form field sent, the cache property it sets, and the value; page n of
		// callUpdateCache takes the field in row n-1.
		String[][] pages = { { "rMaxSize", "requestCacheMaxSize", "1000" }, { "tMaxSize", "fontCacheMaxSize", "2000" },
				{ "mMaxSize", "mediaCacheMaxSize", "3000" }, { "fMaxSize", "fileCacheMaxSize", "4000" },
				{ "cDiskSize", "cacheDiskBufferSize", "8192" } };
		for (int page = 1; page <= 5; page++) {
			String[] field = pages[page - 1];
			assertEquals(DONE, movie(admin("callUpdateCache&key=" + key + "&cachePage=" + page + "&" + field[0] + "=" + field[2])));
			// Clears the result message before the next page is sent.
			admin("callMessageOk");
			assertEquals(field[1], field[2], fg("getCacheProp=" + field[1]));
			assertEquals(field[1], field[2], saved().get("com.lanvadex.generator." + field[1]));
		}
		assertTrue(generate().contains("rMaxSize 1000 "));
	}

	@Test
	public void updateUserChangesTheLogin() throws Exception {
		String key = login();
		String before = file("properties/generator.properties");
		// A password and check that differ are refused, and the properties file stays exactly as
		// it was.
		assertEquals("Error:Passwords do not match! Login was not changed.", movie(admin("callUpdateUser&key=" + key
				+ "&adminUserName=boss&adminPassword=pw1&adminCheck=pw2")));
		assertEquals(before, file("properties/generator.properties"));
		admin("callMessageOk");

		assertEquals(DONE, movie(admin("callUpdateUser&key=" + key + "&adminUserName=boss&adminPassword=pw1&adminCheck=pw1")));
		assertEquals("boss", saved().get("com.lanvadex.generator.adminUserName"));
		assertEquals("pw1", saved().get("com.lanvadex.generator.adminPassword"));
		admin("callMessageOk");
		admin("callLogout");

		// The old login no longer works after the change.
		admin("callLogin&logonusername=" + user + "&logonpassword=" + password);
		assertTrue(generate().contains("Invalid logon!"));
		// The new login is kept in the static fields for the tests that follow.
		user = "boss";
		password = "pw1";
		login();
	}

	@Test
	public void logHitsFlushAndUpdateStats() throws Exception {
		String key = login();
		// cache log level 2 shows the purges
		movie(admin("callUpdateCache&key=" + key + "&cachePage=5&cLogLevel=2"));
		admin("callMessageOk");

		// The log length before the call marks where new output starts, so only text written by
		// this call is searched.
		int logged = file("logs/GenCache.log").length();
		assertEquals("Cache hits successfully logged.", movie(admin("callLogHits&key=" + key)));
		assertTrue(file("logs/GenCache.log").substring(logged).contains("Hit counts:"));
		admin("callMessageOk");

		logged = file("logs/GenCache.log").length();
		assertEquals("Caches successfully flushed.", movie(admin("callFlush&key=" + key)));
		assertTrue(file("logs/GenCache.log").substring(logged).contains("Cache purged"));
		admin("callMessageOk");

		// gifServed returns the count FlashGenerator should reach after its own request, and the
		// gif line of callUpdateStats must show that number.
		int gifs = gifServed();
		assertTrue(movie(admin("callUpdateStats&key=" + key)).contains("\ngif " + gifs + " "));
	}

	@Test
	public void callsWithoutTheKeyAreRefused() throws Exception {
		String key = login();
		// cache log level 2 would show a purge
		movie(admin("callUpdateCache&key=" + key + "&cachePage=5&cLogLevel=2"));
		admin("callMessageOk");
		int logged = file("logs/GenCache.log").length();
		String before = file("properties/generator.properties");
		String threads = fg("getProp=maxhreads");
		// Each changing call is sent without a key, and the last with the wrong key 1. Every one
		// must be answered with NO_LOGIN and must leave the file, the live thread count and the
		// cache log unchanged.
		for (String call : Arrays.asList("callUpdateProps&maxThreads=9", "callUpdateCache&cachePage=1&rMaxSize=9",
				"callUpdateUser&adminUserName=x&adminPassword=y&adminCheck=y", "callLogHits", "callFlush",
				"callUpdateStats", "callUpdateProps&key=1&maxThreads=9")) {
			admin(call);
			assertEquals(call, NO_LOGIN, generate());
			admin("callMessageOk");
		}
		assertEquals(before, file("properties/generator.properties"));
		assertEquals(threads, fg("getProp=maxhreads"));
		String log = file("logs/GenCache.log").substring(logged);
		assertFalse(log, log.contains("Hit counts:") || log.contains("Cache purged"));
	}

	@Test
	public void helpPanels() throws Exception {
		Reply help = admin("callHelp&panel=0");
		assertEquals(200, help.status);
		assertEquals(file("admin/GenAdminHelp0.html"), help.text());
		// Without a panel parameter the reply is the same as for panel 0; panel 7 gets status 500.
		assertEquals(file("admin/GenAdminHelp0.html"), admin("callHelp").text());
		assertEquals(500, admin("callHelp&panel=7").status);
	}

	@Test
	public void statisticsReport() throws Exception {
		assertEquals(500, admin("callStatistics&reportnoflush=true").status);

		gifServed();
		// The count after the second GIF request is what the report's GIF row must show.
		int gifs = gifServed();

		String report = admin("callStatistics").text();
		// No placeholder may be left unreplaced: double-underscore names, _30…_, _60…_ and _90…_
		// names, or _HOST_.
		assertFalse(report, Pattern.compile("__\\w+__|_[369]0[A-Za-z]+_|_HOST_").matcher(report).find());
		assertTrue(report, report.contains("Server: 127.0.0.1:" + WebAppHarness.port));
		assertTrue(report, report.contains("<td>GIF</td><td>" + gifs + "</td>"));
		// The 30-day row must have a nonzero value in its third column.
		assertTrue(report, Pattern.compile("<td>30 days</td><td>\\d+</td><td>[1-9]").matcher(report).find());

		File stats = new File(WebAppHarness.install, "admin/GenStats.log");
		// reportnoflush leaves GenStats.log the same size, and daysBack=1 shifts the window so
		// that the 30-day row counts nothing.
		long size = stats.length();
		String back = admin("callStatistics&reportnoflush=true&daysBack=1").text();
		assertEquals(size, stats.length());
		assertTrue(back, back.contains(" minus 1 days"));
		assertTrue(back, back.contains("<td>30 days</td><td>0</td><td>0</td><td>0</td><td>0</td>"));
	}

	/** A GET whose client address is 127.0.0.2. */
	static Reply fromOtherAddress(String call) throws Exception {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.2", 0));
			socket.connect(new InetSocketAddress("127.0.0.1", WebAppHarness.port));
			OutputStream out = socket.getOutputStream();
			out.write(("GET /servlet/GenAdmin?adminCall=" + call + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
			out.flush();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(all);
			byte[] bytes = all.toByteArray();
			String head = new String(bytes, StandardCharsets.ISO_8859_1);
			int end = head.indexOf("\r\n\r\n");
			Reply reply = new Reply();
			// The status is the three digits after "HTTP/1.x " in the status line. HTTP/1.0 lets
			// transferTo read until the server closes the connection.
			reply.status = Integer.parseInt(head.substring(9, 12));
			// The content type is taken only up to any ";" parameter, and the body starts after
			// the blank line that ends the headers.
			Matcher type = Pattern.compile("(?i)\r\nContent-Type: ([^\r;]+)").matcher(head.substring(0, end));
			reply.type = type.find() ? type.group(1) : null;
			reply.body = Arrays.copyOfRange(bytes, end + 4, bytes.length);
			return reply;
		}
	}

	@Test
	public void anotherAddressIsDeniedWhileLoggedIn() throws Exception {
		String key = login();
		// While this address holds the session, a call from the other address is refused with this
		// text. Its callLogout does not end the session, since the next generate still shows the
		// key.
		assertEquals("The Admin Servlet is not available:\rSomeone else is currently logged in.",
				movie(fromOtherAddress("callLogout")));
		assertTrue(generate().contains(" key " + key + " "));

		admin("callLogout");
		// After logout, the other address gets the login screen.
		assertTrue(movie(fromOtherAddress("callGenerate")).contains("Generator administration - server"));
	}

	@Test
	public void idleSessionTimesOut() throws Exception {
		String key = login();
		Servlet servlet = WebAppHarness.servlet("GenAdmin");
		Field lastAccess = GenAdmin.class.getDeclaredField("mLastAccessTime");
		lastAccess.setAccessible(true);

		// Setting the last access 29 minutes back keeps the session, while 31 minutes back times
		// it out.
		lastAccess.setLong(servlet, System.currentTimeMillis() - 29 * 60 * 1000L);
		assertTrue(generate().contains(" key " + key + " "));

		lastAccess.setLong(servlet, System.currentTimeMillis() - 31 * 60 * 1000L);
		String timedOut = "Error:The Admin Servlet has timed out.\rYou will need to log back in.";
		assertEquals(timedOut, generate());
		// The timeout message repeats until callMessageOk, and after that the login screen
		// returns.
		assertEquals(timedOut, generate());
		admin("callMessageOk");
		assertTrue(generate().contains("Generator administration - server"));
	}

	static Field field(String name) throws Exception {
		Field field = GenAdmin.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void statisticsReportOfAnEmptyLog() throws Exception {
		File stats = new File(WebAppHarness.install, "admin/GenStats.log");
		// The existing log is saved and written back afterwards, or deleted if there was none, so
		// other tests keep their statistics.
		byte[] kept = stats.exists() ? Files.readAllBytes(stats.toPath()) : null;
		Files.write(stats.toPath(), new byte[0]);
		try {
			Reply report = admin("callStatistics&reportnoflush=true");
			assertEquals(200, report.status);
			assertTrue(report.text(), report.text().contains("Server: 127.0.0.1:" + WebAppHarness.port));
		} finally {
			if (kept != null) {
				Files.write(stats.toPath(), kept);
			} else {
				stats.delete();
			}
		}
	}

	@Test
	public void unreachableGeneratorGivesNoServerNumberPassword() throws Exception {
		login();
		admin("callLogout");
		Servlet servlet = WebAppHarness.servlet("GenAdmin");
		Field url = field("mFGURL"), props = field("mGeneratorProps");
		Object fgUrl = url.get(servlet);
		Properties table = (Properties) props.get(servlet);
		// no password set: the server number is the password
		Properties noPassword = (Properties) table.clone();
		noPassword.remove("com.lanvadex.generator.adminPassword");
		props.set(servlet, noPassword);
		// Port 1 is used so that GenAdmin cannot reach FlashGenerator during this login.
		url.set(servlet, "http://127.0.0.1:1/x.swt?");
		try {
			admin("callLogin&logonusername=" + user + "&logonpassword=");
		} finally {
			url.set(servlet, fgUrl);
			props.set(servlet, table);
		}
		// With the generator unreachable and no password configured, an empty password is not
		// accepted.
		assertTrue(generate().contains("Invalid logon!"));
	}

	@Test
	public void unloadablePropertiesAreNotSavedOver() throws Exception {
		String key = login();
		Servlet servlet = WebAppHarness.servlet("GenAdmin");
		Field props = field("mGeneratorProps");
		Object table = props.get(servlet);
		File file = new File(WebAppHarness.install, "properties/generator.properties");
		String before = file("properties/generator.properties");
		// a Windows path, read as a bad Unicode escape, stops the load half way
		String text = before + "com.lanvadex.generator.fontpath=C:\\users\\fonts\nmy.setting=kept\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		// With the in-memory table cleared, the update fails on both tries, and the file keeps
		// everything that was written to it, including the line after the bad escape.
		props.set(servlet, null);
		try {
			for (int i = 0; i < 2; i++) {
				assertEquals("Error:Changes were NOT applied!", movie(admin("callUpdateProps&key=" + key + "&maxThreads=6")));
				admin("callMessageOk");
			}
			assertEquals(text, file("properties/generator.properties"));
		} finally {
			// Restores the original file and table whatever the outcome, so later tests see the
			// working properties.
			Files.write(file.toPath(), before.getBytes(StandardCharsets.ISO_8859_1));
			props.set(servlet, table);
		}
	}
}
