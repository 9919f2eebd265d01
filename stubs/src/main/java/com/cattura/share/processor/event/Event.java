/*
 * Stand-in for the plug-in host's event (part of its processor SDK, which no registry serves).
 */
package com.cattura.share.processor.event;

import lombok.Data;

/**
 * An event that the host hands to a processor.
 * @param <T> The type of its body.
 */
public @Data class Event<T> {
    /** Who sent it. */
    private final String _origin;
    private final T _body;
}
