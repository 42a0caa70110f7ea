/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device;

public interface DeviceListener {
	void statusChanged(Device device);

	void deviceClosed(Device device);

	void deviceChanged(Device device);
}
