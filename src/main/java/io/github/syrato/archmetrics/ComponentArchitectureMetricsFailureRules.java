/*
 * Adds limits for one named component. It writes encoded rules carrying the trimmed component name
 * into the list owned by the top-level failure rules, so the per-component and global rules end up
 * in a single list. The constructor is package-private and is reached through the top-level
 * component(...) call.
 */
package io.github.syrato.archmetrics;

import io.github.syrato.archmetrics.internal.MetricThresholdSpec;

import java.util.List;

/**
 * Metric limits for a specific component.
 */
public class ComponentArchitectureMetricsFailureRules {

    private final String componentName;
    private final List<String> ruleSpecs;

    ComponentArchitectureMetricsFailureRules(String componentName, List<String> ruleSpecs) {
        // A null, empty or whitespace-only name is rejected before any rule is recorded.
        if (componentName == null || componentName.trim().isEmpty()) {
            throw new IllegalArgumentException("Component name must not be blank.");
        }
        // Trimming means " core " and "core" produce rules for the same component.
        this.componentName = componentName.trim();
        // This keeps the parent's list itself, not a copy, so every rule added here appears in the
        // parent's getRuleSpecs.
        this.ruleSpecs = ruleSpecs;
    }

    public void maximum(ArchitectureMetric metric, double value) {
        ruleSpecs.add(MetricThresholdSpec.encode(componentName, metric, MetricThresholdSpec.Limit.MAXIMUM, value));
    }

    public void minimum(ArchitectureMetric metric, double value) {
        ruleSpecs.add(MetricThresholdSpec.encode(componentName, metric, MetricThresholdSpec.Limit.MINIMUM, value));
    }

    public void maximumDistance(double value) {
        maximum(ArchitectureMetric.DISTANCE, value);
    }

    public void minimumDistance(double value) {
        minimum(ArchitectureMetric.DISTANCE, value);
    }

    public void maximumInstability(double value) {
        maximum(ArchitectureMetric.INSTABILITY, value);
    }

    public void minimumInstability(double value) {
        minimum(ArchitectureMetric.INSTABILITY, value);
    }

    public void maximumAbstractness(double value) {
        maximum(ArchitectureMetric.ABSTRACTNESS, value);
    }

    public void minimumAbstractness(double value) {
        minimum(ArchitectureMetric.ABSTRACTNESS, value);
    }

    /** Alias for maximumDistance(double). */
    public void distanceGreaterThan(double value) {
        maximumDistance(value);
    }

    /** Alias for maximumInstability(double). */
    public void instabilityGreaterThan(double value) {
        maximumInstability(value);
    }

    /** Alias for maximumAbstractness(double). */
    public void abstractnessGreaterThan(double value) {
        maximumAbstractness(value);
    }
}
