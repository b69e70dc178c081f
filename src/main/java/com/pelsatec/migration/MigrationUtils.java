/*
 * Builds, stores and compares compatibility rule sets, each a map from package name to PackageInfo
 * holding classes and their methods. Rule maps are written to a file with Java serialization and
 * Base64, and read back through a stream that admits only the listed rule classes; on a read
 * failure an empty map is returned instead. diffFromTo walks an old set against a new one and
 * keeps only removals and newly deprecated items. merge folds a second set into a copy of the
 * first, changing the first set's PackageInfo and ClassInfo objects in place.
 */
package com.pelsatec.migration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MigrationUtils {
    private static final Logger logger = LoggerFactory.getLogger(MigrationUtils.class);

    /**
     * Class names that resolveClass accepts while reading rules; a stream naming any other class
     * fails with InvalidClassException before that class is loaded.
     */
    private static final Set<String> RULE_CLASSES = new HashSet<>(Arrays.asList(
            HashMap.class.getName(),
            PackageInfo.class.getName(),
            ClassInfo.class.getName(),
            MethodInfo.class.getName(),
            Flags.class.getName()));

    private static ObjectInputStream openRulesStream(InputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Runs for every class descriptor in the stream, nested objects included, so one
                // unlisted type anywhere in the object graph stops the whole read.
                if (!RULE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in compatibility rules");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Serializes info, Base64-encodes the bytes and writes them to filename, replacing any
     * existing file. An IOException, including NotSerializableException for an object that cannot
     * be serialized, is only logged, so the caller gets no signal that saving failed.
     */
    public static void saveInfoToFile(String filename, Object info) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
            objectOutputStream.writeObject(info);
            // push buffered block data into the byte array before reading it
            objectOutputStream.flush();

            // The file holds Base64 text, which getInfoFromFile decodes before deserializing.
            byte[] encodeBytes = Base64.getEncoder().encode(byteArrayOutputStream.toByteArray());

            try (OutputStream outputStream = new FileOutputStream(filename)) {
                outputStream.write(encodeBytes);
            }
        } catch (IOException e) {
            logger.warn("Unable to save compatibility rules.", e);
        }
    }

    /**
     * Reads the whole file, Base64-decodes it and deserializes one object, taken to be the package
     * map. A missing file, a rejected class (InvalidClassException is an IOException) or a
     * truncated stream gives an empty map. Text that is not valid Base64 raises
     * IllegalArgumentException, which is not among the caught types, so it reaches the caller.
     */
    public static Map<String, PackageInfo> getInfoFromFile(String path) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(FileUtils.readFileToByteArray(new File(path))));
             ObjectInputStream in = openRulesStream(byteArrayInputStream)) {
            // The cast is unchecked: the class filter limits which types may appear, but it does
            // not check that the root object is a map of this shape.
            return (Map<String, PackageInfo>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            logger.warn("Unable to read compatibility rules.", e);
            return new HashMap<>();
        }
    }

    /**
     * Decodes the same way as the path overload, but catches every Exception, so bad Base64 also
     * yields an empty map. The given stream is read to its end and left open; closing it is the
     * caller's job.
     */
    public static Map<String, PackageInfo> getInfoFromFile(InputStream is) {
        try (ByteArrayInputStream byteArrayInputStream =
                     new ByteArrayInputStream(Base64.getDecoder().decode(IOUtils.toByteArray(is)));
             ObjectInputStream in = openRulesStream(byteArrayInputStream)) {
            return (Map<String, PackageInfo>) in.readObject();
        } catch (Exception e) {
            logger.warn("Unable to read compatibility rules", e);
            return new HashMap<>();
        }
    }

    /**
     * Compares two rule sets and returns only what changed for code written against from: entries
     * absent from to, or newly deprecated in it. Packages and classes present only in to are
     * ignored. Result entries are fresh marker objects, except newly deprecated methods, which
     * reuse to's MethodInfo instance. The counts are printed to standard output.
     */
    public static Map<String, PackageInfo> diffFromTo(final Map<String, PackageInfo> from, final Map<String, PackageInfo> to) {
        int countDeletedPackage = 0;
        int countDeletedClass = 0;
        int countDeletedMethods = 0;
        int countDeletedSignature = 0;
        int countDeprecatedMethods = 0;

        // Creating result Map
        final Map<String, PackageInfo> result = new HashMap<>();

        // Loop over the from packages.
        for (Map.Entry<String, PackageInfo> fromPackageInfoEntry : from.entrySet()) {
            final String fromPackageInfoName = fromPackageInfoEntry.getKey();
            final PackageInfo fromPackageInfo = fromPackageInfoEntry.getValue();
            final PackageInfo diffPackageInfo = new PackageInfo();
            final PackageInfo toPackageInfo = to.getOrDefault(fromPackageInfoName, null);

            // Is a package deleted in the new rules set
            if (toPackageInfo == null) {
                // A deleted package is recorded as a bare marker with no classes, and its contents
                // are not walked.
                diffPackageInfo.clearFlags();
                diffPackageInfo.setDeleted(true);
                result.put(fromPackageInfoName, diffPackageInfo);
                countDeletedPackage++;
                continue;
            }

            // Is a package deprecated in the new rules set
            if (!fromPackageInfo.isDeprecated() && toPackageInfo.isDeprecated()) {
                // Put now so a deprecated package stays in the result even when no class below it
                // changes; the later put stores the same object under the same key.
                diffPackageInfo.setDeprecated(true);
                result.put(fromPackageInfoName, diffPackageInfo);
            }

            // Loop over the from classes.
            for (Map.Entry<String, ClassInfo> fromClassInfoEntry : fromPackageInfo.getAllClasses().entrySet()) {
                final String fromClassInfoName = fromClassInfoEntry.getKey();
                final ClassInfo fromClassInfo = fromClassInfoEntry.getValue();

                // Creating diff class
                final ClassInfo diffClassInfo = new ClassInfo();

                final ClassInfo toClassInfo = toPackageInfo.getClass(fromClassInfoName);

                // Is a class deleted in the new rules set
                if (toClassInfo == null) {
                    diffClassInfo.clearFlags();
                    diffClassInfo.setDeleted(true);
                    diffPackageInfo.addClass(fromClassInfoName, diffClassInfo);
                    countDeletedClass++;
                    continue;
                }

                // Is a class deprecated in the new rules set
                if (!fromClassInfo.isDeprecated() && toClassInfo.isDeprecated()) {
                    // Added now so a deprecated class is kept even when none of its methods
                    // changed.
                    diffClassInfo.setDeprecated(true);
                    diffPackageInfo.addClass(fromClassInfoName, diffClassInfo);
                }

                // Loop over the from methods.
                for (Map.Entry<String, MethodInfo> fromMethodsEntry : fromClassInfo.getAllMethods().entrySet()) {
                    final String fromMethodInfoName = fromMethodsEntry.getKey();
                    final MethodInfo fromMethodInfo = fromMethodsEntry.getValue();

                    // Method keys are expected as a name followed by a parenthesised signature; a
                    // key without '(' cannot be split and is skipped.
                    int indexFirstElement = fromMethodInfoName.indexOf('(');
                    if (indexFirstElement < 0) {
                        continue;
                    }

                    String nameWithoutSignature = fromMethodInfoName.substring(0, indexFirstElement);
                    // Matching on the name plus '(' keeps prefixes apart, e.g. the prefix foo(
                    // does not match fooBar(int).
                    List<Map.Entry<String, MethodInfo>> filterMethods =
                            toClassInfo.getAllMethods().entrySet().stream().filter(x -> x.getKey().startsWith(nameWithoutSignature + "(")).collect(Collectors.toList());

                    // Is a method a deleted
                    if (filterMethods.isEmpty()) {
                        final MethodInfo diffMethodInfo = new MethodInfo();
                        diffMethodInfo.clearFlags();
                        diffMethodInfo.setDeleted(true);
                        diffClassInfo.addMethod(fromMethodInfoName, diffMethodInfo);
                        countDeletedMethods++;
                        continue;
                    }

                    final MethodInfo toMethod = toClassInfo.getMethod(fromMethodInfoName);

                    // Is a signature a deleted
                    if (toMethod == null) {
                        final MethodInfo diffMethodInfo = new MethodInfo();
                        diffMethodInfo.clearFlags();
                        diffMethodInfo.setDeletedSignature(true);
                        diffClassInfo.addMethod(fromMethodInfoName, diffMethodInfo);
                        countDeletedSignature++;
                        continue;
                    }

                    // Is a method deprecated in the new rules set
                    if (!fromMethodInfo.isDeprecated() && toMethod.isDeprecated()) {
                        // Stores to's own MethodInfo, so it carries the new flags and is shared
                        // with the to map.
                        diffClassInfo.addMethod(fromMethodInfoName, toMethod);
                        countDeprecatedMethods++;
                    }
                }

                // Add only if there is something in it
                if (!diffClassInfo.getAllMethods().isEmpty()) {
                    diffPackageInfo.addClass(fromClassInfoName, diffClassInfo);
                }
            }

            // Adding only if there is something in it
            if (!diffPackageInfo.getAllClasses().isEmpty()) {
                result.put(fromPackageInfoName, diffPackageInfo);
            }
        }

        System.out.println("----------------------------------");
        System.out.println("Number of deleted packages: " + countDeletedPackage);
        System.out.println("Number of deleted classes: " + countDeletedClass);
        System.out.println("Number of deleted methods: " + countDeletedMethods);
        System.out.println("Number of deleted signatures: " + countDeletedSignature);
        System.out.println("Number of deprecated methods: " + countDeprecatedMethods);
        System.out.println("----------------------------------");

        return result;
    }

    /**
     * Folds secondMap into a new map that starts with firstMap's entries. The copy is shallow, so
     * PackageInfo and ClassInfo objects from firstMap are changed in place, and objects from
     * secondMap are inserted by reference rather than copied.
     */
    public static Map<String, PackageInfo> merge(Map<String, PackageInfo> firstMap, Map<String, PackageInfo> secondMap) {
        final Map<String, PackageInfo> resultMap = new HashMap<>(firstMap);

        // loop over the second packages.
        for (Map.Entry<String, PackageInfo> secondPackageInfoEntry : secondMap.entrySet()) {
            final String secondPackageInfoName = secondPackageInfoEntry.getKey();
            final PackageInfo secondPackageInfo = secondPackageInfoEntry.getValue();
            final PackageInfo firstPackageInfo = resultMap.getOrDefault(secondPackageInfoName, null);

            // If the package is not present, add the package and all its content
            if (firstPackageInfo == null) {
                resultMap.put(secondPackageInfoName, secondPackageInfo);
                continue;
            }

            // If the package is deleted in the secondMap, remove all the information about classes and methods of this package.
            if (!firstPackageInfo.isDeleted() && secondPackageInfo.isDeleted()) {
                firstPackageInfo.setDeleted(true);
                firstPackageInfo.getAllClasses().clear();
                continue;
            }

            // loop over the second classes.
            for (Map.Entry<String, ClassInfo> secondClassInfoEntry : secondPackageInfo.getAllClasses().entrySet()) {
                final String secondClassInfoName = secondClassInfoEntry.getKey();
                final ClassInfo secondClassInfo = secondClassInfoEntry.getValue();
                final ClassInfo firstClassInfo = firstPackageInfo.getClass(secondClassInfoName);

                // If the class is not present, add the classes and all its content
                if (firstClassInfo == null) {
                    firstPackageInfo.addClass(secondClassInfoName, secondClassInfo);
                    continue;
                }

                // if the class is deleted in the secondMap, remove all the information about methods of this class.
                if (!firstClassInfo.isDeleted() && secondClassInfo.isDeleted()) {
                    // Clearing the flags leaves deleted as the only mark, and the emptied method
                    // map matches the bare markers that diffFromTo produces.
                    firstClassInfo.clearFlags();
                    firstClassInfo.setDeleted(true);
                    firstClassInfo.getAllMethods().clear();
                    continue;
                }

                // loop over the second methods.
                for (Map.Entry<String, MethodInfo> secondMethodInfoEntry : secondClassInfo.getAllMethods().entrySet()) {
                    // Each method entry of the second class is passed to addMethod on the first
                    // class under its own key.
                    firstClassInfo.addMethod(secondMethodInfoEntry.getKey(), secondMethodInfoEntry.getValue());
                }
            }
        }

        return resultMap;
    }
}
