package com.pelsatec;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an object that can contain an item of type
 * {@code T}, {@code null} or be empty.
 * @param <T> The type that is container or not.
 */
@SuppressWarnings({"unchecked", "RedundantSuppression"})
public class Box<T> {
    // Shared empty instance. Its null item makes isEmpty() true, so the unchecked cast in empty()
    // is sound because no T is ever stored in it.
    private static final Box<?> EMPTY = new Box<>(null);
    private final T item;

    private Box(T item) {
        this.item = item;
    }

    /**
     * Returns an empty generic box which contains no {@code null},
     * but can contain object of type {@code T}.
     * @param <T> The type of possibly stored object
     * @return a {@code Box} containing no item, but of type {@code T}
     */
    @NotNull
    public static <T> Box<T> empty() {
        // Box does not override equals, so boxes are equal only if they are the same instance.
        // Every empty box from empty() or ofNullable(null) is this one object.
        return (Box<T>) EMPTY;
    }

    /**
     * Returns a {@code Box} descriptive of the specified {@code item},
     * if non-{@code null}, otherwise returns an empty {@code Box}.
     *
     * @param <T>  the class of the item
     * @param item the possibly-{@code null} item
     * @return a {@code Box} with an item present if the item is non-{@code null},
     * otherwise an empty {@code Box}
     */
    @NotNull
    public static <T> Box<T> ofNullable(@Nullable T item) {
        // A null item never gets its own instance, which keeps EMPTY the only empty Box.
        return item == null ? empty() : new Box<>(item);
    }

    /**
     * Returns a {@code Box} with the specified item present.
     *
     * @param <T>  the class of the item
     * @param item the item to be described, which must be non-{@code null}
     * @return a {@code Box} with the item present
     * @throws NullPointerException if item is {@code null}
     */
    @NotNull
    public static <T> Box<T> of(@NotNull T item) {
        // requireNonNull throws first, so a null item raises an error here instead of quietly
        // becoming an empty box.
        return ofNullable(Objects.requireNonNull(item));
    }

    /**
     * Returns a {@code Box} with the item in corresponding
     * {@link Optional} object.
     *
     * @param <T>      the class of the item
     * @param optional the {@code Optional} to be described
     * @return a {@code Box} descriptive of {@code optional}, if {@code optional}
     * is present
     * @throws NullPointerException if the {@code optional} is {@code null}
     */
    @NotNull
    public static <T> Box<T> fromOptional(@NotNull Optional<T> optional) {
        Objects.requireNonNull(optional);
        // A present Optional never yields null from get(), so of() cannot throw here.
        return optional.isPresent() ? of(optional.get()) : empty();
    }

    /**
     * Returns a descriptive {@link Optional} object if the item is present,
     * otherwise returns an empty {@link Optional} object
     *
     * @return a descriptive {@link Optional} object if the item is present,
     * otherwise returns an empty {@link Optional} object
     */
    @NotNull
    public Optional<T> toOptional() {
        // Optional.of cannot throw here because a non-empty box always holds a non-null item.
        return isEmpty() ? Optional.empty() : Optional.of(item);
    }

    /**
     * Safely cast {@code Box<T>} to {@code Box<R>}
     * @param target the cast target
     * @param <R> the type of cast target
     * @return a {@code Box<R>} descriptive of {@code optional} item
     * if {@code optional} item can be cast to {@code R}, otherwise
     * returns an empty {@code Box<R>}
     */
    @NotNull
    public <R> Box<R> safeCast(@NotNull Class<R> target) {
        Objects.requireNonNull(target);
        // The same instance is returned under the new type, not a copy; target.isInstance is the
        // only check behind the unchecked cast. A null target throws even when the box is empty.
        return !isEmpty() && target.isInstance(item) ? ((Box<R>) this) : empty();
    }

    /**
     * If a item is present in doing filter, apply the provided predicate to it,
     * otherwise continue processing as if empty.
     *
     * @param predicate a predicate to apply to the item
     * @return Box {@code this} if it is empty, or the item matches
     * a predicate {@code this}, otherwise empty
     * @throws NullPointerException if predicate is null
     */
    @NotNull
    public Box<T> filter(@NotNull Predicate<T> predicate) {
        Objects.requireNonNull(predicate);
        // The predicate is never called on an empty box. A match returns this same instance.
        return !isEmpty() && predicate.test(item) ? this : empty();
    }

