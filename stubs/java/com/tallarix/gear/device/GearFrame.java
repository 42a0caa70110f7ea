/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

public class GearFrame {

	private final ConnectionSettings settings;
	private final DeviceTable devices = new DeviceTable();

	public GearFrame(ConnectionSettings settings) {
		this.settings = settings;
	}

	public void addDevice(Device d) {
		devices.put(d);
	}

	public DeviceTable getDevices() {
		return devices;
	}

	public void closeAllDevices() {
		for (Device d : devices) {
			d.close();
		}
		devices.clear();
	}

	public String getName() {
		return settings.getSetting("node-name");
	}
}
