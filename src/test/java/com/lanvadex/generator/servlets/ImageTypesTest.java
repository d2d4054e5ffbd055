/*
 * Serves three templates from the harness webapp as gif, xgif, png and jpg, and reads the answers
 * back with ImageIO. The get helper returns the body and fills in the requested header values.
 * image and assertImage check the type and size. jpegSettings takes the quantisation table and
 * progressive flag from the JPEG metadata, and lumaTable builds the table expected for a quality
 * so the two can be compared. The last test compares the caching headers of GIF answers across
 * user agents, image types and a loop count of 1.
 */
package com.lanvadex.generator.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvadex.generator.Templates;
import com.lanvadex.generator.WebAppHarness;

/**
 * Images from templates through the webapp: type=gif, xgif, png and jpg, the Set Environment
 * settings that size them and set the JPEG quality and progressive mode, and the GIF headers.
 */
public class ImageTypesTest {

	/**
	 * Prefix of a command line that runs the Set Environment command; its settings follow the
	 * comma.
	 */
	static final String SET_ENV = "command=com.lanvadex.generator.commands.SetEnvironmentCommand, ";

	@BeforeClass
	public static void start() throws Exception {
		WebAppHarness.start();
		// 300 x 150 pixels, a blue-green background
		new Templates().size(6000, 3000).background(20, 140, 200).text("{name}")
				.write(new File(WebAppHarness.webRoot, "plain.swt"));
		new Templates().size(6000, 3000).background(20, 140, 200)
				.command(SET_ENV + "GifWidth={w}, GifHeight={h}, PNGWidth={w}, PNGHeight={h}, "
						+ "JPEGWidth={w}, JPEGHeight={h}, JPEGQuality={q}, JPEGProgressive=false")
				.write(new File(WebAppHarness.webRoot, "sized.swt"));
		new Templates().size(6000, 3000).command(SET_ENV + "GifLoopCount=1")
				.write(new File(WebAppHarness.webRoot, "once.swt"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppHarness.stop();
	}

	/** A GET with a User-Agent; headers[0] is the content type, then the named response headers. */
	static byte[] get(String path, String userAgent, String[] headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebAppHarness.port + path).openConnection();
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		// Asserts 200 before any header is read, with the path as the failure message.
		assertEquals(path, 200, c.getResponseCode());
		// Slot 0 is overwritten with the content type; each other slot holds a header name,
		// replaced by its value or by null when the header is absent.
		for (int i = 0; i < headers.length; i++) {
			headers[i] = (i == 0) ? c.getContentType() : c.getHeaderField(headers[i]);
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Asks for the template as the type and checks the content type; returns the image read back. */
	static BufferedImage image(String path, String type, String contentType) throws Exception {
		String[] headers = new String[1];
		// Adds type after & when the path already has a query, otherwise after ?.
		byte[] body = get(path + (path.contains("?") ? "&" : "?") + "type=" + type, null, headers);
		assertEquals(type, contentType, headers[0]);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		// ImageIO.read returns null when no reader recognises the bytes.
		assertTrue(type + " is no image", image != null);
		return image;
	}

	static void assertImage(String type, BufferedImage image, int width, int height) {
		assertEquals(type + " width", width, image.getWidth());
		assertEquals(type + " height", height, image.getHeight());
	}

	/** The first quantisation table and whether the JPEG is progressive, from its metadata. */
	static Object[] jpegSettings(String path) throws Exception {
		byte[] body = get(path, null, new String[1]);
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(body))) {
			reader.setInput(in);
			// In the standard JPEG metadata tree, the sof node has process 2 for a progressive
			// image, and the first dqtable is the luminance table.
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
			IIOMetadataNode sof = (IIOMetadataNode) root.getElementsByTagName("sof").item(0);
			JPEGQTable table = (JPEGQTable) ((IIOMetadataNode) root.getElementsByTagName("dqtable").item(0)).getUserObject();
			return new Object[] { table.getTable(), "2".equals(sof.getAttribute("process")) };
		} finally {
			reader.dispose();
		}
	}

	/** The luminance table the JPEG writer uses for a quality of 0-100. */
	static int[] lumaTable(int quality) {
		// Quality 90 gives a scale of 2 - 1.8 = 0.2, 50 gives 1.0, and 25 gives 50 / 25 = 2.0;
		// passing true keeps every scaled entry within baseline range.
		float scale = (quality < 50) ? 50f / quality : 2f - quality / 50f;
		return JPEGQTable.K1Luminance.getScaledInstance(scale, true).getTable();
	}

	@Test
	public void eachTypeGivesAnImageOfTheFrameSizeInTheBackgroundColour() throws Exception {
		String[][] types = { { "gif", "image/gif" }, { "xgif", "image/gif" }, { "png", "image/png" }, { "jpg", "image/jpeg" } };
		for (String[] type : types) {
			BufferedImage image = image("/plain.swt?name=x", type[0], type[1]);
			assertImage(type[0], image, 300, 150);
			// The centre pixel; each channel may differ from the background by up to 4, which
			// allows for palette and JPEG loss.
			int rgb = image.getRGB(150, 75);
			int[] expected = { 20, 140, 200 };
			int[] got = { (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF };
			for (int i = 0; i < 3; i++) {
				assertTrue(type[0] + " colour " + Integer.toHexString(rgb), Math.abs(expected[i] - got[i]) <= 4);
			}
		}
	}

	@Test
	public void setEnvironmentSizesTheImagesAndSetsJpegQualityAndProgressive() throws Exception {
		assertImage("gif", image("/sized.swt?w=64&h=48&q=90", "gif", "image/gif"), 64, 48);
		assertImage("png", image("/sized.swt?w=64&h=48&q=90", "png", "image/png"), 64, 48);
		assertImage("jpg", image("/sized.swt?w=64&h=48&q=90", "jpg", "image/jpeg"), 64, 48);
		// Quality 90 comes from the q parameter, and JPEGProgressive=false gives a non-progressive
		// file.
		Object[] jpeg = jpegSettings("/sized.swt?w=64&h=48&q=90&type=jpg");
		assertArrayEquals(lumaTable(90), (int[]) jpeg[0]);
		assertEquals(false, jpeg[1]);
		// without the template setting: quality 50, progressive
		jpeg = jpegSettings("/plain.swt?type=jpg");
		assertArrayEquals(lumaTable(50), (int[]) jpeg[0]);
		assertEquals(true, jpeg[1]);
		// a size is forced only when both dimensions are positive: an unset height keeps the frame size
		assertImage("gif", image("/sized.swt?w=64", "gif", "image/gif"), 300, 150);
		assertImage("png", image("/sized.swt?w=64", "png", "image/png"), 300, 150);
	}

	/** Content type, Pragma, Cache-Control and Expires of a GIF answer. */
	static String[] gifHeaders(String path, String userAgent) throws Exception {
		// Slot 0 is filled with the content type by get.
		String[] headers = { null, "Pragma", "Cache-Control", "Expires" };
		get(path, userAgent, headers);
		assertEquals("image/gif", headers[0]);
		return headers;
	}

	static long expires(String[] headers) {
		// Parses Expires as an RFC 1123 date into epoch milliseconds.
		return java.time.ZonedDateTime.parse(headers[3], java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	@Test
	public void gifHeadersDependOnMozillaAndLoopCount() throws Exception {
		String mozilla = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
		// Taken before the requests, so the bounds allow for the time the requests take.
		long now = System.currentTimeMillis();
		String[] h = gifHeaders("/plain.swt?type=gif", mozilla);
		assertNull("Mozilla, loop 0: no Pragma", h[1]);
		assertEquals("private", h[2]);
		// Expires five minutes ahead
		assertTrue(h[3], expires(h) > now + 4 * 60000);
		String[] others = { "/plain.swt?type=gif|Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)",
				"/plain.swt?type=xgif|Java", "/once.swt?type=gif|" + mozilla };
		for (String other : others) {
			String[] parts = other.split("\\|");
			h = gifHeaders(parts[0], parts[1]);
			assertEquals(other, "no-cache", h[1]);
			assertEquals(other, "private", h[2]);
			assertTrue(other + " " + h[3], expires(h) < now + 60000);
		}
	}
}
