/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;

public interface IDeviceWrapper {
	Device getDevice();
}
