/*
 * Loads and saves the analyzer's global settings as JSON at
 * AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH, with Gson binding each public field to
 * the key held in the constant just above it. Every field starts as null, meaning "not set". Gson
 * leaves null fields out when writing, so a saved file holds only the settings that were set. Any
 * I/O failure is rethrown as PelsaTecException. A missing file counts as such a failure, so
 * existsOnStandardPath lets a caller test for the file before reading it.
 */
package com.pelsatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GlobalConfig {
    /**
     * The key constants are public so other code can refer to the same JSON names the annotations
     * use.
     */
    public static final String THREADS_JSON_NAME = "threads";
    @SerializedName(THREADS_JSON_NAME)
    public Integer threadsNum = null;

    public static final String VERBOSE_JSON_NAME = "verbose";
    @SerializedName(VERBOSE_JSON_NAME)
    public Boolean verbose = null;

    public static final String TIMEOUT_JSON_NAME = "timeout";
    @SerializedName(TIMEOUT_JSON_NAME)
    public Integer timeout = null;

    public static final String JAVA_JSON_NAME = "java";
    @SerializedName(JAVA_JSON_NAME)
    public String javaPath = null;

    public static final String JVM_ARGUMENTS_JSON_NAME = "jvm-arguments";
    @SerializedName(JVM_ARGUMENTS_JSON_NAME)
    public List<String> jvmArguments = null;

    @NotNull
    protected static GlobalConfig readFromStandardPath() {
        try (JsonReader reader = new JsonReader(
                new FileReader(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH)
        )) {
            // Lenient parsing accepts loosely formed JSON, such as unquoted names or single-quoted
            // strings, instead of failing.
            Gson gson = new GsonBuilder().setLenient().create();
            GlobalConfig globalConfig = gson.fromJson(reader, GlobalConfig.class);
            // An empty file makes Gson return null, so an all-unset config is returned in place of
            // null.
            return globalConfig != null ? globalConfig : new GlobalConfig();
        } catch (IOException e) {
            throw new PelsaTecException("Couldn't read global settings file", e);
        }
    }

    protected void writeToStandardPath() {
        File globalConfigFile = new File(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH);
        // Parent directories are created first, because FileWriter fails if the folder is missing.
        Utils.createDirectoriesToFile(globalConfigFile);
        try (FileWriter writer = new FileWriter(globalConfigFile)) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            gsonBuilder.create().toJson(this, writer);
        } catch (IOException e) {
            throw new PelsaTecException("Couldn't write to global settings file", e);
        }
    }

    protected static boolean existsOnStandardPath() {
        return new File(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH).exists();
    }
}
