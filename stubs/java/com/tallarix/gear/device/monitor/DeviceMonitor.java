/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device.monitor;

public class DeviceMonitor {

	private final IMonitoredDevice device;

	public DeviceMonitor(IMonitoredDevice device) {
		this.device = device;
	}

	IMonitoredDevice getDevice() {
		return device;
	}
}
