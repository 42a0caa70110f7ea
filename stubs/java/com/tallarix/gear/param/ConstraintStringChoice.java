/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

public class ConstraintStringChoice extends ConstraintString {

	private final String[] choices;

	public ConstraintStringChoice(String[] choices) {
		this.choices = choices;
	}
}
