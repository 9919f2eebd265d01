/*
 * Stand-in for the maker's NumericalValidator (no registry serves the cattura.* libraries).
 */
package cattura.utils.validators;

import java.util.Arrays;

/**
 * Checks numbers.
 */
public final class NumericalValidator {

    /**
     * @param values The numbers.
     * @return True if every number is above zero.
     */
    public static boolean isPositive(int... values) { return Arrays.stream(values).allMatch(value -> value > 0); }
}
