/*
 * Drives one FlashGenerator directly, without a server, on a temporary install directory and with
 * do-nothing request, response and config objects. init runs once for the class, with no
 * properties file, and each test then rereads a freshly written file through readProperties or
 * sets static fields itself. The slot tests switch limitedVersion and semaCount, start waiting
 * threads, and poll waitCount, the ticket counter or the thread states before they release. Each
 * restores the static fields in finally, because every instance and every test shares them.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A FlashGenerator instance driven directly, for what a running server cannot show: the plain
 * semaphore of the unlimited servlet, the order of the ticket queue, and the start-up branches
 * that each need their own properties file.
 */
public class GeneratorSlotsTest {

	/**
	 * A fresh temporary directory per run, holding the logs, admin and properties folders that the
	 * servlet writes into.
	 */
	static File install;
	static FlashGenerator generator;

	@BeforeClass
	public static void init() throws Exception {
		install = Files.createTempDirectory("slots").toFile();
		new File(install, "logs").mkdir();
		new File(install, "admin").mkdir();
		new File(install, "properties").mkdir();
		// Set before init so the servlet finds its install here; no generator.properties exists
		// yet, which missingPropertiesFileIsLogged relies on.
		System.setProperty("com.lanvadex.generator.installpath", install.getPath());
		generator = new FlashGenerator();
		generator.init(nothing(ServletConfig.class));
	}

