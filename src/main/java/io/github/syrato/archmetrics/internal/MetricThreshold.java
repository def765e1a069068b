/*
 * One decoded threshold rule: an optional component name, the metric it checks, whether the bound
 * is a minimum or a maximum, and the bound itself.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.ArchitectureMetric;

final class MetricThreshold {
  private final String componentName;
  private final ArchitectureMetric metric;
  private final MetricThresholdSpec.Limit limit;
  private final double value;

  MetricThreshold(
      String componentName,
      ArchitectureMetric metric,
      MetricThresholdSpec.Limit limit,
      double value) {
    this.componentName = componentName;
    this.metric = metric;
    this.limit = limit;
    this.value = value;
  }

  String getComponentName() {
    return componentName;
  }

  ArchitectureMetric getMetric() {
    return metric;
  }

  MetricThresholdSpec.Limit getLimit() {
    return limit;
  }

  double getValue() {
    return value;
  }

  /**
   * A null component name makes the rule global, applying to every component; otherwise the name
   * must match exactly, case included.
   */
  boolean appliesTo(ComponentMetrics component) {
    return componentName == null || componentName.equals(component.getComponent());
  }
}
