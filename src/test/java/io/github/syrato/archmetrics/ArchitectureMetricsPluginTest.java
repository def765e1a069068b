package io.github.syrato.archmetrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.json.JsonSlurper;
import io.github.syrato.archmetrics.fixture.app.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin in a real Gradle project. The fixture classes under the package "fixture" are
 * the classes measured.
 */
class ArchitectureMetricsPluginTest {
    private static final String FIXTURE = "io.github.syrato.archmetrics.fixture.";

    @TempDir
    Path projectDir;

    @Test
    void appliesByIdAndWiresTheChosenSourceSet() {
        Project project = project(true);
        assertTrue(project.getExtensions().getByName("architectureMetrics") instanceof ArchitectureMetricsExtension);
        ArchitectureMetricsTask task = task(project);
        assertTrue(dependencyNames(task).contains("classes"));
        assertTrue(task.getClassesDirectories().getFiles().contains(project.file("build/classes/java/main")));

        extension(project).sourceSet("test");
        assertTrue(dependencyNames(task).contains("testClasses"));
        assertFalse(dependencyNames(task).contains("classes"));
        Set<File> directories = task.getClassesDirectories().getFiles();
        assertTrue(directories.contains(project.file("build/classes/java/test")));
        assertFalse(directories.contains(project.file("build/classes/java/main")));
    }

    @Test
    void writesSelectedFormatsFromSourceSetClassesAndDeletesStaleReports() throws Exception {
        Project project = project(true);
        copyFixtureTo(project.file("build/classes/java/main").toPath());
        extension(project).reportFormats("json", "CSV");
        Path reports = project.file("build/reports/architecture-metrics").toPath();
        Files.createDirectories(reports);
        Files.writeString(reports.resolve("architecture-metrics.xml"), "old");

        task(project).generate();

        assertTrue(Files.exists(reports.resolve("architecture-metrics.csv")));
        assertFalse(Files.exists(reports.resolve("architecture-metrics.xml")));
        Map<String, Object> report = json(reports.resolve("architecture-metrics.json"));
        assertEquals("main", report.get("sourceSet"));
        Map<String, Map<String, Object>> components = components(report);
        assertEquals(List.of(FIXTURE + "api", FIXTURE + "app", FIXTURE + "core"), List.copyOf(components.keySet()));
        assertComponent(components.get(FIXTURE + "api"), 2, 1, 2, 0, "0.5", "0.0", "0.5");
        assertComponent(components.get(FIXTURE + "app"), 1, 0, 0, 3, "0.0", "1.0", "0.0");
        assertComponent(components.get(FIXTURE + "core"), 1, 0, 1, 2, "0.0", "0.666667", "0.333333");
        assertEquals(List.of(FIXTURE + "app", FIXTURE + "core"), components.get(FIXTURE + "api").get("incomingComponents"));
        assertEquals(List.of(FIXTURE + "api"), components.get(FIXTURE + "core").get("outgoingComponents"));
    }

    @Test
    void componentOfGroupsClassesAndBlankNamesFallIntoDefault() throws Exception {
        Project project = project(false);
        ArchitectureMetricsExtension extension = extension(project);
        extension.classesDirectories(fixtureDirectory().toFile());
        extension.componentOf(info -> info.getPackageName().endsWith(".app") ? " " : "library");
        extension.reportBaseName("grouped");

        task(project).generate();

        Map<String, Map<String, Object>> components =
                components(json(project.file("build/reports/architecture-metrics/grouped.json").toPath()));
        assertEquals(Set.of("(default)", "library"), components.keySet());
        assertComponent(components.get("library"), 3, 1, 1, 0, "0.333333", "0.0", "0.666667");
    }

    @Test
    void scansGivenClassFoldersWithoutTheJavaPlugin() throws Exception {
        Project project = project(false);
        extension(project).classesDirectories(fixtureDirectory().toFile());
        extension(project).outputDirectory("metrics");

        task(project).generate();

        assertEquals(3, components(json(project.file("metrics/architecture-metrics.json").toPath())).size());
    }

