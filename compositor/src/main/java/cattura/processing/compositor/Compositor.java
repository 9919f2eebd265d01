package cattura.processing.compositor;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.processing.resampler.XugglerSafeVideoResamplerCache;
import cattura.utils.data_structures.Either;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.data_structures.Tuple;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.time.FPS;
import cattura.utils.validators.NumericalValidator;
import cattura.utils.validators.Validate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import lombok.Data;
import lombok.extern.java.Log;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Base class for providing a high performing layered image compositor that operates on YUV4:2:0P video frames.
 */
@Log
public abstract class Compositor {

    /**
     * Class name.
     */
    public static final String NAME = Compositor.class.getName();

    // Output configuration values.
    protected final int _outW;
    protected final int _outH;
    protected final IPixelFormat.Type _outPxFmt;

    // Timing.
    protected long _lastPTSNs = 0L;

    // Layers.
    protected final Map<String, Integer> _layersMap = new ConcurrentHashMap<>();
    /**
     * Layers in composition order. After configure() they are sorted by ascending i(), and
     * _layersMap maps each layer ID to its position in this list, not to its i() value.
     */
    protected final List<Layer> _layers = new CopyOnWriteArrayList<>();
    private volatile FPS.VO.TimestampCheckpoint _fpsCheckpoint;

    /**
     * Starts locked so pack() composes nothing until configure() has run; cleanup() locks it
     * again.
     */
    private final AtomicBoolean _outputLocked = new AtomicBoolean(true);

    // Source IDs.
    private final Set<String> _srcIDs = Sets.newConcurrentHashSet();
    // Reference counted packets.
    private final Map<Integer, RefCounted> _packedRefCounteds = Maps.newConcurrentMap();

    /**
     * Creates a new compositor that produces video frames of the specified specs.
     *
     * @param pxFmt    The pixel format of the output frames.
     * @param targetFPS  The target FPS for the compositor.  Non-positive values will default to no target FPS.
     * @param outW The width of the output frame.
     * @param outH The height of the output frame.
     */
    public Compositor(int outW, int outH, IPixelFormat.Type pxFmt, float targetFPS) {
        if (!NumericalValidator.isPositive(outW, outH))
            throw new RuntimeException("Compositor can't updateCanvas becasue the width (" + outW + ") or height "
                    + "(" + outH + ") isn't positive");
        // YUV420P chroma planes are half the luma size in each dimension, so odd sizes can't be
        // split evenly; e.g. 640x480 gives 320x240 chroma planes.
        if (outW % 2 != 0)
            throw new IllegalArgumentException("Compositor frame width (" + outW + ") must be divisible by 2");
        if (outH % 2 != 0)
            throw new IllegalArgumentException("Compositor frame height (" + outH + ") must be divisible by 2");

        this._outW = outW;
        this._outH = outH;
        this._outPxFmt = pxFmt;
        // A non-positive target leaves _fpsCheckpoint null, which disables throttling in pack()
        // and makes targetFPS() return -1.
        if (targetFPS > 0) {
            // Set up a throttling timestamp checkpoint.
            this._fpsCheckpoint = new FPS.VO.TimestampCheckpoint(0);
            _fpsCheckpoint.targetFPS(targetFPS);
        }
    }

    /**
     * Composes the packed layers of the compositor onto raw YUV420P frames.
     * @param layers A list of compositor layers.
     * @return A new IVideoPicture.
     */
    protected abstract IVideoPicture compose(List<Layer> layers);

