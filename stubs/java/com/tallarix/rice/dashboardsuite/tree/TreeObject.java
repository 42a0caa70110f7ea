/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/** A node of DashBoard's product tree. */
public class TreeObject implements IAdaptable {

	public String getDisplayName() {
		return getClass().getSimpleName();
	}

	public boolean isStatusSuppressed() {
		return false;
	}

	public String getCategory() {
		return "";
	}

	/** Puts values saved with the workspace back on the server this node stands for. */
	public void restoreServerState(IMemento memento) {
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}
}
