/*
 * Holds the outcome of one analysis run: when it was produced, the source-set name and the
 * per-component metrics in the order supplied, which the analyzer sorts by component name.
 */
package io.github.syrato.archmetrics.internal;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public final class ArchitectureMetricsReport {
  private final Instant generatedAt;
  private final String sourceSetName;
  private final List<ComponentMetrics> components;

  public ArchitectureMetricsReport(
      Instant generatedAt,
      String sourceSetName,
      List<ComponentMetrics> components) {
    this.generatedAt = generatedAt;
    this.sourceSetName = sourceSetName;
    // The unmodifiable view is not a copy, so later changes to the passed list would show through;
    // the analyzer hands over a list it keeps no other reference to.
    this.components = Collections.unmodifiableList(components);
  }

  public Instant getGeneratedAt() {
    return generatedAt;
  }

  public String getSourceSetName() {
    return sourceSetName;
  }

  public List<ComponentMetrics> getComponents() {
    return components;
  }
}
