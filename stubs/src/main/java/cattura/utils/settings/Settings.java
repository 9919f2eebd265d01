/*
 * Stand-in for the maker's Settings (no registry serves the cattura.* libraries).
 */
package cattura.utils.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Named values.
 */
public interface Settings {

    /** No values. */
    Settings EMPTY = new Default();

    /**
     * @param key The name.
     * @param type The type wanted.
     * @param <T> The type wanted.
     * @return The value, present only when it is of that type.
     */
    <T> Optional<T> getAs(String key, Class<T> type);

    /**
     * @param key The name.
     * @return The value, present only when it is a string.
     */
    default Optional<String> getString(String key) { return getAs(key, String.class); }

    /** @return The values by name. */
    Map<String, Object> asMap();

    /**
     * Settings held in a map.
     */
    class Default implements Settings {
        private final Map<String, Object> _map;

        /** Makes settings without values. */
        public Default() { this(Map.of()); }

        /** @param map The values by name, copied. */
        public Default(Map<String, Object> map) { this._map = new LinkedHashMap<>(map); }

        @Override
        public <T> Optional<T> getAs(String key, Class<T> type) {
            return Optional.ofNullable(_map.get(key)).filter(type::isInstance).map(type::cast);
        }

        @Override
        public Map<String, Object> asMap() { return _map; }
    }
}
