/*
 * Holds one published field as a type label, its XML text and an untyped value, all filled by the
 * constructor and replaceable through setters.
 */
package com.tallarix.xpression.rice.model;

public class OnePublishedField {

  private String type;
  private String xmlString;
  private Object value;

  public String getType() {
    return type;
  }

  /**
   * Removes only literal space characters, not tabs or other whitespace, on each call: "Rich Text"
   * becomes "RichText". A null type throws NullPointerException.
   */
  public String getTypeNoSpace() {
    return type.replaceAll(" ","");
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getXmlString() {
    return xmlString;
  }

  public void setXmlString(String xmlString) {
    this.xmlString = xmlString;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * Arguments run type, XML string, value, in that order.
   */
  public OnePublishedField(String t, String x, Object v) {
    this.type = t;
    this.value = v;
    this.xmlString = x;
  }

}
