/*
 * Stand-in for the maker's Xuggler media utilities (no registry serves the cattura.* libraries).
 */
package cattura.utils.media.xuggler;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.Arrays;
import java.util.Optional;

/**
 * Media data utilities.
 */
public final class MediaDataUtils {

    /**
     * Video picture utilities.
     */
    public static final class VideoPicture {

        /**
         * Makes video pictures.
         */
        public static final class Factory {

            /**
             * Makes a YUV420P picture of one colour, converted with BT.601.
             * @param type The pixel format.
             * @param width The width.
             * @param height The height.
             * @param color The colour.
             * @return The picture, or empty for another format, a size that isn't positive or no colour.
             */
            public static Optional<IVideoPicture> makeAndFill(IPixelFormat.Type type, int width, int height, Color color) {
                if (type != IPixelFormat.Type.YUV420P || width <= 0 || height <= 0 || color == null)
                    return Optional.empty();
                IVideoPicture pic = IVideoPicture.make(type, width, height);
                int r = color.getRed(), g = color.getGreen(), b = color.getBlue();
                byte[] data = new byte[pic.getSize()];
                int luma = width * height, chroma = (data.length - luma) / 2;
                Arrays.fill(data, 0, luma, (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8)));
                Arrays.fill(data, luma, luma + chroma, (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8)));
                Arrays.fill(data, luma + chroma, data.length, (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8)));
                pic.put(data, 0, 0, data.length);
                return Optional.of(pic);
            }
        }
    }
}
