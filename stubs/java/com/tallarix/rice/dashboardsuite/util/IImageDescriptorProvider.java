/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IImageDescriptorProvider {
	ImageDescriptor getImageDescriptor(int size);
}
