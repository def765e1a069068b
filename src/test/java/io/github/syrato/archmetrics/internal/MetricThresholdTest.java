package io.github.syrato.archmetrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.syrato.archmetrics.ArchitectureMetric;
import io.github.syrato.archmetrics.internal.MetricThresholdSpec.Limit;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MetricThresholdTest {

  @Test
  void specsRoundTripAnyComponentNameAndRefuseMalformedOnes() {
    MetricThreshold scoped = MetricThresholdSpec.decode(
        MetricThresholdSpec.encode("a|b ü", ArchitectureMetric.INSTABILITY, Limit.MINIMUM, 0.25));
    assertEquals(List.of("a|b ü", ArchitectureMetric.INSTABILITY, Limit.MINIMUM, 0.25),
        List.of(scoped.getComponentName(), scoped.getMetric(), scoped.getLimit(), scoped.getValue()));
    assertNull(MetricThresholdSpec.decode(
        MetricThresholdSpec.encode(null, ArchitectureMetric.DISTANCE, Limit.MAXIMUM, 1.0)).getComponentName());
    assertThrows(IllegalArgumentException.class,
        () -> MetricThresholdSpec.encode(null, ArchitectureMetric.DISTANCE, Limit.MAXIMUM, Double.NaN));
    assertThrows(IllegalArgumentException.class, () -> MetricThresholdSpec.decode("-|DISTANCE|MAXIMUM"));
    assertThrows(IllegalArgumentException.class, () -> MetricThresholdSpec.decode("-|SIZE|MAXIMUM|0.1"));
  }

  @Test
  void limitsAreStrictAndComponentRulesApplyToTheirComponentOnly() {
    ArchitectureMetricsReport report = new ArchitectureMetricsReport(Instant.EPOCH, "main", List.of(
        new ComponentMetrics("a", 2, 1, 1, 1, 0.5, 0.5, 0.0, Set.of(), Set.of()),
        new ComponentMetrics("b", 1, 0, 0, 1, 0.0, 1.0, 0.0, Set.of(), Set.of())));

    List<MetricThresholdViolation> violations = MetricThresholdEvaluator.evaluate(report, List.of(
        MetricThresholdSpec.encode(null, ArchitectureMetric.ABSTRACTNESS, Limit.MAXIMUM, 0.5),
        MetricThresholdSpec.encode(null, ArchitectureMetric.INSTABILITY, Limit.MINIMUM, 0.6),
        MetricThresholdSpec.encode("b", ArchitectureMetric.DISTANCE, Limit.MINIMUM, 0.1)));

    assertEquals(List.of("a INSTABILITY MINIMUM true", "b DISTANCE MINIMUM false"), violations.stream()
        .map(v -> v.getComponentName() + " " + v.getMetric() + " " + v.getLimit() + " " + v.isGlobalRule())
        .collect(Collectors.toList()));
    assertEquals("- component 'a' has instability 0.500000, less than 0.600000 (global rule)",
        MetricThresholdEvaluator.formatViolations(violations.subList(0, 1)));
  }
}