    @Test
    void failOnRulesFailAfterReportsAreWritten() throws Exception {
        Project project = project(false);
        ArchitectureMetricsExtension extension = extension(project);
        extension.classesDirectories(fixtureDirectory().toFile());
        extension.failOn(rules -> {
            rules.distanceGreaterThan(0.4);
            rules.component(" " + FIXTURE + "core ", core -> core.maximumInstability(0.5));
        });

        GradleException failure = assertThrows(GradleException.class, () -> task(project).generate());

        assertTrue(Files.exists(project.file("build/reports/architecture-metrics/architecture-metrics.json").toPath()));
        assertTrue(failure.getMessage().contains(
                "- component '" + FIXTURE + "api' has distance 0.500000, greater than 0.400000 (global rule)"));
        assertTrue(failure.getMessage().contains(
                "- component '" + FIXTURE + "core' has instability 0.666667, greater than 0.500000 (component rule)"));
        assertThrows(IllegalArgumentException.class, () -> extension.failOn(rules -> rules.minimumAbstractness(1.5)));
        assertThrows(IllegalArgumentException.class,
                () -> extension.failOn(rules -> rules.component(" ", core -> core.maximumDistance(0.1))));
    }

    @Test
    void emptyFormatSetFailsBeforeWritingAndUnknownFormatIsRefused() {
        Project project = project(true);
        ArchitectureMetricsExtension extension = extension(project);
        extension.reportFormats(new String[0]);

        assertThrows(GradleException.class, () -> task(project).generate());
        assertFalse(project.file("build/reports/architecture-metrics").exists());
        assertThrows(IllegalArgumentException.class, () -> extension.addReportFormat("html"));
    }

    private Project project(boolean java) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir.toFile()).build();
        if (java) {
            project.getPluginManager().apply("java");
        }
        project.getPluginManager().apply("io.github.syrato.architecture-metrics");
        return project;
    }

    private static ArchitectureMetricsExtension extension(Project project) {
        return project.getExtensions().getByType(ArchitectureMetricsExtension.class);
    }

    private static ArchitectureMetricsTask task(Project project) {
        return (ArchitectureMetricsTask) project.getTasks().getByName("architectureMetrics");
    }

    private static Set<String> dependencyNames(Task task) {
        return task.getTaskDependencies().getDependencies(task).stream()
                .map(Task::getName)
                .collect(Collectors.toSet());
    }

    private static Path testClassesRoot() throws Exception {
        return Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static Path fixtureDirectory() throws Exception {
        return testClassesRoot().resolve("io/github/syrato/archmetrics/fixture");
    }

    private static void copyFixtureTo(Path classesDirectory) throws Exception {
        Path root = testClassesRoot();
        try (Stream<Path> files = Files.walk(fixtureDirectory())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path target = classesDirectory.resolve(root.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Path file) {
        return (Map<String, Object>) new JsonSlurper().parse(file.toFile());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> components(Map<String, Object> report) {
        Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
        for (Map<String, Object> component : (List<Map<String, Object>>) report.get("components")) {
            byName.put((String) component.get("name"), component);
        }
        return byName;
    }

    private static void assertComponent(Map<String, Object> component, int classes, int abstractTypes,
            int afferent, int efferent, String abstractness, String instability, String distance) {
        assertEquals(List.of(classes, abstractTypes, afferent, efferent, abstractness, instability, distance),
                List.of(component.get("classCount"), component.get("abstractTypeCount"),
                        component.get("afferentCoupling"), component.get("efferentCoupling"),
                        String.valueOf(((Number) component.get("abstractness")).doubleValue()),
                        String.valueOf(((Number) component.get("instability")).doubleValue()),
                        String.valueOf(((Number) component.get("distance")).doubleValue())),
                String.valueOf(component.get("name")));
    }
}
