/*
 * Classifies the host platform by substring matches on the JVM's os.name and os.arch properties,
 * both lowercased once when the class loads. The ARM checks combine an OS-name test with an
 * architecture test, and two constant messages describe the unsupported ARM cases.
 */
package com.pelsatec;

import org.jetbrains.annotations.NotNull;

public final class PvsOSUtils {
    @NotNull
    private final static String OS_ARCH = System.getProperty("os.arch").toLowerCase();
    @NotNull
    private final static String OS_NAME = System.getProperty("os.name").toLowerCase();

    public final static String WINDOWS_ARM_MESSAGE_FOR_PVS_JAR =
            "The PVS-Studio Java analyzer core does not support the ARM JDK on Windows. " +
                    "Please use the x64 JDK to run the Java analyzer core. " +
                    "Please contact us at 'https://vendor.example/en/about-feedback/' if you are interested in PVS-Studio support for ARM JDK on Windows.";

    public final static String MAC_OS_ARM_MESSAGE_FOR_PVS_JAR =
            "Analysis on Apple ARM processors is not supported. " +
                    "Please contact us at 'https://vendor.example/en/about-feedback/' if you are interested in PVS-Studio support for these platforms.";

    private PvsOSUtils() {
    }

    public static boolean isWindows() {

        // Any name containing win matches, e.g. windows 11 gives true.
        return (OS_NAME.contains("win"));

    }

    public static boolean isMac() {

        return (OS_NAME.contains("mac"));

    }

    public static boolean isUnix() {

        // Any one of five fragments suffices, e.g. linux matches through nux.
        return (OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix") || OS_NAME.contains("solaris") || OS_NAME.contains("sunos"));

    }

    public static boolean isWindowsArm() {
        // Both aarch64 and arm64 spellings count as ARM, e.g. windows 11 on aarch64 gives true.
        return (isWindows() && (OS_ARCH.contains("aarch64") || OS_ARCH.contains("arm64")));
    }

    public static boolean isMacArm() {
        return (isMac() && (OS_ARCH.contains("aarch64") || OS_ARCH.contains("arm64")));
    }
}
