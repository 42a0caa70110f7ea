/*
 * Holds three float coordinates that are set once by the constructor and only read back through
 * getters, so a value never changes.
 */
package com.tallarix.xpression.rice.model;

public class Vector3D {

  private float x;
  private float y;
  private float z;

  public Vector3D(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public float getZ() {
    return z;
  }
}
