/*
 * Checks what a device connected to the sample project shows and how it behaves. This covers the
 * params filled by its first sync, the licence alarm, repeated version requests and going offline,
 * replacing its connection, message listeners, and the panel, widget and icon data it gives. Each
 * test uses the device and server that XPressionTestSupport sets up before it.
 */
package com.tallarix.xpression.rice.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.xpression.rice.XPressionTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.XPressionServer;

class XPressionDeviceTest extends XPressionTestSupport {

	@Test
	void firstSyncFillsTheParams() {
		// connect already waited for a DataLinq value from the first sync, so these values are
		// read without waiting.
		assertEquals("XPression stand-in", value(device, "xprn.rpcversion.name"));
		assertEquals(1, value(device, "xprn.rpcversion.majorversion"));
		assertEquals("Evening News", value(device, "xprn.project.0.name"));
		assertEquals(7, value(device, "xprn.project.0.revision"));
		assertEquals("Preview", value(device, "xprn.outputs.1.name"));
		assertEquals(-3, value(device, "xprn.outputs.0.outputstate.0.layer"));
		assertEquals("Open", value(device, "xprn.sequencerlist.0.name"));
		assertEquals(1, value(device, "xprn.sequencerlist.1.takeid"));
		assertEquals("Reporter Name", value(device, "xprn.sequenceitem.take3.name"));
		assertEquals("Close", value(device, "xprn.sequenceitem.take3.group"));
		assertEquals("Jane Doe", value(device, "xprn.publishedfields.take1.NameText.text"));
		assertEquals(-380f, value(device, "xprn.publishedfields.take1.NameText.position_y"));
		assertEquals(1f, value(device, "xprn.publishedfields.take1.Bar.texturescale_x"));
		assertEquals("Red Glass", value(device, "xprn.publishedfields.take1.Bar.material_0"));
		assertEquals("Top story", value(device, "xprn.publishedfields.take1.DL_Key.Headline"));
		assertEquals("Full Screen", value(device, "xprn.scene.1.name"));
		assertArrayEquals(new String[] { "Full Screen  (11)", "Lower Third  (10)" },
				device.locateParam("xprn.scenelist").getValue());
		assertEquals(11, value(device, "xprn.addtakeitem.scene"));
		// The group choice is polled rather than read at once, and either of the sample's group
		// ids, 100 or 200, is accepted.
		waitFor("the group choice", () -> Arrays.asList(100, 200).contains(value(device, "xprn.addtakeitem.group")));
	}

	@Test
	void everyReplySaysUnlicensedSoTheAlarmIsRaised() {
		// The licence param is polled, and once it reads 0 the test expects status 1 and
		// AlarmStatus 2.
		waitFor("the licence", () -> Integer.valueOf(0).equals(value(device, "xprn.licensed")));
		assertEquals(XPressionServer.LICENSE_MESSAGE, value(device, "xprn.licensemessage"));
		assertEquals(1, device.getStatus());
		assertEquals(2, value(device, "AlarmStatus"));
	}

	@Test
	void anIdleDeviceAsksForTheVersionAndGoesOfflineWithoutXPression() throws Exception {
		// At least two version requests show that the device keeps asking while idle. Stopping the
		// server must then turn isOnline false.
		waitFor("a second version request", () -> server.getReceived().stream()
				.filter("/rpc/versioninfo"::equals).count() >= 2);
		assertTrue(device.isOnline());
		server.stop();
		waitFor("the device to go offline", () -> !device.isOnline());
	}

	@Test
	void aRefreshReplacesTheConnection() {
		CommandSender first = device.getCommandSender();
		device.refreshAll();
		// The old sender is checked at once, without waiting, so refreshAll must have closed it
		// before returning. The new one may connect later.
		assertFalse(first.isConnected(), "the old connection is closed");
		waitFor("the new connection", () -> device.getCommandSender().isConnected());
	}

	@Test
	void messageListenersHearEachMessage() {
		// The list is copy-on-write so that the waiting test can read it while messages are being
		// added.
		List<String> heard = new CopyOnWriteArrayList<String>();
		device.addMessageListener((slot, data) -> heard.add(slot + " " + new String(data, StandardCharsets.UTF_8)));
		command(device, "cmds.take", "takeid", 1);
		// Each message is heard as slot, a space and its UTF-8 text. The take must give both a
		// reply naming the execute path and an event message.
		waitFor("the take's reply and event", () -> heard.stream().anyMatch(m -> m.contains("/itembyid/1/execute"))
				&& heard.stream().anyMatch(m -> m.startsWith(device.getSlot() + " <event")));
	}

	@Test
	void givesItsPanelWidgetsAndIcons() throws Exception {
		String panel = new String(device.getExternalObject(2).getData(), StandardCharsets.UTF_8);
		assertTrue(panel.startsWith("<table>") && panel.contains("<param colspan=\"1\" fill=\"both\" oid=\"xprn.licensed\""));
		assertTrue(new String(device.getExternalObject(10).getData(), StandardCharsets.UTF_8).contains("<widgetdescriptors/>"));
		for (int icon : new int[] { 208, 212, 213, 214, 215, 216, 217, 241 }) {
			ExternalObject eo = device.getExternalObject(icon);
			// In every PNG file, bytes 1 to 3 spell PNG, right after the first signature byte.
			assertEquals("PNG", new String(eo.getData(), 1, 3, StandardCharsets.US_ASCII));
			assertTrue(eo.isShowStatus());
		}
	}
}
