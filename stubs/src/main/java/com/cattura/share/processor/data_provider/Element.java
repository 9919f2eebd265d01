/*
 * Stand-in for the plug-in host's config elements (part of its processor SDK, which no registry
 * serves), read and written as JSON by ConfigSerializer.
 */
package com.cattura.share.processor.data_provider;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A value of a processor's config or output; in JSON an object whose "type" names its kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface Element {

    /**
     * @return The element's type.
     */
    TYPE getType();

    /**
     * Types of elements. There is one object for each type, so types compare with ==.
     */
    final class TYPE {
        private static final Map<String, TYPE> COMPOUNDS = new ConcurrentHashMap<>();

        /** A video frame. */
        public static final TYPE VIDEO_FRAME = new TYPE("VIDEO_FRAME");
        /** A rectangle. */
        public static final TYPE RECTANGLE = new TYPE("RECTANGLE");
        /** A colour. */
        public static final TYPE COLOR = new TYPE("COLOR");
        /** A range. */
        public static final TYPE RANGE = new TYPE("RANGE");

        private final String _name;

        private TYPE(String name) { this._name = name; }

        /**
         * @param types The types of a group's elements, in order.
         * @return The type of such a group, the same object for the same types.
         */
        public static TYPE groupOf(TYPE... types) { return compound("groupOf", types); }

        /**
         * @param types The types of a list's elements, in order.
         * @return The type of such a list, the same object for the same types.
         */
        public static TYPE listOf(TYPE... types) { return compound("listOf", types); }

        private static TYPE compound(String kind, TYPE... types) {
            return COMPOUNDS.computeIfAbsent(kind + Arrays.toString(types), TYPE::new);
        }

        @Override
        public String toString() { return _name; }
    }
}
