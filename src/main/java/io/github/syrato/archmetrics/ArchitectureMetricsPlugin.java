/*
 * Creates the extension and lazily registers the task, with every task setting defaulting to the
 * matching extension value. When the Java base plugin is present, the task also depends on the
 * chosen source set's classes task and reads that source set's class directories. The source set
 * name is looked up at resolution time, so a later sourceSet call in the build script still takes
 * effect.
 */
package io.github.syrato.archmetrics;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;

/**
 * Registers the architecture metrics extension and task and wires the task to Java source sets.
 */
public class ArchitectureMetricsPlugin implements Plugin<Project> {

    public static final String EXTENSION_NAME = "architectureMetrics";
    public static final String TASK_NAME = "architectureMetrics";

    @Override
    public void apply(Project project) {
        ArchitectureMetricsExtension extension = project.getExtensions().create(
                EXTENSION_NAME,
                ArchitectureMetricsExtension.class,
                project);

        // The configuration block runs only when the task is realized, not when the plugin is
        // applied.
        TaskProvider<ArchitectureMetricsTask> metricsTask = project.getTasks().register(TASK_NAME,
                ArchitectureMetricsTask.class,
                task -> {
                    task.setGroup(JavaBasePlugin.VERIFICATION_GROUP);
                    task.setDescription("Generates Clean Architecture metrics for Java components.");
                    // These are conventions rather than set values, so a value set directly on the
                    // task overrides the extension.
                    task.getSourceSetName().convention(extension.getSourceSetName());
                    task.getOutputDirectory().convention(extension.getOutputDirectory());
                    task.getFormats().convention(extension.getFormats());
                    task.getReportBaseName().convention(extension.getReportBaseName());
                    task.getComponentIdentifier().convention(extension.getComponentIdentifier());
                    task.getFailureRuleSpecs().convention(extension.getFailureRuleSpecs());
                    // This adds the extension's collection as a live source instead of copying its
                    // current files.
                    task.getClassesDirectories().from(extension.getClassesDirectories());
                });

        // withType also fires for a Java base plugin that is applied after this plugin.
        project.getPlugins().withType(JavaBasePlugin.class, plugin -> {
            SourceSetContainer sourceSets = project.getExtensions().getByType(SourceSetContainer.class);
            metricsTask.configure(task -> {
                // The provider delays getByName until dependencies are resolved; an unknown source
                // set name fails then, not when the plugin is applied.
                task.dependsOn(project.provider(() -> sourceSets
                        .getByName(extension.getSourceSetName().get())
                        .getClassesTaskName()));
                task.getClassesDirectories().from(project.provider(() -> sourceSets
                        .getByName(extension.getSourceSetName().get())
                        .getOutput()
                        .getClassesDirs()));
            });
        });
    }
}
