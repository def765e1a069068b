/*
 * Turns compiled .class files into JavaClassInfo records by parsing their bytes, without loading
 * them. readAll gathers class files from directories (recursively) and from single files, sorts
 * the paths and parses each one. read checks the header, loads the constant pool through
 * ConstantPool and the byte-level Reader, then takes the access flags and this-class entry.
 * Dependencies are every name in Class entries plus every object-type name found inside any UTF-8
 * constant, minus the class itself. Inputs that are not class files, as well as module-info and
 * package-info, yield null and are left out.
 */
package io.github.syrato.archmetrics.internal;

import io.github.syrato.archmetrics.JavaClassInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Reads class names and dependency references directly from compiled Java class files. The
 * constant pool also contains annotation and generic-signature references, which slightly
 * overestimates afferent and efferent coupling but is deterministic.
 */
public final class ClassFileReader {
  /**
   * Access-flag bits; read treats an interface as abstract even without the abstract bit.
   */
  private static final int ACC_ABSTRACT = 0x0400;
  private static final int ACC_INTERFACE = 0x0200;

  /**
   * Constant-pool tags; ConstantPool.read needs each one to know how many bytes its entry
   * occupies.
   */
  private static final int CONSTANT_UTF8 = 1;
  private static final int CONSTANT_INTEGER = 3;
  private static final int CONSTANT_FLOAT = 4;
  private static final int CONSTANT_LONG = 5;
  private static final int CONSTANT_DOUBLE = 6;
  private static final int CONSTANT_CLASS = 7;
  private static final int CONSTANT_STRING = 8;
  private static final int CONSTANT_FIELD_REF = 9;
  private static final int CONSTANT_METHOD_REF = 10;
  private static final int CONSTANT_INTERFACE_METHOD_REF = 11;
  private static final int CONSTANT_NAME_AND_TYPE = 12;
  private static final int CONSTANT_METHOD_HANDLE = 15;
  private static final int CONSTANT_METHOD_TYPE = 16;
  private static final int CONSTANT_DYNAMIC = 17;
  private static final int CONSTANT_INVOKE_DYNAMIC = 18;
  private static final int CONSTANT_MODULE = 19;
  private static final int CONSTANT_PACKAGE = 20;

  private ClassFileReader() {}

  /**
   * Null or missing roots are skipped and regular files not ending in .class are ignored. Sorting
   * the paths makes the output order depend only on file locations, not on walk order; any
   * IOException from walking or reading aborts the whole call.
   */
  public static List<JavaClassInfo> readAll(Collection<File> roots) throws IOException {
    List<Path> classFiles = new ArrayList<>();
    for (File root : roots) {
      if (root == null || !root.exists()) {
        continue;
      }
      Path rootPath = root.toPath();
      if (root.isDirectory()) {
        // Files.walk holds directory handles until its stream is closed, hence try-with-resources.
        try (Stream<Path> paths = Files.walk(rootPath)) {
          paths
              .filter(path -> path.toString().endsWith(".class"))
              .forEach(classFiles::add);
        }
      } else if (root.isFile() && root.getName().endsWith(".class")) {
        classFiles.add(rootPath);
      }
    }
    classFiles.sort(Path::compareTo);

    List<JavaClassInfo> classes = new ArrayList<>();
    for (Path classFile : classFiles) {
      JavaClassInfo classInfo = read(classFile);
      if (classInfo != null) {
        classes.add(classInfo);
      }
    }
    return classes;
  }

