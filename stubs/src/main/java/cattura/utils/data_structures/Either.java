/*
 * Stand-in for the maker's Either (no registry serves the cattura.* libraries): a value, or the
 * error that kept it from being made.
 */
package cattura.utils.data_structures;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Holds a value or an error.
 * @param <T> The type of the value.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final @Getter class Either<T> {

    /** The value, null if there is none. */
    private final T _val;
    /** The error, null if there is none. */
    private final Throwable _exception;

    /**
     * @param val The value.
     * @param <T> The type of the value.
     * @return An Either holding the value.
     */
    public static <T> Either<T> value(T val) { return new Either<>(val, null); }

    /**
     * @param exception The error.
     * @param <T> The type of the missing value.
     * @return An Either holding the error.
     */
    public static <T> Either<T> error(Throwable exception) { return new Either<>(null, exception); }

    /** @return True if there is a value. */
    public boolean hasValue() { return _val != null; }

    /** @return True if there is an error. */
    public boolean hasError() { return _exception != null; }

    /**
     * @return The value.
     * @throws IllegalStateException wrapping the error, if there is one.
     */
    public T getOrRethrow() {
        if (hasError())
            throw new IllegalStateException(_exception);
        return _val;
    }
}
