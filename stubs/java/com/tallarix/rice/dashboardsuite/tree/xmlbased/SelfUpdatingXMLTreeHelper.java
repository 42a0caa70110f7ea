/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.Map;

/** Keeps a sub-tree of a node up to date from the XML its server describes. */
public class SelfUpdatingXMLTreeHelper {

	protected final TreeParent parent;
	protected final ISelfUpdateListener listener;
	protected final int interval;
	protected final Map<String, Object> cache;

	public SelfUpdatingXMLTreeHelper(TreeParent parent, ISelfUpdateListener listener, int interval,
			Map<String, Object> cache) {
		this.parent = parent;
		this.listener = listener;
		this.interval = interval;
		this.cache = cache;
	}

	protected TreeObject createTreeObjectFromSettings(ConnectionSettings settings) {
		return null;
	}
}
