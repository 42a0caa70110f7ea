package com.tallarix.xpression.rice.model;

import com.tallarix.common.oglml.IMustBeClosed;

/**
 * Singleton pattern for a manager of instances of the {@link IXPression} class.
 * Calls are delegated to the default manager.
 */
public class XPressionManager implements IXpressionManager {
    /** The single instance of this class.  */
    private static IXpressionManager single;

    /**
     * Returns the manager.
     * @return The manager or null if not set.
     */
    public static IXpressionManager getDefault() {
        return single;
    }

    /**
     * Sets the instance of the manager.  Must be set for getXPression to work.
     * The previous manager is closed by this method if it must be closed.
     * @param manager The manager to set.
     */
    public static void setDefault(IXpressionManager manager) {
        if (manager != single) {
            IXpressionManager old = single;
            single = manager;
            if (old != null && old instanceof IMustBeClosed) {
                ((IMustBeClosed) old).close();
            }
        }
    }

    /** Only subclasses can create instances. */
    protected XPressionManager() {
        super();
    }

    @Override
    public IXPression getXPression(String xpressionName, String xpressionID) {
        IXpressionManager single = getDefault();
        if (single == null) return null;
        return single.getXPression(xpressionName,xpressionID);
    }

}
