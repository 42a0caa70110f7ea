/*
 * Checks the HTTP server whose address take 1's thumbnail param carries. It covers a param list
 * filtered by a search, a take's thumbnail, the image for an unknown id, and the answer to a
 * request with no search. The test starts and stops its own server instead of extending
 * XPressionTestSupport.
 */
package com.tallarix.xpression.rice.httpserver;

import static com.tallarix.xpression.rice.XPressionTestSupport.connect;
import static com.tallarix.xpression.rice.XPressionTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.xpression.rice.XPressionTestSupport;
import com.tallarix.xpression.rice.device.XPressionDevice;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import standin.XPressionServer;

class LocalHTTPServerTest {

	@Test
	void servesParamListsAndThumbnails() throws Exception {
		XPressionServer server = XPressionTestSupport.startServer();
		XPressionDevice device = connect(server);
		String thumbnail = (String) value(device, "xprn.sequenceitem.take1.thumbnail");
		// The base address is whatever precedes /getThumbnailFor in the thumbnail URL, so every
		// request below goes to the same server.
		String base = thumbnail.substring(0, thumbnail.indexOf("/getThumbnailFor"));

		String table;
		try (InputStream in = URI.create(base + "/getParamList?search=xprn.rpcversion").toURL().openStream()) {
			table = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(table.startsWith("<table>") && table.endsWith("</table>"));
		assertTrue(table.contains("<param colspan=\"1\" fill=\"both\" oid=\"xprn.rpcversion.build\""));
		// Only the searched params are listed, so the licence param is left out.
		assertFalse(table.contains("xprn.licensed"));

		BufferedImage take = ImageIO.read(URI.create(thumbnail).toURL());
		assertEquals(160, take.getWidth(), "the stand-in's drawing of take 1");

		BufferedImage none = ImageIO.read(URI.create(base + "/getThumbnailFor?id=999").toURL());
		// An id with no take, 999 here, gets the 400-pixel-wide No Thumbnail image.
		assertEquals(400, none.getWidth(), "the No Thumbnail image");

		HttpURLConnection noSearch = (HttpURLConnection) URI.create(base + "/getParamList").toURL().openConnection();
		// The read timeout makes a request that is never answered fail after five seconds instead
		// of hanging.
		noSearch.setReadTimeout(5000);
		assertEquals(404, noSearch.getResponseCode(), "a request without a search is answered");
		server.stop();
	}
}
