/*
 * Holds one package's class entries, keyed by class name, on top of the flags inherited from
 * Flags.
 */
package com.pelsatec.migration;

import java.util.HashMap;
import java.util.Map;

public class PackageInfo extends Flags {
    /**
     * Fixed so saved rule files keep deserializing after recompilation.
     */
    private static final long serialVersionUID = 42L;

    private final Map<String, ClassInfo> classes = new HashMap<>();

    /**
     * Returns the live map, which merge clears and adds to in place.
     */
    public Map<String, ClassInfo> getAllClasses() {
        return classes;
    }

    public ClassInfo getClass(final String name) {
        // Returns null when no class has this name.
        return classes.getOrDefault(name, null);
    }

    public void addClass(final String name, final ClassInfo classInfo) {
        classes.put(name, classInfo);
    }
}