  /**
   * Reads the whole file into memory and parses in class-file order: magic, version, constant
   * pool, access flags, this-class index; nothing after the this-class index is read.
   */
  private static JavaClassInfo read(Path classFile) throws IOException {
    byte[] bytes = Files.readAllBytes(classFile);
    Reader reader = new Reader(bytes);
    int magic = reader.readInt();
    if (magic != 0xCAFEBABE) {
      return null;
    }
    reader.skip(4); // minor/major version
    ConstantPool constantPool = ConstantPool.read(reader);
    int accessFlags = reader.readUnsignedShort();
    int thisClassIndex = reader.readUnsignedShort();
    String className = constantPool.resolveClassName(thisClassIndex);
    // module-info and package-info compile to class files that describe no type; after the
    // slash-to-dot conversion package-info names end in ".package-info".
    if (className == null || className.equals("module-info") || className.endsWith(".package-info")) {
      return null;
    }
    boolean interfaceType = (accessFlags & ACC_INTERFACE) != 0;
    // Interfaces count as abstract types, which raises the component's abstractness in the
    // analyzer.
    boolean abstractType = interfaceType || (accessFlags & ACC_ABSTRACT) != 0;
    Set<String> dependencies = constantPool.collectClassReferences();
    // Removes the class's own name, which its Class entry and descriptors always produce, so a
    // class never depends on itself.
    dependencies.remove(className);
    return new JavaClassInfo(
        className, packageNameOf(className), abstractType, interfaceType, dependencies);
  }

  /**
   * Example: "a.b.C" gives "a.b"; a class in the default package gives an empty string.
   */
  private static String packageNameOf(String className) {
    int lastDot = className.lastIndexOf('.');
    return lastDot < 0 ? "" : className.substring(0, lastDot);
  }

  /**
   * Keeps each slot's tag and, for UTF-8 entries, the decoded string, or for single-index entries,
   * the referenced index as an Integer; other entries keep only their tag. Slot 0 and the slot
   * after a long or double stay at tag 0, matching the format's 1-based, two-slot indexing.
   */
  private static final class ConstantPool {
    private final int[] tags;
    private final Object[] values;

    private ConstantPool(int[] tags, Object[] values) {
      this.tags = tags;
      this.values = values;
    }

    private static ConstantPool read(Reader reader) {
      int constantPoolCount = reader.readUnsignedShort();
      int[] tags = new int[constantPoolCount];
      Object[] values = new Object[constantPoolCount];
      // Every entry must be consumed to the exact byte, because entries carry no general length
      // prefix; an unknown tag leaves the offset meaningless, so it throws
      // IllegalArgumentException.
      for (int index = 1; index < constantPoolCount; index++) {
        int tag = reader.readUnsignedByte();
        tags[index] = tag;
        switch (tag) {
          case CONSTANT_UTF8:
            int length = reader.readUnsignedShort();
            values[index] = reader.readUtf8(length);
            break;
          case CONSTANT_INTEGER:
          case CONSTANT_FLOAT:
            reader.skip(4);
            break;
          case CONSTANT_LONG:
          case CONSTANT_DOUBLE:
            reader.skip(8);
            // Long and double occupy two pool slots, so the index also steps over the unused
            // second slot.
            index++;
            break;
          case CONSTANT_CLASS:
          case CONSTANT_STRING:
          case CONSTANT_METHOD_TYPE:
          case CONSTANT_MODULE:
          case CONSTANT_PACKAGE:
            // Class, String, MethodType, Module and Package entries each store one two-byte pool
            // index, kept for later resolution.
            values[index] = reader.readUnsignedShort();
            break;
          case CONSTANT_FIELD_REF:
          case CONSTANT_METHOD_REF:
          case CONSTANT_INTERFACE_METHOD_REF:
          case CONSTANT_NAME_AND_TYPE:
          case CONSTANT_DYNAMIC:
          case CONSTANT_INVOKE_DYNAMIC:
            reader.skip(4);
            break;
          case CONSTANT_METHOD_HANDLE:
            reader.skip(3);
            break;
          default:
            throw new IllegalArgumentException("Unsupported constant pool tag: " + tag);
        }
      }
      return new ConstantPool(tags, values);
    }

    /**
     * Returns null for out-of-range indexes, non-Class slots, or names that are not UTF-8 entries.
     * Array names such as "[Ljava/lang/String;" go through descriptor parsing and yield the
     * element type; primitive arrays like "[I" yield no name and return null. If several names are
     * found, the alphabetically first one in the TreeSet is returned.
     */
    private String resolveClassName(int classIndex) {
      if (classIndex <= 0 || classIndex >= tags.length || tags[classIndex] != CONSTANT_CLASS) {
        return null;
      }
      Object nameIndex = values[classIndex];
      if (!(nameIndex instanceof Integer)) {
        return null;
      }
      String rawName = utf8((Integer) nameIndex);
      if (rawName == null) {
        return null;
      }
      return normalizeClassReference(rawName).stream().findFirst().orElse(null);
    }

