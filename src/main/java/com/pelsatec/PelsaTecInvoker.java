/*
 * Launches the analyzer core as a child process and reports its exit code. run prepares the
 * config, writes the project as JSON unless it is JsonProject.EMPTY, and starts the process from
 * the config's command line with stderr merged into stdout. readProcess hands each output line to
 * the listener, then run waits for the process and turns its exit code into a return value or an
 * exception. Since run blocks until the process ends, processIsAlive and sendCancelToProcess can
 * only act on a process from another thread. checkLicenseFromPelsaTecJar reuses run and parses a
 * license report from the collected output.
 */
package com.pelsatec;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Analyzer runner. Allows you to analyze a project described by a json project file.
 */
public class PelsaTecInvoker {
    /**
     * Sent as one line on the child's standard input to ask it to cancel. The value is passed as
     * it stands and is not interpreted here.
     */
    public static final String CANCEL_UID = "63a517f9";

    // region Fields
    private Consumer<String> mOutputListener = null;
    /**
     * Set by run once the process starts and cleared after a normal exit. The finally block in run
     * only destroys a process that is still referenced here.
     */
    private Process mProcess = null;
    /**
     * Set to true when run finishes, whether it returns or throws. It is never reset to false.
     */
    private boolean processIsEnded = false;
    /**
     * Together with the next constant, this forms the JVM option pair that opens
     * java.base/jdk.internal.loader to code in the unnamed module.
     */
    public static final String ADD_OPENS_JDK_FLAG = "--add-opens";
    public static final String NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT = "java.base/jdk.internal.loader=ALL-UNNAMED";
//    endregion

    private PelsaTecInvoker() {
    }

    public boolean processIsAlive() {
        // && binds tighter than ||, so this is true while run has not yet finished, even before
        // any process exists. After run ends, it depends only on a live process.
        return mProcess != null && mProcess.isAlive() || !processIsEnded;
    }

    public void sendCancelToProcess() {
        if (mProcess != null) {
            // try-with-resources closes the writer and with it the child's stdin, so only one
            // cancel can be sent per process. Write failures are swallowed.
            try (BufferedWriter out = new BufferedWriter(new PrintWriter(mProcess.getOutputStream()))) {
                out.write(CANCEL_UID);
                out.newLine();
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    public PelsaTecInvoker onOutput(@NotNull Consumer<String> listener) {
        mOutputListener = listener;
        return this;
    }

    /**
     * Returns the exit code for 0, 50, 51 and 52. Codes 53 and 54 throw PelsaTecException, and any
     * other code throws PelsaTecCoreStartupException. For example, an exit code of 52 returns 52,
     * while 1 throws the startup exception.
     */
    public int run(@Nullable JsonProject project, @NotNull AnalyzerConfig config) {
        config.normalize();

        AnalyzerConfig.fillEmptySettingsInLocalAndGlobalConfig(config);

        config.createProjectDirectory();

        final String jsonPath = Utils.absolutePath(config.projectPath, JsonProject.FILENAME);
        int rc = -1;
        // The path is read here so the finally block can delete the temp args file even if
        // starting the process fails.
        String pathForTempArgsConfigJsonFile = config.getPathForTempArgsConfigJsonFile();

        try {
            // This is a reference comparison with the shared EMPTY instance, so only that exact
            // object skips writing the JSON file.
            if (project != JsonProject.EMPTY) {

                // save project descriptor json file
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(jsonPath)), StandardCharsets.UTF_8))) {
                    new GsonBuilder().setLenient().create().toJson(project, writer);
                } catch (IOException e) {
                    throw new PelsaTecException("Unable to save json project structure file", e);
                }
            }

            if (config.launchMode != AnalyzerConfig.LaunchMode.CORE) {
                config.projectType = "json";
            }

            // run java-core
            mProcess = new ProcessBuilder(config.getCommandLineForRunJavaCoreWithTempCfgFileCreation()).
                    redirectErrorStream(true)
                    .start();

            // Must finish before waitFor. Draining the merged output keeps the child from blocking
            // on a full pipe, and the loop ends only when the child closes its output.
            readProcess();

            rc = mProcess.waitFor();

            // Clearing the field here keeps the finally block from destroying a process that has
            // already exited.
            mProcess = null;

            processIsEnded = true;

            // Codes 50 to 52 break out of the switch with no exception, so callers see them only
            // through the returned rc.
            if (rc != ReturnCodes.OK) {
                switch (rc) {
                    case ReturnCodes.COMMON_ERROR:
                    case ReturnCodes.INVALID_CONFIG:
                    case ReturnCodes.INVALID_LICENSE:
                        break;
                    case ReturnCodes.FAIL_ON_WARNINGS:
                        throw new PelsaTecException("Analyzer warnings are detected.");
                    case ReturnCodes.ENTERPRISE_RESTRICTIONS:
                        throw new PelsaTecException("Enterprise License Restrictions.");
                    default:
                        throw new PelsaTecCoreStartupException(String.format("Failed to run analyzer core (return code %d). " +
                                "Make sure the correct 64-bit Java 11 or higher executable is used, or specify it manually.", rc));
                }
            }
        } catch (IOException e) {
            final String message = String.format(
                    "Failed to run analyzer core. " +
                            "Make sure the correct 64-bit Java 11 or higher executable is used, or specify it manually. (%s)", e.getMessage());
            // Start failures such as a missing executable are raised as IOException and turned
            // into the startup exception with the system message attached.
            throw new PelsaTecCoreStartupException(message);
        } catch (InterruptedException e) {
            throw new PelsaTecException("Interrupted", e);
        } finally {
            // With verbose set, the project JSON and the temp args file are kept on disk for
            // inspection.
            if (!config.verbose) {
                if (project != JsonProject.EMPTY && !new File(jsonPath).delete()) {
                    System.out.println("Failed to delete file: " + jsonPath);
                }
                if (!new File(pathForTempArgsConfigJsonFile).delete()) {
                    System.out.println("Failed to delete file: " + pathForTempArgsConfigJsonFile);
                }
            }
            // stop java-core
            if (mProcess != null) {
                try {
                    mProcess.destroy();
                    mProcess.waitFor();
                } catch (Exception ignored) {
                }
            }

            processIsEnded = true;
        }

