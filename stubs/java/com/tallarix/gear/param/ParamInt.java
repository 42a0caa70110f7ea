/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamInt extends Param<Integer> {

	public ParamInt(Device device, String name, ObjectID oid, int access, int type, int widget, Integer[] value,
			int precision, ConstraintNumber constraint) {
		super(name, oid, access, value, constraint);
	}

	public ParamInt(Device device, String name, ObjectID oid, int access, int type, int widget, Integer[] value,
			int precision) {
		this(device, name, oid, access, type, widget, value, precision, new ConstraintIntNull());
	}

	public int getValue(int index) {
		return getValue()[index];
	}

	@Override
	public Integer toSimpleObject(Object o) throws ParameterEncodingException {
		try {
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			throw new ParameterEncodingException("not an integer: " + o);
		}
	}

	@Override
	protected Integer[] newArray(int length) {
		return new Integer[length];
	}
}
