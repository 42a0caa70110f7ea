/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConnectionSettings {

	private final String source;
	private final Map<String, String> persistent = new LinkedHashMap<String, String>();
	private final Map<String, String> temporary = new LinkedHashMap<String, String>();

	public ConnectionSettings(String source) {
		this.source = source;
	}

	public ConnectionSettings(String[][] pairs) {
		this("DEFAULT");
		for (String[] pair : pairs) {
			persistent.put(pair[0], pair[1]);
		}
	}

	/** A persistent setting, or else a temporary one. */
	public synchronized String getSetting(String key) {
		String value = persistent.get(key);
		return value != null ? value : temporary.get(key);
	}

	public synchronized String getPersistentSetting(String key) {
		return persistent.get(key);
	}

	public synchronized void setPersistentSetting(String key, String value) {
		persistent.put(key, value);
	}

	public synchronized void setTemporarySetting(String key, String value) {
		temporary.put(key, value);
	}

	public synchronized boolean hasSetting(String key) {
		return persistent.containsKey(key) || temporary.containsKey(key);
	}

	public synchronized Set<String> getPersistentKeys() {
		return new java.util.LinkedHashSet<String>(persistent.keySet());
	}
}
