/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/** A node for an openGear device found below another node. */
public class OGLMLSubTreeObject extends TreeObject {

	private final ConnectionSettings settings;

	public OGLMLSubTreeObject(TreeParent parent, ConnectionSettings settings) {
		this.settings = settings;
	}
}
