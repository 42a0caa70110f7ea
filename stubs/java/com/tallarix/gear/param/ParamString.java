/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamString extends Param<String> {

	public ParamString(Device device, String name, ObjectID oid, int access, int type, int widget, String[] value,
			int maxLength, int flags, ConstraintString constraint) {
		super(name, oid, access, value, constraint);
	}

	@Override
	public String toSimpleObject(Object o) {
		return o == null ? "" : o.toString();
	}

	@Override
	protected String[] newArray(int length) {
		return new String[length];
	}
}