    /**
     * If a item is present, apply the provided {@link Function} to it,
     * otherwise continue processing as if empty.
     *
     * @param <R> the type of the item returned from the mapping function
     * @param mapper a mapping function to apply to the item
     * @return a {@code Box} describing the result of applying a mapping function
     * to the item of this {@code Box}, if a item is present in doing
     * mapping, else empty
     * @throws NullPointerException if the mapping function is {@code null}
     */
    @NotNull
    public <R> Box<R> map(@NotNull Function<T, R> mapper) {
        Objects.requireNonNull(mapper);
        // The mapper is not called on an empty box. If it returns null, the result is an empty box
        // rather than an exception.
        return isEmpty() ? empty() : ofNullable(mapper.apply(item));
    }

    /**
     * If a item is present, apply the provided {@link Function}
     * to it, otherwise continue processing as if empty.
     * If the function returns a non-empty {@code Box}, then {@code this}
     * {@code Box} returns the same {@code Box}.
     *
     * @param <R> The type parameter to the {@code Box} returned by mapping function
     * @param mapper a mapping function to apply to the item, which returns
     *               a {@code Box} (can be null)
     * @return returns a non-empty {@code Box} which was returned mapping function,
     * or an empty {@code Box} if mapping returns null or the current mapping box
     * is empty.
     * @throws NullPointerException if the mapping function is {@code null}.
     */
    @NotNull
    public <R> Box<R> flatMap(@NotNull Function<T, Box<R>> mapper) {
        Objects.requireNonNull(mapper);
        if (isEmpty()) {
            return empty();
        } else {
            Box<R> result = mapper.apply(item);
            // A null returned by the mapper is turned into an empty box, so callers never receive
            // null.
            return result == null ? empty() : result;
        }
    }

    /**
     * Apply the provided {@link Function} to the current {@code Box}, regardless
     * of whether the {@code Box} is empty or not.
     * If the mapper returns non-empty {@code Box} then {@code this} {@code Box}
     * returns the same {@code Box}, otherwise an empty {@code Box}.
     *
     * @param <R> The type parameter to the {@code Box} returned by mapping function
     * @param mapper a mapping function to apply to the {@code Box}, which returns
     *               a {@code Box} (can be null)
     * @return returns a non-empty {@code Box} which was returned mapping function,
     * or an empty {@code Box} if mapping returns null.
     * @throws NullPointerException if the mapping function is {@code null}.
     */
    @NotNull
    public <R> Box<R> swap(@NotNull Function<Box<T>, Box<R>> mapper) {
        Objects.requireNonNull(mapper);
        // Unlike map and flatMap, the mapper runs even when this box is empty, and it receives
        // this instance, which may be EMPTY.
        Box<R> result = mapper.apply(this);
        return result == null ? empty() : result;
    }

    /**
     * Indicates whether some item is present, which is opposite to result of
     * {@link Box#isPresent()}.
     *
     * @return {@code true} if there is a item present, otherwise {@code false}
     */
    public boolean isEmpty() {
        // Emptiness is stored only as a null item, so a box can never hold null as a present
        // value.
        return item == null;
    }

    /**
     * Indicates whether some item is present.
     *
     * @return {@code true} if there is a item present, otherwise {@code false}
     */
    public boolean isPresent() {
        return item != null;
    }

    /**
     * If a item is present, returns the item, otherwise throws
     * {@code NoSuchElementException}.
     *
     * @return the non-{@code null} item described by this {@code Box}
     * @throws NoSuchElementException if there is no item present
     */
    @NotNull
    public T get() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // Reaching this line means item is non-null, which matches the @NotNull contract.
        return item;
    }

    /**
     * Return the item if present, otherwise return {@code other}.
     *
     * @param other the item to be returned if there is no item present, may
     *              be {@code null}
     * @return the item, if present, otherwise {@code other}
     */
    @Nullable
    public T getOrDefault(@Nullable T other) {
        // Returns null when the box is empty and other is null.
        return isEmpty() ? other : item;
    }
}
