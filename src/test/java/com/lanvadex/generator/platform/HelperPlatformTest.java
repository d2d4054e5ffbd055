/*
 * Checks the Mac path converter in both directions, including null input, and, on Linux only,
 * which platform singletons exist.
 */
package com.lanvadex.generator.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

public class HelperPlatformTest {

	@Test
	public void macConvertsPathsBothWays() {
		Mac mac = new Mac();
		// Colons become slashes with a leading slash added, and space, quote and brackets become
		// %20, %22, %5b and %5d.
		assertEquals("/Disk/My%20Folder/a%22b%5b1%5d.swt", mac.makeJavaPretty("Disk:My Folder:a\"b[1].swt"));
		assertEquals("/Disk/", mac.makeJavaPretty(":Disk:"));
		// The reverse direction decodes %41 to A even though makeJavaPretty never produces it,
		// leaves the incomplete %2 as it is, and turns the trailing slash into a colon.
		assertEquals("Disk:My Folder:A\"b[%2:", mac.makeSystemPretty("/Disk/My%20Folder/%41%22b%5b%2/"));
		assertNull(mac.makeJavaPretty(null));
		assertNull(mac.makeSystemPretty(null));
	}

	@Test
	public void unixOnThisSystem() {
		// assumeTrue skips the test, rather than failing it, on other systems.
		assumeTrue("Linux".equalsIgnoreCase(System.getProperty("os.name")));
		assertNotNull(Unix.getUnix());
		assertSame(Unix.getUnix(), Unix.getUnix());
		assertNull(Mac.getMac());
	}
}
