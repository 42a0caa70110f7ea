/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device.monitor;

public interface IMonitoredDevice {
	boolean tickOnline();

	boolean serviceDevice();
}
