/*
 * Requests one gif and one xgif image of different sizes from a template whose Set Environment
 * command sizes the GIF from the w parameter. It then reads the servlet's counters, both through
 * its getters and through admin getProp requests that carry the report key. The test shows that
 * the two types keep separate counts, averages and maxima.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;

/**
 * The gif and xgif statistics of FlashGenerator (its own class: the counters are static and set
 * to 0 only at the first init in a JVM).
 */
public class ImageStatsTest {

	static final String KEY = "images-report-key";

	@BeforeClass
	public static void start() throws Exception {
		// Set as a system property before the start, so admin requests carrying this key are
		// accepted.
		System.setProperty("com.lanvadex.generator.reportkey", KEY);
		WebAppHarness.start();
		new Templates().size(6000, 3000)
				.command("command=com.lanvadex.generator.commands.SetEnvironmentCommand, GifWidth={w}, GifHeight={w}")
				.write(new File(WebAppHarness.webRoot, "stats.swt"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	static long kilobytes(WebAppHarness.Reply reply) {
		assertEquals(200, reply.status);
		assertEquals("image/gif", reply.type);
		// Rounds bytes to the nearest kilobyte, so 2499 bytes give 2 and 2500 give 3.
		return (reply.body.length + 500) / 1000;
	}

	static long adminProp(String name) throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.get("/stats.swt?getProp=" + name + "&com.lanvadex.generator.reportkey=" + KEY);
		assertEquals(200, reply.status);
		// trim allows surrounding whitespace in the admin answer.
		return Long.parseLong(reply.text().trim());
	}

	@Test
	public void gifAndXgifAveragesEachReflectTheirOwnRequests() throws Exception {
		long gif = kilobytes(WebAppHarness.get("/stats.swt?type=gif&w=1000"));
		// A side of 3000 against 1000 gives a different size, so the two averages being mixed up
		// would show.
		long xgif = kilobytes(WebAppHarness.get("/stats.swt?type=xgif&w=3000"));
		assertNotEquals(0, gif);
		assertNotEquals(gif, xgif);

		FlashGenerator generator = (FlashGenerator) WebAppHarness.servlet("FlashGenerator");
		// the counters are updated after the answer is written
		for (int i = 0; i < 250 && generator.getGifCnt() + generator.getXGifCnt() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, generator.getGifCnt());
		assertEquals(1, generator.getXGifCnt());
		// With one request each, the average and the maximum both equal that request's size.
		assertEquals(gif, generator.getGifAvgSize());
		assertEquals(gif, generator.getGifMaxSize());
		assertEquals(xgif, generator.getXGifAvgSize());
		assertEquals(xgif, generator.getXGifMaxSize());
		assertEquals(gif, adminProp("gifAvgSz"));
		assertEquals(gif, adminProp("gifMaxSz"));
	}
}
