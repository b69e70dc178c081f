/*
 * Holds a project's modules in a list that starts empty, plus a shared empty instance and a
 * relative file path.
 */
package com.pelsatec;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsonProject {
    public static final JsonProject EMPTY = new JsonProject();
    public static final String FILENAME = Utils.joinPath(".PVS-Studio", "project.json");

    @NotNull
    public List<JsonModule> modules = new ArrayList<>();

}
