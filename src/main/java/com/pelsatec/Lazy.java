/*
 * Wraps a Supplier so that it runs at most once, on the first get, and its result is cached for
 * later calls. map builds a new Lazy that pulls from this one only when it is itself read, so
 * chained transformations also stay deferred.
 */
package com.pelsatec;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

// Lazy function application
public class Lazy<T> implements Supplier<T> {
    private final Supplier<T> mFunction;
    private T mResult = null;
    /**
     * A separate flag is used, rather than testing mResult for null, so that a null result is also
     * cached and the supplier is not rerun.
     */
    private boolean mHasResult;

    public Lazy(@NotNull Supplier<T> fn) {
        mHasResult = false;
        mFunction = fn;
    }

    @NotNull
    public static <T> Lazy<T> of(@NotNull T value) {
        return new Lazy<>(() -> value);
    }

    @NotNull
    public static <T> Lazy<T> of(@NotNull Supplier<T> fn) {
        return new Lazy<>(fn);
    }

    @NotNull
    public <U> Lazy<U> map(@NotNull Function<? super T, U> fn) {
        // The source is read through get(), so it is still computed once even when several mapped
        // Lazies share it.
        return new Lazy<>(() -> fn.apply(get()));
    }

    @Override
    public T get() {
        if (!mHasResult) {
            mResult = mFunction.get();
            mHasResult = true;
        }
        return mResult;
    }
}
