/*
 * Checks three helper classes: parsing of command strings into CommandProperties, the counting
 * Semaphore with and without timeouts, and GenVector releasing the GenObjects it holds. Each test
 * builds its own objects, so no state is shared between them.
 */
package com.lanvadex.generator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import com.lanvadex.generator.api.GenObject;

public class HelperAppTest {

	@Test
	public void parsesCommandStringsWithEscapes() throws Exception {
		CommandProperties props = new CommandProperties();
		// Spaces around names and values are trimmed, a backslash-comma stays a comma, a double
		// backslash becomes one backslash, and an empty item is skipped. Only the first '='
		// splits, so last gets "x=y", which gives four properties.
		props.parseCommand(" command = my.Cmd ,text=a\\,b, path=c:\\\\dir\\\\,  ,last= x=y ");
		assertEquals("my.Cmd", props.getProperty("command"));
		assertEquals("a,b", props.getProperty("text"));
		assertEquals("c:\\dir\\", props.getProperty("path"));
		assertEquals("x=y", props.getProperty("last"));
		assertEquals(4, props.size());

		// A line with no command key, a line with an item that has no '=', and null are each
		// expected to throw InvalidCommandException.
		String[] bad = { "name=value, other=1", "command=my.Cmd, lonely", null };
		for (String line : bad) {
			try {
				new CommandProperties().parseCommand(line);
				fail("accepted " + line);
			} catch (InvalidCommandException expected) {
			}
		}
	}

	@Test
	public void semaphoreCountsAndWakesWaiters() throws Exception {
		// With two permits, two takes succeed and a third times out after 10 ms. One release lets
		// exactly one more take through, leaving none.
		Semaphore semaphore = new Semaphore(2);
		assertTrue(semaphore.take(10));
		assertTrue(semaphore.take());
		assertFalse(semaphore.take(10));
		semaphore.release();
		assertTrue(semaphore.take(10));

		for (int timeout : new int[] { 0, 60000 }) {
			AtomicBoolean took = new AtomicBoolean();
			Thread waiter = new Thread(() -> {
				try {
					took.set(semaphore.take(timeout));
				} catch (InterruptedException e) {
				}
			});
			waiter.start();
			// The release has to come after the waiter is blocked, so the loop spins until the
			// thread is waiting. Otherwise the take could simply find a free permit and never test
			// the wake-up.
			while (waiter.getState() != Thread.State.WAITING && waiter.getState() != Thread.State.TIMED_WAITING) {
				Thread.yield();
			}
			semaphore.release();
			waiter.join(5000);
			assertTrue("take(" + timeout + ") woken", took.get());
		}
		// Each loop pass releases one permit that the waiter takes, so none is left at the end.
		assertFalse(semaphore.take(1));
	}

	@Test
	public void genVectorReleasesWhatItHolds() {
		int[] released = new int[2];
		GenObject a = new GenObject() {
			public void release() {
				released[0]++;
			}
		};
		GenObject b = new GenObject() {
			public void release() {
				released[1]++;
			}
		};
		GenVector vector = new GenVector();
		// add returns its argument, and adding null gives null back.
		assertNull(vector.add(null));
		assertEquals(a, vector.add(a));
		vector.add(b);
		// release(a) releases only a, once.
		vector.release(a);
		assertEquals("[1, 0]", java.util.Arrays.toString(released));
		// The second release() adds nothing: b is counted once and a is not released again, so the
		// vector no longer holds what it has released.
		vector.release();
		vector.release();
		assertEquals("[1, 1]", java.util.Arrays.toString(released));
	}
}
