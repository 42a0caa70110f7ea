/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device in a slot of a frame: its parameters, status and listeners. */
public abstract class Device {

	/** Ticks every device monitor. */
	protected static final DeviceMonitorPool dmp = new DeviceMonitorPool();

	private final int slot;
	private final GearFrame frame;
	private final ParamTable params = new ParamTable();
	private final CopyOnWriteArrayList<DeviceListener> listeners = new CopyOnWriteArrayList<DeviceListener>();
	private volatile boolean closed = false;
	private volatile boolean online = false;
	private volatile int alarmLevel = 0;
	private volatile String alarmMessage = "";

	public Device(int slot, GearFrame frame) {
		this.slot = slot;
		this.frame = frame;
	}

	public int getSlot() {
		return slot;
	}

	public String getLongName() {
		return frame.getName() + " slot " + slot;
	}

	public void close() {
		closed = true;
		for (DeviceListener l : listeners) {
			l.deviceClosed(this);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void setOnline(boolean online) {
		if (this.online != online) {
			this.online = online;
			notifyStatusChanged();
		}
	}

	public boolean isOnline() {
		return online;
	}

	/** 0 when all is well, 1 for a raised alarm, 2 when offline. */
	public int getStatus() {
		return online ? alarmLevel : 2;
	}

	public String getAlarmMessage() {
		return alarmMessage;
	}

	public void doInitDevice() {
		setDeviceInitialized(true);
		notifyDeviceChanged();
	}

	public void notifyStatusChanged() {
		for (DeviceListener l : listeners) {
			l.statusChanged(this);
		}
	}

	public void notifyDeviceChanged() {
		for (DeviceListener l : listeners) {
			l.deviceChanged(this);
		}
	}

	public void addDeviceListener(DeviceListener l) {
		listeners.add(l);
	}

	public Param<?> locateParam(int oid) {
		return params.get(new ObjectID(oid));
	}

	public Param<?> locateParam(String oid) {
		return params.get(OIDUtils.getFrom(oid));
	}

	public Param<?> getParam(ObjectID oid) {
		return params.get(oid);
	}

	public ParamTable getParams() {
		return params;
	}

	public boolean putParam(Param<?> p) {
		params.put(p);
		return true;
	}

	public void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException {
	}

	/** The entry for a command from DashBoard. */
	public boolean executeCommand(Command c) {
		return reallyExecuteCommand(c);
	}

	protected boolean reallyExecuteCommand(Command c) {
		return true;
	}

	public void updateAlarmStatus() {
		notifyStatusChanged();
	}

	public void setAlarmStatus(int level, String message) {
		alarmLevel = level;
		alarmMessage = message;
		notifyDeviceChanged();
	}

	public abstract String getPrimaryIdentifier();

	public abstract String[] getSecondaryIdentifiers();

	public abstract void initDevice();

	public abstract void connect(ConnectionSettings settings);

	public abstract void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

	public abstract void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException;

	public abstract boolean rebuildParameter(ObjectID paramID);

	public abstract ExternalObject getExternalObject(int oid) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
			throws ExternalObjectException;

	public abstract void reboot() throws IOException;

	public abstract void refreshAll();

	public abstract boolean isInitialized();

	public abstract void setDeviceInitialized(boolean value);

	public abstract IQueueThread getUpdateNotificationThread();

	public abstract void updateLicense(boolean licensed, String licenseFailMessage);
}
