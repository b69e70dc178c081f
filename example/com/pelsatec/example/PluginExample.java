/*
 * Runs one analyzer task, chosen on the command line, against a project folder, and reads the
 * task's parameters from JVM system properties. main picks a Task subclass by the first argument
 * and calls run. run initializes the analyzer core, merges the property, build-script and global
 * configurations into a plugin config, then passes that config and the task's JSON project to
 * executeTaskAndGetException. Each subclass supplies a task name and a converter from properties
 * to configuration, and suppress and analyze also choose how the core process is launched. A
 * non-null exception from run makes main print the failure and exit with status 1, and an unknown
 * task name exits with status 2.
 */
package com.pelsatec.example;

import com.pelsatec.JsonModule;
import com.pelsatec.JsonProject;
import com.pelsatec.MavenGradlePluginAnalyzeTaskConverter;
import com.pelsatec.MavenGradlePluginCredentialTask;
import com.pelsatec.MavenGradlePluginSuppressionTask;
import com.pelsatec.MavenGradlePluginTask;
import com.pelsatec.PelsaTecException;
import com.pelsatec.PelsaTecInvoker;
import com.pelsatec.PvsJavaPluginConfig;
import com.pelsatec.ReturnCodes;
import com.pelsatec.TaskParameterConverter;
import com.pelsatec.TaskParametersProvider;
import com.pelsatec.Utils;

import java.io.File;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Does what the analyzer's Maven plugin does with this library: runs the task named by the first argument
 * (credentials, suppress or analyze) on the project in the current folder, or in the folder the second argument names.
 * The task parameters are the -Dpelsatec.* system properties.
 */
public final class PluginExample {
    /**
     * Exposes system properties as task parameters, so -Dpelsatec.* flags given to the java
     * command reach the converters. A property set to an empty string still counts as present, and
     * the converters then reject it as having no value.
     */
    static final TaskParametersProvider SYSTEM_PROPERTIES = new TaskParametersProvider() {
        @Override
        public boolean hasTaskParameterWithName(@NotNull final String parameterName) {
            return System.getProperty(parameterName) != null;
        }

        @Override
        public @Nullable String getTaskParameterValue(@NotNull final String parameterName) {
            return System.getProperty(parameterName);
        }
    };

    /**
     * Shared base for the three tasks: it keeps the project folder as given, fixes the plugin type
     * to Maven and drives the steps of run. Subclasses add the task name and the parameter
     * converter.
     */
    abstract static class Task implements MavenGradlePluginTask {
        private final String projectRoot;

        Task(@NotNull final String projectRoot) {
            this.projectRoot = projectRoot;
        }

        @Override
        public @NotNull String projectRootFolder() {
            return projectRoot;
        }

        @Override
        public @NotNull PvsJavaPluginConfig.Plugin pluginType() {
            return PvsJavaPluginConfig.Plugin.MAVEN;
        }

        /**
         * Returns the library exception unchanged, so main prints the message the library built.
         */
        @Override
        public @Nullable Exception taskException(@Nullable final PelsaTecException innerException) {
            return innerException;
        }

        @Nullable
        Exception exceptionForReturnCode(final int returnCode, @NotNull final PvsJavaPluginConfig config) {
            return returnCode == ReturnCodes.OK ? null : taskException(pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(returnCode, config));
        }

        /**
         * @return null if the task is completed, else the exception that ended it
         */
        @Nullable
        Exception run() {
            try {
                initJavaAnalyzerCore();
                // configFromProperties runs the task's converter, so a bad parameter throws
                // PelsaTecException here, and the catch returns it before the core process starts.
                final PvsJavaPluginConfig config = pvsJavaPluginConfig(projectFolderAbsolutePath(), pluginType(),
                        configFromProperties(), configFromBuildSystemScript(), globalConfig());
                return executeTaskAndGetException(config, jsonProject());
            } catch (PelsaTecException e) {
                return taskException(e);
            }
        }
    }

    /**
     * Takes executeTaskAndGetException and jsonProject from the interfaces it implements, so only
     * the name and the converter are given here.
     */
    static final class CredentialsTask extends Task implements MavenGradlePluginCredentialTask {
        CredentialsTask(@NotNull final String projectRoot) {
            super(projectRoot);
        }

