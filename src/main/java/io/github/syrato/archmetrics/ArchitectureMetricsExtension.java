/*
 * Holds the build script's architecture-metrics settings as lazy Gradle properties with defaults;
 * the plugin uses each one as a convention for the task of the same shape. Failure rules are
 * gathered in one shared rules object and reach the task as a provider of encoded rule strings.
 * The helper methods are shorthand that turn strings, files or actions into property values.
 */
package io.github.syrato.archmetrics;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.SetProperty;

/**
 * Configuration for the architecture metrics plugin.
 */
public class ArchitectureMetricsExtension {

    private final Project project;
    private final Property<String> sourceSetName;
    private final DirectoryProperty outputDirectory;
    private final SetProperty<ReportFormat> formats;
    private final Property<String> reportBaseName;
    private final Property<ComponentIdentifier> componentIdentifier;
    private final ArchitectureMetricsFailureRules failureRules;
    private final ConfigurableFileCollection classesDirectories;

    @Inject
    public ArchitectureMetricsExtension(Project project) {
        this.project = project;
        ObjectFactory objects = project.getObjects();
        this.sourceSetName = objects.property(String.class);
        this.outputDirectory = objects.directoryProperty();
        this.formats = objects.setProperty(ReportFormat.class);
        this.reportBaseName = objects.property(String.class);
        this.componentIdentifier = objects.property(ComponentIdentifier.class);
        this.failureRules = objects.newInstance(ArchitectureMetricsFailureRules.class);
        this.classesDirectories = project.files();

        // The defaults are the "main" source set, a directory under the build directory, JSON
        // only, the base name "architecture-metrics", and one component per package.
        sourceSetName.convention("main");
        // The directory is derived from the build-directory provider, so a build directory changed
        // later in the script is still followed.
        outputDirectory.convention(project.getLayout().getBuildDirectory().dir("reports/architecture-metrics"));
        formats.convention(Collections.singleton(ReportFormat.JSON));
        reportBaseName.convention("architecture-metrics");
        componentIdentifier.convention(JavaClassInfo::getPackageName);
    }

    public Property<String> getSourceSetName() {
        return sourceSetName;
    }

    public DirectoryProperty getOutputDirectory() {
        return outputDirectory;
    }

    public SetProperty<ReportFormat> getFormats() {
        return formats;
    }

    public Property<String> getReportBaseName() {
        return reportBaseName;
    }

    public Property<ComponentIdentifier> getComponentIdentifier() {
        return componentIdentifier;
    }

    public ArchitectureMetricsFailureRules getFailOn() {
        return failureRules;
    }

    public Provider<List<String>> getFailureRuleSpecs() {
        // The provider reads the rules only when queried, so rules added by failOn blocks after
        // the task is configured still reach it.
        return project.provider(failureRules::getRuleSpecs);
    }

    public ConfigurableFileCollection getClassesDirectories() {
        return classesDirectories;
    }

    public void sourceSet(String name) {
        sourceSetName.set(name);
    }

    public void outputDirectory(String path) {
        // A relative string is resolved against the project directory, not the process working
        // directory; for example, "out/metrics" becomes <projectDir>/out/metrics.
        outputDirectory.set(project.getLayout().getProjectDirectory().dir(path));
    }

    public void outputDirectory(File directory) {
        outputDirectory.set(directory);
    }

    public void outputDirectory(Provider<Directory> directory) {
        outputDirectory.set(directory);
    }

    public void reportBaseName(String name) {
        reportBaseName.set(name);
    }

    public void reportFormats(String... values) {
        // Each string goes through ReportFormat.from, which throws on an unknown name. The
        // LinkedHashSet keeps first-seen order and drops repeats, so "json", "JSON", "csv" gives
        // [JSON, CSV], which replaces any earlier selection.
        Set<ReportFormat> selectedFormats = Arrays.stream(values)
                .map(ReportFormat::from)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        formats.set(selectedFormats);
    }

    public void reportFormats(ReportFormat... values) {
        formats.set(Arrays.asList(values));
    }

    public void addReportFormat(String value) {
        // Unlike the reportFormats overloads, this adds one parsed format to the current value
        // instead of replacing it.
        formats.add(ReportFormat.from(value));
    }

    /**
     * Sets the strategy that assigns classes to components.
     */
    public void componentOf(ComponentIdentifier identifier) {
        componentIdentifier.set(identifier);
    }

    /**
     * Configures build-failing metric thresholds by component and metric.
     */
    public void failOn(Action<? super ArchitectureMetricsFailureRules> action) {
        // The action runs at once against the single shared rules object, so rules from several
        // failOn blocks add up and are never reset.
        action.execute(failureRules);
    }

    public void classesDirectories(Object... paths) {
        // These paths add to the source set's class directories, which the plugin also feeds into
        // the task.
        classesDirectories.from(paths);
    }
}
