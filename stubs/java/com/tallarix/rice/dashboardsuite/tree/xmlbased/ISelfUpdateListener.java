/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

public interface ISelfUpdateListener {
	void updateComplete(boolean success);

	void updateException(Exception ex);
}
