/*
 * Native drawing of NativeFrameCompositor: copies a YUV420P picture onto another one.
 * A picture is its Y plane, then its U plane, then its V plane, back to back; each chroma plane
 * is half the picture's size both ways, rounded up.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* Copies a w x h plane onto a dw x dh plane at (x, y), clipped to the destination. */
static void copy_plane(uint8_t *dest, int dw, int dh, const uint8_t *src, int w, int h, int x, int y)
{
    int left = x < 0 ? -x : 0, top = y < 0 ? -y : 0;
    int right = x + w > dw ? dw - x : w, bottom = y + h > dh ? dh - y : h;
    if (right <= left)
        return;
    for (int row = top; row < bottom; row++)
        memcpy(dest + (size_t)(y + row) * dw + x + left, src + (size_t)row * w + left, (size_t)(right - left));
}

/*
 * Composes the w x h source picture onto the dw x dh destination picture at (x, y).
 * Returns 0, -1 for a null picture or -2 for a size that is not positive.
 */
JNIEXPORT jint JNICALL Java_cattura_processing_compositor_NativeFrameCompositor_xuggler_1compose_1yuv420p(
        JNIEnv *env, jclass cls, jint dw, jint dh, jlong dest, jint x, jint y, jint w, jint h, jlong src)
{
    if (dest == 0 || src == 0)
        return -1;
    if (dw <= 0 || dh <= 0 || w <= 0 || h <= 0)
        return -2;
    uint8_t *d = (uint8_t *)(intptr_t)dest;
    const uint8_t *s = (const uint8_t *)(intptr_t)src;
    int cdw = (dw + 1) / 2, cdh = (dh + 1) / 2, cw = (w + 1) / 2, ch = (h + 1) / 2;

    copy_plane(d, dw, dh, s, w, h, x, y);
    d += (size_t)dw * dh;
    s += (size_t)w * h;
    copy_plane(d, cdw, cdh, s, cw, ch, x / 2, y / 2);
    copy_plane(d + (size_t)cdw * cdh, cdw, cdh, s + (size_t)cw * ch, cw, ch, x / 2, y / 2);
    return 0;
}
