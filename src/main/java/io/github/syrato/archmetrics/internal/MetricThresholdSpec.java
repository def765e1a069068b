/*
 * Packs a threshold rule into one string of four '|'-separated fields (component, metric name,
 * limit name, value) and unpacks it into a MetricThreshold. The component name is URL-safe Base64,
 * so a name containing '|' cannot break the split. A lone '-' marks a global rule; an encoded name
 * is never that single character, because padded Base64 output has a length that is a multiple of
 * four.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.ArchitectureMetric;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** Property-friendly string encoding of metric thresholds. */
public final class MetricThresholdSpec {
  private static final String GLOBAL_COMPONENT = "-";
  private static final String SEPARATOR = "|";

  private MetricThresholdSpec() {}

  public static String encode(
      String componentName,
      ArchitectureMetric metric,
      Limit limit,
      double value) {
    if (metric == null) {
      throw new IllegalArgumentException("Architecture metric must not be null.");
    }
    if (limit == null) {
      throw new IllegalArgumentException("Metric threshold limit must not be null.");
    }
    // Rejects NaN, infinities and anything outside 0.0-1.0, the range of the ratio metrics.
    if (!Double.isFinite(value) || value < 0.0d || value > 1.0d) {
      throw new IllegalArgumentException("Metric threshold value must be between 0.0 and 1.0.");
    }
    String encodedComponent = componentName == null
        ? GLOBAL_COMPONENT
        : Base64.getUrlEncoder().encodeToString(componentName.getBytes(StandardCharsets.UTF_8));
    return encodedComponent
        + SEPARATOR
        + metric.name()
        + SEPARATOR
        + limit.name()
        + SEPARATOR
        + String.format(Locale.ROOT, "%.12f", value);
  }

  public static MetricThreshold decode(String spec) {
    // The -1 limit keeps trailing empty fields, so "a|B|C|" still splits into four parts and then
    // fails in parseDouble rather than in the length check.
    String[] parts = spec.split("\\|", -1);
    if (parts.length != 4) {
      throw new IllegalArgumentException("Invalid architecture metric threshold specification: "
          + spec);
    }
    String componentName =
        GLOBAL_COMPONENT.equals(parts[0])
            ? null
            : new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
    // Enum names are case-sensitive; unknown names, bad Base64 and unparsable numbers all surface
    // as IllegalArgumentException or its subclass NumberFormatException.
    ArchitectureMetric metric = ArchitectureMetric.valueOf(parts[1]);
    Limit limit = Limit.valueOf(parts[2]);
    double value = Double.parseDouble(parts[3]);
    return new MetricThreshold(componentName, metric, limit, value);
  }

  public enum Limit {
    MINIMUM,
    MAXIMUM
  }
}
