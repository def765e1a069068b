/*
 * Carries the figures computed for one component: class counts, afferent and efferent coupling,
 * the three derived ratios and the names of neighbouring components. The analyzer builds it once,
 * the threshold evaluator reads the ratios, and nothing changes it after construction.
 */
package io.github.syrato.archmetrics.internal;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class ComponentMetrics {
  private final String component;
  private final int classCount;
  private final int abstractTypeCount;
  /**
   * Number of distinct classes outside the component that depend on it, not a count of components.
   */
  private final int afferentCoupling;
  /**
   * Number of distinct classes outside the component that it depends on.
   */
  private final int efferentCoupling;
  private final double abstractness;
  private final double instability;
  /**
   * Absolute distance from the line abstractness + instability = 1, between 0.0 and 1.0 while both
   * ratios stay within 0-1.
   */
  private final double distance;
  private final Set<String> incomingComponents;
  private final Set<String> outgoingComponents;

  public ComponentMetrics(
      String component,
      int classCount,
      int abstractTypeCount,
      int afferentCoupling,
      int efferentCoupling,
      double abstractness,
      double instability,
      double distance,
      Set<String> incomingComponents,
      Set<String> outgoingComponents) {
    this.component = component;
    this.classCount = classCount;
    this.abstractTypeCount = abstractTypeCount;
    this.afferentCoupling = afferentCoupling;
    this.efferentCoupling = efferentCoupling;
    this.abstractness = abstractness;
    this.instability = instability;
    this.distance = distance;
    // Copying into a fresh TreeSet before wrapping means later changes to the caller's set do not
    // reach this object, and the getters return names in alphabetical order.
    this.incomingComponents =
        Collections.unmodifiableSet(new TreeSet<>(incomingComponents));
    this.outgoingComponents =
        Collections.unmodifiableSet(new TreeSet<>(outgoingComponents));
  }

  public String getComponent() {
    return component;
  }

  public int getClassCount() {
    return classCount;
  }

  public int getAbstractTypeCount() {
    return abstractTypeCount;
  }

  public int getAfferentCoupling() {
    return afferentCoupling;
  }

  public int getEfferentCoupling() {
    return efferentCoupling;
  }

  public double getAbstractness() {
    return abstractness;
  }

  public double getInstability() {
    return instability;
  }

  public double getDistance() {
    return distance;
  }

  public Set<String> getIncomingComponents() {
    return incomingComponents;
  }

  public Set<String> getOutgoingComponents() {
    return outgoingComponents;
  }
}
