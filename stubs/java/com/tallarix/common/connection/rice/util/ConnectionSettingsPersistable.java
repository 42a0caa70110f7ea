/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import org.eclipse.ui.IMemento;

/** Saves the persistent settings of a connection to a memento and reads them back. */
public class ConnectionSettingsPersistable {

	private ConnectionSettings settings;

	public ConnectionSettingsPersistable() {
		this(null);
	}

	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	public void saveState(IMemento memento) {
		for (String key : settings.getPersistentKeys()) {
			IMemento setting = memento.createChild("setting");
			setting.putString("key", key);
			setting.putString("value", settings.getPersistentSetting(key));
		}
	}

	public void restoreState(IMemento memento) {
		settings = new ConnectionSettings("MEMENTO");
		for (IMemento setting : memento.getChildren("setting")) {
			settings.setPersistentSetting(setting.getString("key"), setting.getString("value"));
		}
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}
}
