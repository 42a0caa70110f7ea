/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

/** A device parameter: an id and an array of values. */
public abstract class Param<T> {

	public enum UpdateType { Init, SetResponse, Report }

	private final String name;
	private final ObjectID oid;
	private final int access;
	private T[] value;
	private Constraint constraint;
	private boolean persistent = false;

	protected Param(String name, ObjectID oid, int access, T[] value, Constraint constraint) {
		this.name = name;
		this.oid = oid;
		this.access = access;
		this.value = value;
		this.constraint = constraint;
	}

	public ObjectID getOid() {
		return oid;
	}

	public T[] getValue() {
		return value;
	}

	/** Sets the whole value: one element, or an array of them. */
	public void setValue(Device device, Object newValue, UpdateType type) throws ParameterEncodingException {
		Object[] in = newValue instanceof Object[] ? (Object[]) newValue : new Object[] { newValue };
		T[] out = newArray(in.length);
		for (int i = 0; i < in.length; i++) {
			out[i] = toSimpleObject(in[i]);
		}
		value = out;
		valueChanged(device);
	}

	/** Sets the element at index. */
	public void setValue(Device device, Object newValue, int index, UpdateType type) throws ParameterEncodingException {
		Object element = newValue instanceof Object[] ? ((Object[]) newValue)[0] : newValue;
		T[] out = newArray(Math.max(index + 1, value == null ? 0 : value.length));
		if (value != null) {
			System.arraycopy(value, 0, out, 0, value.length);
		}
		out[index] = toSimpleObject(element);
		value = out;
		valueChanged(device);
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public void replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		if (constraint == oldConstraint) {
			constraint = newConstraint;
		}
	}

	/** Whether the device declared this param as one whose value is saved with the workspace. */
	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/** Converts a value to this param's element type. */
	public abstract T toSimpleObject(Object o) throws ParameterEncodingException;

	protected abstract T[] newArray(int length);

	protected void valueChanged(Device device) throws ParameterEncodingException {
	}
}
