package io.github.syrato.archmetrics;

import io.github.syrato.archmetrics.internal.MetricThresholdSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gradle.api.Action;

/**
 * Metric threshold rules that determine when generating architecture reports should fail the build.
 */
public class ArchitectureMetricsFailureRules {

    /**
     * Encoded rule strings in call order. Duplicates are kept, and global and per-component rules
     * share this list.
     */
    private final List<String> ruleSpecs = new ArrayList<>();

    /**
     * Fails the build when a component exceeds the specified maximum.
     */
    public void maximum(ArchitectureMetric metric, double value) {
        // A null component name marks a rule that is not tied to one component.
        ruleSpecs.add(MetricThresholdSpec.encode(null, metric, MetricThresholdSpec.Limit.MAXIMUM, value));
    }

    /**
     * Fails the build when a component falls below the specified minimum.
     */
    public void minimum(ArchitectureMetric metric, double value) {
        ruleSpecs.add(MetricThresholdSpec.encode(null, metric, MetricThresholdSpec.Limit.MINIMUM, value));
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
        // Records a maximum rule, so distanceGreaterThan(0.5) behaves like maximumDistance(0.5).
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

    /**
     * Defines metric limits for the specified component name.
     */
    public void component(String componentName, Action<? super ComponentArchitectureMetricsFailureRules> action) {
        // A blank or null name throws here, before the action runs. The component rules append to
        // this same list.
        ComponentArchitectureMetricsFailureRules componentRules = new ComponentArchitectureMetricsFailureRules(
                componentName,
                ruleSpecs);
        action.execute(componentRules);
    }

    /**
     * @return a read-only view of the encoded threshold rules
     */
    public List<String> getRuleSpecs() {
        // A live read-only view, so rules added later appear in it and callers cannot modify it.
        return Collections.unmodifiableList(ruleSpecs);
    }
}
