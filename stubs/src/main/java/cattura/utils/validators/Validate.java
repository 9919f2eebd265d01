/*
 * Stand-in for the maker's Validate (no registry serves the cattura.* libraries).
 */
package cattura.utils.validators;

import java.lang.reflect.Array;

/**
 * Checks values for being set.
 */
public final class Validate {

    /**
     * @param value The value.
     * @return False for null, an empty string or an empty array, true otherwise.
     */
    public static boolean isValid(Object value) {
        if (value == null)
            return false;
        if (value instanceof CharSequence)
            return ((CharSequence) value).length() > 0;
        return !value.getClass().isArray() || Array.getLength(value) > 0;
    }

    /**
     * @param value The value.
     * @param fallback What to use when the value isn't valid.
     * @param <T> The type of the value.
     * @return The value if it is valid, the fallback otherwise.
     */
    public static <T> T assureValid(T value, T fallback) { return isValid(value) ? value : fallback; }
}
