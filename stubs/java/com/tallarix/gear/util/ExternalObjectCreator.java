/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator {

	private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return DEFAULT;
	}

	/** Reads the resource into an external object. */
	public ExternalObject createExternalObject(int oid, String type, URL resource) throws IOException {
		if (resource == null) {
			throw new IOException("no resource for external object " + oid);
		}
		try (InputStream in = resource.openStream()) {
			return new ExternalObject(oid, type, in.readAllBytes());
		}
	}

	public void setShowStatus(ExternalObject eo, boolean show) {
		eo.setShowStatus(show);
	}
}
