/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

/** A parameter's id: a number (shown as 0xFF16) or a dotted string. */
public class ObjectID {

	private final String strOID;

	public ObjectID(int oid) {
		this.strOID = String.format("0x%04X", oid);
	}

	public ObjectID(String oid) {
		this.strOID = oid;
	}

	public String getStrOID() {
		return strOID;
	}

	@Override
	public String toString() {
		return strOID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectID && strOID.equals(((ObjectID) o).strOID);
	}

	@Override
	public int hashCode() {
		return strOID.hashCode();
	}
}
