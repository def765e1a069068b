/*
 * Records one failed threshold check, pairing the component and metric with the bound, the
 * observed value and whether the rule was global. The evaluator creates it through the
 * package-private constructor, and formatViolation reads it back to build the message line.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.ArchitectureMetric;

public final class MetricThresholdViolation {
  private final String componentName;
  private final ArchitectureMetric metric;
  private final MetricThresholdSpec.Limit limit;
  /**
   * The bound from the rule, shown next to the observed value when the violation is formatted.
   */
  private final double thresholdValue;
  private final double actualValue;
  /**
   * True when the rule named no component and so applied to every component; formatting prints it
   * as "global rule" rather than "component rule".
   */
  private final boolean globalRule;

  MetricThresholdViolation(
      String componentName,
      ArchitectureMetric metric,
      MetricThresholdSpec.Limit limit,
      double thresholdValue,
      double actualValue,
      boolean globalRule) {
    this.componentName = componentName;
    this.metric = metric;
    this.limit = limit;
    this.thresholdValue = thresholdValue;
    this.actualValue = actualValue;
    this.globalRule = globalRule;
  }

  public String getComponentName() {
    return componentName;
  }

  public ArchitectureMetric getMetric() {
    return metric;
  }

  public MetricThresholdSpec.Limit getLimit() {
    return limit;
  }

  public double getThresholdValue() {
    return thresholdValue;
  }

  public double getActualValue() {
    return actualValue;
  }

  public boolean isGlobalRule() {
    return globalRule;
  }
}
