/*
 * Runs the generator webapp once, restarted on a properties file the test writes, and checks it
 * through HTTP requests and the servlet's static fields. It covers admin get and set requests
 * guarded by the report key, refusal while requests are disabled, the single slot and waiting
 * queue of the limited servlet, and per-type counters written to GenStats.log. Every test shares
 * that one server and its static state, so tests that change a property set it back before they
 * end. The admin and prop helpers always send the key, while settle and await poll static counters
 * because a request counts itself only after its answer has gone out.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;


import org.eclipse.jetty.server.Handler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.WebAppHarness.Reply;
import com.lanvadex.generator.utils.GenReport;

/**
 * FlashGenerator in the running webapp: generator.properties read at start, the admin property
 * protocol, the limited servlet's single slot and ticket queue, and the statistics log.
 */
public class GeneratorOpsTest {

	/**
	 * Written into generator.properties below; admin requests must carry it exactly, and the
	 * upper-case variant is refused.
	 */
	static final String KEY = "k3y";
	static final String KEY_PARAM = "com.lanvadex.generator.reportkey=";

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
		// Start the webapp again on this generator.properties, as a fresh install would read it.
		Handler webapp = WebAppHarness.server.getHandler();
		// The handler is stopped before the file is rewritten, so the start below runs the
		// servlet's start-up again on the new contents.
		webapp.stop();
		Files.write(new File(WebAppHarness.install, "properties/generator.properties").toPath(), (
				"java.protocol.handler.pkgs=com.lanvadex.generator.protocol\n"
				+ "com.lanvadex.generator.loggingLevel=Warnings\n"
				+ "com.lanvadex.generator.maxThreads=7\n"
				+ "com.lanvadex.generator.requestTimeout=250\n"
				+ "com.lanvadex.generator.queueSize=1\n"
				+ "com.lanvadex.generator.requestCacheMaxSize=100\n"
				+ "com.lanvadex.generator.reportday=min\n"
				+ "com.lanvadex.generator.reportkey=" + KEY + "\n").getBytes());
		// Clearing the static flag keeps the restarted servlet from treating itself as already set
		// up by the first start.
		FlashGenerator.initialized = false;
		webapp.start();
		// At the scale of the image tests, where 6000 x 3000 gives 300 x 150 pixels, this frame is
		// 1000 x 500 pixels.
		new Templates().size(20000, 10000).text("big").write(new File(WebAppHarness.webRoot, "big.swt"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	/**
	 * Appends the report key and fails unless the status is 200; the body is returned as text, and
	 * it is empty when the servlet refuses the request.
	 */
	static String admin(String query) throws IOException {
		Reply reply = WebAppHarness.get("/admin.swt?" + query + "&" + KEY_PARAM + KEY);
		assertEquals(200, reply.status);
		return reply.text();
	}

	/**
	 * An empty answer makes Long.parseLong throw NumberFormatException, which fails the test.
	 */
	static long prop(String name) throws IOException {
		return Long.parseLong(admin("getProp=" + name));
	}

	/**
	 * Returns -1 instead of throwing, so the waiting threads of the limited-servlet test can store
	 * a result for every request.
	 */
	static int status(String path) {
		try {
			return WebAppHarness.get(path).status;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Waits until no request is running: a request counts itself after its answer is sent. */
	static void settle() throws InterruptedException {
		await(() -> FlashGenerator.currentJobCount == 0);
	}

	/**
	 * Polls every 5 ms against a 10 second deadline and fails through assertTrue once the deadline
	 * has passed while the condition is still false.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Test
	public void propertiesAreReadAtStart() throws Exception {
		// Warnings in the file reads back as level 2, maxThreads as maxhreads, and requestTimeout
		// as timeout.
		assertEquals("2", admin("getProp=loggingLevel"));
		assertEquals("7", admin("getProp=maxhreads"));
		assertEquals("250", admin("getProp=timeout"));
		assertEquals(1, FlashGenerator.ticketQueueSize);
		// A cache key goes to the cache properties, not to the system properties.
		assertEquals("100", admin("getCacheProp=requestCacheMaxSize"));
		assertEquals(100, FlashGenerator.cacheMgr.getProperties().rcMaxSize);
		assertNull(System.getProperty("com.lanvadex.generator.requestCacheMaxSize"));
		// Unlike the cache key, reportday stays readable as a system property.
		assertEquals("min", System.getProperty("com.lanvadex.generator.reportday"));
		assertTrue(WebAppHarness.generatorLog().contains("Servlet logging level set to: Warnings"));

		// The licence keeps the request cache off although it has a size and the request forces it.
		assertEquals(200, status("/big.swt?grc=true"));
		assertFalse(FlashGenerator.cacheMgr.getRequestCache().isCacheEnabled());
	}

	@Test
	public void adminRequestsNeedTheReportKey() throws Exception {
		// Read first, so the end of the test can show that none of the refused setProp requests
		// changed the timeout.
		String before = admin("getProp=timeout");
		settle();
		int swfCount = FlashGenerator.swfCnt;
		// No key, the key in another case, and a different key; each must get an empty answer with
		// status 200.
		String[] refused = {"", "&" + KEY_PARAM + "K3Y", "&" + KEY_PARAM + "other"};
		for (String key : refused) {
			// Admin parameters are taken on any .swt path, not only on admin.swt.
			Reply reply = WebAppHarness.get("/big.swt?getProp=timeout" + key);
			assertEquals(200, reply.status);
			assertEquals("", reply.text());
			WebAppHarness.get("/big.swt?setProp=timeout&value=999" + key);
		}
		// With the system property cleared even the right key is refused; finally puts the old
		// value back so the other tests keep working.
		String unset = System.clearProperty("com.lanvadex.generator.reportkey");
		try {
			assertEquals("", WebAppHarness.get("/big.swt?getProp=timeout&" + KEY_PARAM + KEY).text());
		} finally {
			System.setProperty("com.lanvadex.generator.reportkey", unset);
		}
		// Refused admin requests are not counted as generated swf answers.
		assertEquals(swfCount, FlashGenerator.swfCnt);
		assertEquals(before, admin("getProp=timeout"));
		assertTrue(WebAppHarness.generatorLog().contains("Invalid security key"));
	}

	@Test
	public void namedPropertiesAnswerAndClamp() throws Exception {
		Reply reply = WebAppHarness.get("/admin.swt?getProp=startupTime&" + KEY_PARAM + KEY);
		assertTrue(reply.type.startsWith("text/html"));
		assertEquals(FlashGenerator.startupTime, reply.text());
		assertEquals(new File(WebAppHarness.install, "properties/generator.properties").getPath(),
				admin("getProp=propPath"));
		// serverNumber is not set in the file and answers empty.
		assertEquals("", admin("getProp=serverNumber"));
		assertTrue(prop("serial") > 0);
		assertEquals("", admin("setProp=loggingLevel&value=1"));
		assertEquals(1, prop("loggingLevel"));
		// Values are clamped: loggingLevel 9 becomes 3 and -4 becomes 0, and maxhreads 2 becomes 5
		// and 5000 becomes 1000.
		admin("setProp=loggingLevel&value=9");
		assertEquals(3, prop("loggingLevel"));
		admin("setProp=loggingLevel&value=-4");
		assertEquals(0, prop("loggingLevel"));
		admin("setProp=maxhreads&value=2");
		assertEquals(5, prop("maxhreads"));
		admin("setProp=maxhreads&value=5000");
		assertEquals(1000, prop("maxhreads"));
		admin("setProp=timeout&value=40");
		assertEquals(40, prop("timeout"));
		// Puts back the values from the properties file, since every test shares the server.
		admin("setProp=loggingLevel&value=2");
		admin("setProp=maxhreads&value=7");
		admin("setProp=timeout&value=250");
	}

	@Test
	public void systemAndCachePropertiesAnswerAndSet() throws Exception {
		// setSysProp puts com.lanvadex.generator. before the name, and getSysProp finds it though
		// the name is asked in upper case.
		admin("setSysProp=colour&value=red");
		assertEquals("red", System.getProperty("com.lanvadex.generator.colour"));
		assertEquals("red", admin("getSysProp=COLOUR"));

		// A cache property set by name can be read back at once with its full prefixed name, but
		// it reaches the cache manager only after setCacheProp=all.
		admin("setCacheProp=requestCacheDefaultExpire&value=30");
		assertEquals("30", admin("getCacheProp=com.lanvadex.generator.requestCacheDefaultExpire"));
		assertEquals(0, FlashGenerator.cacheMgr.getProperties().rcDefaultExpire);
		admin("setCacheProp=all");
		assertEquals(30, FlashGenerator.cacheMgr.getProperties().rcDefaultExpire);
	}

	@Test
	public void disableReqsRefusesEveryRequest() throws Exception {
		admin("setProp=disableReqs&value=true");
		try {
			// Both swf and image requests get 503, while admin requests are still answered.
			assertEquals(503, status("/big.swt"));
			assertEquals(503, status("/big.swt?type=png"));
			assertEquals("7", admin("getProp=maxhreads"));
		} finally {
			// Re-enabled in finally, so a failed assertion does not leave every later request
			// refused.
			admin("setProp=disableReqs&value=false");
		}
		assertEquals(200, status("/big.swt"));
	}

	@Test
	public void limitedServletServesOneAtATimeAndRefusesPastTheQueue() throws Exception {
		FlashGenerator generator = (FlashGenerator) WebAppHarness.servlet("FlashGenerator");
		long idle = prop("threadCount");
		int[] statuses = new int[2];
		Thread[] waiting = new Thread[2];
		// The test holds the one slot of the limited servlet.
		assertTrue(generator.take());
		try {
			assertEquals(idle + 1, prop("threadCount"));
			// Each thread starts only after the previous one shows in waitCount, so exactly two
			// are waiting when the third request arrives.
			for (int i = 0; i < waiting.length; i++) {
				final int n = i;
				waiting[i] = new Thread(() -> statuses[n] = status("/big.swt"));
				waiting[i].start();
				await(() -> generator.waitCount == n + 1);
			}
			// Two tickets wait behind the held slot; queueSize 1 lets no third one in.
			assertEquals(2, prop("curJobCount"));
			assertEquals(503, status("/big.swt"));
		} finally {
			// Released in finally, so the waiting threads can finish even when an assertion fails.
			generator.release();
		}
		for (Thread thread : waiting) {
			thread.join(10000);
		}
		// Once the slot is free, the two waiters are served in turn with 200, and threadCount
		// returns to its idle value.
		assertArrayEquals(new int[] {200, 200}, statuses);
		assertEquals(idle, prop("threadCount"));
	}

	@Test
	public void statisticsCountPerTypeAndGoToGenStats() throws Exception {
		File stats = new File(WebAppHarness.install, "admin/GenStats.log");
		settle();
		// This first logstats writes whatever earlier tests counted, so the file can be deleted
		// and the second call shows an empty period.
		admin("setProp=logstats");
		Files.deleteIfExists(stats.toPath());
		admin("setProp=logstats");
		assertFalse("an empty period writes nothing", stats.exists());

		String[] names = {"swfCnt", "gifCnt", "jpgCnt", "pngCnt", "qtmCnt"};
		long[] before = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			// Compared with the earlier values, since other tests in the class add to the same
			// counters.
			before[i] = prop(names[i]);
		}
		assertEquals(200, status("/big.swt"));
		// The 404 for a missing template still counts as an swf request, which is why swfCnt grows
		// by 2.
		assertEquals(404, status("/missing.swt"));
		assertEquals(200, status("/big.swt?type=gif"));
		Reply jpeg = WebAppHarness.get("/big.swt?type=jpg");
		assertEquals("image/jpeg", jpeg.type);
		assertEquals(200, status("/big.swt?type=png"));
		// type=mov is counted in qtmCnt.
		assertEquals(200, status("/big.swt?type=mov"));
		settle();
		long[] counted = {2, 1, 1, 1, 1};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], before[i] + counted[i], prop(names[i]));
		}
		// Sizes are kept in rounded kilobytes, so 1499 bytes count as 1 and 1500 as 2; with a
		// single jpeg request both the maximum and the average equal it.
		long jpegKilobytes = (jpeg.body.length + 500) / 1000;
		assertTrue(jpegKilobytes > 0);
		assertEquals(jpegKilobytes, prop("jpgMaxSz"));
		assertEquals(jpegKilobytes, prop("jpgAvgSz"));
		// Counting alone writes nothing; only logstats writes the line.
		assertFalse(stats.exists());

		admin("setProp=logstats");
		// Each period is one line, which GenReport reads back with the same counts and the exact
		// jpeg byte total.
		assertEquals(1, Files.readAllLines(stats.toPath()).size());
		GenReport report = new GenReport();
		assertTrue(report.loadStats(stats.getPath()));
		assertEquals(2, report.resultsCurrent.swfCnt);
		assertEquals(1, report.resultsCurrent.gifCnt);
		assertEquals(1, report.resultsCurrent.jpgCnt);
		assertEquals(1, report.resultsCurrent.pngCnt);
		assertEquals(1, report.resultsCurrent.qtmCnt);
		assertEquals(jpeg.body.length, report.resultsCurrent.jpgTotSize);

		// reportday=min: the first request once a minute has passed writes the period.
		FlashGenerator.statStartTime -= 61000;
		// With the start moved back 61 seconds, this request closes the period and adds the second
		// line, even though it ends in 404.
		status("/missing.swt");
		assertEquals(2, Files.readAllLines(stats.toPath()).size());
	}
}
