package com.tallarix.xpression.rice.model;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The Sequence items hold a single value or scene.
 *
 */
public class SequenceItem {
  /** The name of the sequence item. */
  private String name;
  /** The state of the sequence item. */
  private String state;
  /** The content of the sequence item. */
  private String content;
  /** The duration of the sequence item. */
  private String duration;
  /** The frame buffer of the sequence item. */
  private int frameBuffer;
  /** The layer of the sequence item. */
  private int layer;
  /** The takeId of the sequence item. */
  private int takeid;
  /** The sceneId associated with the sequence item. */
  private int sceneID;
  /** The thumbnail of the sequence item. */
  private String thumbnail;
  /** The transitionIn of the sequence item. */
  private String transitionIn;
  /** The transitionOut of the sequence item. */
  private String transitionOut;
  /** The sceneName of the sequence item. */
  private String sceneName;
  /** The collection of publishedObjects connected to the sequence item. */
  private  Map<Integer, PublishedObject>  publishedObjects; // map of published objects
  /** An image of the sequence item's thumbnail. */
  private BufferedImage thumbnailImg;

  /**
   * Constructor for a SequenceItem.
   *
   * @param t   The take id of the SequenceItem.
   * @param n   The name of the SequenceItem.
   * @param st  The state of the SequenceItem.
   * @param s   The scene name.
   * @param sID The scenes ID.
   * @param c   The content of the SequenceItem - often the name of the scene.
   * @param d   The duration of the SequenceItem.
   * @param f   The frame buffer.
   * @param l   The layer of the SequenceItem.
   * @param tIn  The transition in of the SequenceItem.
   * @param tOut  The transition out of the SequenceItem.
   *
   */
  public SequenceItem(int t, String n, String st, String s, int sID, String c, String d, int f, int l, String tIn, String tOut) {
    takeid = t;
    name= n;
    sceneName = s;
    state = st;
    sceneID = sID;
    content = c;
    duration = d;
    frameBuffer = f;
    layer = l;
    transitionIn = tIn;
    transitionOut = tOut;
    thumbnail = "";
    publishedObjects = new HashMap<Integer, PublishedObject>();
    thumbnailImg = null;
  }

  public Map<Integer, PublishedObject> getPublishedObjects() {
    return publishedObjects;
  }

  /**
   * Updates the published object with the corresponding id if it exists.
   * Otherwise it creates a new published object.
   *
   * @param name The published object's name.
   * @param id The published object's id.
   * @param items The published object's fields.
   */
  public void setPublishedObject(String name, Integer id, Collection<OnePublishedField> items) {

    if (publishedObjects.containsKey(id)) {
      PublishedObject po = publishedObjects.get(id);
      po.setName(name);
      po.setItems(items);
      publishedObjects.replace(id,po);
    } else {
        PublishedObject po = new PublishedObject(name, id, items);
        publishedObjects.put(id, po);
      }
    }


  public int getTakeid() {
    return takeid;
  }

  public void setTakeid(int takeid) {
    this.takeid = takeid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSceneName() {
    return sceneName;
  }

  public void setSceneName(String scene) {
    this.sceneName = scene;
  }

  public int getSceneID() {
    return sceneID;
  }

  public void setSceneID(int id) {
    this.sceneID = id;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public int getFrameBuffer() {
    return frameBuffer;
  }

  public void setFrameBuffer(int frameBuffer) {
    this.frameBuffer = frameBuffer;
  }

  public int getLayer() {
    return layer;
  }

  public void setLayer(int layer) {
    this.layer = layer;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public String getTransitionIn() {
    return transitionIn;
  }

  public void setTransitionIn(String t) {
    this.transitionIn = t;
  }

  public String getTransitionOut() {
    return transitionOut;
  }

  public void setTransitionOut(String t) {
    this.transitionOut = t;
  }

  public BufferedImage getThumbnailImg() {
    return thumbnailImg;
  }

  public void setThumbnailImg(BufferedImage thumbnailImg) {
    this.thumbnailImg = thumbnailImg;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {this.state = state; }
}
