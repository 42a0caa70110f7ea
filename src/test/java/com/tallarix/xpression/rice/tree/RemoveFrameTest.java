/*
 * Checks that DashBoardLauncher.remove takes the XPression frame off DashBoard's product tree,
 * closes the device that XPressionTestSupport connected, and leaves the frame with no devices.
 */
package com.tallarix.xpression.rice.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.xpression.rice.XPressionTestSupport;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import standin.DashBoardLauncher;

class RemoveFrameTest extends XPressionTestSupport {

	@Test
	void removeClosesTheDevicesAndTakesTheFrameOffTheTree() {
		TreeParent root = Activator.getDefault().getProductTreeManager().getProductTreeRoot();
		XPressionTreeObject frame = XPressionTreeObject.getDefault();
		// The frame is put on the tree first, so that its removal can be seen.
		root.addChild(frame);

		DashBoardLauncher.remove();

		assertFalse(Arrays.asList(root.getChildren()).contains(frame));
		assertTrue(device.isClosed());
		assertFalse(frame.getXPressionFrame().getDevices().iterator().hasNext(), "the frame has no devices");
	}
}
