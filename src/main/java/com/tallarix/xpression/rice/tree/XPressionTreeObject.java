package com.tallarix.xpression.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.gear.rice.tree.ICustomDeviceNodeFactory;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLXPressionTreeHelper;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;
import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.device.XPressionFrame;
import com.tallarix.xpression.rice.Activator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * A TreeObject representation of an XPressionFrame
 * 
 * This class wraps an XPressionFrame and provide a GUI representation of the
 * frame in the tree viewer. In order to persist the XPressionFrame data we must
 * save a memento of the XPressionTreeObject.
 */
public class XPressionTreeObject extends DefaultFrameWrapper implements
		IImageDescriptorProvider, IPersistableElement, IRemovableTreeObject, IRemovableTreeObjectContanier {

	private XPressionFrame xpFrame;
	private static XPressionTreeObject single;
	
	/**
	 * Returns the singular instance of this class, creating it if it does
	 * not exist yet.
	 * 
	 * @return the singular instance
	 */
	public static XPressionTreeObject getDefault()
	{
		if (single == null)
			single = new XPressionTreeObject();
		
		return single;
	}

	/**
	 * Creates an XPressionTreeObject with an XPressionFrame
	 */
	public XPressionTreeObject() {
		super(new XPressionFrame(),false);
		xpFrame = (XPressionFrame)getFrame();
	}
	
	/**
	 * Used to determine if error messages about this frame should be 
	 * suppressed.
	 * @return true if error messages should be suppressed
	 */
	@Override
	public boolean isStatusSuppressed()
	{
		return false;
	}
	
	public XPressionFrame getXPressionFrame()
	{
		return xpFrame;
	}	
	
	/**
	 * This method adds an XPression device to the frame. On instantiation of
	 * the XPressionDevice, the object handles adding itself to the frame.
	 * 
	 * This method assures there is an available slot on the frame and then
	 * creates the XPressionDevice. 
	 * 
	 * @param connSettings the connection settings of the device to add
	 */
	public void addXPression(ConnectionSettings connSettings)
	{
		String slot = connSettings.getSetting("slot");
		if (slot == null) 
			slot = "1";
		XPressionDevice d;
		
		// Find the next available slot.
		DeviceTable dt = xpFrame.getDevices();	
		int slotNum = Integer.parseInt(slot);
		do {
			d = (XPressionDevice)dt.get(slotNum);
			if (d == null) {
				new XPressionDevice(slotNum, xpFrame, connSettings);
				break;
			} 				
			// Based on the node-id already being present, we are probably just 
			// reloading.
			else if (d.getPrimaryIdentifier().equals(connSettings.getSetting("node-id")))
				break;
			slotNum++;
		} while (true);
		return;
	}
	
	/**
	 * This function returns the display name used in the GUI, which is the
	 * name of the frame.
	 */
	public String getDisplayName() {
		return xpFrame.getName();
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		return Activator.imageDescriptorFromPlugin("com.tallarix.xpression.rice", "icons/xpression_16.png");
	}

	/**
	 * Closes all devices of the frame.
	 */
	public void close() {
		xpFrame.closeAllDevices();
		fireClosed(this);
	}
	
	protected ICustomDeviceNodeFactory getDeviceNodeFactory(Device device) throws CoreException{
	    return new XPressionDeviceNodeFactory();
	}
	
	
	@Override
	protected SelfUpdatingXMLTreeHelper createXMLHelper()
	{
		return new SelfUpdatingXMLXPressionTreeHelper(this, this, new ISelfUpdateListener(){
			@Override
			public void updateComplete(boolean success) {
				fireChange(XPressionTreeObject.this);
			}

			@Override
			public void updateException(Exception ex) {}	
		},10000,this.getCache());
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	@Override
	public String getCategory() {
		return "XPression";
	}

	@Override
	public void restoreServerState(IMemento memento) {
		IMemento params[] = memento.getChildren("param");
		Map<String,Object> restored = new LinkedHashMap<String, Object>();
		for (IMemento m : params)
		{
			String type = m.getString("type");
			switch (type)
			{
				case "STRING":
					restored.put(m.getString("oid"),m.getString("value"));
					break;
				case "INTEGER":
					restored.put(m.getString("oid"),m.getInteger("value"));
					break;
				case "FLOAT":
					restored.put(m.getString("oid"),m.getFloat("value"));
					break;
			}
		}
		
		Device d = xpFrame.getDevices().get(1);
		if (d instanceof XPressionDevice)
		{
			try {
				((XPressionDevice)d).restorePersistentValues(restored);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void saveState(IMemento memento) {
		if (xpFrame == null || xpFrame.getDevices() == null) return;
		
		DeviceTable dt = xpFrame.getDevices();

		for (Device dev : dt)
		{
			if (dev instanceof XPressionDevice)
			{
				ConnectionSettings cs = ((XPressionDevice)dev).getConnectionSettings();
				if (cs != null)
				{
					ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(cs);
					csp.saveState(memento.createChild("xpression").createChild("connectionSettings"));
				}
			}
		}		
		
	}

	@Override
	public String getFactoryId() {
		return XPressionFrameFactory.ID;
	}
	@Override
	public TreeObject[] getRemoveableTreeObjects() {
		return TreeObjectUtils.getRemoveableTreeObjects(this);
	}
}
