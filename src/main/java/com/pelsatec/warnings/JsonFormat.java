/*
 * Reads and writes a warnings set as a pretty-printed JSON document with the shape {"version",
 * "warnings"}. read parses the stream into a tree and checks its declared version before binding
 * anything. It then binds the tree through a Gson instance whose adapters store levels as ordinals
 * and positions as objects with filled-in defaults. write wraps the given set in a fresh Document
 * and serializes it with the same adapters, so its output can be read back by read. Both methods
 * replace mJson, so getWarnings reflects whichever of them ran last.
 */
package com.pelsatec.warnings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelsatec.PelsaTecException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonFormat implements WarningsInput, WarningsOutput {

    @Override
    public @NotNull String[] names() { return new String[] { "json" }; }

    @Override
    public @NotNull String[] extensions() { return new String[] { "json" }; }

    private static class Document {
        /**
         * The value 2 is written as the "version" property of every output document. When read is
         * given a callback, 2 is also the highest version it accepts.
         */
        final int version = 2;
        Collection<Warning> warnings = null;
    }

    /**
     * Replaced on every read and write call; getWarnings reads it.
     */
    Document mJson = null;

    /**
     * Stores a level as its enum ordinal, so the JSON depends on the declaration order of
     * WarningLevel. For example, the constant at ordinal 2 is written as 2 and read back as
     * values()[2]. Reordering the constants changes the meaning of stored files, and an integer
     * outside the range throws ArrayIndexOutOfBoundsException.
     */
    private static class LevelSerializer
            implements JsonSerializer<WarningLevel>,
                       JsonDeserializer<WarningLevel> {
        @Override
        public WarningLevel deserialize(final JsonElement json,
                                        final Type typeOfT,
                                        final JsonDeserializationContext context)
                      throws JsonParseException {
            return WarningLevel.values()[json.getAsInt()];
        }

        @Override
        public JsonElement serialize(final WarningLevel src,
                                     final Type typeOfSrc,
                                     final JsonSerializationContext context) {
            return new JsonPrimitive(src.ordinal());
        }
    }

    private static class PositionSerializer
            implements JsonSerializer<WarningPosition>,
                       JsonDeserializer<WarningPosition> {
        /**
         * A missing field yields defaultValue; a field that is present is converted with getAsInt.
         */
        private int get(JsonObject object, String field, int defaultValue) {
            JsonElement res = object.get(field);
            return res == null ? defaultValue : res.getAsInt();
        }

        private String get(JsonObject object, String field, String defaultValue) {
            JsonElement res = object.get(field);
            return res == null ? defaultValue : res.getAsString();
        }

        @Override
        public WarningPosition deserialize(final JsonElement json,
                                           final Type typeOfT,
                                           final JsonDeserializationContext context)
                      throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            // A missing "file" stays null; serialize omits a null file, so the two directions
            // agree.
            final String file = get(object, "file", null);
            final int line = get(object, "line", 1);
            final int endLine = get(object, "endLine", line);
            final int column = get(object, "column", 1);
            final int endColumn = get(object, "endColumn", column);
            final JsonElement navigationJson = object.get("navigation");
            final NavigationInfo navigation;

            // An absent or explicit-null "navigation" means no navigation. Anything else goes
            // through the context, which uses Gson's reflective mapping because no adapter for
            // NavigationInfo is registered here.
            if(navigationJson == null || navigationJson.isJsonNull())
                navigation = null;
            else
                navigation = context.deserialize(navigationJson, NavigationInfo.class);

            // If the constructor rejects the values with PelsaTecException, this position becomes
            // WarningPosition.DEFAULT and the rest of the read continues.
            try {
                return new WarningPosition(file, line, endLine, column, endColumn, navigation);
            } catch (PelsaTecException e) {
                return WarningPosition.DEFAULT;
            }
        }

        @Override
        public JsonElement serialize(final WarningPosition src,
                                     final Type typeOfSrc,
                                     final JsonSerializationContext context) {
            final JsonObject object = new JsonObject();
            if (src.file != null) object.addProperty("file", src.file);
            object.addProperty("line", src.line);
            object.addProperty("endLine", src.endLine);
            object.addProperty("column", src.column);
            object.addProperty("endColumn", src.endColumn);
            // Navigation is written only when present, matching the null handling in deserialize.
            if (src.navigation != null) {
                object.add("navigation", context.serialize(src.navigation));
            }
            return object;
        }
    }

    /**
     * Builds a new Gson on each call. Both adapters must stay registered here, because read and
     * write rely on the same level and position formats.
     */
    private Gson gson() {
        return new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(WarningLevel.class, new LevelSerializer())
            .registerTypeAdapter(WarningPosition.class, new PositionSerializer())
            .create();
    }

    @Override
    public @Nullable WarningsSet read(final @NotNull BufferedReader reader,
                                      final @Nullable BiConsumer<Integer, Integer> funcOutputAboutIncorrectVersion) {
        this.mJson = new Document();
        // Requires the top-level JSON value to be an object; a top-level array fails the cast with
        // ClassCastException.
        final JsonObject jsonObject = (JsonObject) new JsonParser().parse(reader);

        JsonElement jsonElement = jsonObject.get("version");
        // Rejects a document only when all three hold: "version" is present, it is greater than 2,
        // and a callback was supplied. For example, version 3 calls accept(3, 2) and returns null.
        // Without a callback, a newer document is still bound.
        if(jsonElement != null &&
           jsonElement.getAsInt() > this.mJson.version &&
           funcOutputAboutIncorrectVersion != null) {
           funcOutputAboutIncorrectVersion.accept(jsonElement.getAsInt(), this.mJson.version);
           return null;
        }

        // Binds the already-parsed tree, so the reader is consumed only once.
        this.mJson = this.gson().fromJson(jsonObject, Document.class);

        final WarningsSet set = WarningsSet.createNew();
        // A document without "warnings" produces an empty set instead of null.
        if (mJson.warnings != null) set.addAll(mJson.warnings);
        return set;
    }

    @Override
    public void write(@Nullable String projectPath,
                      @NotNull WarningsSet warnings,
                      @NotNull BufferedWriter writer) {
        this.mJson = new Document();
        mJson.warnings = warnings;
        gson().toJson(mJson, writer);
    }

    /**
     * After read, returns the deserialized collection; after write, returns the set that was
     * passed in.
     */
    public @Nullable Collection<Warning> getWarnings() {
        return mJson.warnings;
    }
}
