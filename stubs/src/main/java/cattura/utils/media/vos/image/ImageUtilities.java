/*
 * Stand-in for the maker's image utilities (no registry serves the cattura.* libraries).
 */
package cattura.utils.media.vos.image;

import java.awt.Rectangle;

/**
 * Image geometry.
 */
public final class ImageUtilities {

    /**
     * Fits bounds inside a canvas: the position is kept within the canvas, and the size shrunk,
     * aspect kept, where it doesn't fit from there. Every value is made even.
     * @param bounds The bounds.
     * @param width The width of the canvas.
     * @param height The height of the canvas.
     * @return The fitted bounds.
     */
    public static Rectangle evenScaledRectangleWithinBoundary(Rectangle bounds, int width, int height) {
        int x = Math.max(0, Math.min(bounds.x, width)) & ~1;
        int y = Math.max(0, Math.min(bounds.y, height)) & ~1;
        double scale = Math.min(1D, Math.min((width - x) / (double) bounds.width, (height - y) / (double) bounds.height));
        return new Rectangle(x, y, (int) (bounds.width * scale) & ~1, (int) (bounds.height * scale) & ~1);
    }
}
