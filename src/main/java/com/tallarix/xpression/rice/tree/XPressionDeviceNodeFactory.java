/*
 * Chooses the tree wrapper that represents a device in the tree. Saveable devices are checked
 * first, then XPression devices, and every other device gets the default wrapper.
 */
package com.tallarix.xpression.rice.tree;

import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.FileDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.ICustomDeviceNodeFactory;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.xpression.rice.device.XPressionDevice;

public class XPressionDeviceNodeFactory implements ICustomDeviceNodeFactory{
	@Override
	public IDeviceWrapper getTreeObject(FrameWrapper frame, Device device) {
		// The order of the checks matters: a device that is both saveable and an XPressionDevice
		// gets a FileDeviceWrapper, never an XPressionDeviceWrapper.
		if (device instanceof ISaveableDevice)
		{
			return new FileDeviceWrapper(frame, device);
		}
		if (device instanceof XPressionDevice)
		{
			return new XPressionDeviceWrapper(frame, device);
		}
		else
		{
			return new DefaultDeviceWrapper(frame, device);
		}
	}

}
