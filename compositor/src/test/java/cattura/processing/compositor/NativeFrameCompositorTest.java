/*
 * Tests NativeFrameCompositor directly: layers are added with addLayer, fixed with configure, then
 * fed one packet at a time through pack, which returns the composed picture or null. Checks read
 * the Y, U and V bytes at chosen points and compare them with those of a small picture filled with
 * the expected colour. Besides composing, the tests cover refused sizes and IDs, frame dropping at
 * a target fps, how long a layer's packet is held, and how configure drops covered layers.
 */
package cattura.processing.compositor;

import cattura.packet.Packets;
import cattura.packet.xuggler.XugglerPacket;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.media.xuggler.MediaDataUtils;

import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Rectangle;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static com.xuggle.xuggler.IPixelFormat.Type.YUV420P;
import static org.junit.jupiter.api.Assertions.*;

class NativeFrameCompositorTest {

    static IVideoPicture picture(int w, int h, Color color) {
        return MediaDataUtils.VideoPicture.Factory.makeAndFill(YUV420P, w, h, color).get();
    }

    static RefCounted<Packets> packets(String source, IVideoPicture pic, long ms) {
        return Packets.of(XugglerPacket.of(pic, Duration.ofMillis(ms), Set.of(source)));
    }

    /**
     * The reference from Packets.of is never dropped here, so the input picture is not deleted by
     * the test.
     */
    static IVideoPicture pack(Compositor compositor, String source, IVideoPicture pic, long ms) {
        return compositor.pack((Packets) packets(source, pic, ms));
    }

    /** The Y, U and V bytes of a picture at (x, y). */
    static List<Byte> yuvAt(IVideoPicture pic, int x, int y) {
        // U starts after the w*h Y bytes, and chroma is half size both ways, so (x, y) maps to
        // (x/2, y/2) in a plane w/2 wide; V follows U luma/4 bytes later. For 640x480 at
        // (320,240): Y at 153920, U at 307200+120*320+160 = 345760, V at 422560.
        int w = pic.getWidth(), luma = w * pic.getHeight(), u = luma + (y / 2) * (w / 2) + x / 2;
        byte[] data = new byte[pic.getSize()];
        pic.get(0, data, 0, data.length);
        return List.of(data[y * w + x], data[u], data[u + luma / 4]);
    }

    static List<Byte> yuv(Color color) { return yuvAt(picture(2, 2, color), 0, 0); }

    /**
     * A 640x480 grey canvas with layer i at (320i, 240i), 320x240 each, so two layers fill the
     * top-left and bottom-right quarters. With fps -1 the tests expect no frame to be dropped for
     * timing.
     */
    static NativeFrameCompositor compositor(float fps, String... layers) {
        NativeFrameCompositor compositor = new NativeFrameCompositor(640, 480, YUV420P, fps, Color.GRAY);
        for (int i = 0; i < layers.length; i++)
            assertTrue(compositor.addLayer(layers[i], new Rectangle(320 * i, 240 * i, 320, 240), Color.BLACK, i + 1, null, YUV420P));
        assertTrue(compositor.configure());
        return compositor;
    }

    @Test
    void composesEachSourceInsideItsLayer() {
        NativeFrameCompositor compositor = compositor(-1, "resampled", "kept");
        // A picture comes out as soon as one layer has a frame, even before "kept" has sent one.
        assertNotNull(pack(compositor, "resampled", picture(160, 120, Color.RED), 0));
        IVideoPicture out = pack(compositor, "kept", picture(320, 240, Color.BLUE), 33);

        assertEquals(640, out.getWidth());
        assertEquals(yuv(Color.RED), yuvAt(out, 0, 0));
        // (318,238) is the last even point in the left layer, so its chroma is the layer's last
        // chroma sample; (638,478) does the same for the right one.
        assertEquals(yuv(Color.RED), yuvAt(out, 318, 238));
        assertEquals(yuv(Color.BLUE), yuvAt(out, 320, 240));
        assertEquals(yuv(Color.BLUE), yuvAt(out, 638, 478));
        assertEquals(yuv(Color.GRAY), yuvAt(out, 600, 10));
        assertEquals(yuv(Color.GRAY), yuvAt(out, 10, 470));
    }

