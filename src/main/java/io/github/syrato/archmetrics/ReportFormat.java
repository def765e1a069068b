/*
 * Lists the report formats, each with the file extension that the task adds to the base name. from
 * turns user strings into constants, ignoring case and surrounding whitespace.
 */
package io.github.syrato.archmetrics;

import java.util.Locale;

/**
 * Report formats supported by the plugin.
 */
public enum ReportFormat {
    JSON("json"),
    XML("xml"),
    CSV("csv");

    private final String extension;

    ReportFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public static ReportFormat from(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (ReportFormat format : values()) {
            // A string matches by constant name or by extension, so " Json " and "json" both give
            // JSON; anything else falls through to the exception.
            if (format.name().equals(normalized) || format.extension.equals(normalized.toLowerCase(Locale.ROOT))) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unsupported architecture metrics report format: " + value);
    }
}
