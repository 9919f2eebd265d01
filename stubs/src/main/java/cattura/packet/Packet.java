/*
 * Stand-in for the maker's Packet (no registry serves the cattura.* libraries).
 */
package cattura.packet;

import lombok.Data;

import java.time.Duration;
import java.util.Set;

/**
 * Content from one or more sources at a timestamp.
 * @param <T> The type of the content.
 */
public @Data class Packet<T> {
    private final T _content;
    private final Set<String> _sourceIds;
    private final Duration _timestamp;
}
