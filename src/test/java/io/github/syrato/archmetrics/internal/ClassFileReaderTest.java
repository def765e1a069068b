package io.github.syrato.archmetrics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.syrato.archmetrics.JavaClassInfo;
import io.github.syrato.archmetrics.fixture.app.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileReaderTest {
  private static final String FIXTURE = "io.github.syrato.archmetrics.fixture.";

  @TempDir
  Path temp;

  abstract static class AbstractBase {}

  @Test
  void readsNamesKindsAndReferencesFromClassFiles() throws Exception {
    Path classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Files.writeString(temp.resolve("Broken.class"), "not a class file");

    Map<String, JavaClassInfo> byName = ClassFileReader.readAll(List.of(
            classes.resolve("io/github/syrato/archmetrics/fixture").toFile(),
            classes.resolve("io/github/syrato/archmetrics/internal/ClassFileReaderTest$AbstractBase.class").toFile(),
            temp.resolve("Broken.class").toFile(),
            new File(temp.toFile(), "missing")))
        .stream()
        .collect(Collectors.toMap(JavaClassInfo::getClassName, Function.identity()));

    assertEquals(5, byName.size());
    JavaClassInfo repository = byName.get(FIXTURE + "api.Repository");
    assertTrue(repository.isInterfaceType() && repository.isAbstractType());
    assertEquals(FIXTURE + "api", repository.getPackageName());
    JavaClassInfo base = byName.get(ClassFileReaderTest.class.getName() + "$AbstractBase");
    assertTrue(base.isAbstractType() && !base.isInterfaceType());
    // Service holds long and double constants, Main a lambda: both need the whole pool parsed.
    JavaClassInfo service = byName.get(FIXTURE + "core.Service");
    assertFalse(service.isAbstractType());
    assertTrue(service.getDependencies().containsAll(List.of(FIXTURE + "api.Repository", FIXTURE + "api.Entity")));
    assertFalse(service.getDependencies().contains(FIXTURE + "core.Service"));
    assertTrue(byName.get(FIXTURE + "app.Main").getDependencies()
        .containsAll(List.of(FIXTURE + "core.Service", FIXTURE + "api.Entity", "java.util.function.Supplier")));
  }
}
