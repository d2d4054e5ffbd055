/*
 * Runs SqlDataSource against an in-memory H2 database reached through a jdbc:odbc: URL. The tests
 * check the rows it returns, the null result on failure, closing of its connections, and what it
 * logs into a FlashEnvironment at each level.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataSourceSqlTest {

	private static Connection keep;

	@BeforeClass
	public static void database() throws Exception {
		// This connection stays open for the whole class because H2 drops a named in-memory
		// database once its last connection closes.
		keep = DriverManager.getConnection("jdbc:h2:mem:sqlds", "sa", "pw");
		// Row 1 has a NULL NOTE, which lets the tests check how SQL nulls come back.
		keep.createStatement().execute("CREATE TABLE T(ID INT, NAME VARCHAR(10), NOTE VARCHAR(10));"
			+ "INSERT INTO T VALUES (1, 'a', NULL), (2, 'b', 'x')");
	}

	@AfterClass
	public static void close() throws Exception {
		keep.close();
	}

	private static String[][] query(FlashEnvironment env, String sql) {
		SqlDataSource source = new SqlDataSource();
		source.setLog(env);
		return source.getData("jdbc:odbc:h2:mem:sqlds", "sa", "pw", sql);
	}

	@Test
	public void readsRowsThroughTheOdbcBridgeWithLabelsFirst() {
		FlashEnvironment env = new FlashEnvironment(1, false, null, null, null);
		// The first row holds column labels, so the alias LABEL appears instead of NAME, and the
		// SQL NULL comes back as an empty string.
		assertArrayEquals(new String[][] {{"ID", "LABEL", "NOTE"}, {"1", "a", ""}, {"2", "b", "x"}},
			query(env, "SELECT ID, NAME AS LABEL, NOTE FROM T ORDER BY ID"));
		assertTrue(env.getMessages(), env.getMessages().isEmpty());
	}

	@Test
	public void failedQueryClosesItsConnection() throws Exception {
		// The count of open H2 sessions must be the same before and after a failing query, which
		// shows that the source closed the connection it opened.
		int open = sessions();
		assertNull(query(new FlashEnvironment(1, false, null, null, null), "SELECT * FROM NOPE"));
		assertEquals(open, sessions());
	}

	@Test
	public void failedQueryWithoutALogGivesNull() {
		// Without setLog, a failing query still gives null rather than throwing.
		assertNull(new SqlDataSource().getData("jdbc:odbc:h2:mem:sqlds", "sa", "pw", "SELECT * FROM NOPE"));
	}

	private static int sessions() throws Exception {
		ResultSet r = keep.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		r.next();
		return r.getInt(1);
	}

	@Test
	public void badQueryGivesNullAndLogsTheSqlErrorAndLevel3DumpsRows() {
		FlashEnvironment env = new FlashEnvironment(3, false, null, null, null);
		assertNull(query(env, "SELECT * FROM NOPE"));
		String log = env.getMessages();
		assertTrue(log, log.contains("*** SQL: Warning ***"));
		// The lines start with the SQL prefixes from DataSourceData, followed by H2's state,
		// message and vendor code.
		assertTrue(log, log.contains("SQLState: 42S02"));
		assertTrue(log, log.contains("Message:  Table \"NOPE\" not found"));
		assertTrue(log, log.contains("Vendor:   42102"));

		query(env, "SELECT ID, NOTE FROM T ORDER BY ID");
		log = env.getMessages().replace("\r\n", "\n");
		assertTrue(log, log.contains("Data read from: jdbc:odbc:h2:mem:sqlds"));
		// At level 3 the header counts as Row 1, a NULL prints as nothing after the comma, and
		// each later row starts on a new line with a tab.
		assertTrue(log, log.contains("Row 1: ID, NOTE\n\tRow 2: 1, \n\tRow 3: 2, x\n"));
	}
}
