/*
 * Feeds incoming video packets to a compositor and republishes each composited picture on the
 * OUTPUT event. The plugin registers layers through addFrame. The start event configures the
 * compositor and sets RUNNING, while pause, resume and stop only change state. handleData drops
 * packets once TERMINATED; otherwise pack may or may not return a new frame for each packet
 * carrying a picture. getOutput describes the output as a YUV420P frame at the compositor's size
 * and target FPS.
 */
package cattura.processing.compositor;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.packet.xuggler.XugglerPacket;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrameCompositorProcessor extends Processor.Default<Packets, Packets>
{
    @Processor.Inject.WorkingDirectory private File _workingDir;
    @Processor.Inject.Logger private Logger _logger;
    @Processor.Inject.Clock private Clock.Pausable _clock;
    @Processor.Inject.Dispatcher private Dispatcher _dispatcher;
    @Processor.Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
    @Processor.Inject.ParentProcessors private List<Processor> _parents;
    @Processor.Inject.ThreadFactory private ThreadFactory _threadFactory;

    private final Compositor _compositor;

    public FrameCompositorProcessor(final Compositor compositor)
    {
        super(FrameCompositorPlugin.NAME, Processor.TYPE.ADAPT);
        _compositor = compositor;
    }

    /**
     * Returns the compositor's own result for adding the layer.
     */
    public boolean addFrame(String id, final Rectangle bounds,
                         final Color color,
                         final int layerIndex,
                         IVideoPicture background,
                         final IPixelFormat.Type pixelFormat)
    { return _compositor.addLayer(id, bounds, color, layerIndex, background, pixelFormat); }

    public void removeFrame(final String id)
    { _compositor.removeLayer(id); }

    @Override
    public String toString()
    { return super.toString() + "[videoStitcher=" + _compositor.toString() + "]"; }


    /**
     * Any type other than VIDEO_FRAME, or any exception while describing the frame, falls through
     * to a blank VideoFrame description.
     */
    @Override
    public final StringMimeType getOutput(Element.TYPE type)
    {
        try
        {
            if (type == Element.TYPE.VIDEO_FRAME)
            {
                VideoFrame frame = new VideoFrame();
                frame.setWidth(_compositor.width());
                frame.setHeight(_compositor.height());
                frame.setFPS((float)_compositor.targetFPS());
                // This matches the YUV420P format that every layer and the compositor use.
                frame.addColorspace("yuv420p");
                return frame.to("");
            } else if (type == Element.TYPE.listOf())
            {

            }
        } catch (Exception e)
        {
        }
        // Return sane default
        return new VideoFrame().to("");
    }

    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void handleData(final Event<Packets> event)
    {
        // Only TERMINATED stops compositing here; the PAUSED state is not checked.
        if(!getState().isAtLevel(STATE.TYPE.TERMINATED))
        {
            final Packets pkt = event.getBody();
            // Packets without an IVideoPicture are dropped.
            pkt.getPacket(IVideoPicture.class).ifPresent(packet ->
            {
                if(_logger.isLoggable(Level.FINEST))
                {
                    _logger.log(Level.FINEST, "Recieved packet {0} from {1} with PTS {2}",
                            new Object[]{packet, event.getOrigin(), packet.getTimestamp()});
                }
                // pack receives the whole packet set, and a null result means no new composited
                // frame this time.
                IVideoPicture frame = _compositor.pack(pkt);
                if(frame == null)
                {
                    if (_logger.isLoggable(Level.FINEST))
                    {
                        _logger.log(Level.FINEST, "-- Did not produce a new composited frame at {0} (from {1})",
                                new Object[]{packet.getTimestamp(), packet.getSourceIds()});
                    }
                } else
                {
                    // Picture PTS is read as microseconds, so a PTS of 40000 becomes a 40 ms
                    // timestamp, and the output is tagged with the compositor's source IDs.
                    Packet outPacket = XugglerPacket.of(frame, Duration.of(frame.getPts(), ChronoUnit.MICROS), _compositor.sourceIDs());
                    RefCounted<Packets> refCounted = Packets.of(outPacket);
                    _dispatcher.send("OUTPUT", refCounted);
                    // Decrementing after send releases this method's hold on the packets created
                    // above.
                    refCounted.decrement();
                }
            });
        }
    }

    @Subscribe(event = "start")
    public final void onStart()
    {
        // The compositor is configured before the state becomes RUNNING.
        _compositor.configure();
        setState(STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "pause")
    public final void onPause()
    {
        setState(STATE.TYPE.PAUSED);
    }

    @Subscribe(event = "resume")
    public final void onResume()
    {
        setState(STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "stop")
    public final void onStop()
    {
        // From here on handleData ignores incoming packets.
        setState(STATE.TYPE.TERMINATED);
    }
}
