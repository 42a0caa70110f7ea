/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** A frame's devices by slot. */
public class DeviceTable implements Iterable<Device> {

	private final Map<Integer, Device> devices = new ConcurrentSkipListMap<Integer, Device>();

	public Device get(int slot) {
		return devices.get(slot);
	}

	void put(Device d) {
		devices.put(d.getSlot(), d);
	}

	void clear() {
		devices.clear();
	}

	@Override
	public Iterator<Device> iterator() {
		return devices.values().iterator();
	}
}
