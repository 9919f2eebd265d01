package cattura.processing.compositor;

import cattura.utils.data_structures.Tuple;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.natives.NativeLoader;

import com.google.common.base.MoreObjects;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.Xuggler;

import lombok.extern.java.Log;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;
import java.util.Optional;

/**
 * Extends from the abstract compositor to implement a Java-Natives JNI implementation of the compositor's functions.
 * This mostly just deals with the yuv420p combination C code.
 */
public final @Log class NativeFrameCompositor extends Compositor {

    //region Natives
    static {
        // Xuggler's native library is loaded first; the compositor library is handed Xuggler
        // picture pointers.
        Xuggler.load();
        NativeLoader.load("framecompositor", NativeFrameCompositor.class).getOrRethrow();
        NativeFrameCompositor._isLoaded = true;
    }
    /**
     * Having no initializer matters: one here would run after the static block above and reset the
     * flag to false.
     */
    private static boolean _isLoaded;

    /**
     * Class name.
     */
    public static final String NAME = NativeFrameCompositor.class.getName();

    /**
     * Composes a YUV420P source picture onto the destination picture.
     * @param dw The width of the destination.
     * @param dh The height of the destination.
     * @param dest The memory address of the destination picture.
     * @param x The x position to place the source.
     * @param y The y position to place the source.
     * @param w The width of the source.
     * @param h The height of the source.
     * @param src The memory address of the source picture.
     * @return The native result code.
     */
    private static native int xuggler_compose_yuv420p(int dw, int dh, long dest, int x, int y, int w, int h, long src);
    //endregion Natives

    public static class Layer extends Compositor.Layer {
        public Layer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor) {
            super(id, index, bounds, pxFmt, bgColor);
        }

        /**
         * The picture is wrapped without copying, so the first value is false and any frame that
         * needed no resampling is reported as cached.
         */
        @Override
        public Tuple.TwoTuple<Boolean, FrameData> ivpToData(IVideoPicture pic) {
            // We don't need to copy if the source picture is ivp.
            return Tuple.TwoTuple.make(false, new FrameData(null, pic));
        }
    }

    //region Instance Variables
    private final IVideoPicture _outPic;
    //endregion Instance Variables

    //region Instance Methods

    /**
     * Creates a new compositor that produces video frames of the specified specs.
     *
     * @param pxFmt    The pixel format of the output frames.
     * @param targetFPS  The target FPS for the compositor.  Non-positive values will default to no target FPS.
     * @param outW The width of the output frame.
     * @param outH The height of the output frame.
     * @param bgColor The optional background color.  If null, then will use black.
     */
    public NativeFrameCompositor(int outW, int outH, IPixelFormat.Type pxFmt, float targetFPS,
                                 Color bgColor) {
        super(outW, outH, pxFmt, targetFPS);

        // Now we continue configuration of the background ImageData. To get the size of the image, we gotta make an image.
        Optional<IVideoPicture> maybeBg = MediaDataUtils.VideoPicture.Factory.makeAndFill(_outPxFmt, _outW, _outH,
                            MoreObjects.firstNonNull(bgColor, Color.BLACK));
        if (!maybeBg.isPresent()) {
            throw new RuntimeException("Could not initialize background image of bounds [" + _outW + "x" + _outH + "] and "
                + "color [" + bgColor + "]");
        }
        this._outPic = maybeBg.orElse(IVideoPicture.make(_outPxFmt, _outW, _outH));
        // Marks the canvas complete with a 0 timestamp; pack() stamps each returned frame
        // separately.
        _outPic.setComplete(true, outPxFmt(), _outW, _outH, 0L);
    }

    @Override
    protected IVideoPicture compose(List<Compositor.Layer> layers) {
        // Layers are drawn in list order onto the shared canvas, so after configure() higher i()
        // values overwrite lower ones where they overlap. Areas no layer covers keep what was
        // drawn before, starting with the background color.
        layers.stream().forEach(layer -> {
            Rectangle bounds = layer.bounds();
            // The native code receives raw picture pointers, so the layer output must be in
            // picture form, as NativeFrameCompositor.Layer always produces.
            NativeFrameCompositor.xuggler_compose_yuv420p(_outW, _outH, _outPic.getMyCPtr(),
                    bounds.x, bounds.y, bounds.width, bounds.height, layer.output().getIvp().getMyCPtr()
            );
            // Invalidated right after drawing, which runs the layer's ref-count callback once its
            // picture is no longer read and frees the layer for the next pack().
            layer.invalidate();
        });
        // A new picture is returned to the caller each time, while _outPic stays the compositor's
        // persistent canvas.
        return IVideoPicture.make(_outPic);
    }

    @Override
    protected NativeFrameCompositor.Layer newLayer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor) {
        return new NativeFrameCompositor.Layer(id, index, bounds, pxFmt, bgColor);
    }

    /**
     * Loads all necessary components of the native compositor program.
     * @return True if the compositor was loaded, false otherwise.
     */
    public static boolean load() {
        // Reading this forces class initialization, so it only returns once the static block has
        // loaded both libraries.
        return NativeFrameCompositor._isLoaded;
    }
    //endregion Instance Methods

}
