/*
 * Tests the fgjdbc: URL protocol against an in-memory H2 database. url builds a URL whose
 * parameters carry the driver, JDBC URL, credentials, SQL and optional cache or share settings,
 * and read opens it through FgjdbcURLConnection with a log writer attached. The handler package
 * property must be set before the first such URL so that java.net.URL finds the handler. The keep
 * connection holds the in-memory database open for the whole class, so every query sees the same
 * tables. The last tests call FgjdbcShare directly with waiting threads to check how a connection
 * held per driver is passed on.
 */
package com.lanvadex.generator.protocol.fgjdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.StreamDataSource;

public class FgjdbcUrlTest {

	private static final String NL = System.getProperty("line.separator");
	private static Connection keep;

	@BeforeClass
	public static void setUp() throws Exception {
		// As install/properties/generator.properties sets it, before the first fgjdbc: URL.
		System.setProperty("java.protocol.handler.pkgs", "com.lanvadex.generator.protocol");
		keep = DriverManager.getConnection("jdbc:h2:mem:fg", "sa", "pw");
		// Row 1 has a NULL NOTE, which the CSV test expects as an empty quoted field; table C
		// starts with one row for the count test.
		keep.createStatement().execute("CREATE TABLE T(ID INT, NAME VARCHAR(10), NOTE VARCHAR(10));"
			+ "INSERT INTO T VALUES (1, 'a', NULL), (2, 'b', 'x');"
			+ "CREATE TABLE C(V INT); INSERT INTO C VALUES (1)");
	}

	@AfterClass
	public static void close() throws Exception {
		keep.close();
	}

	// An fgjdbc: URL for the test database and query; extra name, value pairs replace or add
	// parameters, a null value leaves the parameter out.
	private static String url(String query, String... extra) throws Exception {
		// LinkedHashMap keeps the parameter order and lets an extra pair replace a default in
		// place; a null value drops that parameter.
		Map<String, String> params = new LinkedHashMap<>();
		String[] all = {"driver", "org.h2.Driver", "url", "jdbc:h2:mem:fg", "userid", "sa", "password", "pw", "query", query};
		for (String[] kv : new String[][] {all, extra})
			for (int i = 0; i < kv.length; i += 2)
				params.put(kv[i], kv[i + 1]);
		StringBuilder sb = new StringBuilder("fgjdbc:///?");
		for (Map.Entry<String, String> e : params.entrySet())
			if (e.getValue() != null)
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		// Drops the final &.
		return sb.substring(0, sb.length() - 1);
	}

