package com.tallarix.xpression.rice.model;

import java.util.Collection;

public class SequenceGroup {

  private String name;
  private int takeid;
  private String description;
  private Collection<SequenceItem> items;

  /**
   * Constructor for a group of the sequencer.
   *
   * @param n   The group's name.
   * @param t   The group's take id.
   * @param d   The group's description.
   * @param it  The sequence items within the group.
   */
  public SequenceGroup(String n, int t, String d, Collection<SequenceItem> it) {
    this.name = n;
    this.takeid = t;
    this.description = d;
    this.items = it;
  }

  /** A group has no id besides its take id. */
  public int getId() {
    return takeid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getTakeid() {
    return takeid;
  }

  public void setTakeid(int takeid) {
    this.takeid = takeid;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Collection<SequenceItem> getItems() {
    return items;
  }

  public void setItems(Collection<SequenceItem> items) {
    this.items = items;
  }
}
