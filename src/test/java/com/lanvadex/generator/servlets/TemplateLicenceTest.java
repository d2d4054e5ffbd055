package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.WebAppHarness.Reply;
import com.lanvadex.generator.app.Invalid;

/**
 * With a .serialize naming a server number, which no key makes valid, every template
 * gives the invalid-serial placeholder movie.
 */
public class TemplateLicenceTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
		// The licence is read once per JVM, by the first servlet start: start the webapp again as
		// in a fresh JVM, now with a .serialize in the install folder.
		WebAppHarness.server.stop();
		Files.write(new File(WebAppHarness.install, ".serialize").toPath(),
				"FirstName=Ann\nOrganization=Test\nServerNumber=1234-5678-9012\n".getBytes());
		reset("serial", null);
		reset("initialized", false);
		WebAppHarness.server.start();
		WebAppHarness.port = ((ServerConnector) WebAppHarness.server.getConnectors()[0]).getLocalPort();
	}

	private static void reset(String name, Object value) throws Exception {
		Field field = FlashGenerator.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	@Test
	public void aServerNumberTheEngineCannotVerifyGivesTheInvalidPlaceholder() throws Exception {
		new Templates().text("Hello {name}").write(new File(WebAppHarness.webRoot, "page.swt"));

		Reply reply = WebAppHarness.get("/page.swt?name=World");

		assertEquals(WebAppHarness.generatorLog(), 200, reply.status);
		assertEquals("application/x-shockwave-flash", reply.type);
		assertArrayEquals(Invalid.invalidData, reply.body);
		for (int i = 0; i < 100 && !WebAppHarness.generatorLog().contains("Serial number is invalid."); i++) {
			Thread.sleep(50);
		}
		assertTrue(WebAppHarness.generatorLog().contains("Serial number is invalid."));
	}
}
