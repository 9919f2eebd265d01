/*
 * Tests FrameCompositorPlugin through its plug-in calls (init, getOptions, verify and make), then
 * drives a made processor the way a host would. Configs are built as maps, serialized with the
 * shared SERIALIZER and handed over as strings, and what the plugin returns is parsed back with
 * the same serializer. Before onStart, the processor gets a logger and a dispatcher through
 * reflective injection into its annotated fields. Each dispatched body is collected, and the
 * checks read single luma bytes of the composed picture.
 */
package cattura.processing.compositor;

import cattura.packet.Packets;
import cattura.packet.xuggler.XugglerPacket;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Color;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.Range;
import com.cattura.share.processor.data_provider.elements.Rectangle;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import static com.xuggle.xuggler.IPixelFormat.Type.YUV420P;
import static org.junit.jupiter.api.Assertions.*;

class FrameCompositorPluginTest {
    /**
     * One serializer both writes the configs and reads the plugin's answers, so the round trip
     * stays in a single format.
     */
    static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
    final FrameCompositorPlugin _plugin = new FrameCompositorPlugin();

    /**
     * Only the source ID is set; the frame stands for a parent output in getOptions and for an
     * input inside a config.
     */
    static VideoFrame source(String id) {
        VideoFrame frame = new VideoFrame();
        frame.setSourceID(id);
        return frame;
    }

    /** A config of two sources, "left" on the top left quarter and "right" on the bottom right one. */
    static StringMimeType config(String without, String sizeKey, Object size) {
        // Map.of is immutable, so it is copied into a HashMap to let remove drop one key. Naming a
        // key that is not in the map keeps the config complete. On a 640x480 canvas, "left" fills
        // (0,0)-(319,239) and "right" fills (320,240)-(639,479). sizeKey is either "resolution"
        // with a "WxH" string or "bounds" with a Rectangle.
        Map<String, Object> config = new java.util.HashMap<>(Map.of("backgroundColor", new Color(128, 128, 128), sizeKey, size,
                "inputs", new ElementList<>("Sources", ElementList.MODE.MULTI,
                        Group.of(source("left"), new Rectangle(0, 0, 320, 240)),
                        Group.of(source("right"), new Rectangle(320, 240, 320, 240)))));
        config.remove(without);
        return SERIALIZER.mapToString(new Settings.Default(config)).get();
    }

    /**
     * Packets.of returns its Counted subclass, so the cast to Packets holds. The one reference it
     * starts with is not dropped here.
     */
    static Packets packets(String source, java.awt.Color color, int w, int h) {
        IVideoPicture pic = MediaDataUtils.VideoPicture.Factory.makeAndFill(YUV420P, w, h, color).get();
        return (Packets) Packets.of(XugglerPacket.of(pic, Duration.ZERO, Set.of(source)));
    }

    /**
     * YUV420P keeps the full-size Y plane first, row by row, so (x, y) is at y*width+x; for
     * example (10,10) on a 640-wide picture is byte 6410.
     */
    static byte luma(IVideoPicture pic, int x, int y) {
        byte[] luma = new byte[1];
        pic.get(y * pic.getWidth() + x, luma, 0, 1);
        return luma[0];
    }

    /**
     * The expected Y byte is taken from a 2x2 picture filled by the same factory, so it rounds the
     * same way as the inputs.
     */
    static byte luma(java.awt.Color color) { return luma(MediaDataUtils.VideoPicture.Factory.makeAndFill(YUV420P, 2, 2, color).get(), 0, 0); }

