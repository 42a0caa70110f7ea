package com.tallarix.xpression.rice.model;

public class Scene {

  private int sceneid;
  private int uid;
  private String name;
  private int width;
  private int height;

  /**
   * Constructor for a Scene of the open project.
   *
   * @param sceneid The scene's position in the project's scene list.
   * @param uid     The scene's id in XPression.
   * @param name    The scene's name.
   * @param width   The scene's width.
   * @param height  The scene's height.
   */
  public Scene(int sceneid, int uid, String name, int width, int height) {
    this.sceneid = sceneid;
    this.uid = uid;
    this.name = name;
    this.width = width;
    this.height = height;
  }

  public String getName() {
    return name;
  }

  public int getUid() {
    return uid;
  }

  public int getSceneid() {
    return sceneid;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
