/*
 * Saves the XPression frame's state to a memento and restores it from the read-back XML. It then
 * checks that the saved connection comes back once with its settings, and that a saved param value
 * reaches the restored device.
 */
package com.tallarix.xpression.rice.tree;

import static com.tallarix.xpression.rice.XPressionTestSupport.connect;
import static com.tallarix.xpression.rice.XPressionTestSupport.deviceFor;
import static com.tallarix.xpression.rice.XPressionTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.gear.device.Device;
import com.tallarix.xpression.rice.XPressionTestSupport;
import com.tallarix.xpression.rice.device.XPressionDevice;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

import standin.XPressionServer;

class WorkspaceTest {

	@Test
	void savedConnectionsComeBackOnceWithTheirValues() throws Exception {
		XPressionTreeObject frame = XPressionTreeObject.getDefault();
		// The frame is shared, so devices left by earlier tests are closed first, and deviceFor
		// and the device count then see only this test's device.
		frame.getXPressionFrame().closeAllDevices();
		XPressionServer server = XPressionTestSupport.startServer();
		XPressionDevice saved = connect(server);

		XMLMemento memento = XMLMemento.createWriteRoot("element");
		frame.saveState(memento);
		IMemento param = memento.createChild("param");
		param.putString("type", "STRING");
		param.putString("oid", "xprn.functions.loadproject");
		param.putString("value", "/shows/late-news.xml");
		StringWriter out = new StringWriter();
		memento.save(out);
		// The memento is written to text and read back, so the restore works on the saved XML
		// rather than on the live object.
		XMLMemento read = XMLMemento.createReadRoot(new StringReader(out.toString()));

		frame.getXPressionFrame().closeAllDevices();
		// With its devices closed, createElement is expected to hand back the same frame and make
		// a new device from the saved settings.
		assertSame(frame, XPressionFrameFactory.getDefault().createElement(read));
		XPressionDevice restored = deviceFor(server);
		assertNotSame(saved, restored);
		assertEquals(String.valueOf(server.getPort()), restored.getConnectionSettings().getSetting("port"));
		assertEquals("XPression", restored.getConnectionSettings().getSetting("node-name"));

		// A second restore from the same memento must not add the connection again.
		XPressionFrameFactory.getDefault().createElement(read);
		int devices = 0;
		for (Device d : frame.getXPressionFrame().getDevices()) {
			devices++;
		}
		assertEquals(1, devices, "the same connection is not added twice");

		// restoreServerState reads the param child added above and sets loadproject on the
		// restored device.
		frame.restoreServerState(read);
		assertEquals("/shows/late-news.xml", value(restored, "xprn.functions.loadproject"));
		server.stop();
	}
}
