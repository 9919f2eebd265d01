/*
 * Stand-in for Xuggler's IPixelFormat (no registry serves Xuggler): the one pixel format that
 * the compositor draws.
 */
package com.xuggle.xuggler;

/**
 * Pixel formats.
 */
public final class IPixelFormat {

    /**
     * The pixel format types.
     */
    public enum Type {
        /** Planar Y, then U and V at half the width and half the height. */
        YUV420P
    }
}
