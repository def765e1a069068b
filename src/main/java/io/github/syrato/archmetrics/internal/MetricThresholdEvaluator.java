/*
 * Checks a report against threshold rules given as encoded strings. evaluate decodes every spec
 * first, then tests each component against each rule that applies to it, so violations come out
 * ordered by component and then by spec order. formatViolations renders them as one line each.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.ArchitectureMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class MetricThresholdEvaluator {
  private MetricThresholdEvaluator() {}

  public static List<MetricThresholdViolation> evaluate(
      ArchitectureMetricsReport report,
      List<String> thresholdSpecs) {
    List<MetricThreshold> thresholds =
        thresholdSpecs.stream().map(MetricThresholdSpec::decode).collect(Collectors.toList());
    List<MetricThresholdViolation> violations = new ArrayList<>();

    for (ComponentMetrics component : report.getComponents()) {
      for (MetricThreshold threshold : thresholds) {
        if (!threshold.appliesTo(component)) {
          continue;
        }
        double actualValue = valueOf(component, threshold.getMetric());
        if (violates(threshold, actualValue)) {
          violations.add(
              new MetricThresholdViolation(
                  component.getComponent(),
                  threshold.getMetric(),
                  threshold.getLimit(),
                  threshold.getValue(),
                  actualValue,
                  threshold.getComponentName() == null));
        }
      }
    }
    return violations;
  }

  public static String formatViolations(List<MetricThresholdViolation> violations) {
    return violations.stream()
        .map(MetricThresholdEvaluator::formatViolation)
        .collect(Collectors.joining(System.lineSeparator()));
  }

  private static String formatViolation(MetricThresholdViolation violation) {
    String comparison = violation.getLimit() == MetricThresholdSpec.Limit.MAXIMUM
        ? "greater than"
        : "less than";
    String scope = violation.isGlobalRule() ? "global rule" : "component rule";
    // Locale.ROOT keeps '.' as the decimal separator. Example: actual 0.75 against a maximum of
    // 0.5 in component core prints "- component 'core' has <metric report name> 0.750000, greater
    // than 0.500000 (global rule)".
    return String.format(
        Locale.ROOT,
        "- component '%s' has %s %.6f, %s %.6f (%s)",
        violation.getComponentName(),
        violation.getMetric().getReportName(),
        violation.getActualValue(),
        comparison,
        violation.getThresholdValue(),
        scope);
  }

  /**
   * Bounds are inclusive: a value exactly at the threshold passes, so a minimum of 0.2 flags
   * 0.1999 but not 0.2.
   */
  private static boolean violates(MetricThreshold threshold, double actualValue) {
    if (threshold.getLimit() == MetricThresholdSpec.Limit.MAXIMUM) {
      return actualValue > threshold.getValue();
    }
    return actualValue < threshold.getValue();
  }

  /**
   * Maps a metric to the matching ratio on the component; coupling counts are not checkable here,
   * and an enum constant not handled in the switch throws IllegalArgumentException.
   */
  static double valueOf(ComponentMetrics component, ArchitectureMetric metric) {
    switch (metric) {
      case ABSTRACTNESS:
        return component.getAbstractness();
      case INSTABILITY:
        return component.getInstability();
      case DISTANCE:
        return component.getDistance();
      default:
        throw new IllegalArgumentException("Unsupported architecture metric: " + metric);
    }
  }
}
