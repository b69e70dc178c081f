/*
 * Holds an analyzer config for plugin launches. It copies the non-static fields of another config,
 * then sets the launch mode from the plugin type and records the project path. It also overrides
 * the lookup of the analyzer core jar so that a missing jar fails early, and copy keeps the
 * subclass type.
 */
package com.pelsatec;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Analyzer config used when the analyzer is launched from a plugin.
 */
public class PvsJavaPluginConfig extends AnalyzerConfig {
    public enum Plugin {GRADLE, MAVEN, IDEA}

    /**
     * Used only by copy, which copies fields without changing the launch mode or path from another
     * source.
     */
    private PvsJavaPluginConfig(@NotNull final AnalyzerConfig other) {
        fillNonStaticFieldsFrom(other);
    }

    public PvsJavaPluginConfig(
            @NotNull final AnalyzerConfig other,
            @NotNull final Plugin plugin,
            @NotNull final String projectPath
    ) {
        fillNonStaticFieldsFrom(other);
        // Each of the three Plugin values maps to the LaunchMode of the same name, and there is no
        // default branch.
        switch (plugin) {
            case GRADLE:
                launchMode = LaunchMode.GRADLE;
                break;
            case MAVEN:
                launchMode = LaunchMode.MAVEN;
                break;
            case IDEA:
                launchMode = AnalyzerConfig.LaunchMode.IDEA;
                break;
        }

        this.projectPath = projectPath;
    }

    @Override
    protected @NotNull
    File getJavaCoreExecutableJar() throws PelsaTecException {
        // Checked for existence up front. The absolute path in the error shows where the jar was
        // looked for.
        final File pelsaTecJar = new File(PVS_JAVA_ANALYZER_CORE_EXECUTABLE);
        if (!pelsaTecJar.exists())
            throw new PelsaTecException(pelsaTecJar.getAbsolutePath() + " doesn't exist");
        return pelsaTecJar;
    }

    @Override
    public @NotNull
    PvsJavaPluginConfig copy() {
        // Returns this subclass rather than a plain AnalyzerConfig, so the copy keeps the jar
        // lookup that checks for existence.
        return new PvsJavaPluginConfig(this);
    }
}
