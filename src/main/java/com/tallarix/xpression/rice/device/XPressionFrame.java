package com.tallarix.xpression.rice.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;

public class XPressionFrame extends GearFrame
{
  public XPressionFrame()
  {
    super(new ConnectionSettings(new String[][]
      {
        {"node-name", "XPression"}
      }
    ));
  }

  public String getPrimaryIdentifier()
  {
    return "com.tallarix.internal.xpression";
  }

  public String[] getSecondaryIdentifiers()
  {
    return null;
  }

  /**
   * This tells whether a device (XPression system) is physically detected by the system.
   * This differs from if we can connect to it or not. Always reports online.
   */
  public boolean isOnline()
  {
    return true;
  }
}
