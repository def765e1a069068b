/*
 * Carries one class's name, package, abstract and interface flags and the names it depends on. The
 * task feeds these to the analyzer, and ComponentIdentifier implementations use them to choose a
 * component. Only the dependency set is wrapped, and the other values are stored as given.
 */
package io.github.syrato.archmetrics;

import java.util.Collections;
import java.util.Set;

/**
 * Java class metadata required for architecture measurements.
 */
public class JavaClassInfo {

    private final String className;
    private final String packageName;
    private final boolean abstractType;
    private final boolean interfaceType;
    private final Set<String> dependencies;

    public JavaClassInfo(
            String className,
            String packageName,
            boolean abstractType,
            boolean interfaceType,
            Set<String> dependencies) {
        this.className = className;
        this.packageName = packageName;
        this.abstractType = abstractType;
        this.interfaceType = interfaceType;
        // Collections.unmodifiableSet returns a read-only view over the caller's set, not a copy,
        // so later changes to that set remain visible here.
        this.dependencies = Collections.unmodifiableSet(dependencies);
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAbstractType() {
        return abstractType;
    }

    public boolean isInterfaceType() {
        return interfaceType;
    }

    public Set<String> getDependencies() {
        return dependencies;
    }
}
