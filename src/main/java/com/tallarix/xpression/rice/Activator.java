package com.tallarix.xpression.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the XPression plug-in.
 */
public class Activator extends AbstractUIPlugin {
}
