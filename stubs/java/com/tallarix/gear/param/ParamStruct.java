/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An array of structs. Each element's fields are params of their own at
 * OID.index.key, typed by the declared fields ("int", "float", "string", or a
 * map of fields for a nested struct array).
 */
public class ParamStruct extends Param<Map<String, Object>> {

	private final Map<String, Object> fields;

	public ParamStruct(String name, ObjectID oid, int access, Map<String, Object>[] value, Map<String, Object> fields) {
		super(name, oid, access, value, null);
		this.fields = fields;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> toSimpleObject(Object o) throws ParameterEncodingException {
		if (o instanceof Map<?, ?>) {
			return (Map<String, Object>) o;
		}
		throw new ParameterEncodingException("not a struct: " + o);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object>[] newArray(int length) {
		return new Map[length];
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void valueChanged(Device device) throws ParameterEncodingException {
		Map<String, Object>[] elements = getValue();
		ParamTable table = device.getParams();
		String prefix = getOid() + ".";
		List<Param<?>> stale = new ArrayList<Param<?>>();
		for (Param<?> p : table) {
			String rest = p.getOid().toString();
			if (rest.startsWith(prefix)) {
				rest = rest.substring(prefix.length());
				int dot = rest.indexOf('.');
				if (dot < 0 || Integer.parseInt(rest.substring(0, dot)) >= elements.length) {
					stale.add(p);
				}
			}
		}
		for (Param<?> p : stale) {
			table.delete(p);
		}
		for (int i = 0; i < elements.length; i++) {
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				ObjectID oid = new ObjectID(prefix + i + "." + field.getKey());
				Param<?> p = table.get(oid);
				if (p == null) {
					p = create(device, oid, field.getValue());
					table.put(p);
				}
				Object v = elements[i].get(field.getKey());
				if (v != null) {
					p.setValue(device, v, UpdateType.Report);
				}
			}
		}
	}

	/** Makes a param of a declared type: "int", "float", "string", or a map of fields for a struct array. */
	@SuppressWarnings("unchecked")
	public static Param<?> create(Device device, ObjectID oid, Object type) {
		if (type instanceof Map<?, ?>) {
			return new ParamStruct(oid.toString(), oid, 0, new Map[0], (Map<String, Object>) type);
		}
		switch (String.valueOf(type)) {
			case "int":
				return new ParamInt(device, oid.toString(), oid, 0, 2, 0, new Integer[] { 0 }, 0);
			case "float":
				return new ParamFloat(device, oid.toString(), oid, 0, 6, 0, new Float[] { 0f }, 3, new ConstraintFloatNull());
			default:
				return new ParamString(device, oid.toString(), oid, 0, 7, 0, new String[] { "" }, 0, 0, new ConstraintString());
		}
	}
}
