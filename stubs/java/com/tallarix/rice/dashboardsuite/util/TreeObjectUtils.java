/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.ArrayList;
import java.util.List;

public class TreeObjectUtils {

	/** The children of a node that may be removed. */
	public static TreeObject[] getRemoveableTreeObjects(TreeParent parent) {
		List<TreeObject> removable = new ArrayList<TreeObject>();
		for (TreeObject child : parent.getChildren()) {
			if (child instanceof IRemovableTreeObject && ((IRemovableTreeObject) child).isRemoveEnabled()) {
				removable.add(child);
			}
		}
		return removable.toArray(new TreeObject[0]);
	}
}
