package com.lanvadex.generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real webapp (src/main/webapp with its web.xml) in Jetty, on a copy of install/
 * in a temporary folder that the install path property points at.
 */
public class WebAppHarness {

	public static File install;
	public static File webRoot;
	public static Server server;
	public static int port;

	/** One HTTP answer. */
	public static class Reply {
		public int status;
		public String type;
		public int length;
		public byte[] body;

		public String text() {
			return new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	/** Copies install/ and src/main/webapp to a temporary folder and starts Jetty on it. */
	public static void start() throws Exception {
		Path tmp = Files.createTempDirectory("gen");
		install = tmp.resolve("install").toFile();
		webRoot = tmp.resolve("webapp").toFile();
		copy(new File("install").toPath(), install.toPath());
		copy(new File("src/main/webapp").toPath(), webRoot.toPath());
		System.setProperty("com.lanvadex.generator.installpath", install.getPath());

		server = new Server();
		ServerConnector local = new ServerConnector(server);
		local.setHost("127.0.0.1");
		server.addConnector(local);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(webRoot.getPath());
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = local.getLocalPort();
	}

	/** The running instance of the named servlet, unwrapped from Jetty's holder. */
	public static javax.servlet.Servlet servlet(String name) throws Exception {
		javax.servlet.Servlet servlet = ((WebAppContext) server.getHandler()).getServletHandler()
				.getServlet(name).getServlet();
		// Jetty wraps a servlet that does not support async requests
		while (servlet instanceof ServletHolder.Wrapper) {
			servlet = ((ServletHolder.Wrapper) servlet).getWrapped();
		}
		return servlet;
	}

	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** GET on the local server, path with its query. */
	public static Reply get(String path) throws IOException {
		return fetch(new URL("http://127.0.0.1:" + port + path));
	}

	public static Reply fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		reply.type = connection.getContentType();
		reply.length = connection.getContentLength();
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		reply.body = out.toByteArray();
		return reply;
	}

	/** The text of the Generator log so far. */
	public static String generatorLog() throws IOException {
		File log = new File(install, "logs/Generator.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (p.toString().endsWith(".log")) {
					continue;	// runtime output of an earlier run
				} else if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
