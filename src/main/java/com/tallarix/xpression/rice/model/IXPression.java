package com.tallarix.xpression.rice.model;

/**
 * Interface that represents the XPression Application.
 */
public interface IXPression {
    /** The prefix for the IDs. */
    public static final String ID_PREFIX = "com.tallarix.xpression.";

    /**
     * Returns true if this connection is closed.
     *
     * @return true if this connection is closed.
     */
    public boolean isClosed();
}
