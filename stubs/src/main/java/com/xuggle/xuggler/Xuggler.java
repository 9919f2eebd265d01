/*
 * Stand-in for Xuggler's loader (no registry serves Xuggler): the stand-in pictures are plain
 * Java, so there is no native part to load.
 */
package com.xuggle.xuggler;

/**
 * Loads Xuggler.
 */
public final class Xuggler {

    /**
     * Loads Xuggler's native part; the stand-in has none.
     */
    public static void load() {
    }
}
