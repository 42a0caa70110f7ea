/*
 * Holds the details of an open project as plain values. Every field is set once by the constructor
 * and only read back through getters, since there are no setters. Nothing is checked, so null
 * strings and any int are kept and returned exactly as passed.
 */
package com.tallarix.xpression.rice.model;

public class Project {

  private String name;
  private String path;
  /**
   * The version is kept as three separate ints, with nothing that joins, orders or compares them.
   */
  private int majorVer;
  private int minorVer;
  private int revision;
  private String description;
  private String author;
  private String company;
  private String client;
  private String department;

  /**
   * Constructor for a Project, as XPression describes an open project.
   */
  public Project(String name, String path, int majorVer, int minorVer, int revision, String description,
      String author, String company, String client, String department) {
    this.name = name;
    this.path = path;
    this.majorVer = majorVer;
    this.minorVer = minorVer;
    this.revision = revision;
    this.description = description;
    this.author = author;
    this.company = company;
    this.client = client;
    this.department = department;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public int getMajorVer() {
    return majorVer;
  }

  public int getMinorVer() {
    return minorVer;
  }

  public int getRevision() {
    return revision;
  }

  public String getDescription() {
    return description;
  }

  public String getAuthor() {
    return author;
  }

  public String getCompany() {
    return company;
  }

  public String getClient() {
    return client;
  }

  public String getDepartment() {
    return department;
  }
}
