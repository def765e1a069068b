/*
 * Runs the whole pipeline in one action: it checks the selected formats, reads every class file
 * from the input directories, and analyzes them by component. It then writes one report per
 * selected format and deletes files left over from unselected formats. Threshold rules are checked
 * last, so the reports are already on disk when the build fails on a violation.
 */
package io.github.syrato.archmetrics;

import io.github.syrato.archmetrics.internal.ArchitectureMetricsAnalyzer;
import io.github.syrato.archmetrics.internal.ArchitectureMetricsReport;
import io.github.syrato.archmetrics.internal.ClassFileReader;
import io.github.syrato.archmetrics.internal.MetricThresholdEvaluator;
import io.github.syrato.archmetrics.internal.MetricThresholdViolation;
import io.github.syrato.archmetrics.internal.ReportWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Generates configured architecture metric reports and verifies any configured thresholds.
 */
@DisableCachingByDefault(because = "The component identification strategy can be provided as arbitrary build logic.")
public class ArchitectureMetricsTask extends DefaultTask {

    private final Property<String> sourceSetName;
    private final ConfigurableFileCollection classesDirectories;
    private final DirectoryProperty outputDirectory;
    private final SetProperty<ReportFormat> formats;
    private final Property<String> reportBaseName;
    private final Property<ComponentIdentifier> componentIdentifier;
    private final ListProperty<String> failureRuleSpecs;

    @Inject
    public ArchitectureMetricsTask(ObjectFactory objects) {
        sourceSetName = objects.property(String.class);
        classesDirectories = objects.fileCollection();
        outputDirectory = objects.directoryProperty();
        formats = objects.setProperty(ReportFormat.class);
        reportBaseName = objects.property(String.class);
        componentIdentifier = objects.property(ComponentIdentifier.class);
        failureRuleSpecs = objects.listProperty(String.class);
        // An empty default lets the task run with no failOn configuration, in which case
        // evaluation yields no violations.
        failureRuleSpecs.convention(Collections.emptyList());
    }

    @Input
    public Property<String> getSourceSetName() {
        return sourceSetName;
    }

    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public ConfigurableFileCollection getClassesDirectories() {
        return classesDirectories;
    }

    @OutputDirectory
    public DirectoryProperty getOutputDirectory() {
        return outputDirectory;
    }

    @Input
    public SetProperty<ReportFormat> getFormats() {
        return formats;
    }

    @Input
    public Property<String> getReportBaseName() {
        return reportBaseName;
    }

    @Internal
    public Property<ComponentIdentifier> getComponentIdentifier() {
        return componentIdentifier;
    }

    @Input
    public ListProperty<String> getFailureRuleSpecs() {
        return failureRuleSpecs;
    }

    @TaskAction
    public void generate() throws IOException {
        Set<ReportFormat> selectedFormats = new LinkedHashSet<>(formats.get());
        // An empty selection fails before any class is read or any output file is touched.
        if (selectedFormats.isEmpty()) {
            throw new GradleException("At least one architecture metrics report format must be configured.");
        }
        // This falls back to the same per-package grouping as the extension default when no
        // identifier is present.
        ComponentIdentifier identifier = componentIdentifier.getOrElse(JavaClassInfo::getPackageName);

        List<JavaClassInfo> classes = ClassFileReader.readAll(classesDirectories.getFiles());
        ArchitectureMetricsReport report = ArchitectureMetricsAnalyzer
                .analyze(sourceSetName.get(), classes, identifier);
        Path output = outputDirectory.get().getAsFile().toPath();
        // The directory is created up front because the writers resolve report paths inside it.
        Files.createDirectories(output);
        String baseName = reportBaseName.get();

        // Write selected formats and remove stale reports of formats no longer selected.
        for (ReportFormat format : ReportFormat.values()) {
            // For example, the base name "architecture-metrics" with XML gives
            // "architecture-metrics.xml" in the output directory.
            Path reportPath = output.resolve(baseName + "." + format.getExtension());
            if (selectedFormats.contains(format)) {
                ReportWriter.write(report, format, reportPath);
            } else {
                // Every format is visited, so switching from JSON to CSV removes the old JSON file
                // instead of leaving an outdated report behind.
                Files.deleteIfExists(reportPath);
            }
        }

        getLogger().lifecycle("Generated {} architecture metrics report(s) in {}",
                selectedFormats.size(),
                output.toAbsolutePath());

        // Rules are checked against the same report that was just written, so the violation
        // message and the files on disk agree.
        List<MetricThresholdViolation> violations = MetricThresholdEvaluator.evaluate(report,
                failureRuleSpecs.get());
        if (!violations.isEmpty()) {
            throw new GradleException("Architecture metrics thresholds were violated:" + System.lineSeparator()
                    + MetricThresholdEvaluator.formatViolations(violations));
        }
    }
}
