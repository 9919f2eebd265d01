/*
 * Stand-in for Xuggler's IVideoPicture (no registry serves Xuggler): a YUV420P picture whose
 * planes lie in native memory, a direct buffer whose address getMyCPtr() hands to native code.
 */
package com.xuggle.xuggler;

import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A video picture: its Y plane, then U, then V, back to back in one direct buffer. Each chroma
 * plane is half the picture's size both ways, rounded up.
 */
public class IVideoPicture {

    /** Offset of the native address within a direct buffer. */
    private static final long ADDRESS_OFFSET;
    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final IPixelFormat.Type _type;
    private final int _width;
    private final int _height;
    private final int _size;
    /** Null once deleted; the garbage collector frees the memory. */
    private volatile ByteBuffer _buffer;
    private long _pts;

    private IVideoPicture(IPixelFormat.Type type, int width, int height) {
        this._type = type;
        this._width = width;
        this._height = height;
        this._size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        this._buffer = ByteBuffer.allocateDirect(_size);
    }

    /**
     * Makes a picture whose bytes are all zero.
     * @param type The pixel format.
     * @param width The width.
     * @param height The height.
     * @return The new picture.
     */
    public static IVideoPicture make(IPixelFormat.Type type, int width, int height) {
        return new IVideoPicture(type, width, height);
    }

    /**
     * Copies a picture into memory of its own.
     * @param pic The picture to copy.
     * @return The copy.
     */
    public static IVideoPicture make(IVideoPicture pic) {
        IVideoPicture copy = new IVideoPicture(pic._type, pic._width, pic._height);
        copy._buffer.put(0, pic._buffer, 0, pic._size);
        copy._pts = pic._pts;
        return copy;
    }

    /**
     * The address of the picture's planes.
     * @return The address, or 0 once the picture is deleted.
     */
    public long getMyCPtr() {
        ByteBuffer buffer = _buffer;
        return buffer == null ? 0L : UNSAFE.getLong(buffer, ADDRESS_OFFSET);
    }

    /**
     * Copies bytes of the picture out.
     * @param srcPos The first byte of the picture to copy.
     * @param dest Where to copy to.
     * @param destPos The first position in dest.
     * @param length How many bytes to copy.
     */
    public void get(int srcPos, byte[] dest, int destPos, int length) {
        _buffer.get(srcPos, dest, destPos, length);
    }

    /**
     * Copies bytes into the picture.
     * @param src Where to copy from.
     * @param srcPos The first position in src.
     * @param destPos The first byte of the picture to write.
     * @param length How many bytes to copy.
     */
    public void put(byte[] src, int srcPos, int destPos, int length) {
        _buffer.put(destPos, src, srcPos, length);
    }

    /**
     * Marks the picture complete; the stand-in keeps only the timestamp.
     * @param complete Whether it is complete.
     * @param type Its pixel format.
     * @param width Its width.
     * @param height Its height.
     * @param pts Its presentation timestamp in microseconds.
     */
    public void setComplete(boolean complete, IPixelFormat.Type type, int width, int height, long pts) {
        this._pts = pts;
    }

    /**
     * Frees the picture's memory; getMyCPtr() is 0 from then on.
     */
    public void delete() {
        this._buffer = null;
    }

    /** @return The size of the picture in bytes. */
    public int getSize() { return _size; }

    /** @return The width. */
    public int getWidth() { return _width; }

    /** @return The height. */
    public int getHeight() { return _height; }

    /** @return The pixel format. */
    public IPixelFormat.Type getPixelType() { return _type; }

    /** @return The presentation timestamp in microseconds. */
    public long getPts() { return _pts; }
}