    /**
     * Creates a new layer for the compositor.
     * @param id The ID of the layer which must be unique.
     * @param index The index of the layer relative to other layers.
     * @param bounds The size/offset of the layer relative to the entire compositor.
     * @param pxFmt The pixel format of the layer.
     * @param bgColor The background color of the layer.
     * @return A new layer.
     */
    protected abstract <T extends Layer> T newLayer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor);

    /**
     * Packs a new frame into the compositor, automatically adhering to the target FPS of the compositor and other processing optimizations.
     * After executing a pack, an IVideoPicture will eventually be returned, until cleanup() is called. The returned
     * picture is a new object owned by the caller.
     *
     * @param pkt A packet that includes a video picture of a known source ID and a timestamp.
     * @return A new frame that merges the packed frame with the compositor's layers, or null if the frame was not
     * accepted by this compositor.
     */
    public IVideoPicture pack(Packets pkt) {
        // First extract the IVideoPicture from the Packets.
        Packet<IVideoPicture> vPkt = pkt.getPacket(IVideoPicture.class).orElse(null);
        if (vPkt == null) {
            log.log(Level.WARNING, "No video packet found?");
            return null;
        }

        Set<String> srcIDs = vPkt.getSourceIds();
        // The set is concurrent, since several pack calls may add new sourceIDs at the same time.
        _srcIDs.addAll(srcIDs);
        // We can get the layer that this packet belongs to.
        String srcID = new ArrayList<>(srcIDs).get(0);
        // Only the first source ID in the set's iteration order picks the layer; a packet with no
        // source IDs throws at get(0) before this lookup.
        Integer layerIndex = _layersMap.get(srcID);
        // Layers added since the last configure() are not in the map yet, so frames from their
        // sources are rejected here.
        if (layerIndex == null) {
            log.log(Level.WARNING, "Source ID [{0}] is unknown to this compositor.", srcID);
            return null;
        }

        // Whenever a reference counted packet is kept by a layer, the packet that was previously kept on this layer
        // must have its ref-counter decremented once the new one has been composed.
        final boolean isRefCounted = pkt instanceof RefCounted;
        // The callback runs when the layer is invalidated after composing. It records this packet
        // as the one the layer holds and decrements the packet it replaces, skipping that when the
        // same packet is packed twice. Nothing is tracked when the layer copied or resampled the
        // frame.
        final PackResult result = _layers.get(layerIndex).pack(vPkt.getContent(), (wasCached) -> {
            if (!wasCached) return;
            if (!isRefCounted) return;
            RefCounted pktRc = (RefCounted) pkt;
            RefCounted previousRc = _packedRefCounteds.put(layerIndex, pktRc);
            if (previousRc == null) return;
            if (previousRc == pktRc) return;
            previousRc.decrement();
        });
        // The extra reference keeps the packet alive while the layer holds its picture; the
        // callback above releases it once a later packet replaces it. A pack that wasn't used
        // reports wasCached false, so no reference is taken then.
        if (isRefCounted && result.wasCached()) ((RefCounted) pkt).increment();

        // Throttle output by the target FPS, using the packet timestamp in nanoseconds.
        long ptsNs = vPkt.getTimestamp().toNanos();
        // Read once, since another thread may remove the target FPS meanwhile.
        final FPS.VO.TimestampCheckpoint fpsCheckpoint = this._fpsCheckpoint;
        // Throttling happens after the layer pack, so a rejected frame still updates the layer's
        // content for the next composed output.
        if (fpsCheckpoint != null && !fpsCheckpoint.checkTimestamp(ptsNs)) {
            // Nope, reject this because its not on time.
            return null;
        }

        // Don't proceed while the output is locked.
        if (!_outputLocked.compareAndSet(false, true))  // Means the output was locked.
            return null;

        // The compareAndSet above acts as a try-lock: a concurrent pack() that finds it held
        // returns null instead of waiting, and its frame only shows in a later composition.
        IVideoPicture output = compose(_layers);
        // The timestamp written is the PTS of this packet, converted from nanoseconds to
        // microseconds (33,366,666 ns becomes 33,366 µs).
        output.setComplete(true, _outPxFmt, _outW, _outH, TimeUnit.MICROSECONDS.convert(ptsNs, TimeUnit.NANOSECONDS));

        // Then unlock the output again.
        this.unlockOutput();
        // Stored after unlocking; lastPTSNs() reports it.
        this._lastPTSNs = ptsNs;
        return output;
    }

    /**
     * Adds a new layer to the compositor.
     * @param id The name of the layer.
     * @param bounds The offset relative to the entire compositor, added to the size of the layer.
     * @param color The background color of the layer.
     * @param layerIndex The layer arrangement index of the layer. Larger numbers get placed on top.
     * @param bg The background image of the layer.
     * @param pxFmt The pixel format of the layer, YUV420P if invalid.
     * @return True if the operation succeded, false otherwise.
     */
    public boolean addLayer(String id, Rectangle bounds, Color color, int layerIndex, IVideoPicture bg, IPixelFormat.Type pxFmt) {
        if (!Validate.isValid(id)) {
            log.log(Level.WARNING, "{0} can''t add YUV420P Image because ID is invalid: {1}.", new Object[]{NAME, id});
            return false;
        }
        if (!NumericalValidator.isPositive(bounds.width, bounds.height, _outW, _outH)) {
            log.log(Level.WARNING, "{0} can''t add YUV420P Frame because width or height is zero.", NAME);
            return false;
        }

        // Invalid formats fall back to YUV420P.
        pxFmt = Validate.assureValid(pxFmt, IPixelFormat.Type.YUV420P);

        // The requested bounds are fitted inside the output canvas with even dimensions, matching
        // the YUV420P constraint checked in the constructor.
        Rectangle rectangle = ImageUtilities.evenScaledRectangleWithinBoundary(bounds, _outW, _outH);
        Layer layer = newLayer(id, layerIndex, rectangle, pxFmt, color);
        // The layer constructor already packed a solid background; packing bg replaces it, and
        // invalidate() reopens the layer for source frames. The callback is empty because bg is
        // not ref-counted here.
        if (bg != null) {
            layer.pack(bg, (wasCached) -> {
            });
            layer.invalidate();
        }

        // The layer can't be reached by pack() until configure() rebuilds _layersMap.
        _layers.add(layer);
        return true;
    }

    /**
     * Removes an existing layer. Calling this with a layer not added to the compositor results in an exception. After
     * calling removeLayer(), if you add a new layer, you must call configure() again.
     * @param id The name of the layer.
     */
    public void removeLayer(String id) {
        // Unboxing throws when the ID has no mapping. Entries for layers after this position keep
        // their old positions until configure() rebuilds the map.
        int i = this._layersMap.remove(id);
        Layer layer = _layers.remove(i);
        // Stops the layer from accepting frames and clears its resampler cache.
        layer.cleanup();
    }

    /**
     * Must be called after adding or removing layers before an output can be packed.  Configures the layout of the
     * layers, detects collisions, and prepares output caches.
     */
    public boolean configure() {
        // Sort the frames by their index, by ascending order.
        Collections.sort(this._layers, (Layer l, Layer r)-> l.i() - r.i());
        // The rejects are the lower index layers, so we won't add the indexes of the accepted layers.  We also should
        // add these in this loop and remove from the foreach loop, because removing from the original element might cause
        // an exception.
        List<Integer> coveredIndexes = new ArrayList<>();
        // If the bounds of a higher-i layer cover the lower-i bounds, then the lower-i frame is rejected.
        for (Layer lowerFrame : _layers) {
            for (Layer higherFrame : _layers) {
                if (higherFrame.i() <= lowerFrame.i())
                    continue;
                // Identical bounds also count as covered, since Rectangle.contains is true for an
                // equal rectangle.
                if (!higherFrame.bounds().contains(lowerFrame.bounds())) continue;

                coveredIndexes.add(_layers.indexOf(lowerFrame));
                break;
            }
        }
        // Remove the elements by order of descending position to avoid any exceptions.
        for (int i = coveredIndexes.size() - 1; i >= 0; i--) {
            _layers.remove((int) coveredIndexes.get(i)).cleanup();
        }

        // Reassemble the layersMap, dropping the entries of removed or moved layers.
        _layersMap.clear();
        for (int i = 0; i < _layers.size(); i++) {
            // pack() looks layers up by these positions, so this must run after the sort and
            // removals.
            _layersMap.put(_layers.get(i).id(), i);
        }
        // Output is now unlocked, since we just finished configuring the compositor.
        unlockOutput();
        return true;
    }

    /**
     * Cleans up all compositor references. Calling this will make a compositor unable to be used again until configure
     * is called again. This does not free the last cached IVideoPicture output, as it may be dependent on by a Consumer
     * of a pack(Packets) call.
     */
    public void cleanup() {
        // Locked first so a concurrent pack() stops composing before layers are torn down.
        this._outputLocked.set(true);
        _layersMap.clear();
        // With the map cleared, pack() rejects every source until layers are added and configure()
        // runs again.
        _layers.stream().forEach(layer -> layer.cleanup());
    }

    /**
     * Retrives the target FPS of this compositor. If it returns a negative value, the compositor has no target FPS.
     * @return The target FPS of the compositor.
     */
    public final double targetFPS() { return Optional.ofNullable(_fpsCheckpoint).map(FPS.VO.TimestampCheckpoint::targetFPS).orElse(-1D); }

    /**
     * Updates the target FPS. Passing a non-positive value removes the target FPS.
     * @param targetFPS The target FPS desired for this compositor.  This should always be a positive value, except in
     *                  the event you want remove target FPS entirely, in which case send a non-positive value.
     */
    public final void targetFPS(double targetFPS) {
        // An existing checkpoint is reused so its timing state carries over; non-positive values
        // drop it and turn throttling off.
        if (targetFPS > 0) {
            // Set up a throttling timestamp checkpoint.
            final FPS.VO.TimestampCheckpoint fpsCheckpoint = _fpsCheckpoint != null ? _fpsCheckpoint : new FPS.VO.TimestampCheckpoint(0);
            fpsCheckpoint.targetFPS(targetFPS);
            _fpsCheckpoint = fpsCheckpoint;
        } else {
            _fpsCheckpoint = null;
        }
    }

    /**
     * Returns the output width of the compositor.
     * @return The output width.
     */
    public final int width() { return this._outW; }

    /**
     * Returns the output height of the compositor.
     * @return The output height.
     */
    public final int height() { return this._outH; }

    /**
     * Returns the output pixel format of the compositor.
     * @return The output pixel format.
     */
    public final IPixelFormat.Type outPxFmt() { return this._outPxFmt; }

    /**
     * Returns the last output frame PTS in nanoseconds.
     * @return The last output frame PTS in nanoseconds.
     */
    public final long lastPTSNs() { return this._lastPTSNs; }

    /**
     * Gets all current source IDs that have had at least one frame packed. Do not modify this set, return a copy of it
     * before doing this.
     * @return All current source IDs that have had at least one frame packed.
     */
    public final Set<String> sourceIDs() {
        // This is the live set that pack() keeps adding to, not a copy; it is a concurrent set.
        return _srcIDs;
    }

    /**
     * Called at the end of every composing pack() and by configure(); it reopens output for the
     * next pack().
     */
    protected void unlockOutput() {
        this._outputLocked.set(false);
    }

    /**
     * Outcome of Layer.pack(). wasCached implies wasUsed, since only a used frame can be cached.
     */
    public static @Data class PackResult {

        /**
         * If the source frame was accepted by the layer.
         * @return True if the source frame was accepted, false otherwise.
         */
        private final boolean _wasUsed;

        /**
         * If the source frame itself is kept by the layer (it matched the layer's output and wasn't copied), then this
         * value will be true. If it was resampled or copied, then this will be false.
         * @return True if the source frame is being cached, false otherwise.
         */
        private final boolean _wasCached;

        public final boolean wasUsed() { return this._wasUsed; }

        public final boolean wasCached() { return this._wasCached; }

    }

    /**
     * Frame data of a layer, holding either raw bytes or an IVideoPicture; it is in byte form
     * exactly when the picture is null.
     */
    public static @Data class FrameData {
        private final byte[] _byteData;
        private final IVideoPicture _ivp;

        public final byte[] byteData() { return this._byteData; }

        public final IVideoPicture ivpData() { return this._ivp; }

        public final boolean isByte() {
            return this._ivp == null;
        }

        /**
         * Only the picture form holds native memory to delete; the byte array is left to the
         * garbage collector.
         */
        public final void free() {
            if (!isByte())
                this._ivp.delete();
        }
    }

    /**
     * A layer accepts at most one frame between invalidations: pack() claims _isReadyToPack and
     * invalidate() releases it after the frame has been composed.
     */
    public static abstract class Layer {

        // Layer configuration values.
        protected final String _id;
        protected final int _i;
        protected final int _length;
        protected final Rectangle _bounds;
        protected final XugglerSafeVideoResamplerCache _resampler;

        // Layer event listeners.
        protected final AtomicBoolean _isReadyToPack = new AtomicBoolean(true);
        /**
         * True when _data references the caller's picture directly rather than a copy or a
         * resampled picture.
         */
        protected volatile boolean _wasCached = false;

        // Output.
        protected volatile FrameData _data;
        /**
         * Set on every successful pack(); invalidate() calls it, so it must not be read before the
         * first pack.
         */
        protected volatile Consumer<Boolean> _onComposed;

        /**
         *
         * @param id The ID of the layer which must be unique.
         * @param index The index of the layer relative to other layers.
         * @param bounds The size/offset of the layer relative to the entire compositor.
         * @param pxFmt The pixel format of the layer.
         * @param bgColor The background color of the layer.
         */
        public Layer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor) {
            this._id = id;
            this._i = index;
            this._bounds = bounds;
            // Resampled pictures match the layer bounds and format, so each layer draws at its
            // bounds size.
            this._resampler = new XugglerSafeVideoResamplerCache(bounds.width, bounds.height, pxFmt);
            // To get the size of the image, we gotta make an image.
            Optional<IVideoPicture> maybeBg = MediaDataUtils.VideoPicture.Factory.makeAndFill(pxFmt, bounds.width, bounds.height, bgColor);
            if (!maybeBg.isPresent()) {
                throw new RuntimeException("Could not initialize background image of bounds [" + bounds + "] and " +
                        "color [" + bgColor + "]");
            }
            IVideoPicture bg = maybeBg.get();
            // Size in bytes of one picture at the layer's size and format.
            _length = bg.getSize();
            // Packing must come before invalidate(), which calls _onComposed; only a successful
            // pack sets it, turning null into a no-op callback.
            pack(bg, null);
            invalidate();
        }

        /**
         * Packs a source frame into a layer. Once an object is packed, no other attempt to pack an object will occur until
         * invalidate is called.
         *
         * @param pic The source frame.
         * @param onComposed Called with the cached state once the packed frame has been composed, may be null.
         * @return The result of the pack. If the layer wasn't ready or the frame couldn't be resampled, the frame is
         * reported as not used.
         */
        public final PackResult pack(IVideoPicture pic, Consumer<Boolean> onComposed) {
            // Claims the layer; no other caller can pack until invalidate() releases it.
            if (!_isReadyToPack.compareAndSet(true, false)) {
                return new PackResult(false, false);
            }

            // A matching picture is used as-is; otherwise it is resampled to the layer's size and
            // format.
            boolean isSameAsOutput = _resampler.isSameAsOutputPicture(pic);
            final IVideoPicture vPic;
            if (isSameAsOutput) {
                vPic = pic;
            } else {
                Either<IVideoPicture> resampled = _resampler.resample(pic);
                // A missing value without an error is not logged but still rejects the frame.
                if (!resampled.hasValue()) {
                    if (resampled.hasError()) {
                        LogRecord record = new LogRecord(Level.WARNING, "Failed to resample incoming frame (layer "
                                + "id {0})");
                        record.setThrown(resampled.getException());
                        record.setParameters(new Object[] { this._id });
                        log.log(record);
                    }
                    // Releases the claim so a later frame can try again.
                    _isReadyToPack.set(true);
                    return new PackResult(false, false);
                }
                vPic = resampled.getVal();
            }

            // Convert the picture into the layer's frame data; the subclass reports whether it was copied.
            Tuple.TwoTuple<Boolean, FrameData> tuple = ivpToData(vPic);
            boolean isCopied = tuple.first();
            this._data = tuple.second();
            // Cached only when the caller's own picture is kept, neither resampled nor copied by
            // ivpToData().
            this._wasCached = isSameAsOutput && !isCopied;
            // This callback fires on the next invalidate(), after the frame has been composed.
            this._onComposed = onComposed == null ? (wasCached) -> {} : onComposed;
            return new PackResult(true, this._wasCached);
        }

        /**
         * Stops the layer from accepting new frames and clears its resampler cache.
         */
        public void cleanup() {
            // pack() returns not-used from now on, until invalidate() reopens the layer.
            this._isReadyToPack.set(false);
            this._resampler.clear();
        }

        /**
         * Converts a non-resampled VideoPicture into a frames data. If an IVideoPicture is already available, we only need
         * to wrap it as a FrameData and we don't need to create a new IVideoPicture.
         * @param pic The source frame in IVideoPicture form.
         * @return Whether the frame was copied, and the converted frame to be used in the compositor.
         */
        public abstract Tuple.TwoTuple<Boolean, FrameData> ivpToData(IVideoPicture pic);

        //region Getters

        /**
         * The ID of the layer.
         * @return The ID of the layer.
         */
        public final String id() { return _id; }

        /**
         * The index of the layer.
         * @return The index of the layer.
         */
        public final int i() { return _i; }

        /**
         * The bounds of the frame relative to the compositor it belongs to.
         * @return The bounds of the frame.
         */
        public final Rectangle bounds() { return _bounds; }

        /**
         * The last packed frame data of the layer.
         * @return The frame data of the layer.
         */
        public final FrameData output() {
            return _data;
        }

        /**
         * The length of the raw layer output.
         * @return The length of the raw layer output.
         */
        public final int length() { return _length; }

        /**
         * Sets the compositor to be able to accept a new frame again, so that pack() will trigger again.  This method
         * must be called __after__ it's output has been used, or it will be corruptly overwritten.
         */
        public final void invalidate() {
            // The callback runs before the layer reopens, so ref-count bookkeeping for the
            // composed frame finishes before another pack() can replace _data.
            _onComposed.accept(_wasCached);
            _isReadyToPack.set(true);
        }

        //endregion Getters

    }

}
