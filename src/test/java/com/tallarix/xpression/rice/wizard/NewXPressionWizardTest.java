/*
 * Fills in the new XPression wizard through its widgets and checks its error messages and whether
 * Finish is allowed. It then presses Finish and checks that an XPression frame, with a device
 * connected to the local server, is on DashBoard's tree. The wizard runs in a real SWT shell on
 * the default display.
 */
package com.tallarix.xpression.rice.wizard;

import static com.tallarix.xpression.rice.XPressionTestSupport.deviceFor;
import static com.tallarix.xpression.rice.XPressionTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.xpression.rice.XPressionTestSupport;
import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.tree.XPressionDeviceWrapper;
import com.tallarix.xpression.rice.tree.XPressionTreeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import standin.XPressionServer;

class NewXPressionWizardTest {

	/** A wizard dialog whose Finish button a test can press. */
	static class Dialog extends WizardDialog {
		Dialog(Shell shell, IWizard wizard) {
			super(shell, wizard);
		}

		/**
		 * WizardDialog keeps finishPressed protected, so this subclass exposes it to the test.
		 */
		void pressFinish() {
			finishPressed();
		}
	}

	@Test
	void checksTheFieldsAndFinishAddsAConnectedXPressionFrame() throws Exception {
		XPressionServer server = XPressionTestSupport.startServer();
		Shell shell = new Shell(Display.getDefault());
		NewXPressionWizard wizard = new NewXPressionWizard();
		wizard.init(null, StructuredSelection.EMPTY);
		Dialog dialog = new Dialog(shell, wizard);
		// create builds the page's controls, which the field lookup below needs.
		dialog.create();
		NewXPressionWizardPage page = (NewXPressionWizardPage) wizard.getPages()[0];
		List<Control> fields = new ArrayList<Control>();
		// The page's Text and Combo children are collected in their order on the page, taken here
		// as address, name and port.
		for (Control c : ((Composite) page.getControl()).getChildren()) {
			if (c instanceof Text || c instanceof Combo) {
				fields.add(c);
			}
		}
		Text address = (Text) fields.get(0);
		Text name = (Text) fields.get(1);
		Combo port = (Combo) fields.get(2);

		assertFalse(wizard.canFinish(), "no address yet");
		// A port with a letter is refused with an error. A real port is set before the bad
		// address, so the next message comes from the address check alone.
		port.setText("80x0");
		assertEquals("Invalid frame port number.", page.getErrorMessage());
		port.setText(String.valueOf(server.getPort()));
		address.setText("a..b");
		assertEquals("Invalid host name or IP address.", page.getErrorMessage());
		address.setText("127.0.0.1");
		assertNull(page.getErrorMessage());
		name.setText("");
		assertFalse(wizard.canFinish(), "no name");
		name.setText("Studio A");
		assertTrue(wizard.canFinish());

		dialog.pressFinish();

		// Finish is expected to put the shared frame on the product tree's root.
		XPressionTreeObject frame = XPressionTreeObject.getDefault();
		assertTrue(Arrays.asList(Activator.getDefault().getProductTreeManager().getProductTreeRoot().getChildren())
				.contains(frame));
		assertEquals("XPression", frame.getCategory());
		XPressionDevice device = deviceFor(server);
		assertEquals("127.0.0.1", device.getConnectionSettings().getSetting("address"));
		assertEquals("Studio A", device.getConnectionSettings().getSetting("node-name"));
		XPressionDeviceWrapper node = null;
		for (TreeObject child : frame.getChildren()) {
			// The frame's node for this device is found by identity with the device.
			if (child instanceof XPressionDeviceWrapper && ((XPressionDeviceWrapper) child).getDevice() == device) {
				node = (XPressionDeviceWrapper) child;
			}
		}
		// The tree node and the device must share one settings object, not copies of it.
		assertSame(device.getConnectionSettings(), node.getConnectionSettings());
		// The connection is made in the background, so the test waits for the sender to connect
		// and for the server to get a version request.
		waitFor("the device to connect", () -> device.getCommandSender().isConnected()
				&& server.getReceived().contains("/rpc/versioninfo"));
		server.stop();
	}
}
