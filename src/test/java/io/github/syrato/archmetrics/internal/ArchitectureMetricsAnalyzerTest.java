package io.github.syrato.archmetrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.syrato.archmetrics.JavaClassInfo;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArchitectureMetricsAnalyzerTest {

  @Test
  void couplingCountsDistinctClassesAcrossComponentsOnly() {
    List<JavaClassInfo> classes = List.of(
        new JavaClassInfo("b.Z", "b", false, false, Set.of("java.lang.Object")),
        new JavaClassInfo("a.Y", "a", false, false, Set.of("b.Z", "a.X")),
        new JavaClassInfo("a.X", "a", false, false, Set.of("b.Z", "b.W")),
        new JavaClassInfo("b.W", "b", true, true, Set.of()),
        new JavaClassInfo("c.V", "c", true, false, Set.of()));

    List<ComponentMetrics> components =
        ArchitectureMetricsAnalyzer.analyze("main", classes, JavaClassInfo::getPackageName).getComponents();

    assertEquals(List.of("a", "b", "c"), List.of(
        components.get(0).getComponent(), components.get(1).getComponent(), components.get(2).getComponent()));
    ComponentMetrics a = components.get(0);
    ComponentMetrics b = components.get(1);
    ComponentMetrics c = components.get(2);
    assertEquals(List.of(2, 0, 0, 2, 0.0, 1.0, 0.0), summary(a));
    assertEquals(List.of(2, 1, 2, 0, 0.5, 0.0, 0.5), summary(b));
    // No coupling at all gives instability 0 rather than an undefined ratio.
    assertEquals(List.of(1, 1, 0, 0, 1.0, 0.0, 0.0), summary(c));
    assertEquals(Set.of("a"), b.getIncomingComponents());
    assertEquals(Set.of("b"), a.getOutgoingComponents());
  }

  private static List<Object> summary(ComponentMetrics component) {
    return List.of(component.getClassCount(), component.getAbstractTypeCount(),
        component.getAfferentCoupling(), component.getEfferentCoupling(),
        component.getAbstractness(), component.getInstability(), component.getDistance());
  }
}
