package com.tallarix.xpression.rice.model;

/**
 * Interface for a manager of instances of the {@link IXPression} class.
 */
public interface IXpressionManager {
    /**
     * Returns an XPression instance that handles the XPression application with the specified name and ID.
     *
     * @param xpressionName		The name of the XPression application.
     * @param xpressionID		The ID of the XPression application.
     * @return An IXPression instance that handles the XPression application.
     */
    public IXPression getXPression(String xpressionName, String xpressionID);
}
