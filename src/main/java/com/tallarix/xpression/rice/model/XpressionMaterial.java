/*
 * Keeps a material's guid, ids, flags and name exactly as passed, all set once by the constructor.
 * Only the name can be read from outside the class.
 */
package com.tallarix.xpression.rice.model;

public class XpressionMaterial {

  private String guid;
  private int id;
  private int locked;
  private int visible;
  private int folderid;
  private String name;

  /**
   * Constructor for a material of the open project.
   */
  public XpressionMaterial(String guid, int id, int locked, int visible, int folderid, String name) {
    this.guid = guid;
    this.id = id;
    this.locked = locked;
    this.visible = visible;
    this.folderid = folderid;
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
