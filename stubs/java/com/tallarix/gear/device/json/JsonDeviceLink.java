/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStruct;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.List;
import java.util.Map;

/**
 * Creates a device's params from the payload of its device description:
 * {"params": [{"oid": "...", "type": "int|float|string|struct", "fields": {...}, "value": ...}]}.
 */
public class JsonDeviceLink {

	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	@SuppressWarnings("unchecked")
	public void intDevice(Device device, Map<String, Object> payload) throws ParameterEncodingException {
		for (Map<String, Object> decl : (List<Map<String, Object>>) payload.get("params")) {
			ObjectID oid = OIDUtils.getFrom((String) decl.get("oid"));
			Object type = "struct".equals(decl.get("type")) ? decl.get("fields") : decl.get("type");
			Param<?> p = ParamStruct.create(device, oid, type);
			p.setPersistent(!"struct".equals(decl.get("type")));
			Object value = decl.get("value");
			if (value instanceof List<?>) {
				value = ((List<?>) value).toArray();
			}
			if (value != null) {
				p.setValue(device, value, Param.UpdateType.Init);
			}
			device.putParam(p);
		}
	}
}
