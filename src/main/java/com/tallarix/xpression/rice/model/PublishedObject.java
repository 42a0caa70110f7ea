package com.tallarix.xpression.rice.model;

import java.util.Collection;

public class PublishedObject {

  private Integer id;   // id of publishedobject
  private String name;   // name of publishedobject
  private  Collection<OnePublishedField> items;   // list of publishedfields in publishedobject

  /**
   * Constructor for a PublishedObject item.
   * A publishedObject can be within a SequenceItem
   *
   * @param n   The publishedObject's name.
   * @param i   The publishedObject's id.
   * @param it  The collection of publishedFields that are within the publishedObject.
   *
   */
  public PublishedObject(String n, Integer i, Collection<OnePublishedField> it) {
    this.name = n;
    this.id = i;
    this.items = it;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getNameNoSpace() {
    return name.replaceAll("[^A-Za-z0-9\\.\\_/-]","");
  }

  public void setName(String name) {
    this.name = name;
  }

  public Collection<OnePublishedField> getItems() {
    return items;
  }

  public void setItems(Collection<OnePublishedField> items) {
    this.items = items;
  }


}
