package io.github.syrato.archmetrics;

/**
 * Determines which component a Java class belongs to.
 */
@FunctionalInterface
public interface ComponentIdentifier {

    /**
     * Classes that return the same string form one component. The default strategy returns the
     * package name.
     */
    String identify(JavaClassInfo classInfo);
}
