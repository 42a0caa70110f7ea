/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.device;

/** An object a device hands DashBoard: a panel, an icon, a file. */
public class ExternalObject {

	private final int oid;
	private final String type;
	private final byte[] data;
	private boolean showStatus = false;

	public ExternalObject(int oid, String type, byte[] data) {
		this.oid = oid;
		this.type = type;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isShowStatus() {
		return showStatus;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
