/*
 * Runs FrameCompositorPlugin outside a host. It calls the plugin's @Init methods and turns each
 * sourceID=WxH:file argument into a parent output for getOptions. It then verifies the JSON
 * config, makes a processor from it and injects a logger and a dispatcher into it. It sends
 * "start", then one frame per source per round, each stamped at 30 fps, until any file runs out,
 * and finally "stop". Every composed picture is appended raw to the output file and summed up on
 * stdout.
 */
package cattura.processing.compositor.example;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.packet.xuggler.XugglerPacket;
import cattura.processing.compositor.FrameCompositorPlugin;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import lombok.Data;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.xeoh.plugins.base.annotations.events.Init;

/**
 * Does the plug-in host's part for FrameCompositorPlugin: makes a processor from a config and
 * sends it the frames of raw YUV420P files, writing the composed frames to a file.
 */
public final class CompositorExample {

    /**
     * The groups are ID, width, height and file; for example "cam=640x480:cam.yuv" gives cam, 640,
     * 480 and cam.yuv.
     */
    private static final Pattern SOURCE = Pattern.compile("(.+)=(\\d+)x(\\d+):(.+)");

    /**
     * A source: its ID, frame size and raw YUV420P file.
     */
    private static @Data class Source {
        private final String _id;
        private final int _width;
        private final int _height;
        private final InputStream _in;

        /** @return The next frame with that timestamp, or null at the end of the file. */
        IVideoPicture read(Duration timestamp) throws IOException {
            // One YUV420P frame is getSize bytes. readNBytes returns fewer only at the end of the
            // file, so a partial last frame is never sent.
            IVideoPicture pic = IVideoPicture.make(IPixelFormat.Type.YUV420P, _width, _height);
            byte[] data = _in.readNBytes(pic.getSize());
            if (data.length < pic.getSize())
                return null;
            pic.put(data, 0, 0, data.length);
            // The PTS is set in microseconds: for example, 100 ms becomes 100000.
            pic.setComplete(true, IPixelFormat.Type.YUV420P, _width, _height, timestamp.toNanos() / 1000);
            return pic;
        }
    }

    /**
     * @param args The config file, the output file, and one sourceID=WxH:file.yuv per source.
     * @throws Exception when a file can't be read or written.
     */
    public static void main(String[] args) throws Exception {
        // Wrong usage exits with 2; a refused config exits with 1 further down.
        if (args.length < 3) {
            System.err.println("Arguments: config.json output.yuv sourceID=WxH:file.yuv...");
            System.exit(2);
        }
        FrameCompositorPlugin plugin = new FrameCompositorPlugin();
        // getMethods sees only public methods, inherited ones included, and each @Init result is
        // printed.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Init.class))
                System.out.println("@Init " + method.getName() + ": " + method.invoke(plugin));
        }

        List<Source> sources = new ArrayList<>();
        List<StringMimeType> parentOutputs = new ArrayList<>();
        // Source arguments start at index 2, after the config and output paths.
        for (int i = 2; i < args.length; i++) {
            Matcher matcher = SOURCE.matcher(args[i]);
            if (!matcher.matches())
                throw new IllegalArgumentException("Not sourceID=WxH:file.yuv: " + args[i]);
            VideoFrame frame = new VideoFrame();
            frame.setSourceID(matcher.group(1));
            frame.setWidth(Integer.parseInt(matcher.group(2)));
            frame.setHeight(Integer.parseInt(matcher.group(3)));
            // Each frame is serialized as JSON and later passed to getOptions as a parent output.
            parentOutputs.add(frame.to("application/json"));
            sources.add(new Source(frame.getSourceID(), frame.getWidth(), frame.getHeight(), new FileInputStream(matcher.group(4))));
        }
        System.out.println("Options: " + plugin.getOptions(parentOutputs.toArray(new StringMimeType[0])).get().getText());

        StringMimeType config = new StringMimeType("application/json", Files.readString(Path.of(args[0])));
        boolean verified = plugin.verify(config);
        System.out.println("verify: " + verified);
        if (!verified) {
            System.err.println("The config is refused.");
            System.exit(1);
        }
        Processor processor = plugin.make(config);

        // A lambda cannot change a local variable, so the count of composed frames is kept in an
        // AtomicInteger.
        AtomicInteger count = new AtomicInteger();
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(Path.of(args[1])))) {
            // Pictures are written whole and back to back, so the output is a raw YUV420P stream
            // at the output size. Dispatcher cannot throw IOException, so it is wrapped as
            // UncheckedIOException.
            Dispatcher dispatcher = (event, body) -> {
                Packet<IVideoPicture> packet = ((Packets) body).getPacket(IVideoPicture.class).get();
                IVideoPicture pic = packet.getContent();
                byte[] data = new byte[pic.getSize()];
                pic.get(0, data, 0, data.length);
                try {
                    out.write(data);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                System.out.printf("%s %d: PTS %d us, %dx%d, sources %s%n", event, count.incrementAndGet(), pic.getPts(),
                        pic.getWidth(), pic.getHeight(), packet.getSourceIds());
            };
            // Injection comes before "start" so the processor has its logger and dispatcher from
            // its first event on.
            inject(processor, Processor.Inject.Logger.class, Logger.getLogger(FrameCompositorPlugin.NAME));
            inject(processor, Processor.Inject.Dispatcher.class, dispatcher);

            send(processor, "start", null);
            frames:
            for (long n = 0; ; n++) {
                // Multiplying before dividing keeps the exact nanoseconds: n=1 gives 33333333 and
                // n=3 gives 100000000.
                Duration timestamp = Duration.ofNanos(n * 1_000_000_000L / 30);
                for (Source source : sources) {
                    IVideoPicture pic = source.read(timestamp);
                    // The labelled break ends both loops at the first empty file. Frames of
                    // earlier sources in that round have already been sent, so the run ends at the
                    // shortest file.
                    if (pic == null)
                        break frames;
                    RefCounted<Packets> packets = Packets.of(XugglerPacket.of(pic, timestamp, Set.of(source.getId())));
                    send(processor, "OUTPUT", packets);
                    // This drops the reference Packets.of took. At zero the picture is deleted, so
                    // anything that keeps the packet must have taken its own reference first.
                    packets.decrement();
                }
            }
            // After "stop", try-with-resources flushes and closes the output file.
            send(processor, "stop", null);
        }
        System.out.println(count.get() + " frames came out.");
    }

    /** Fills the processor's fields that carry that annotation, as the host does. */
    private static void inject(Object processor, Class<? extends Annotation> kind, Object value) throws IllegalAccessException {
        // Only fields declared by the processor's own class are seen, not those of superclasses.
        for (Field field : processor.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(kind))
                field.set(processor, value);
        }
    }

    /** Calls the processor's methods that subscribe to the event, as the host does. */
    private static void send(Object processor, String event, Object body) throws ReflectiveOperationException {
        // Every public method whose @Subscribe event matches is called, in the unspecified order
        // getMethods returns. A method with no parameters gets no arguments; any other gets one
        // Event wrapping the body, which is null for "start" and "stop".
        for (Method method : processor.getClass().getMethods()) {
            Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe != null && subscribe.event().equals(event))
                method.invoke(processor, method.getParameterCount() == 0 ? new Object[0] : new Object[]{new Event<>("example", body)});
        }
    }
}
