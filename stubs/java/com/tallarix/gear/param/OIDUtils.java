/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

public class OIDUtils {

	public static ObjectID getFrom(String oid) {
		if (oid.matches("0[xX][0-9a-fA-F]+")) {
			return new ObjectID(Integer.parseInt(oid.substring(2), 16));
		}
		return new ObjectID(oid);
	}
}
