/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device.monitor;

import com.tallarix.gear.device.Device;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Ticks each monitored device once a second until the device is closed. */
public class DeviceMonitorPool {

	private final CopyOnWriteArrayList<DeviceMonitor> monitors = new CopyOnWriteArrayList<DeviceMonitor>();
	private ScheduledExecutorService ticker;

	public synchronized void addDevice(DeviceMonitor monitor) {
		monitors.add(monitor);
		if (ticker == null) {
			ticker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "DeviceMonitorPool");
				t.setDaemon(true);
				return t;
			});
			ticker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
		}
	}

	private void tick() {
		for (DeviceMonitor m : monitors) {
			IMonitoredDevice d = m.getDevice();
			if (d instanceof Device && ((Device) d).isClosed()) {
				monitors.remove(m);
			} else {
				try {
					d.tickOnline();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