        return rc;
    }

    public static PelsaTecInvoker runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput) {
        return new PelsaTecInvoker().onOutput(onOutput);
    }

    public static int runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput, @NotNull AnalyzerConfig config, @NotNull JsonProject jsonProject) {
        return new PelsaTecInvoker().onOutput(onOutput).run(jsonProject, config);
    }

    public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull AnalyzerConfig config) {
        return runAnalyzerCoreProcessWithEmptyJsonProject(s -> {
        }, config);
    }

    public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull Consumer<String> onOutput, @NotNull AnalyzerConfig config) {
        return runAnalyzerCoreProcess(onOutput).run(JsonProject.EMPTY, config);
    }

    public static class CheckLicenseInfoFromSeparateProcess {
        /**
         * A placeholder result: not valid, empty strings, no output lines and exit code -1.
         */
        public static final CheckLicenseInfoFromSeparateProcess EMPTY = new CheckLicenseInfoFromSeparateProcess(false, false, false, 0, "", "", new String[0], -1);
        public final boolean isTimedOut;
        public final boolean isEnterprise;
        public final boolean valid;
        public final long daysLeft;
        public final String status;
        public final @NotNull String[] processStdoutLines;
        public final String licenseType;
        public final int exitCode;

        public static CheckLicenseInfoFromSeparateProcess getCheckLicenseInfo(@NotNull StringBuilder processCheckLicenseStdout, int processCheckLicenseExitCode) {
            // The output is split with the same separator checkLicenseFromPelsaTecJar appends
            // after each line.
            final String[] outputLines = processCheckLicenseStdout.toString().split(System.lineSeparator());
            License licenseResult = null;
            if (outputLines.length != 0) {
                // The loop scans from the last line to the first without stopping. Each line that
                // parses overwrites the previous result, so the JSON line nearest the top of the
                // output wins.
                for (int i = outputLines.length - 1; i >= 0; i--) {
                    if (!(outputLines[i].startsWith("{") && outputLines[i].endsWith("}"))) {
                        continue;
                    }
                    try {
                        // A parse failure is ignored and keeps any earlier result.
                        licenseResult = new GsonBuilder().setLenient().create().fromJson(outputLines[i], License.class);
                    } catch (Throwable ignored) {

                    }
                }
            }
            if (licenseResult == null) {
                // If no line parsed, a default License supplies every field of the result.
                licenseResult = new License();
            }

            return new CheckLicenseInfoFromSeparateProcess(
                    licenseResult.isTimedOut(),
                    licenseResult.isEnterprise(),
                    licenseResult.valid,
                    licenseResult.getDaysLeft(),
                    licenseResult.status,
                    licenseResult.type,
                    outputLines,
                    processCheckLicenseExitCode
            );
        }

        private CheckLicenseInfoFromSeparateProcess(
                boolean isTimedOut,
                boolean isEnterprise,
                boolean valid,
                long daysLeft,
                @NotNull String status,
                @NotNull String licenseType,
                @NotNull String[] processStdoutLines,
                int exitCode
        ) {
            this.isTimedOut = isTimedOut;
            this.isEnterprise = isEnterprise;
            this.valid = valid;
            this.daysLeft = daysLeft;
            this.status = status;
            this.licenseType = licenseType;
            this.processStdoutLines = processStdoutLines;
            this.exitCode = exitCode;
        }
    }

    @NotNull
    public static CheckLicenseInfoFromSeparateProcess checkLicenseFromPelsaTecJar(@NotNull AnalyzerConfig credentials) {
        // Settings are changed on the copy, not on the caller's config.
        AnalyzerConfig config = credentials.copy();
        // Verbose keeps run from deleting the temp args file.
        config.verbose = true;
        config.checkLicense = true;
        config.traceLogFileName = "subprocess.log";
        final StringBuilder output = new StringBuilder();
        // The EMPTY project means no JSON file is written. Each line is collected with a separator
        // so getCheckLicenseInfo can split the output back into lines.
        final int exitCode = runAnalyzerCoreProcessWithEmptyJsonProject(l -> output.append(l).append(System.lineSeparator()), config);
        return CheckLicenseInfoFromSeparateProcess.getCheckLicenseInfo(output, exitCode);
    }

    // [100%] [name]
    public static final Pattern PROGRESS_PATTERN = Pattern.compile("\\[\\s*(\\d+)%]\\s* (.+)");

    protected void readProcess() throws IOException {
        // The reader uses the platform default charset.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {

            String line;
            while ((line = in.readLine()) != null) {
                // Without a listener, lines are still read and dropped, so the pipe keeps
                // draining.
                if (mOutputListener != null) {
                    mOutputListener.accept(line);
                }
            }
        }
    }
}