    /**
     * Only fields declared by the processor's own class are seen, not those of superclasses;
     * setAccessible lets private fields be set.
     */
    static void inject(Object processor, Class<? extends Annotation> kind, Object value) throws IllegalAccessException {
        for (Field field : processor.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(kind)) field.set(processor, value);
        }
    }

    @Test
    void initLoadsTheNativeCompositor() {
        assertTrue(_plugin.init());
    }

    @Test
    void optionsListEachParentSourceBesideResolutionFpsAndBackground() throws Exception {
        Settings options = SERIALIZER.mapFromString(_plugin.getOptions(source("camera").to("")).get()).get();

        // The first input group pairs the parent's frame, with its ID kept, with a rectangle to
        // place it in.
        Group input = (Group) options.getAs("inputs", ElementList.class).get().getValues().get(0);
        assertEquals("camera", input.getElementOfType(VideoFrame.class).get().getSourceID());
        assertTrue(input.getElementOfType(Rectangle.class).isPresent());
        assertTrue(options.getAs("resolution", ElementList.class).get().getValues().contains("1280x720"));
        assertInstanceOf(Range.class, options.getAs("fps", ElementContainer.class).get().getElement());
        assertInstanceOf(Color.class, options.getAs("backgroundColor", ElementContainer.class).get().getElement());
    }

    @Test
    void verifiesAndMakesOnlyCompleteConfigs() {
        // Either size key makes a config valid, but one without backgroundColor, or a string that
        // is not a config at all, is refused.
        assertTrue(_plugin.verify(config("", "resolution", "640x480")));
        assertTrue(_plugin.verify(config("", "bounds", new Rectangle(0, 0, 640, 480))));
        assertFalse(_plugin.verify(config("backgroundColor", "resolution", "640x480")));
        assertFalse(_plugin.verify(new StringMimeType("", "")));

        // config() has no fps key, so it is added after parsing; the output then takes 320x240
        // from the bounds and reports 25 as a float.
        Settings withFps = SERIALIZER.mapFromString(config("", "bounds", new Rectangle(0, 0, 320, 240))).get();
        withFps.asMap().put("fps", 25);
        Processor processor = _plugin.make(SERIALIZER.mapToString(withFps).get());
        VideoFrame output = (VideoFrame) SERIALIZER.elementFromString(processor.getOutput(Element.TYPE.VIDEO_FRAME)).get();
        assertEquals(List.of(320, 240, 25f, List.of("yuv420p")),
                List.of(output.getWidth(), output.getHeight(), output.getFPS(), output.getColorspaces()));
        // With no inputs, make does not throw; it returns another Processor that is already
        // terminated.
        Processor invalid = _plugin.make(config("inputs", "resolution", "640x480"));
        assertFalse(invalid instanceof FrameCompositorProcessor);
        assertTrue(invalid.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED));
    }

    @Test
    void composesTheSourcesIntoTheirRectanglesFromStartToStop() throws Exception {
        FrameCompositorProcessor processor = (FrameCompositorProcessor) _plugin.make(config("", "resolution", "640x480"));
        List<Packets> sent = new ArrayList<>();
        inject(processor, Processor.Inject.Logger.class, Logger.getLogger("test"));
        // Each body gets an extra reference so the collected packets keep their pictures while the
        // test reads them.
        inject(processor, Processor.Inject.Dispatcher.class, (Dispatcher) (event, body) -> {
            assertEquals("OUTPUT", event);
            ((RefCounted<?>) body).increment();
            sent.add((Packets) body);
        });

        processor.onStart();
        // The 160x120 red frame is half the left rectangle, so it must be scaled up to fill it;
        // (10,10) then reads red.
        processor.handleData(new Event<>("test", packets("left", java.awt.Color.RED, 160, 120)));
        processor.handleData(new Event<>("test", packets("right", java.awt.Color.BLUE, 320, 240)));
        // One output per input: two packets in, two sent.
        assertEquals(2, sent.size());
        IVideoPicture out = sent.get(1).getPacket(IVideoPicture.class).get().getContent();
        assertEquals(luma(java.awt.Color.RED), luma(out, 10, 10));
        assertEquals(luma(java.awt.Color.BLUE), luma(out, 630, 470));
        // (600,10) lies in the top-right quarter, which no input covers, so it shows the
        // background; Color(128,128,128) equals java.awt.Color.GRAY.
        assertEquals(luma(java.awt.Color.GRAY), luma(out, 600, 10));

        // After onStop, an incoming packet yields no output, so the count stays at two.
        processor.onStop();
        processor.handleData(new Event<>("test", packets("left", java.awt.Color.RED, 160, 120)));
        assertEquals(2, sent.size());
    }
}
