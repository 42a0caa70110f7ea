/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamFloat extends Param<Float> {

	public ParamFloat(Device device, String name, ObjectID oid, int access, int type, int widget, Float[] value,
			int precision, ConstraintNumber constraint) {
		super(name, oid, access, value, constraint);
	}

	@Override
	public Float toSimpleObject(Object o) throws ParameterEncodingException {
		try {
			return o instanceof Number ? ((Number) o).floatValue() : Float.parseFloat(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			throw new ParameterEncodingException("not a number: " + o);
		}
	}

	@Override
	protected Float[] newArray(int length) {
		return new Float[length];
	}
}
