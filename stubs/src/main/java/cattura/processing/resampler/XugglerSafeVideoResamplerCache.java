/*
 * Stand-in for the maker's resampler cache (no registry serves the cattura.* libraries): scales
 * YUV420P pictures by nearest neighbour, with a cached pixel map per input size.
 */
package cattura.processing.resampler;

import cattura.utils.data_structures.Either;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resamples pictures to one output size and format; safe for several threads.
 */
public class XugglerSafeVideoResamplerCache {
    private final int _width;
    private final int _height;
    private final IPixelFormat.Type _type;
    /** For each input size, the input byte that each output byte is taken from. */
    private final Map<Dimension, int[]> _maps = new ConcurrentHashMap<>();

    /**
     * @param width The output width.
     * @param height The output height.
     * @param type The output pixel format.
     */
    public XugglerSafeVideoResamplerCache(int width, int height, IPixelFormat.Type type) {
        this._width = width;
        this._height = height;
        this._type = type;
    }

    /**
     * @param pic A picture.
     * @return True if the picture has the output's size and format.
     */
    public boolean isSameAsOutputPicture(IVideoPicture pic) {
        return pic.getWidth() == _width && pic.getHeight() == _height && pic.getPixelType() == _type;
    }

    /**
     * @param pic A picture.
     * @return A new picture of the output's size scaled from it, or the error.
     */
    public Either<IVideoPicture> resample(IVideoPicture pic) {
        try {
            int[] map = _maps.computeIfAbsent(new Dimension(pic.getWidth(), pic.getHeight()), this::pixelMap);
            byte[] in = new byte[pic.getSize()];
            byte[] out = new byte[map.length];
            pic.get(0, in, 0, in.length);
            for (int i = 0; i < map.length; i++)
                out[i] = in[map[i]];
            IVideoPicture resampled = IVideoPicture.make(_type, _width, _height);
            resampled.put(out, 0, 0, out.length);
            resampled.setComplete(true, _type, _width, _height, pic.getPts());
            return Either.value(resampled);
        } catch (RuntimeException e) {
            return Either.error(e);
        }
    }

    /**
     * Drops the cached pixel maps.
     */
    public void clear() { _maps.clear(); }

    private int[] pixelMap(Dimension in) {
        int[] map = new int[_width * _height + 2 * ((_width + 1) / 2) * ((_height + 1) / 2)];
        int i = 0;
        int inOffset = 0;
        // The Y plane, then the U and V planes at half the size, rounded up.
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int outW = (_width + shift) >> shift, outH = (_height + shift) >> shift;
            int inW = (in.width + shift) >> shift, inH = (in.height + shift) >> shift;
            for (int y = 0; y < outH; y++)
                for (int x = 0; x < outW; x++)
                    map[i++] = inOffset + (y * inH / outH) * inW + x * inW / outW;
            inOffset += inW * inH;
        }
        return map;
    }
}
