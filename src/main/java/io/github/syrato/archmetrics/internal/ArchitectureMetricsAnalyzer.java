/*
 * Turns a collection of parsed classes into one metrics entry per logical component. A first pass
 * over the classes, sorted by name, asks the ComponentIdentifier for each class's component and
 * counts classes and abstract types per component. A second pass walks each class's dependencies
 * and records only those that point at an analyzed class in a different component. The
 * accumulators are then sorted by component name and converted into ComponentMetrics inside a
 * report stamped with the current time.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.ComponentIdentifier;
import io.github.syrato.archmetrics.JavaClassInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Computes Robert C. Martin's package metrics with a logical component identifier at the center of
 * the model. Only dependencies between classes of different components are counted; zero-class
 * components have zero abstractness.
 */
public final class ArchitectureMetricsAnalyzer {
  /**
   * Used when the identifier returns null or blank text, so every class lands in some component
   * and no map key is ever null.
   */
  private static final String DEFAULT_PACKAGE_COMPONENT = "(default)";

  private ArchitectureMetricsAnalyzer() {}

  /**
   * Both passes iterate over classes sorted by name, so the result does not depend on the
   * collection's iteration order; the second pass relies on componentByClass having been fully
   * filled by the first.
   */
  public static ArchitectureMetricsReport analyze(
      String sourceSetName,
      Collection<JavaClassInfo> classes,
      ComponentIdentifier componentIdentifier) {
    // Used only as a membership test for dependency targets; when two entries share a class name
    // the merge keeps the first, while the first pass still counts both in their component.
    Map<String, JavaClassInfo> classesByName = classes.stream()
        .collect(Collectors.toMap(JavaClassInfo::getClassName, classInfo -> classInfo, (left, right) -> left));
    Map<String, String> componentByClass = new LinkedHashMap<>();
    Map<String, ComponentAccumulator> components = new LinkedHashMap<>();

    classes.stream()
        .sorted((left, right) -> left.getClassName().compareTo(right.getClassName()))
        .forEach(classInfo -> {
          String componentName = normalizeComponentName(componentIdentifier.identify(classInfo));
          componentByClass.put(classInfo.getClassName(), componentName);
          // computeIfAbsent hands the component name to the accumulator constructor, creating one
          // accumulator per distinct name the first time it appears.
          components.computeIfAbsent(componentName, ComponentAccumulator::new).addClass(classInfo);
        });

    classes.stream()
        .sorted((left, right) -> left.getClassName().compareTo(right.getClassName()))
        .forEach(source -> {
          String sourceComponent = componentByClass.get(source.getClassName());
          if (sourceComponent == null) {
            return;
          }
          ComponentAccumulator sourceAccumulator = components.get(sourceComponent);
          // Dependencies on classes outside the analyzed collection, such as library types, are
          // dropped here and never add to efferent coupling.
          source.getDependencies().stream()
              .filter(classesByName::containsKey)
              .sorted()
              .forEach(targetClassName -> {
                String targetComponent = componentByClass.get(targetClassName);
                // References inside the same component are ignored, so a component's internal
                // wiring never affects its coupling.
                if (targetComponent == null || targetComponent.equals(sourceComponent)) {
                  return;
                }
                // Each cross-component edge is recorded from both sides: the target class becomes
                // outgoing for the source component and the source class becomes incoming for the
                // target component. The sets collapse repeats, so several classes of A using the
                // same class of B count that class once as efferent for A.
                sourceAccumulator.addOutgoing(targetClassName, targetComponent);
                components.get(targetComponent).addIncoming(source.getClassName(), sourceComponent);
              });
        });

    // Sorted by component name so report order is stable no matter which class first introduced a
    // component.
    ArrayList<ComponentMetrics> metrics = components.values().stream()
        .sorted((left, right) -> left.name.compareTo(right.name))
        .map(ComponentAccumulator::toMetrics)
        .collect(Collectors.toCollection(ArrayList::new));
    return new ArchitectureMetricsReport(Instant.now(), sourceSetName, metrics);
  }

  /**
   * Trims surrounding whitespace, so " core " and "core" merge into one component; null, empty or
   * whitespace-only names become the default-package component.
   */
  private static String normalizeComponentName(String componentName) {
    if (componentName == null || componentName.trim().isEmpty()) {
      return DEFAULT_PACKAGE_COMPONENT;
    }
    return componentName.trim();
  }

  /**
   * Mutable per-component tally filled during both passes and read once by toMetrics. Coupling is
   * kept as sets of class names rather than counters, so the same dependency found twice is
   * counted once.
   */
  private static final class ComponentAccumulator {
    private final String name;
    private int classCount;
    private int abstractTypeCount;
    /**
     * Classes from other components that depend on this one; its size is the afferent coupling.
     */
    private final Set<String> incomingClasses = new TreeSet<>();
    /**
     * Classes in other components that this one depends on; its size is the efferent coupling.
     */
    private final Set<String> outgoingClasses = new TreeSet<>();
    /**
     * Names of neighbouring components, passed through to the report next to the class-based
     * counts.
     */
    private final Set<String> incomingComponents = new TreeSet<>();
    private final Set<String> outgoingComponents = new TreeSet<>();

    private ComponentAccumulator(String name) {
      this.name = name;
    }

    private void addClass(JavaClassInfo classInfo) {
      classCount++;
      if (classInfo.isAbstractType()) {
        abstractTypeCount++;
      }
    }

    private void addIncoming(String sourceClassName, String sourceComponent) {
      incomingClasses.add(sourceClassName);
      incomingComponents.add(sourceComponent);
    }

    private void addOutgoing(String targetClassName, String targetComponent) {
      outgoingClasses.add(targetClassName);
      outgoingComponents.add(targetComponent);
    }

    /**
     * Example: 4 classes with 1 abstract, 3 incoming and 1 outgoing class give abstractness 1/4 =
     * 0.25, instability 1/(3+1) = 0.25 and distance |0.25 + 0.25 - 1| = 0.5. With no coupling at
     * all instability is 0.0, so an isolated, fully concrete component lands at distance 1.0.
     */
    private ComponentMetrics toMetrics() {
      int afferent = incomingClasses.size();
      int efferent = outgoingClasses.size();
      double abstractness = classCount == 0 ? 0.0d : abstractTypeCount / (double) classCount;
      double instability =
          afferent + efferent == 0 ? 0.0d : efferent / (double) (afferent + efferent);
      double distance = Math.abs(abstractness + instability - 1.0d);
      return new ComponentMetrics(
          name,
          classCount,
          abstractTypeCount,
          afferent,
          efferent,
          abstractness,
          instability,
          distance,
          incomingComponents,
          outgoingComponents);
    }
  }
}
