/*
 * Holds a pair of float coordinates, set once by the constructor and read through two getters.
 */
package com.tallarix.xpression.rice.model;

public class Vector2D {

  private float x;
  private float y;

  public Vector2D(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }
}