    @Test
    void refusesOddOrEmptySizesEmptyIdsAndUnknownSources() {
        // An odd width or height is refused with IllegalArgumentException; a zero width is only
        // checked as some RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> new NativeFrameCompositor(641, 480, YUV420P, -1, null));
        assertThrows(IllegalArgumentException.class, () -> new NativeFrameCompositor(640, 479, YUV420P, -1, null));
        assertThrows(RuntimeException.class, () -> new NativeFrameCompositor(0, 480, YUV420P, -1, null));

        NativeFrameCompositor compositor = compositor(-1, "a");
        assertFalse(compositor.addLayer("", new Rectangle(0, 0, 64, 64), Color.BLACK, 2, null, YUV420P));
        // An ID that no layer has gives null instead of a picture.
        assertNull(pack(compositor, "unknown", picture(320, 240, Color.RED), 0));
    }

    @Test
    void dropsFramesThatComeBeforeTheTargetFps() {
        // At 10 fps frames are 100 ms apart: the one at 50 ms is too early and dropped, and the
        // one at 100 ms is kept.
        NativeFrameCompositor compositor = compositor(10, "a");
        assertNotNull(pack(compositor, "a", picture(320, 240, Color.RED), 0));
        assertNull(pack(compositor, "a", picture(320, 240, Color.RED), 50));
        assertNotNull(pack(compositor, "a", picture(320, 240, Color.RED), 100));
    }

    @Test
    void keepsAPacketOfALayerUntilALaterOneIsComposed() {
        NativeFrameCompositor compositor = compositor(-1, "a");
        IVideoPicture first = picture(320, 240, Color.RED);
        RefCounted<Packets> firstPackets = packets("a", first, 0);
        // The test then drops its own reference, yet the picture's native pointer stays set, so
        // the compositor still holds the packet.
        assertNotNull(compositor.pack((Packets) firstPackets));
        firstPackets.decrement();
        assertNotEquals(0L, first.getMyCPtr());

        assertNotNull(pack(compositor, "a", picture(320, 240, Color.BLUE), 33));
        // Once a later frame of the same layer has been composed, the first packet is released and
        // its picture deleted, so the pointer reads 0.
        assertEquals(0L, first.getMyCPtr());
    }

    @Test
    void configureRemovesExactlyTheCoveredLayers() {
        NativeFrameCompositor compositor = new NativeFrameCompositor(640, 480, YUV420P, -1, Color.GRAY);
        // "a" and "c" lie wholly inside "d", which is added later with a higher number, so
        // configure removes them; "b" sits apart and stays.
        compositor.addLayer("a", new Rectangle(0, 0, 100, 100), Color.BLACK, 1, null, YUV420P);
        compositor.addLayer("b", new Rectangle(400, 300, 200, 100), Color.BLACK, 2, null, YUV420P);
        compositor.addLayer("c", new Rectangle(10, 10, 50, 50), Color.BLACK, 3, null, YUV420P);
        compositor.addLayer("d", new Rectangle(0, 0, 200, 200), Color.BLACK, 4, null, YUV420P);
        compositor.configure();

        assertNull(pack(compositor, "a", picture(100, 100, Color.RED), 0));
        assertNull(pack(compositor, "c", picture(50, 50, Color.RED), 0));
        assertNotNull(pack(compositor, "d", picture(200, 200, Color.GREEN), 0));
        IVideoPicture out = pack(compositor, "b", picture(200, 100, Color.BLUE), 0);
        assertEquals(yuv(Color.BLUE), yuvAt(out, 450, 350));
        // (450,350) is inside "b" and (20,20) is inside "d", where "c" would have been drawn.
        assertEquals(yuv(Color.GREEN), yuvAt(out, 20, 20));

        // A layer added later that covers "b" drops the entry of "b" too.
        compositor.addLayer("e", new Rectangle(400, 300, 200, 100), Color.BLACK, 5, null, YUV420P);
        // configure can be called again after more layers are added; "e" has the same rectangle as
        // "b" and a higher number.
        compositor.configure();
        assertNull(pack(compositor, "b", picture(200, 100, Color.BLUE), 0));
        assertNotNull(pack(compositor, "e", picture(200, 100, Color.BLUE), 0));
    }
}
