package com.pelsatec.warnings;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Суммирующий класс JSON-файла, в котором хранятся подавляемые сообщения.
 *
 * @see SuppressBaseLoader SuppressBaseLoader: отвечает за поиск и десериализацию подавляемых сообщений
 */
public class SuppressBase {
    /**
     * Множество подавляемых сообщений.
     */
    @NotNull
    public Set<SuppressedWarning> warnings;
    public final int version;

    /**
     * Конструктор по умолчанию с версией 1
     */
    public SuppressBase() {
        this.warnings = new HashSet<>();
        this.version = 1;
    }

    /**
     * Конструктор для установки значения версии
     */
    public SuppressBase(final int version) {
        this.warnings = new HashSet<>();
        this.version = version;
    }

    public static class SuppressedWarning {
        @SerializedName("FileName") @NotNull
        public String fileName = "";

        @SerializedName("ErrorCode") @NotNull
        public String errorCode = "";

        @SerializedName("Message") @NotNull
        public String message = "";

        @SerializedName("CodePrev") public int codePrev = 0;
        @SerializedName("CodeCurrent") public int codeCurrent = 0;
        @SerializedName("CodeNext") public int codeNext = 0;

        /**
         * Конструктор по умолчанию.
         */
        public SuppressedWarning() {}

        /**
        * Конструктор для получения SuppressedWarning из Warning.
        * @param w Исходный {@link Warning} для создания экземпляра SuppressedWarning.
        */
        public SuppressedWarning(final @NotNull Warning w) {
            if (!w.positions.isEmpty()){
                final String file = w.positions.get(0).file;
                if (file != null) {
                    this.fileName = new File(file).getName();
                }
            }

            this.errorCode = w.code;
            this.message = Warning.fixErrorString(w.message);
            w.getFirstPosition().ifPresent(p -> {
                if (p.navigation != null) {
                    this.codePrev = p.navigation.previousLine;
                    this.codeCurrent = p.navigation.currentLine;
                    this.codeNext = p.navigation.nextLine;
                }
            });
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SuppressedWarning)) {
                return false;
            }
            final SuppressedWarning other = (SuppressedWarning) o;
            return this.fileName.equals(other.fileName)
                && this.errorCode.equals(other.errorCode)
                && this.message.equals(other.message)
                && this.codePrev == other.codePrev
                && this.codeCurrent == other.codeCurrent
                && this.codeNext == other.codeNext;
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName, errorCode, message);
        }
    }

    /** Данная функция определяет наличие сообщения в множестве warnings,
     *  где данное множество состоит из сообщений из базы подавления.
     *  @param w проверяемое сообщение
     *  @return true, если данное сообщение уже имеется в базе подавления
     */
    public boolean isSuppressed(@NotNull Warning w) {
        return this.warnings.contains(new SuppressedWarning(w));
    }
}
