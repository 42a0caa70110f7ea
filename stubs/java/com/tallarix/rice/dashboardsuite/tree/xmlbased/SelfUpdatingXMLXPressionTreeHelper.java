/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.Map;

public class SelfUpdatingXMLXPressionTreeHelper extends SelfUpdatingXMLTreeHelper {

	protected final TreeObject owner;

	public SelfUpdatingXMLXPressionTreeHelper(TreeParent parent, TreeObject owner, ISelfUpdateListener listener,
			int interval, Map<String, Object> cache) {
		super(parent, listener, interval, cache);
		this.owner = owner;
	}
}
