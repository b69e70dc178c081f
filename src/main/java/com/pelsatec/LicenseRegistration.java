/*
 * Sends a one-time registration of a paid license key to a remote service, then records that the
 * key was registered. sendLicenseRegistration drives the whole flow: it skips invalid or free
 * licenses, compares a hash of the key with the one stored in a file under the standard directory,
 * and returns if they match. Otherwise it builds an OS description (Linux via /etc/os-release and
 * then lsb_release, macOS by version number), POSTs a form-encoded body, and stores the new hash
 * only on an HTTP 200 reply. Every error is swallowed, so calling it never disturbs the caller.
 */
package com.pelsatec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;

public final class LicenseRegistration {
    private LicenseRegistration() {
    }

    private static Optional<String> getMacOsName() {
        String osVersion = System.getProperty("os.version");
        if (osVersion == null) {
            return Optional.empty();
        }
        // The version must split into exactly three numeric parts, e.g. "10.9.5". A two-part value
        // such as "10.15" yields empty.
        String[] ver = osVersion.split("\\.");
        if (ver.length != 3 || !Arrays.stream(ver).allMatch(StringUtils::isNumeric)) {
            return Optional.empty();
        }
        String[] names = new String[]{
                "Cheetah",
                "Puma",
                "Jaguar",
                "Panther",
                "Tiger",
                "Leopard",
                "Snow Leopard",
                "Lion",
                "Mountain Lion",
                "Mavericks",
                "Yosemite",
                "El Capitan",
                "Sierra",
                "High Sierra",
                "Mojave",
        };
        // For major version 10, the minor number indexes the list, e.g. "10.9.5" gives names[9].
        // Any other major version, or minor 15 and above, returns the raw version string.
        if (Integer.parseInt(ver[0]) == 10 && Integer.parseInt(ver[1]) < names.length) {
            return Optional.of(names[Integer.parseInt(ver[1])]);
        } else {
            return Optional.of(osVersion);
        }
    }

    private static Optional<String> getLinuxDistributionName(String text) {
        List<String> names = Arrays.asList(
                "Debian",
                "Ubuntu",
                "Mint",
                "openSUSE",
                "Fedora",
                "CentOS",
                "Red Hat",
                "Gentoo",
                "Arch Linux",
                "Mandriva",
                "SteamOS",
                "Manjaro",
                "Elementary",
                "FreeBSD",
                "OpenBSD",
                "Slackware"
        );
        // Returns the first list entry that appears anywhere in the text (case-sensitive), so list
        // order decides when several entries match.
        return names.stream().filter(text::contains).findFirst();
    }

    private static Optional<String> getLinuxDistributionName(String fileName, String pattern) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(fileName)
                )
        )) {
            String l, sep = "=";
            while ((l = reader.readLine()) != null) {
                // Only a line that begins with "NAME=" matches, so a "PRETTY_NAME=" line is
                // skipped. Surrounding quotes in the value do no harm, because matching uses
                // contains.
                if (l.startsWith(pattern + sep)) {
                    // Only the first matching line is examined
                    Optional<String> res = getLinuxDistributionName(l.substring(pattern.length() + sep.length()));
                    return res;
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file ends up here and gives empty, letting the caller try
            // the next source.
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName(List<String> cmd) {
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String firstLine;
                // Only the first line of the command's output is examined.
                if ((firstLine = br.readLine()) != null) {
                    Optional<String> res = getLinuxDistributionName(firstLine);
                    if (res.isPresent()) {
                        return res;
                    }
                }
            }
        } catch (IOException e) {
            // This branch also covers the case where the command cannot be started, for example
            // when it is not installed.
            return Optional.empty();
        } finally {
            try {
                if (process != null) {
                    // The child is destroyed and then awaited, so it does not linger after its
                    // output has been read.
                    process.destroy();
                    process.waitFor();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName() {
        Optional<String> res;
        if ((res = getLinuxDistributionName("/etc/os-release", "NAME")).isPresent()) {
            return res;
        }
        if ((res = getLinuxDistributionName(Arrays.asList("lsb_release", "-ds"))).isPresent()) {
            return res;
        }
        return Optional.empty();
    }

    /**
     * Hashes a string with a shift-and-XOR loop that ignores spaces and tabs. Each character
     * shifts sum left by one and XORs in the character. If bit 31 was set before the shift, 1 is
     * also XORed in. For "ab": 'a' gives 0<<1 ^ 97 = 97, then 'b' gives 194 ^ 98 = 160. "a b"
     * gives the same 160.
     */
    private static long GetHashCodePVS(String input) {
        long sum = 0;
        for (char ch : input.toCharArray()) { // for each char in the string
            if (ch == ' ' || ch == '\t')
                continue;
            boolean hiBit = (sum & Integer.toUnsignedLong(0x80000000)) != 0;
            sum = sum << 1;
            sum = sum ^ ch;
            if (hiBit) sum = sum ^ Integer.toUnsignedLong(0x1);
        }
        return sum;
    }

    public static void sendLicenseRegistration(@NotNull String name, @NotNull String key, @NotNull License license) {
        try {
            if (!license.valid || license.isFreeLicense(name, key)) {
                return;
            }
            if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).exists()) {
                if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs()) {
                    return;
                }
            }
            String hashFileName;
            hashFileName = Utils.absolutePath(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, "30d59484437b42b");
            // Adding 2^32 keeps newHash nonzero even for an empty or all-blank key. This matters
            // because a stored value of 0 is treated as "no record".
            long newHash = 4294967296L + GetHashCodePVS(key);
            if (new File(hashFileName).exists()) {
                Optional<String> line = Files.lines(Paths.get(hashFileName)).findFirst();
                if (line.isPresent()) {
                    // A first line that is not an integer, or is 0, counts as no record, so the
                    // key is sent again.
                    long oldHash = line.get().matches("-?\\d+") ? Long.parseLong(line.get()) : 0;
                    if (oldHash != 0) {
                        if (newHash == oldHash) {
                            return;
                        }
                    }
                }
            }

            HttpURLConnection connection = null;
            try {
                String osName;
                String osVersion;

                if (SystemUtils.IS_OS_WINDOWS) {
                    osName = "Windows";
                    osVersion = System.getProperty("os.name");
                } else if (SystemUtils.IS_OS_MAC) {
                    osName = "macOS";
                    osVersion = getMacOsName().orElse("Other");
                } else if (SystemUtils.IS_OS_LINUX) {
                    osName = "Linux";
                    osVersion = getLinuxDistributionName().orElse("Other");
                } else {
                    osName = System.getProperty("os.name");
                    osVersion = System.getProperty("os.version");
                }
                String pcName = InetAddress.getLocalHost().getHostName();
                // Drops the last dotted number from the version, e.g. "7.1.2" becomes "7.1".
                String pvsVersion = Version.getActualVersion()
                        .replaceAll("\\.\\d+$", "");
                String data = String.format(
                        "key=%1$s&type=%2$s&os=%3$s&version=%4$s&language=Java&pvsversion=%5$s&pcname=%6$s",
                        key, license.type, osName, osVersion, pvsVersion, pcName
                ).replace(" ", "%20");
                connection = (HttpURLConnection) new URL("https://license.example/").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(10000);

                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream())) {
                    outputStreamWriter.write(data);
                }
                // The hash is saved only after a 200 reply, so a failed or rejected send is tried
                // again on the next call.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(hashFileName))) {
                        writer.write(String.valueOf(newHash));
                    }
                }
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection whether or not the send
                    // succeeded.
                    connection.disconnect();
                }
            }
        } catch (Throwable ex) {
            // do nothing
        }
    }
}
