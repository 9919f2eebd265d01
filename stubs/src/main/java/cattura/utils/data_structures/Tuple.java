/*
 * Stand-in for the maker's tuples (no registry serves the cattura.* libraries).
 */
package cattura.utils.data_structures;

import lombok.Data;

/**
 * Tuples.
 */
public final class Tuple {

    /**
     * A pair.
     * @param <A> The type of the first value.
     * @param <B> The type of the second value.
     */
    public static @Data class TwoTuple<A, B> {
        private final A _first;
        private final B _second;

        /**
         * @param first The first value.
         * @param second The second value.
         * @param <A> The type of the first value.
         * @param <B> The type of the second value.
         * @return A new pair.
         */
        public static <A, B> TwoTuple<A, B> make(A first, B second) { return new TwoTuple<>(first, second); }

        /** @return The first value. */
        public A first() { return _first; }

        /** @return The second value. */
        public B second() { return _second; }
    }
}