	/**
	 * An object of the interface whose every method does nothing and answers false, 0, null or
	 * another such object.
	 */
	static <T> T nothing(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Class<?> answer = method.getReturnType();
			// Every call builds any interface-typed answer anew, and object types such as String
			// get null.
			return answer == boolean.class ? Boolean.FALSE : answer == int.class ? Integer.valueOf(0)
					: answer.isInterface() ? nothing(answer) : null;
		}));
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(new File(install, "logs/Generator.log").toPath()));
	}

	/**
	 * Clears the flag so that initProperties reads the new file, then sets it back in finally so
	 * the generator stays initialized even if reading throws.
	 */
	static void readProperties(String text) throws Exception {
		Files.write(new File(install, "properties/generator.properties").toPath(), text.getBytes());
		FlashGenerator.initialized = false;
		try {
			generator.initProperties();
		} finally {
			FlashGenerator.initialized = true;
		}
	}

	/**
	 * Opens a private static field of FlashGenerator through reflection; its get and set calls
	 * pass null for the object.
	 */
	static Field field(String name) throws Exception {
		Field field = FlashGenerator.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	@Test
	public void missingPropertiesFileIsLogged() throws Exception {
		assertTrue(log().contains("Unable to load properties from file: "
				+ new File(install, "properties/generator.properties").getPath()));
	}

	@Test
	public void loggingLevelAndQueueSizeBranches() throws Exception {
		// Level 3 and queue size 4 are taken as written.
		readProperties("com.lanvadex.generator.loggingLevel=3\ncom.lanvadex.generator.queueSize=4\n");
		assertEquals(3, FlashGenerator.loggingLevel);
		assertEquals(4, FlashGenerator.ticketQueueSize);
		// debug maps to level 1 and NONE to 0; queue sizes 0 and -2 are refused, so the queue
		// keeps 4, and -2 is logged as invalid.
		readProperties("com.lanvadex.generator.loggingLevel=debug\ncom.lanvadex.generator.queueSize=0\n");
		assertEquals(1, FlashGenerator.loggingLevel);
		assertEquals(4, FlashGenerator.ticketQueueSize);
		readProperties("com.lanvadex.generator.loggingLevel=NONE\ncom.lanvadex.generator.queueSize=-2\n");
		assertEquals(0, FlashGenerator.loggingLevel);
		assertEquals(4, FlashGenerator.ticketQueueSize);
		assertTrue(log().contains("Invalid thread queue size value: -2"));
		// Puts back a level and a queue size for the later tests.
		readProperties("com.lanvadex.generator.loggingLevel=1\ncom.lanvadex.generator.queueSize=5\n");
	}

	@Test
	public void nostatsWritesNoStatistics() throws Exception {
		File stats = new File(install, "admin/GenStats.log");
		HttpServletRequest request = nothing(HttpServletRequest.class);
		HttpServletResponse response = nothing(HttpServletResponse.class);
		// A request through the do-nothing objects is still counted, so logStats writes one line.
		generator.doGetForFlash(request, response);
		generator.logStats();
		assertEquals(1, Files.readAllLines(stats.toPath()).size());

		// With nostats set to true, the same request and logStats add no line.
		readProperties("com.lanvadex.generator.nostats=true\n");
		generator.doGetForFlash(request, response);
		generator.logStats();
		assertEquals(1, Files.readAllLines(stats.toPath()).size());
	}

	@Test
	public void unlimitedSemaphoreTakesAndReleases() throws Exception {
		Field limited = field("limitedVersion");
		limited.set(null, false);
		// With two free slots, take(50) returns false once both are held.
		FlashGenerator.semaCount = 2;
		try {
			assertTrue(generator.take(50));
			assertTrue(generator.take(50));
			assertFalse(generator.take(50));
			assertEquals(0, FlashGenerator.semaCount);

			// A waiter without a time limit gets the slot that release() hands back.
			boolean[] taken = new boolean[1];
			// take(0) waits without a time limit.
			Thread waiter = new Thread(() -> taken[0] = generator.take(0));
			waiter.start();
			await(() -> generator.waitCount == 1);
			// The slot passes straight to the waiter, so semaCount stays 0 while waitCount falls
			// back to 0.
			generator.release();
			waiter.join(10000);
			assertTrue(taken[0]);
			assertEquals(0, generator.waitCount);
			assertEquals(0, FlashGenerator.semaCount);
			// Two releases with no waiter bring the count back to 2.
			generator.release();
			generator.release();
			assertEquals(2, FlashGenerator.semaCount);
		} finally {
			limited.set(null, true);
			FlashGenerator.semaCount = 1;
		}
	}

	@Test
	public void limitedQueueServesTicketsInOrder() throws Exception {
		Field tickets = field("ticketCounter");
		// Room for five tickets, so none of the three waiters is refused.
		FlashGenerator.ticketQueueSize = 5;
		assertTrue(generator.take());
		List<Integer> served = new ArrayList<Integer>();
		Thread[] waiting = new Thread[3];
		try {
			for (int i = 0; i < waiting.length; i++) {
				final int n = i;
				// The next thread starts only after the counter passes this value, which fixes the
				// ticket order at 0, 1, 2.
				long issued = tickets.getLong(null);
				waiting[i] = new Thread(() -> {
					if (generator.takeFIFO(100)) {
						synchronized (served) {
							served.add(n);
						}
						// Each served thread releases at once, handing the slot to the next
						// ticket.
						generator.release();
					}
				});
				waiting[i].start();
				await(() -> {
					try {
						return tickets.getLong(null) == issued + 1;
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				});
			}
		} finally {
			generator.release();
		}
		for (Thread thread : waiting) {
			thread.join(10000);
		}
		// The threads are served in ticket order, and the last release leaves the one slot free.
		assertEquals(List.of(0, 1, 2), served);
		assertEquals(1, FlashGenerator.semaCount);
	}

	@Test
	public void unlimitedReleaseOnAnotherInstanceWakesAWaiter() throws Exception {
		Field limited = field("limitedVersion");
		limited.set(null, false);
		FlashGenerator.semaCount = 0;
		boolean[] taken = new boolean[1];
		Thread waiter = new Thread(() -> taken[0] = generator.take(0));
		try {
			waiter.start();
			// WAITING means the thread sleeps without a limit, not merely that it has started.
			await(() -> waiter.getState() == Thread.State.WAITING);
			// A release on another instance wakes the waiter, so the wait is shared across
			// instances, like semaCount.
			new FlashGenerator().release();
			waiter.join(5000);
			assertTrue(taken[0]);
		} finally {
			// Interrupted in case the release did not wake it, so the thread does not outlive the
			// test.
			waiter.interrupt();
			limited.set(null, true);
			FlashGenerator.semaCount = 1;
		}
	}

	@Test
	public void limitedReleaseWakesAWaiterAboutToSleep() throws Exception {
		assertTrue(generator.take());
		boolean[] taken = new boolean[1];
		Thread waiter = new Thread(() -> taken[0] = generator.takeFIFO(0));
		try {
			// the waiter has seen no free slot and stops before it sleeps; then the slot comes back
			synchronized (field("wait_mutex").get(null)) {
				waiter.start();
				await(() -> waiter.getState() == Thread.State.BLOCKED);
				new Thread(() -> generator.release()).start();
				await(() -> FlashGenerator.semaCount == 1);
			}
			waiter.join(5000);
			assertTrue(taken[0]);
		} finally {
			waiter.interrupt();
		}
		// Returns the slot that the waiter took.
		generator.release();
		assertEquals(1, FlashGenerator.semaCount);
	}
}
