/*
 * Plain data holder for one project module: its name, its path, and sets of source, test source,
 * classpath and generated source entries, all assigned directly from the constructor arguments.
 */
package com.pelsatec;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JsonModule {

    @NotNull
    public String name;
    @NotNull
    public String path;
    @NotNull
    public Set<String> sources;
    @NotNull
    public Set<String> testSources;
    @NotNull
    public Set<String> classpath;
    @NotNull
    public Set<String> generatedSources;

    /**
     * Stores the given sets by reference, so later changes the caller makes to them show through
     * here.
     */
    public JsonModule(@NotNull String aName, @NotNull String aPath, @NotNull Set<String> aSources,
            @NotNull Set<String> aTestSources, @NotNull Set<String> aClasspath,
            @NotNull Set<String> aGeneratedSources) {

        this.name = aName;
        this.path = aPath;
        this.sources = aSources;
        this.testSources = aTestSources;
        this.classpath = aClasspath;
        this.generatedSources = aGeneratedSources;
    }
}
