/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeParent extends TreeObject {

	private final List<TreeObject> children = new CopyOnWriteArrayList<TreeObject>();

	public void addChild(TreeObject child) {
		if (child != null && !children.contains(child)) {
			children.add(child);
		}
	}

	public void removeChild(TreeObject child) {
		children.remove(child);
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[0]);
	}
}
