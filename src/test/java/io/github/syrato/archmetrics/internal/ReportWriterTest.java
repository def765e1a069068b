package io.github.syrato.archmetrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.json.JsonSlurper;
import io.github.syrato.archmetrics.ReportFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ReportWriterTest {
  private static final String NAME = "a \"b\", <c> & d\\é\n";

  @TempDir
  Path temp;

  @Test
  void formatNamesMatchEnumNameOrExtensionIgnoringCase() {
    assertEquals(ReportFormat.JSON, ReportFormat.from(" Json "));
    assertEquals(ReportFormat.XML, ReportFormat.from("xml"));
    assertEquals(ReportFormat.CSV, ReportFormat.from("CSV"));
    assertThrows(IllegalArgumentException.class, () -> ReportFormat.from("html"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void everyFormatEscapesComponentNames() throws Exception {
    ArchitectureMetricsReport report = new ArchitectureMetricsReport(Instant.EPOCH, "main", List.of(
        new ComponentMetrics(NAME, 4, 2, 3, 1, 0.5, 0.25, 0.25, Set.of("x", "y"), Set.of())));

    ReportWriter.write(report, ReportFormat.JSON, temp.resolve("r.json"));
    Map<String, Object> json = (Map<String, Object>) new JsonSlurper().parse(temp.resolve("r.json").toFile());
    Map<String, Object> component = ((List<Map<String, Object>>) json.get("components")).get(0);
    assertEquals(List.of("1970-01-01T00:00:00Z", NAME, List.of("x", "y"), 0.25),
        List.of(json.get("generatedAt"), component.get("name"), component.get("incomingComponents"),
            ((Number) component.get("distance")).doubleValue()));

    ReportWriter.write(report, ReportFormat.XML, temp.resolve("r.xml"));
    Element xml = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(temp.resolve("r.xml").toFile()).getElementsByTagName("component").item(0);
    assertEquals(List.of(NAME, "0.500000", 2), List.of(xml.getAttribute("name"),
        xml.getAttribute("abstractness"), xml.getElementsByTagName("incoming").getLength()));

    ReportWriter.write(report, ReportFormat.CSV, temp.resolve("r.csv"));
    assertEquals("generatedAt,sourceSet,component,classCount,abstractTypeCount,afferentCoupling,"
            + "efferentCoupling,abstractness,instability,distance,incomingComponents,outgoingComponents\n"
            + "1970-01-01T00:00:00Z,main,\"a \"\"b\"\", <c> & d\\é\n\",4,2,3,1,0.500000,0.250000,0.250000,x;y,\n",
        Files.readString(temp.resolve("r.csv"), StandardCharsets.UTF_8));
  }
}
