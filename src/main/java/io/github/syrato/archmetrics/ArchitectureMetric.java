package io.github.syrato.archmetrics;

/**
 * Metric names available in architecture metric failure rules.
 */
public enum ArchitectureMetric {
    /**
     * Ratio of abstract and interface types to total types.
     */
    ABSTRACTNESS("abstractness"),
    /**
     * Ratio of outgoing coupling to total coupling (Ce / (Ca + Ce)).
     */
    INSTABILITY("instability"),
    /**
     * Distance from the balanced abstractness/instability line.
     */
    DISTANCE("distance");

    /**
     * Written into report content, so renaming a value changes the output that report consumers
     * read.
     */
    private final String reportName;

    ArchitectureMetric(String reportName) {
        this.reportName = reportName;
    }

    /**
     * @return the stable metric name used in report content
     */
    public String getReportName() {
        return reportName;
    }
}
