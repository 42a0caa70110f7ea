/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObject {
	boolean isRemoveEnabled();

	/** Called by Remove before the node leaves the tree. */
	void close();
}
