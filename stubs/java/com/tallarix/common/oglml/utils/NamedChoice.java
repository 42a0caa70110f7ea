/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.common.oglml.utils;

public class NamedChoice {

	private final int value;
	private final String name;

	public NamedChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}
}
