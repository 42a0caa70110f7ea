/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;

/** A frame whose children are a node for each of its devices. */
public class DefaultFrameWrapper extends FrameWrapper {

	private final GearFrame frame;
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	private final Map<Device, TreeObject> deviceNodes = new ConcurrentHashMap<Device, TreeObject>();
	protected final SelfUpdatingXMLTreeHelper xmlHelper;

	public DefaultFrameWrapper(GearFrame frame, boolean suppressStatus) {
		this.frame = frame;
		this.xmlHelper = createXMLHelper();
	}

	@Override
	public GearFrame getFrame() {
		return frame;
	}

	public Map<String, Object> getCache() {
		return cache;
	}

	protected SelfUpdatingXMLTreeHelper createXMLHelper() {
		return null;
	}

	protected ICustomDeviceNodeFactory getDeviceNodeFactory(Device device) throws CoreException {
		return (frameWrapper, d) -> new DefaultDeviceWrapper(frameWrapper, d);
	}

	@Override
	public TreeObject[] getChildren() {
		for (Device d : frame.getDevices()) {
			if (!deviceNodes.containsKey(d)) {
				try {
					IDeviceWrapper node = getDeviceNodeFactory(d).getTreeObject(this, d);
					deviceNodes.put(d, (TreeObject) node);
					addChild((TreeObject) node);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		return super.getChildren();
	}

	public void fireChange(TreeObject changed) {
	}

	public void fireClosed(TreeObject closed) {
	}
}
