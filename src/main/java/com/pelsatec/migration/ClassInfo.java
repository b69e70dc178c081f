/*
 * Holds one class's inherited flags plus its methods, each stored as a MethodInfo under a name
 * key.
 */
package com.pelsatec.migration;

import java.util.HashMap;
import java.util.Map;

public class ClassInfo extends Flags {
    static final long serialVersionUID = 42L;
    
    private final Map<String, MethodInfo> methods = new HashMap<>();

    public Map<String, MethodInfo> getAllMethods() {
        return methods;
    }
    
    public MethodInfo getMethod(final String name) {
        // Returns null for any name never added.
        return methods.getOrDefault(name, null);
    }
    
    public void addMethod(final String name, final MethodInfo methodInfo) {
        // Adding under an existing name replaces the earlier entry.
        methods.put(name, methodInfo);
    }
}
