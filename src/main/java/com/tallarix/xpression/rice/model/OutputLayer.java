package com.tallarix.xpression.rice.model;

public class OutputLayer {

  private int layer;
  private String sceneName;
  private int takeid;

  /**
   * Constructor for an OutputLayer item.
   *
   * @param l   The layer number - negative numbers can be used.
   * @param s   The scene name.
   * @param t   The takeId of the scene currently on this layer.
   *
   */
  public OutputLayer(int l, String s, int t) {
    this.setLayer(l);
    this.setSceneName(s);
    this.setTakeid(t);
  }

  public String getSceneName() {
    return sceneName;
  }

  public void setSceneName(String sceneName) {
    this.sceneName = sceneName;
  }

  public int getTakeid() {
    return takeid;
  }

  public void setTakeid(int takeid) {
    this.takeid = takeid;
  }

  public int getLayer() {
    return layer;
  }

  public void setLayer(int layer) {
    this.layer = layer;
  }
}
