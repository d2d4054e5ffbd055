/*
 * Checks through the running webapp that a request to any .swt path whose templatePath parameter
 * names a .swf file in the web root gets that file's bytes back unchanged, typed as a Flash movie.
 * The harness starts once before the test and stops after it.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.app.Logo;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	@Test
	public void servesASwfFileNamedByTemplatePath() throws Exception {
		File movie = new File(WebAppHarness.webRoot, "movie.swf");
		Files.write(movie.toPath(), Logo.logoData);

		WebAppHarness.Reply reply = WebAppHarness.get("/any.swt?templatePath=movie.swf");

		assertEquals(200, reply.status);
		assertEquals("application/x-shockwave-flash", reply.type);
		assertArrayEquals(Logo.logoData, reply.body);
	}
}
