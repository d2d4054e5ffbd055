/*
 * With the extdatasource system property set before the webapp starts, a template command can read
 * the request, response and servlet context from env.getGenInfo(). The Probe command stores what
 * it sees in static fields while the request runs. The test reads them after the answer arrives,
 * together with the header Probe sets and the template text.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletContext;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;
import com.lanvadex.generator.api.Context;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.app.CommandProperties;
import com.lanvadex.generator.app.FlashEnvironment;
import com.lanvadex.generator.app.GenericCommand;
import com.lanvadex.generator.utils.GenInfo;

/**
 * Starts the shared harness webapp once for its single test.
 */
public class HelperExtDataSourceTest {

	/** A template command that records what env.getGenInfo() carries while it runs. */
	public static class Probe extends GenericCommand {
		/**
		 * Written on the request thread and read by the test once the response has been received.
		 */
		static String who;
		static ServletContext servletContext;
		static boolean ownEnvironment;

		public void doCommand(FlashEnvironment env, Script script, Context context, int index, CommandProperties props) {
			GenInfo info = env.getGenInfo();
			who = info.getRequestBuffer().getParameter("who");
			servletContext = info.getServletContext();
			ownEnvironment = info.getEnvironment() == env;
			info.getResponseBuffer().setHeader("X-Probe", props.getProperty("mark"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Set before the harness starts, so the servlet starts with the option on.
		System.setProperty("com.lanvadex.generator.extdatasource", "true");
		WebAppHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	@Test
	public void commandSeesRequestResponseAndServletContext() throws Exception {
		// The mark property of the command becomes the X-Probe header, and {who} in the text takes
		// the request parameter.
		new Templates().command("command=" + Probe.class.getName() + ", mark=probed").text("{who}")
				.write(new File(WebAppHarness.webRoot, "probe.swt"));

		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + WebAppHarness.port + "/probe.swt?who=me").openConnection();
		assertEquals(200, connection.getResponseCode());
		assertEquals("probed", connection.getHeaderField("X-Probe"));
		byte[] body = connection.getInputStream().readAllBytes();
		assertTrue(Templates.texts(Templates.read(body)).contains("me"));

		assertEquals("me", Probe.who);
		assertTrue(Probe.ownEnvironment);
		// The servlet context must be the same object as the running webapp's.
		assertSame(((WebAppContext) WebAppHarness.server.getHandler()).getServletContext(), Probe.servletContext);
	}
}
