/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DashboardSettings {

	private static final FrameConnectionManager MANAGER = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager() {
		return MANAGER;
	}

	/** The devices DashBoard is connected to. */
	public static class FrameConnectionManager {

		private final Set<Device> devices = new CopyOnWriteArraySet<Device>();

		public void registerDevice(Device d) {
			devices.add(d);
		}

		public void unregisterDevice(Device d) {
			devices.remove(d);
		}
	}
}
