/*
 * Drives CacheManager's request cache directly. manager builds a cache from property name and
 * value pairs, add stores a fixed movie under a request string made from a fixed template path and
 * a query, and served looks that string up the same way. The tests show that grc and gre decide
 * storing and expiry and are left out of the key, that the size and force properties gate storing,
 * that expiry is measured against each entry's time field, and that purgeCaches empties the cache.
 * A temporary install path with a logs directory is set once before any test runs.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.api.Buffer;

/**
 * The request cache behind the licence: no limited FlashEnvironment is created in this JVM, so
 * the cache manager is driven directly, with the parameters a request would carry.
 */
public class RequestCacheOpsTest {

	static final String TEMPLATE = "/web/page.swt";
	static final byte[] MOVIE = {'F', 'W', 'S', 5, 1, 2, 3};

	@BeforeClass
	public static void installPath() throws Exception {
		File install = Files.createTempDirectory("rcache").toFile();
		new File(install, "logs").mkdir();
		System.setProperty("com.lanvadex.generator.installpath", install.getPath());
	}

	static CacheManager manager(String... properties) {
		CacheProperties cacheProperties = new CacheProperties();
		for (int i = 0; i < properties.length; i += 2) {
			// set returns whether the name was accepted; both full com.lanvadex.generator. names
			// and short names pass this check.
			assertTrue(cacheProperties.set(properties[i], properties[i + 1]));
		}
		return new CacheManager(cacheProperties);
	}

	static boolean add(CacheManager manager, String query) throws Exception {
		Buffer buffer = new Buffer();
		buffer.write(MOVIE);
		// Returns whether the request was actually stored, which depends on the query and the
		// cache properties.
		return manager.addRequest(manager.makeRequestString(TEMPLATE, query), buffer);
	}

	static byte[] served(CacheManager manager, String query) throws Exception {
		Buffer buffer = manager.getRequestBuffer(manager.makeRequestString(TEMPLATE, query));
		// null means nothing is cached under that key; otherwise the first buffer part holds the
		// whole MOVIE written by add.
		return (buffer == null) ? null : buffer.getBuffer(0);
	}

	@Test
	public void forcedRequestIsStoredWithoutItsCacheParametersAndServed() throws Exception {
		CacheManager manager = manager("com.lanvadex.generator.requestCacheMaxSize", "100");
		assertFalse(FlashEnvironment.isLimited());

		assertTrue(add(manager, "name=Ann&grc=true&gre=60"));
		// grc and gre are removed from the stored request, so the entry is keyed
		// TEMPLATE?name=Ann, and a later lookup that carries grc in another position still matches
		// it.
		RequestCacheValue stored = manager.getRequestCache().getCacheRequest(TEMPLATE + "?name=Ann");
		assertEquals(TEMPLATE + "?name=Ann", stored.request);
		assertArrayEquals(MOVIE, served(manager, "name=Ann"));
		assertArrayEquals(MOVIE, served(manager, "grc=true&name=Ann"));
		assertNull(served(manager, "name=Bob"));

		// Without grc=true nothing is stored unless requestCacheForce is set.
		assertFalse(add(manager, "name=Bob"));
		assertFalse(add(manager, "name=Bob&grc=false"));
		assertNull(served(manager, "name=Bob"));
		// requestCacheForce makes a request without grc=true get stored as well.
		CacheManager forced = manager("requestCacheMaxSize", "100", "requestCacheForce", "true");
		assertTrue(add(forced, "name=Bob"));
		assertArrayEquals(MOVIE, served(forced, "name=Bob"));

		// A zero size leaves the cache off.
		assertFalse(add(manager("requestCacheForce", "true"), "name=Bob"));
	}

	@Test
	public void parameterThatOnlyBeginsWithTheCacheLettersStaysInTheKey() throws Exception {
		CacheManager manager = manager("requestCacheMaxSize", "100");
		// greeting starts with the same letters as gre but is a different parameter, so it stays
		// in the key and greeting=Bye misses.
		assertTrue(add(manager, "greeting=Hi&grc=true"));
		assertArrayEquals(MOVIE, served(manager, "greeting=Hi"));
		assertNull(served(manager, "greeting=Bye"));
	}

	@Test
	public void expiredRequestIsNotServed() throws Exception {
		CacheManager manager = manager("requestCacheMaxSize", "100", "requestCacheDefaultExpire", "600");
		assertTrue(add(manager, "name=Ann&grc=true&gre=2"));
		assertTrue(add(manager, "name=Bob&grc=true"));
		GenCacheEntry ann = (GenCacheEntry) manager.getRequestCache().mIndex.get(TEMPLATE + "?name=Ann");
		GenCacheEntry bob = (GenCacheEntry) manager.getRequestCache().mIndex.get(TEMPLATE + "?name=Bob");
		// gre is given in seconds and kept in milliseconds: gre=2 becomes 2000. Bob has no gre and
		// gets the default of 600, which becomes 600000.
		assertEquals(2000, ann.expires);
		assertEquals(600000, bob.expires);

		// Moving time back ages an entry. At 1000 ms Ann is still within 2000 and is served. At
		// 2500 ms Ann is past 2000, so it is refused and dropped from the index. Bob, at 1500 of
		// 600000, is still served.
		ann.time -= 1000;
		assertArrayEquals(MOVIE, served(manager, "name=Ann"));
		ann.time -= 1500;
		bob.time -= 1500;
		assertNull(served(manager, "name=Ann"));
		assertFalse(manager.getRequestCache().mIndex.containsKey(TEMPLATE + "?name=Ann"));
		assertArrayEquals(MOVIE, served(manager, "name=Bob"));
	}

	@Test
	public void flushCachesEmptiesIt() throws Exception {
		CacheManager manager = manager("requestCacheMaxSize", "100");
		assertTrue(add(manager, "name=Ann&grc=true"));
		assertTrue(add(manager, "name=Bob&grc=true"));
		manager.purgeCaches();
		assertNull(served(manager, "name=Ann"));
		assertNull(served(manager, "name=Bob"));
		// Purging also resets the size count to zero, and the cache accepts new entries
		// afterwards.
		assertEquals(0, manager.getRequestCache().mCurrentSize);
		assertTrue(add(manager, "name=Ann&grc=true"));
		assertArrayEquals(MOVIE, served(manager, "name=Ann"));
	}
}
