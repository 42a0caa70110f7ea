package com.tallarix.xpression.rice.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Output {

  private int id;
  private String name;
  private String description;
  private Collection<OutputLayer> layers;

  /**
   * Constructor for an Output item.
   *
   * @param i   The output's id.
   * @param n   The output's name.
   * @param d   The output's description.
   * @param l   The collection of output layers.
   *
   */
  public Output(int i, String n, String d, Collection<OutputLayer> l) {
    this.setId(i);
    this.setName(n);
    this.setDescription(d);
    this.setLayers(l);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Collection<OutputLayer> getLayers() {

    // Changes to this fresh empty list are not stored.
    if (layers == null) { // return empty array if no layers
      return new ArrayList<OutputLayer>();
    } else {
      return layers;
    }
  }

  /**
   * Builds the stored list in ascending layer order, always holding layers -3 to 3 plus every
   * other layer number in l; l must not be null. For example, layers 1 and 5 give -3, -2, -1, 0,
   * 1, 2, 3, 5.
   */
  public void setLayers(Collection<OutputLayer> l) {
    // builds a sorted list of layers from the default layers and those in l

    ArrayList<OutputLayer> layersWithDefaults = new ArrayList<OutputLayer>();

    // parse a sorted list of layers to add starting with default layers then
    // numbers in l
    ArrayList<Integer> layersToAdd = new ArrayList<Integer>();

    layersToAdd.add(-3);
    layersToAdd.add(-2);
    layersToAdd.add(-1); // add -3, -2, -1 to start of array
    layersToAdd.add(0);
    layersToAdd.add(1);
    layersToAdd.add(2);
    layersToAdd.add(3);// add 0 to 3 to end
    for (OutputLayer ol : l) { // for layers in l
      if (!layersToAdd.contains(ol.getLayer())) {
              // if layer isnt in the list of -3, -2, -1, 0, 1, 2, 3
        layersToAdd.add(ol.getLayer()); // add the number
      }
    }
    // we now have a list of numbers with 'default' -3, -2, -1, 0, 1, 2 and 3
    // we need to check for each against l
    // if it exists then use that
    // if it doesnt then add a dummy layer
    Collections.sort(layersToAdd); // sort small to large

    for (Integer i : layersToAdd) {
      Boolean found = false;
      // If l holds several layers with the same number, only the first one found is kept.
      for (OutputLayer ol : l) {
        if (ol.getLayer() == i) {
          layersWithDefaults.add(ol);
          found = true;
          break;
        }
      }
      if (!found) {
        // Placeholder fills a default slot that l leaves empty.
        layersWithDefaults.add(new OutputLayer(i, "", 0)); // create a new empty layer
      }
    }
    layers = layersWithDefaults;
  }
}
