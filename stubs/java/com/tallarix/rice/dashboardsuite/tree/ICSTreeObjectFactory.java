/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface ICSTreeObjectFactory {
	TreeObject getTreeObject(ConnectionSettings connSettings);
}
