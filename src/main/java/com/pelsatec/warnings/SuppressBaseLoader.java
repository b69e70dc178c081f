package com.pelsatec.warnings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SuppressBaseLoader {
    private static final String SUPPRESS_BASE_INVALID_MESSAGE_FORMAT
        = "ERROR: %s is invalid.%n";

    private final Gson GSON;
    @NotNull
    private final File suppressBasePath;

    /**
     * Конструктор класса.
     * @param suppressBasePath Путь к файлу базы подавления.
     * @param lenient - опция: устанавливают определённый уровень лояльности/терпимости для
     *             парсера JSON (правила синтаксиса).
     */
    public SuppressBaseLoader(@NotNull final File suppressBasePath, final boolean lenient) {
        this.suppressBasePath = suppressBasePath;

        GsonBuilder gsonBuilder = new GsonBuilder();
        if (lenient) {
            gsonBuilder = gsonBuilder.setLenient();
        }

        this.GSON = gsonBuilder.create();
    }

    @NotNull
    public String getSuppressBaseInvalidMessage() {
        return String.format(SuppressBaseLoader.SUPPRESS_BASE_INVALID_MESSAGE_FORMAT, this.suppressBasePath.getPath());
    }

    /**
     * Осуществляет чтение и парсинг JSON-файла базы подавления.
     *
     * @return экземпляр класса SuppressBase: пустой, если файл отсутствует,
     * либо null, если файл пуст.
     * @throws JsonSyntaxException В случае несоответствия синтаксиса JSON документа.
     * @throws IOException Если возникли проблемы с чтением файла (невозможность открытия файла для чтения).
     */
    @Nullable
    public SuppressBase load() throws JsonSyntaxException, IOException {
        if(!this.suppressBasePath.exists()) {
            return new SuppressBase();
        }

        try(final FileReader fileReader = new FileReader(this.suppressBasePath)) {
            return this.GSON.fromJson(fileReader, SuppressBase.class);
        }
    }
}
