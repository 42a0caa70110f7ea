/*
 * Turns connection settings into the XPression tree object, both for new connections and when
 * restoring from an Eclipse memento. Each set of settings is added through addXPression to the
 * object returned by XPressionTreeObject.getDefault, and that same object is handed back.
 */
package com.tallarix.xpression.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class XPressionFrameFactory implements ICSTreeObjectFactory, IElementFactory {
	public final static String ID = "com.tallarix.xpression.rice.tree.XPressionFrameFactory";
	private static XPressionFrameFactory single = null;
	
	/**
	 * Returns the default instance of XPressionFrameFactory, creating it on first use.
	 * 
	 * @return The default instance.
	 */
	public static XPressionFrameFactory getDefault()
	{
		if (single == null)
			single = new XPressionFrameFactory();
		
		return single;
	}
	
	@Override
	public TreeObject getTreeObject(ConnectionSettings connSettings) {
		XPressionTreeObject xpFrame = XPressionTreeObject.getDefault();
		
		xpFrame.addXPression(connSettings);

		return xpFrame;
	}

	@Override
	public IAdaptable createElement(IMemento memento) {
		// Stays null, and null is returned, when the memento has no "xpression" children.
		TreeObject retObject = null;
		for (IMemento child : memento.getChildren("xpression"))
		{
			ConnectionSettingsPersistable csp =new ConnectionSettingsPersistable();
			csp.restoreState(child.getChild("connectionSettings"));
			// Each child's settings are added in turn, and the result is the one from the last
			// child; with three children, addXPression runs three times.
			retObject = getTreeObject(csp.getConnectionSettings());
		}
		return retObject;
	}
}
