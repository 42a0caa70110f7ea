/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/** A frame in the product tree. */
public abstract class FrameWrapper extends TreeParent {

	public abstract GearFrame getFrame();
}
