/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class Activator {

	private static final Activator DEFAULT = new Activator();
	private final ProductTreeManager productTreeManager = new ProductTreeManager();

	public static Activator getDefault() {
		return DEFAULT;
	}

	public ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}

	/** Holds the root of DashBoard's product tree. */
	public static class ProductTreeManager {

		private final TreeParent root = new TreeParent();

		public TreeParent getProductTreeRoot() {
			return root;
		}
	}
}
