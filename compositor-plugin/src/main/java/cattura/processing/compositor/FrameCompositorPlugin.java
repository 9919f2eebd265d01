/*
 * Builds and configures frame-compositing processors from a serialized settings map. verify
 * accepts a config only if it has a background color, either bounds or a resolution string, and an
 * inputs list. make reads the same keys, sizes a native compositor and registers each
 * video-frame-and-rectangle input as a layer in list order. getOptions builds the settings form
 * offered upstream, listing each parent video frame beside an empty rectangle. init returns
 * whether the native compositor loaded.
 */
package cattura.processing.compositor;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.validators.Validate;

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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.xuggler.IPixelFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/**
 * Stitches multiple VideoFrames together into one video on a pre-specified layout.
 */
@PluginImplementation
@Processor.Factory.AlsoKnownAs({"com.cattura.video_stitcher_plugin.VideoStitcherPlugin"
        ,"com.cattura.plugins.video.modification.stitcher.FrameStitcherPlugin"})
public class FrameCompositorPlugin extends Processor.Factory.Default
{
    public static final String NAME = FrameCompositorPlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    // One serializer is shared by getOptions, verify and make, so a config is parsed in the same
    // format the options form was written in.
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    @Processor.Factory.Inject.Settings
    private final Settings _settings = new Settings.Default();

    public FrameCompositorPlugin()
    { super(NAME, Processor.TYPE.ADAPT); }

    @Init
    public boolean init()
    {
        // Initialization succeeds only as far as the native compositor loads.
        return NativeFrameCompositor.load();
    }

    @Override
    public boolean verify(StringMimeType configData)
    {
        if(configData == null || !configData.isValid())
        { return false; } else
        {
            // A config that cannot be parsed becomes Settings.EMPTY, so the key checks below fail
            // and verify returns false instead of throwing.
            Settings config = _serializer.mapFromString(configData).orElse(Settings.EMPTY);

            // Size may come from bounds or from a resolution string; make prefers bounds and reads
            // resolution only when bounds is absent.
            return  config.getAs("backgroundColor", Color.class).isPresent() &&
                    (config.getAs("bounds", Rectangle.class).isPresent() || config.getString("resolution").isPresent()) &&
                    config.getAs("inputs", ElementList.class).isPresent();
        }
    }


    @Override
    public Processor make(StringMimeType configData, String... args)
    {
        // Re-running verify here is what lets the later orElse(null) lookups, such as the
        // background color, be dereferenced without a null check.
        if(!verify(configData))
        { return Option.INVALID.make(configData); } else
        {
            Settings config = _serializer.mapFromString(configData).orElse(Settings.EMPTY);

            // Destructure config
            final Color bg = config.getAs("backgroundColor", Color.class).orElse(null);
            Rectangle dimensions = config.getAs("bounds", Rectangle.class).orElse(null);
            if(dimensions == null)
            {
                // Resolution is split on "x", so "1280x720" gives width 1280 and height 720; after
                // verify the "1024x768" fallback is reached only if resolution is present but
                // bounds is not.
                String[] dimensionsAsStringArray = config.getString("resolution").orElse("1024x768").split("x");
                dimensions =
                        new Rectangle().setSize
                                (Integer.parseInt(dimensionsAsStringArray[0])
                                 ,Integer.parseInt(dimensionsAsStringArray[1]));
            }
            // The chosen FPS; without one the compositor has no target FPS.
            final float fps = config.getAs("fps", Number.class).map(Number::floatValue).orElse(-1.0f);
            // Output is fixed to YUV420P at the resolved size, and the fps value, including the -1
            // sentinel, is passed to the compositor unchanged.
            final FrameCompositorProcessor processor = new FrameCompositorProcessor(new NativeFrameCompositor
                    (dimensions.getWidth(),
                    dimensions.getHeight(),
                    IPixelFormat.Type.YUV420P,
                    fps,
                    bg.getColor()));
            // An absent inputs list yields an empty list and so a processor with no layers.
            final ElementList<? extends Element> videoFrames = config.getAs("inputs", ElementList.class).orElse(new ElementList<>());

            // Add packet sources to stitcher config
            int layer = 1;
            // Layers are numbered from 1 in input order, counting only matching groups; inputs
            // [group, other, group] get layers 1 and 2.
            for(Element frame : videoFrames.getValues())
            {
                // Only groups of a VideoFrame and a Rectangle are used; any other element is
                // skipped without taking a layer number.
                if(frame.getType() == Element.TYPE.groupOf(Element.TYPE.VIDEO_FRAME, Element.TYPE.RECTANGLE))
                {
                    final Group elements = (Group)frame;
                    // The get() calls rely on the group type having confirmed that both elements
                    // are present.
                    final VideoFrame video = elements.getElementOfType(VideoFrame.class).get();
                    final Rectangle rect = elements.getElementOfType(Rectangle.class).get();

                    // Each layer is keyed by the frame's source ID, placed at the rectangle,
                    // filled with the frame's background color or black when it has none, and
                    // given no background picture.
                    processor.addFrame(video.getSourceID(),
                            new java.awt.Rectangle(rect.getX(), rect.getY(),
                                    rect.getWidth(), rect.getHeight()),
                            video.getBGColor() != null ? video.getBGColor().getColor() : java.awt.Color.BLACK,
                            layer, null,
                            IPixelFormat.Type.YUV420P);
                    layer++;
                }
            }
            return processor;
        }
    }

    @Override
    public List<Element.TYPE> getInputInterests()
    { return ImmutableList.of(Element.TYPE.VIDEO_FRAME); }


    @Override
    public List<Element.TYPE> getOutputInterests()
    {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs)
    {
        // Make available sources list
        final ElementList videoFrames = new ElementList("Available Sources", ElementList.MODE.MULTI);
        // Each valid parent output that parses to a VideoFrame becomes a selectable source paired
        // with an empty Rectangle for its placement; any other output is ignored.
        if(Validate.isValid(parentOutputs))
        {
            for(final StringMimeType parentOutput : parentOutputs)
            {
                if(parentOutput.isValid())
                {
                    Optional<Object> element = _serializer.elementFromString(parentOutput);
                    if(element.isPresent() && element.get() instanceof VideoFrame)
                    {
                        VideoFrame videoFrame = (VideoFrame)element.get();
                        videoFrames.add(Group.of(videoFrame, new Rectangle()));
                    }
                }
            }
        }
        // A linked map keeps the form fields in insertion order.
        final Map<String, Object> options = Maps.newLinkedHashMap();
        options.put("inputs", videoFrames);
        // Each entry uses the WIDTHxHEIGHT form that make splits on "x".
        options.put("resolution", new ElementList("Output Resolution", ElementList.MODE.SINGLE,
                    "320x240","640x480","768x576","800x600","1024x768","1280x960","1400x1050","1600x1200","2048x1536",
                    "854x480","1280x720","1920x1080",
                    "720x480","1152x768","1280x854","1440x960",
                    "320x200","1680x1050","1920x1200","2560x1600",
                    "1280x1024","2560x2048"));
        // FPS is offered as a range from 0 to 30.
        options.put("fps", new ElementContainer("FPS", new Range(0,30), true, true));
        options.put("backgroundColor", new ElementContainer("Background Color", new Color(), true, true));
        // The future is already complete, and get() assumes the settings serialize.
        return Futures.immediateFuture(_serializer.mapToString(new Settings.Default(options)).get());
    }

    @Shutdown
    public final void onShutdown()
    {

    }


}