    /**
     * Every UTF-8 constant is scanned, not just descriptors, so method and field signatures,
     * generic signatures and string literals all contribute any "L...;" names they contain.
     */
    private Set<String> collectClassReferences() {
      Set<String> references = new TreeSet<>();
      for (int index = 1; index < tags.length; index++) {
        if (tags[index] == CONSTANT_CLASS) {
          String className = resolveClassName(index);
          if (className != null) {
            references.add(className);
          }
        } else if (tags[index] == CONSTANT_UTF8) {
          references.addAll(extractDescriptorTypes(Objects.toString(values[index], "")));
        }
      }
      return references;
    }

    private String utf8(int index) {
      if (index <= 0 || index >= tags.length || tags[index] != CONSTANT_UTF8) {
        return null;
      }
      return (String) values[index];
    }
  }

  /**
   * Plain internal names have their '/' separators turned into dots; names starting with '[' are
   * array descriptors and are parsed for their element types.
   */
  private static Set<String> normalizeClassReference(String rawName) {
    if (rawName == null || rawName.isEmpty()) {
      return new TreeSet<>();
    }
    if (rawName.charAt(0) == '[') {
      return extractDescriptorTypes(rawName);
    }
    Set<String> references = new TreeSet<>();
    references.add(rawName.replace('/', '.'));
    return references;
  }

  /**
   * Finds each 'L', reads class-name characters after it, and accepts the run only if it ends at
   * ';', '<' (generic arguments follow) or '.' (an inner-class step in a signature). Example:
   * "(Ljava/util/List<Lcom/x/A;>;I)V" yields java.util.List and com.x.A; a run that reaches the
   * end of the string or stops at any other character is dropped.
   */
  private static Set<String> extractDescriptorTypes(String value) {
    Set<String> references = new TreeSet<>();
    for (int index = 0; index < value.length(); index++) {
      if (value.charAt(index) != 'L') {
        continue;
      }
      int start = index + 1;
      int cursor = start;
      while (cursor < value.length() && isClassNameCharacter(value.charAt(cursor))) {
        cursor++;
      }
      if (cursor > start
          && cursor < value.length()
          && (value.charAt(cursor) == ';'
              || value.charAt(cursor) == '<'
              || value.charAt(cursor) == '.')) {
        references.add(value.substring(start, cursor).replace('/', '.'));
      }
      // Resuming just before the cursor skips the consumed name, so letters inside it, like the L
      // of List, are not taken as new starts; when nothing followed the 'L', max keeps the index
      // from moving backwards.
      index = Math.max(index, cursor - 1);
    }
    return references;
  }

  /**
   * Letters and digits per Character.isLetterOrDigit, plus the internal-name separator '/', the
   * nested-class marker '$' and '_'.
   */
  private static boolean isClassNameCharacter(char character) {
    return Character.isLetterOrDigit(character)
        || character == '/'
        || character == '$'
        || character == '_';
  }

  /**
   * Big-endian cursor over the file bytes as the class-file format lays them out; it does not
   * check the end of input, so a truncated file ends in an index exception rather than a null
   * result.
   */
  private static final class Reader {
    private final byte[] bytes;
    private int offset;

    private Reader(byte[] bytes) {
      this.bytes = bytes;
    }

    private int readUnsignedByte() {
      return bytes[offset++] & 0xff;
    }

    /**
     * Each byte is masked with 0xff so negative Java bytes become 0-255 before shifting.
     */
    private int readUnsignedShort() {
      int value = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
      offset += 2;
      return value;
    }

    private int readInt() {
      int value = ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
          | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
      offset += 4;
      return value;
    }

    private String readUtf8(int length) {
      String value = new String(bytes, offset, length, StandardCharsets.UTF_8);
      offset += length;
      return value;
    }

    private void skip(int bytesToSkip) {
      offset += bytesToSkip;
    }
  }
}
