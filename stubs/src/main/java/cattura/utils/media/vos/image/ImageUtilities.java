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
     * Fits bounds inside a canvas: the size is shrunk, aspect kept, where it is larger than the
     * canvas, and the position moved in where the bounds would reach out. Every value is made even.
     * @param bounds The bounds.
     * @param width The width of the canvas.
     * @param height The height of the canvas.
     * @return The fitted bounds.
     */
    public static Rectangle evenScaledRectangleWithinBoundary(Rectangle bounds, int width, int height) {
        double scale = Math.min(1D, Math.min(width / (double) bounds.width, height / (double) bounds.height));
        int w = (int) (bounds.width * scale) & ~1;
        int h = (int) (bounds.height * scale) & ~1;
        return new Rectangle(Math.max(0, Math.min(bounds.x, width - w)) & ~1, Math.max(0, Math.min(bounds.y, height - h)) & ~1, w, h);
    }
}
