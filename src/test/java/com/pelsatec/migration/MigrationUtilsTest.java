/*
 * Checks MigrationUtils: saving and loading API rule maps (package to class to method), the diff
 * between two snapshots, and merging two maps. The helpers build one-package, one-class maps with
 * plain methods.
 */
package com.pelsatec.migration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MigrationUtilsTest {
    static ClassInfo classWith(String... methods) {
        ClassInfo classInfo = new ClassInfo();
        for (String method : methods) {
            classInfo.addMethod(method, new MethodInfo());
        }
        return classInfo;
    }

    static Map<String, PackageInfo> rules(String packageName, String className, ClassInfo classInfo) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.addClass(className, classInfo);
        Map<String, PackageInfo> rules = new HashMap<>();
        rules.put(packageName, packageInfo);
        return rules;
    }

    @Test
    void saveThenLoad(@TempDir Path dir) throws IOException {
        ClassInfo list = classWith("add(E)");
        list.getMethod("add(E)").setDeprecated(true);
        String file = dir.resolve("rules").toString();
        // The deprecated flag survives a save and load, and the stream overload reads the same
        // file.
        MigrationUtils.saveInfoToFile(file, rules("java.util", "List", list));

        Map<String, PackageInfo> loaded = MigrationUtils.getInfoFromFile(file);
        assertTrue(loaded.get("java.util").getClass("List").getMethod("add(E)").isDeprecated());
        try (InputStream in = new FileInputStream(file)) {
            assertTrue(MigrationUtils.getInfoFromFile(in).get("java.util").getClass("List").getAllMethods().containsKey("add(E)"));
        }
    }

    @Test
    void fileHoldingAnotherClassLoadsAsEmpty(@TempDir Path dir) {
        String file = dir.resolve("rules").toString();
        // A file holding a list instead of a map loads as an empty map.
        MigrationUtils.saveInfoToFile(file, new ArrayList<>());
        assertTrue(MigrationUtils.getInfoFromFile(file).isEmpty());
    }

    @Test
    void diffFromTo() {
        // In the diff, package "gone" is missing from the target and is marked deleted. m(int)
        // replaced by m(String) is marked as a deleted signature, n() is deleted, and k() is
        // deprecated. That gives exactly three methods, so m(String) is not among them.
        Map<String, PackageInfo> from = rules("a", "C", classWith("m(int)", "n()", "k()"));
        from.putAll(rules("gone", "G", classWith("g()")));
        Map<String, PackageInfo> to = rules("a", "C", classWith("m(String)", "k()"));
        to.get("a").getClass("C").getMethod("k()").setDeprecated(true);
        to.get("a").addClass("D", new ClassInfo());

        Map<String, PackageInfo> diff = MigrationUtils.diffFromTo(from, to);
        assertTrue(diff.get("gone").isDeleted());
        ClassInfo c = diff.get("a").getClass("C");
        assertTrue(c.getMethod("m(int)").isDeletedSignature());
        assertTrue(c.getMethod("n()").isDeleted());
        assertTrue(c.getMethod("k()").isDeprecated());
        assertEquals(3, c.getAllMethods().size());
    }

    @Test
    void merge() {
        Map<String, PackageInfo> first = rules("a", "C", classWith("m()"));
        first.get("a").addClass("E", classWith("e()"));
        ClassInfo deleted = new ClassInfo();
        deleted.setDeleted(true);
        Map<String, PackageInfo> second = rules("a", "C", deleted);
        second.get("a").addClass("E", classWith("f()"));
        second.putAll(rules("b", "B", classWith("b()")));

        // The deleted C from the second map wins and has no methods. E holds the union e() plus
        // f(), so 2 methods, and package b, found only in the second map, is carried over.
        Map<String, PackageInfo> merged = MigrationUtils.merge(first, second);
        assertTrue(merged.get("a").getClass("C").isDeleted());
        assertTrue(merged.get("a").getClass("C").getAllMethods().isEmpty());
        assertEquals(2, merged.get("a").getClass("E").getAllMethods().size());
        assertNotNull(merged.get("b").getClass("B").getMethod("b()"));
    }
}
