/*
 * Represents an XPression device in the tree, using a self-updating XML helper that builds child
 * nodes from connection settings. Entries whose equipment type is "opengear-oglml" become OGLML
 * sub-tree objects, and connection settings are read from the XPressionDevice itself when the
 * wrapped device is one.
 */
package com.tallarix.xpression.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.OGLMLSubTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLXPressionTreeHelper;
import com.tallarix.xpression.rice.device.XPressionDevice;

public class XPressionDeviceWrapper extends DefaultDeviceWrapper {

	public XPressionDeviceWrapper(TreeParent parent, Device theDevice) {
		super(parent, theDevice);
	}

	@Override
	protected SelfUpdatingXMLTreeHelper initXMLHelper()
	{
		// The listener's callbacks are empty, so update results and exceptions are not reported
		// from here.
		return new SelfUpdatingXMLXPressionTreeHelper(this, this, new ISelfUpdateListener(){
			@Override
			public void updateComplete(boolean success) {
			}

			@Override
			public void updateException(Exception ex) {}	
		},10000,this.getCache())
		{
			@Override
			protected TreeObject createTreeObjectFromSettings(
					ConnectionSettings settings) {
				// Null settings produce no child node.
				if (settings == null) return null;
				
				String equipType = settings.getSetting("equipmentType");
				
				// Only an exact "opengear-oglml" match is handled here; any other or missing type
				// falls through to the helper's default handling.
				if (equipType != null && "opengear-oglml".equals(equipType))
				{
					return new OGLMLSubTreeObject(XPressionDeviceWrapper.this,settings);
				}
				return super.createTreeObjectFromSettings(settings);
			}
		};
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		Device d = getDevice();
		if (d instanceof XPressionDevice)
		{
			return ((XPressionDevice)d).getConnectionSettings(); 
		}
		// Used when the wrapped device is not an XPressionDevice.
		return super.getConnectionSettings();
	}
}
