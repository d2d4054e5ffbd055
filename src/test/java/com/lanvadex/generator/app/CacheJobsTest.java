/*
 * Checks the cache and log classes that the servlet relies on: cache properties, the media cache,
 * the disk file cache and its index, eviction and hit counts, external fonts and log rotation.
 * Before each test, the install path property points at a fresh temporary folder that has a logs
 * subfolder, so every log and cache file of a test lands in its own folder. The helpers at the end
 * build a CacheManager from name/value pairs and a FlashEnvironment whose private directory is set
 * by reflection. The tests read cache contents through each cache's mIndex map of key to
 * GenCacheEntry.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.api.Script;
import com.lanvadex.generator.servlets.FlashGenerator;
import com.sun.net.httpserver.HttpServer;

/**
 * The caches and logs behind the licence: no FlashEnvironment with a Serial is made in this JVM,
 * so FlashEnvironment.isLimited() stays false and the caches run.
 */
public class CacheJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File install;

	@Before
	public void installPath() throws Exception {
		install = tmp.newFolder("install");
		new File(install, "logs").mkdir();
		// This is set in each test because TemporaryFolder gives every test a new folder; the
		// cache folder (install/cache) and GenCache.log (install/logs) are both looked up under
		// this path.
		System.setProperty("com.lanvadex.generator.installpath", install.getPath());
	}

	@Test
	public void propertiesAreSetReadAndRoundTripped() {
		// The order matters: the index picks both the test value and the spelling of the key, and
		// only the first 25 names, through cacheLogMaxFiles, are compared again after the
		// CacheManager round trip.
		String[] names = { "requestCacheMaxSize", "requestCacheForce", "requestCacheDefaultExpire", "requestCacheRecycle",
				"fontCacheMaxSize", "fontCacheForce", "fontCacheDefaultExpire", "fontCacheRecycle", "fontCacheCheckModifiedSince",
				"mediaCacheMaxSize", "mediaCacheForce", "mediaCacheDefaultExpire", "mediaCacheRecycle", "mediaCacheCheckModifiedSince",
				"fileCacheMaxSize", "fileCacheForce", "fileCacheDefaultExpire", "fileCacheRecycle", "fileCacheCheckModifiedSince",
				"fileCacheLoadIndex", "cacheDiskBufferSize", "cacheNetBufferSize", "cacheLoggingLevel", "cacheLogCycle",
				"cacheLogMaxFiles", "useInternalCaches", "internalFontCacheMaxSize", "internalMediaCacheMaxSize" };
		String prefix = "com.lanvadex.generator.";
		CacheProperties props = new CacheProperties();
		for (int i = 0; i < names.length; i++) {
			String before = props.toString(names[i]);
			// Boolean properties are flipped; all others get i + 2, so requestCacheRecycle at
			// index 3 becomes "5".
			String value = before.equals("true") || before.equals("false")
					? String.valueOf(!Boolean.parseBoolean(before)) : String.valueOf(i + 2);
			// Even indices are set with the prefixed name and read back with the lower-cased short
			// name. Odd indices are set upper-cased and read back with the prefixed upper-cased
			// name. For example, requestCacheForce is set as REQUESTCACHEFORCE, so both the lookup
			// and the set must ignore case and accept the name with or without the prefix.
			assertTrue(names[i], props.set(i % 2 == 0 ? prefix + names[i] : names[i].toUpperCase(), value));
			assertEquals(names[i], value, props.toString(i % 2 == 0 ? names[i].toLowerCase() : (prefix + names[i]).toUpperCase()));
		}
		// Names that are not cache properties are rejected: a prefixed name outside the list, a
		// near miss with a trailing s, and an unknown name whose toString gives null.
		assertFalse(props.set(prefix + "fontpath", "x"));
		assertFalse(props.set("requestCacheMaxSizes", "1"));
		assertNull(props.toString("maxThreads"));

		// The manager must hand back properties whose text matches what was given to it.
		CacheManager manager = new CacheManager();
		manager.setProperties(props);
		CacheProperties back = manager.getProperties();
		for (int i = 0; i < 25; i++) {
			assertEquals(names[i], props.toString(names[i]), back.toString(names[i]));
		}
		manager.dispose();
	}

	@Test
	public void mediaIsReadFromPathsAndKeptInTheMediaCache() throws Exception {
		File dir = tmp.newFolder("media");
		File pic = write(dir, "pic.png", "one");
		CacheManager manager = manager("mediaCacheMaxSize", "100", "mediaCacheCheckModifiedSince", "false");
		// The media folder becomes the environment's directory, which is the folder that relative
		// names such as pic.png are read from.
		FlashEnvironment env = environment(manager, dir, null);
		String url = pic.toURI().toURL().toString();

		assertEquals("one", text(manager.getMediaData(env, "pic.png", false)));
		assertEquals("one", text(manager.getMediaData(env, pic.getAbsolutePath(), false)));
		write(dir, "pic.png", "two");
		assertEquals("two", text(manager.getMediaData(env, url, true)));

		write(dir, "pic.png", "three");
		// The file is rewritten and its time moved a minute ahead. The read by relative name still
		// gives the cached "two" from the URL read, which shows that the name and the URL reach
		// the same entry.
		pic.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("two", text(manager.getMediaData(env, "pic.png", false)));
		manager.getMediaCache().setCheckModifiedSince(true);
		assertEquals("three", text(manager.getMediaData(env, "pic.png", false)));

		// gmc/gme on the path: cached with its expiry although the caller did not ask; gmc=false
		// overrides the caller
		assertEquals("three", text(manager.getMediaData(env, url + "?gmc=true&gme=60", false)));
		// gme is given in seconds and stored in milliseconds: 60 becomes 60000.
		assertEquals(60000, entry(manager.getMediaCache(), url + "?gmc=true&gme=60").expires);
		assertEquals("three", text(manager.getMediaData(env, url + "?gmc=false", true)));
		// gmc=false wins over the caller's true, so no entry is made under that key.
		assertNull(entry(manager.getMediaCache(), url + "?gmc=false"));

		// A missing file gives null whether it is named relatively or by URL, and the
		// environment's messages name the file.
		assertNull(manager.getMediaData(env, "none.png", true));
		assertNull(manager.getMediaData(env, new File(dir, "none.png").toURI().toURL().toString(), true));
		assertTrue(env.getMessages(), env.getMessages().contains("none.png"));
	}

	@Test
	public void fileCacheKeepsRemoteFilesInItsIndex() throws Exception {
		// A throwaway HTTP server on a free loopback port answers every path with "remote"
		// followed by that path.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("remote" + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		File cache = new File(install, "cache");
		CacheManager manager = manager("fileCacheMaxSize", "100");
		FlashEnvironment env = environment(manager, install, null);
		try {
			assertEquals("remote/keep.png", text(manager.getMediaData(env, base + "/keep.png", true)));
			// Without gmc=true and with the caller passing false, a gme alone does not put the
			// file in the file cache.
			assertEquals("remote/old.gif", text(manager.getMediaData(env, base + "/old.gif?gme=60", false)));
			assertNull(entry(manager.getFileCache(), base + "/old.gif?gme=60"));
			assertEquals("remote/old.gif", text(manager.getMediaData(env, base + "/old.gif?gmc=true&gme=60", false)));
		} finally {
			server.stop(0);
		}
		// The file cache entry's value is the path of a file inside install/cache.
		GenCacheEntry old = entry(manager.getFileCache(), base + "/old.gif?gmc=true&gme=60");
		File oldFile = new File((String) old.value);
		assertEquals(cache, oldFile.getParentFile());
		// Moving the entry two minutes back puts it past its 60-second expiry, so dispose should
		// drop it.
		old.time -= 120000;
		manager.dispose(); // what the servlet's destroy does: the file cache writes its index

		// After dispose the expired file is deleted, and index.dat lists keep.png as a line
		// starting with its URL and a comma. The folder then holds two names: index.dat and
		// keep.png's file.
		assertFalse(oldFile.exists());
		String index = new String(Files.readAllBytes(new File(cache, "index.dat").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains(base + "/keep.png,"));
		assertFalse(index, index.contains("old.gif"));
		assertEquals(2, cache.list().length);

		// With fileCacheLoadIndex set, a new manager reads the index and serves keep.png with no
		// server running.
		CacheManager loaded = manager("fileCacheMaxSize", "100", "fileCacheLoadIndex", "true");
		FlashEnvironment env2 = environment(loaded, install, null);
		assertEquals("remote/keep.png", text(loaded.getMediaData(env2, base + "/keep.png", false)));
		loaded.dispose();

		// A manager that does not load the index clears the cache folder when it is disposed,
		// including index.dat.
		manager("fileCacheMaxSize", "100").dispose();
		assertEquals(0, cache.list().length);
	}

	@Test
	public void evictionPurgeFlushAndHitCounts() throws Exception {
		// The arithmetic in the comments below treats mediaCacheMaxSize 3 as a limit of 3000
		// bytes.
		CacheManager manager = manager("mediaCacheMaxSize", "3", "fileCacheMaxSize", "100");
		MediaCache cache = manager.getMediaCache();
		// "expired" lives 1 second and its time is moved back 10 seconds, so it is already stale.
		// The four entries fill 1000 + 1000 + 500 + 400 = 2900 bytes.
		put(cache, "expired", 1000, 1);
		entry(cache, "http://h/expired").time -= 10000;
		put(cache, "soon", 1000, 30);
		put(cache, "later", 500, 60);
		put(cache, "never", 400, 0);
		// 2900 + 500 is over 3000: the expired entry goes, and that is enough
		put(cache, "a", 500, 0);
		assertEquals(keys("soon", "later", "never", "a"), keysOf(cache));
		// 2400 + 900: the entry expiring soonest goes, never-expiring ones stay
		put(cache, "b", 900, 0);
		assertEquals(keys("later", "never", "a", "b"), keysOf(cache));

		// Two lookups of "later" should show up in the log as two hits.
		cache.getURLData(new URL("http://h/later"));
		cache.getURLData(new URL("http://h/later"));
		manager.logHitCounts();
		// logHitCounts writes to GenCache.log under the install path's logs folder.
		String log = new String(Files.readAllBytes(new File(install, "logs/GenCache.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("MediaCache: Hit counts:"));
		assertTrue(log, log.contains("MediaCache: http://h/later"));
		assertTrue(log, log.contains("MediaCache: Hits: 2"));

		// purge empties the index, so the next lookup finds nothing.
		cache.purge();
		assertTrue(cache.mIndex.isEmpty());
		assertNull(cache.getURLData(new URL("http://h/later")));

		put(cache, "c", 100, 0);
		File kept = write(new File(install, "cache"), "gen1.png", "kept");
		// The file cache entry stores the path of a real file, with size 4 and expire 0, so the
		// flush below can be seen to delete that file.
		assertTrue(manager.getFileCache().setCacheURL(new URL("http://h/f.png"), kept.getPath(), 4, 0));
		// flushCaches works on the servlet's static cacheMgr, so the test installs its own manager
		// there by reflection.
		Field field = FlashGenerator.class.getDeclaredField("cacheMgr");
		field.setAccessible(true);
		field.set(null, manager);
		new FlashGenerator().flushCaches();
		assertTrue(cache.mIndex.isEmpty());
		assertTrue(manager.getFileCache().mIndex.isEmpty());
		assertFalse(kept.exists());
		// Resetting the static field keeps this manager out of later tests in the same JVM.
		field.set(null, null);
	}

	@Test
	public void bigEntryTakesTheRoomOfSmallerOnes() throws Exception {
		MediaCache cache = manager("mediaCacheMaxSize", "3").getMediaCache();
		put(cache, "small", 1000, 0);
		// 1000 + 2500 is over 3000, so the small entry goes and the big one alone fits.
		put(cache, "big", 2500, 0);
		assertEquals(keys("big"), keysOf(cache));
	}

	@Test
	public void externalFontsAreHandedToTheScript() throws Exception {
		File dir = tmp.newFolder("templates");
		File fonts = tmp.newFolder("fonts");
		write(dir, "near.fft", "near font");
		write(fonts, "far.fft", "far font");
		// The three font tags name a file next to the template, a file that is only in the font
		// path, and a file that exists nowhere.
		File template = new Templates().font("near.fft").font("far.fft").font("gone.fft").text("x")
				.write(new File(dir, "fonts.swt"));
		CacheManager manager = manager("fontCacheMaxSize", "100");
		FlashEnvironment env = environment(manager, dir, fonts.getPath());
		Script script = new Script();
		script.setFile(template.getPath(), true);

		manager.loadExternalFonts(env, script);

		// mFonts is keyed by the position of the font tag: 0 for near, 1 for far, with nothing for
		// gone.
		Map<?, ?> loaded = (Map<?, ?>) field(script, "mFonts");
		assertEquals("near font", text(loaded.get(0)));
		assertEquals("far font", text(loaded.get(1)));
		assertNull(loaded.get(2));
		assertTrue(env.getMessages(), env.getMessages().matches("(?s).*Unable to load external font file: \\S*gone\\.fft.*"));
	}

	@Test
	public void genLogRotatesAfterItsCycle() throws Exception {
		File dir = tmp.newFolder("logs2");
		// Numbered files, one with a non-numeric suffix and an unrelated name show which files the
		// rotation shifts and which it leaves alone.
		for (String[] file : new String[][] { { "name.log", "a" }, { "name_1.log", "b" }, { "name_9.log", "c" },
				{ "name_10.log", "d" }, { "name_12.log", "e" }, { "name_x.log", "f" }, { "other.log", "g" } }) {
			write(dir, file[0], file[1]);
		}
		GenLog log = new GenLog(1);
		log.setLogFilePath(new File(dir, "name.log").getPath());
		log.setCycle(1, 12);
		// Within the current cycle the message is appended to the existing "a" with no newline
		// before it.
		log.logMessage("same period", false);
		assertEquals("asame period", read(dir, "name.log").trim());

		Field last = GenLog.class.getDeclaredField("mLastCycle");
		last.setAccessible(true);
		// Putting the last cycle 61 seconds in the past makes the next message start a new cycle.
		last.setLong(log, System.currentTimeMillis() - 61000);
		log.logMessage("fresh", false);

		// Rotation moves each numbered file up by one (the base to _1, _1 to _2, _9 to _10, _10 to
		// _11). After it, no name_12.log remains, and name_x.log and other.log are untouched.
		assertEquals("fresh", read(dir, "name.log").trim());
		assertEquals("asame period", read(dir, "name_1.log").trim());
		assertEquals("b", read(dir, "name_2.log"));
		assertEquals("c", read(dir, "name_10.log"));
		assertEquals("d", read(dir, "name_11.log"));
		assertFalse(new File(dir, "name_12.log").exists());
		assertFalse(new File(dir, "name_9.log").exists());
		assertEquals("f", read(dir, "name_x.log"));
		assertEquals("g", read(dir, "other.log"));
	}

	/**
	 * Arguments come in name/value pairs; an odd count fails at namesAndValues[i + 1].
	 */
	private static CacheManager manager(String... namesAndValues) {
		CacheProperties props = new CacheProperties();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			props.set(namesAndValues[i], namesAndValues[i + 1]);
		}
		return new CacheManager(props);
	}

	/** An environment as the servlet makes it but with no Serial, in the template's folder. */
	private static FlashEnvironment environment(CacheManager manager, File dir, String fontPath) throws Exception {
		// The directory field is private, so it is set by reflection to the folder that relative
		// file names resolve against.
		FlashEnvironment env = new FlashEnvironment(3, false, null, fontPath, manager);
		Field directory = FlashEnvironment.class.getDeclaredField("directory");
		directory.setAccessible(true);
		directory.set(env, dir);
		return env;
	}

	private static void put(URLCache cache, String name, int size, long expire) throws Exception {
		assertTrue(name, cache.setCacheURL(new URL("http://h/" + name), new byte[size], size, expire));
	}

	/**
	 * A sorted copy lets assertEquals compare key sets whatever the index's own order.
	 */
	private static TreeSet<Object> keysOf(GenCache cache) {
		return new TreeSet<Object>((java.util.Set<?>) cache.mIndex.keySet());
	}

	/**
	 * Gives null when the key is not in the index, which the tests use to check that nothing was
	 * cached.
	 */
	private static GenCacheEntry entry(GenCache cache, String key) {
		return (GenCacheEntry) cache.mIndex.get(key);
	}

	private static TreeSet<Object> keys(String... names) {
		TreeSet<Object> keys = new TreeSet<Object>();
		for (String name : names) {
			keys.add("http://h/" + name);
		}
		return keys;
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Passes null through, so a null result from the cache still compares with assertNull-style
	 * expectations.
	 */
	private static String text(Object bytes) {
		return bytes == null ? null : new String((byte[]) bytes, StandardCharsets.UTF_8);
	}
}
