/*
 * Stand-in for the plug-in host's event dispatcher (part of its processor SDK, which no registry
 * serves): the host hands one to each processor.
 */
package com.cattura.share.processor.event;

/**
 * Sends a processor's events on.
 */
public interface Dispatcher {

    /**
     * @param event The event's name.
     * @param body The event's body.
     */
    void send(String event, Object body);
}