	private static String read(String url, StringWriter log) throws IOException {
		FgjdbcURLConnection conn = (FgjdbcURLConnection) new URL(url).openConnection();
		// The log writer is installed before getInputStream, so SQL errors raised while connecting
		// and querying are written to log.
		conn.setLogWriter(1, new PrintWriter(log, true));
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	private static String read(String url) throws Exception {
		return read(url, new StringWriter());
	}

	@Test
	public void urlGivesQuotedCsvWithLabelsFirst() throws Exception {
		InputStream in = new URL(url("SELECT ID, NAME AS LABEL, NOTE FROM T ORDER BY ID")).openStream();
		// Every field is double-quoted, the header uses column labels (LABEL, not NAME), NULL
		// becomes an empty field, and each line ends with the platform line separator.
		assertEquals("\"ID\",\"LABEL\",\"NOTE\"" + NL + "\"1\",\"a\",\"\"" + NL + "\"2\",\"b\",\"x\"" + NL,
			new String(in.readAllBytes()));
	}

	@Test
	public void cacheAnswersARepeatedQueryUntilTheEntryExpires() throws Exception {
		// The first read with cache=1 stores the answer 1. After a row is inserted, the same URL
		// still returns 1, while an uncached URL sees 2. The loop then polls for up to 5 seconds
		// until the cached entry expires.
		String url = url("SELECT COUNT(*) AS N FROM C", "cache", "1");
		String one = "\"N\"" + NL + "\"1\"" + NL;
		assertEquals(one, read(url));
		keep.createStatement().execute("INSERT INTO C VALUES (2)");
		assertEquals(one, read(url));
		assertEquals("\"N\"" + NL + "\"2\"" + NL, read(url("SELECT COUNT(*) AS N FROM C")));

		long deadline = System.currentTimeMillis() + 5000;
		while (read(url).equals(one) && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertEquals("\"N\"" + NL + "\"2\"" + NL, read(url));
	}

	@Test
	public void shareHandsTheSameConnectionToTheNextQuery() throws Exception {
		// With share, the second query runs on the same H2 session, so SESSION_ID matches; without
		// share a new connection gives a different id.
		String shared = url("SELECT SESSION_ID() AS S", "share", "30");
		String first = read(shared);
		assertEquals(first, read(shared));
		assertNotEquals(first, read(url("SELECT SESSION_ID() AS S")));
	}

	@Test
	public void missingParameterThrowsAnIOExceptionNamingIt() throws Exception {
		// Each required parameter is dropped in turn, and the exception message must name the one
		// that is missing.
		for (String name : new String[] {"driver", "url", "userid", "password", "query"}) {
			try {
				read(url("SELECT 1", name, null));
				fail(name);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Missing SQL " + name + " in URL: "));
			}
		}
	}

	@Test
	public void unknownDriverAndBadQueryWriteTheSqlMessagesToTheLogWriter() throws Exception {
		StringWriter log = new StringWriter();
		try {
			// An unknown driver class surfaces as a general IOException, while the log receives
			// the driver name and the connection-failure line.
			read(url("SELECT 1", "driver", "no.such.Driver"), log);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error processing SQL query in URL: "));
		}
		assertTrue(log.toString(), log.toString().contains("Message:  no.such.Driver"));
		assertTrue(log.toString(), log.toString().contains("*** SQL: Failed to get JDBC connection ***"));

		log = new StringWriter();
		try {
			read(url("SELECT * FROM NOPE"), log);
			fail();
		} catch (IOException e) {
		}
		// H2 reports a missing table with SQLState 42S02 and vendor code 42102; the log carries
		// the state, the message and the vendor code.
		assertTrue(log.toString(), log.toString().contains("SQLState: 42S02"));
		assertTrue(log.toString(), log.toString().contains("Message:  Table \"NOPE\" not found"));
		assertTrue(log.toString(), log.toString().contains("Vendor:   42102"));
	}

	@Test
	public void escapedUtf8TextReachesTheQueryWhole() throws Exception {
		// é is one character, so LENGTH returns 1 only if the percent-decoded bytes are read back
		// as UTF-8.
		assertEquals("\"N\"" + NL + "\"1\"" + NL, read(url("SELECT LENGTH('\u00e9') AS N")));
	}

	@Test
	public void quoteInAValueReachesTheDataReaderInItsField() throws Exception {
		StreamDataSource reader = new StreamDataSource();
		reader.setEnvironment(new FlashEnvironment(3, false, null, null, null));
		// StreamDataSource parses the CSV back: the quotes inside say "hi" stay part of the field,
		// and rows[1] is the first data row after the header.
		String[][] rows = reader.getData(new URL(url("SELECT 'say \"hi\"' AS V, 'x' AS W")).openStream(), "fgjdbc");
		assertEquals("[say \"hi\", x]", Arrays.toString(rows[1]));
	}

	@Test
	public void failedQueryClosesItsStatementOnASharedConnection() throws Exception {
		List<Statement> made = new ArrayList<>();
		// The spy driver accepts jdbc:spy: URLs and records every Statement made through its
		// connections, so the test can see whether the failed query's statement gets closed on a
		// shared connection.
		Driver spy = (Driver) spy(DriverManager.getDriver("jdbc:h2:mem:fg"), Driver.class, made);
		DriverManager.registerDriver(spy);
		try {
			read(url("SELECT * FROM NOPE", "url", "jdbc:spy:mem:fg", "share", "30"));
			fail();
		} catch (IOException e) {
		} finally {
			DriverManager.deregisterDriver(spy);
		}
		// Exactly one statement was made for the failing query, and it was closed even though its
		// connection is shared.
		assertEquals(1, made.size());
		assertTrue(made.get(0).isClosed());
	}

	/** A proxy of target that reads jdbc:spy: URLs as H2's, wraps connections and keeps their statements in made. */
	private static Object spy(Object target, Class<?> type, List<Statement> made) {
		// Rewrites a String first argument from jdbc:spy: to jdbc:h2: before calling the real
		// object. Returned connections are wrapped the same way, so statements they create are
		// recorded in made.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			if (a != null && a[0] instanceof String)
				a[0] = ((String) a[0]).replace("jdbc:spy:", "jdbc:h2:");
			Object r = m.invoke(target, a);
			if (r instanceof Statement)
				made.add((Statement) r);
			return r instanceof Connection ? spy(r, Connection.class, made) : r;
		});
	}

	@Test
	public void interruptedWaiterStillWakesWhenTheDriverIsReleased() throws Exception {
		FgjdbcShare share = FgjdbcShare.getShare();
		// While this connection of org.h2.Driver is held, a second getConnection for the same
		// driver waits; waiter returns only once its thread is in that wait.
		Connection held = share.getConnection("org.h2.Driver", "jdbc:h2:mem:fg", "sa", "pw", true, 0, 0, null);
		Thread waiter = waiter(share, "org.h2.Driver");
		waiter.interrupt();
		// The loop runs until the blocked wait consumes the interrupt flag. After that, the
		// release must still let the waiter take the connection and finish within 5 seconds.
		while (waiter.isInterrupted())
			Thread.sleep(10);
		share.releaseConnection("org.h2.Driver", held);
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test
	public void releaseWakesTheWaiterOfThatDriverWhileAnotherDriverIsStillLocked() throws Exception {
		FgjdbcShare share = FgjdbcShare.getShare();
		String other = "sun.jdbc.odbc.JdbcOdbcDriver";
		Connection first = share.getConnection("org.h2.Driver", "jdbc:h2:mem:fg", "sa", "pw", true, 0, 0, null);
		Connection second = share.getConnection(other, "jdbc:h2:mem:fg", "sa", "pw", true, 0, 0, null);
		Thread firstWaiter = waiter(share, "org.h2.Driver");
		Thread secondWaiter = waiter(share, other);
		// Each driver name is held separately: releasing the other driver's connection wakes only
		// its waiter while org.h2.Driver stays held, and releasing that one then wakes the first
		// waiter.
		share.releaseConnection(other, second);
		secondWaiter.join(5000);
		assertFalse(secondWaiter.isAlive());
		share.releaseConnection("org.h2.Driver", first);
		firstWaiter.join(5000);
		assertFalse(firstWaiter.isAlive());
	}

	/** A thread that takes and releases a connection of the locked driver, started and waiting for it. */
	private static Thread waiter(FgjdbcShare share, String driver) throws InterruptedException {
		Thread waiter = new Thread(() -> share.releaseConnection(driver,
			share.getConnection(driver, "jdbc:h2:mem:fg", "sa", "pw", true, 0, 0, null)));
		// As a daemon, a waiter that never wakes does not keep the JVM alive after the tests.
		waiter.setDaemon(true);
		waiter.start();
		// Returns only once the thread is parked in WAITING, so the caller's release cannot happen
		// before the wait has begun.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		return waiter;
	}
}
