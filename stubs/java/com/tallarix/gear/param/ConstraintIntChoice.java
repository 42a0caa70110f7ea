/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.common.oglml.utils.NamedChoice;

public class ConstraintIntChoice extends ConstraintNumber {

	private final NamedChoice[] choices;

	public ConstraintIntChoice(NamedChoice[] choices) {
		this.choices = choices;
	}
}