        @Override
        public @NotNull String taskName() {
            return "credentials";
        }

        @Override
        public @NotNull TaskParameterConverter taskParameterConverter() {
            return new CredentialTaskParameterConverter(SYSTEM_PROPERTIES);
        }
    }

    static final class SuppressTask extends Task implements MavenGradlePluginSuppressionTask {
        SuppressTask(@NotNull final String projectRoot) {
            super(projectRoot);
            // Runs the library's check on the config fields the suppression parameters map to, at
            // construction, so it always happens before run uses the converter.
            MavenGradlePluginSuppressionTask.checkAnalyzerConfigContainsFieldsWithNames();
        }

        @Override
        public @NotNull String taskName() {
            return "suppress";
        }

        @Override
        public @NotNull TaskParameterConverter taskParameterConverter() {
            return new SuppressionTaskParameterConverter(SYSTEM_PROPERTIES);
        }

        @Override
        public @Nullable Exception executeTaskAndGetException(@NotNull final PvsJavaPluginConfig config, @NotNull final JsonProject jsonProject) {
            // Converting a report needs no module list, so the core runs with an empty project and
            // the jsonProject argument is not used. Each line the core prints goes to standard
            // output.
            return exceptionForReturnCode(PelsaTecInvoker.runAnalyzerCoreProcessWithEmptyJsonProject(System.out::println, config), config);
        }
    }

    static final class AnalyzeTask extends Task {
        AnalyzeTask(@NotNull final String projectRoot) {
            super(projectRoot);
        }

        @Override
        public @NotNull String taskName() {
            return "analyze";
        }

        @Override
        public @NotNull TaskParameterConverter taskParameterConverter() {
            return new MavenGradlePluginAnalyzeTaskConverter(SYSTEM_PROPERTIES);
        }

        @Override
        public @NotNull JsonProject jsonProject() {
            // Builds a one-module project from the standard folder layout: the module name is the
            // folder's last path segment. For example, /work/app gives module "app" with sources
            // /work/app/src/main/java and tests /work/app/src/test/java; the two other sets stay
            // empty.
            final String path = projectFolderAbsolutePath();
            final JsonProject project = new JsonProject();
            project.modules.add(new JsonModule(new File(path).getName(), path,
                    Collections.singleton(Utils.joinPath(path, "src", "main", "java")),
                    Collections.singleton(Utils.joinPath(path, "src", "test", "java")),
                    Collections.emptySet(), Collections.emptySet()));
            return project;
        }

        @Override
        public @Nullable Exception executeTaskAndGetException(@NotNull final PvsJavaPluginConfig config, @NotNull final JsonProject jsonProject) {
            // Runs the core with this project description. A return code other than OK becomes an
            // exception through exceptionForReturnCode; for example, INVALID_LICENSE gives a
            // message ending with that code.
            return exceptionForReturnCode(PelsaTecInvoker.runAnalyzerCoreProcess(System.out::println, config, jsonProject), config);
        }
    }

    private PluginExample() {
    }

    public static void main(final String[] args) {
        // The project folder defaults to "." (the working directory) when there is no second
        // argument; arguments after the second are ignored.
        final String projectRoot = args.length > 1 ? args[1] : ".";
        final Task task;
        // With no arguments the switch sees "", which falls through to the usage branch.
        switch (args.length > 0 ? args[0] : "") {
            case "credentials":
                task = new CredentialsTask(projectRoot);
                break;
            case "suppress":
                task = new SuppressTask(projectRoot);
                break;
            case "analyze":
                task = new AnalyzeTask(projectRoot);
                break;
            default:
                System.out.println("Usage: credentials|suppress|analyze [project folder]");
                System.exit(2);
                // The return lets the compiler see that task is assigned on every path that
                // reaches run.
                return;
        }
        final Exception exception = task.run();
        // A null result means success, and main returns normally with exit status 0.
        if (exception != null) {
            System.out.println(task.taskFailedMessage());
            System.out.println(exception.getMessage());
            task.printExampleMessage();
            System.exit(1);
        }
    }
}
