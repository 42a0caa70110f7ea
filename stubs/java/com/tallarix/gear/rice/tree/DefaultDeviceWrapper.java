/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A device in the product tree. */
public class DefaultDeviceWrapper extends TreeParent implements IDeviceWrapper {

	private final Device device;
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	protected final SelfUpdatingXMLTreeHelper xmlHelper;

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		this.device = device;
		this.xmlHelper = initXMLHelper();
	}

	protected SelfUpdatingXMLTreeHelper initXMLHelper() {
		return null;
	}

	public Map<String, Object> getCache() {
		return cache;
	}

	@Override
	public Device getDevice() {
		return device;
	}

	public ConnectionSettings getConnectionSettings() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return device.getLongName();
	}
}
