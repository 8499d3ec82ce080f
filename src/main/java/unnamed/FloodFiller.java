/*
 * Copies the bitmap's pixels into an array once and fills them with an explicit stack instead of
 * recursion, so large areas cannot overflow the call stack. It then writes the array back in one
 * setPixels call. matches decides membership by comparing each colour byte separately with
 * targetColor. The bitmap must be mutable, because setPixels throws on an immutable one. x and y
 * must lie inside it.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Flood fill in place: every pixel 4-connected to the start whose alpha, red, green and blue each
 * lie within threshold of targetColor gets fillColor.
 */
public class FloodFiller {

    public Bitmap bitmap;
    public int targetColor;
    public int fillColor;
    /**
     * Largest allowed difference per channel. At 0 only the exact targetColor is filled.
     */
    public int threshold = 0;

    public FloodFiller(Bitmap bitmap, int targetColor, int fillColor) {
        this.bitmap = bitmap;
        this.targetColor = targetColor;
        this.fillColor = fillColor;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void fill(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] seen = new boolean[width * height];
        // Each pixel enters the stack at most once, so width * height slots are enough.
        int[] stack = new int[width * height];
        int top = 0;
        // Row-major index. For example, x 3, y 2 in a 10-wide bitmap gives 23.
        int start = y * width + x;
        stack[top++] = start;
        // A pixel is marked when pushed, not when filled, so a pixel reached from two neighbours
        // enters the stack only once.
        seen[start] = true;
        while (top > 0) {
            int p = stack[--top];
            // A pixel that does not match stays unchanged and stops the spread. Its seen mark
            // keeps it from being tested again.
            if (!matches(pixels[p])) {
                continue;
            }
            pixels[p] = fillColor;
            int px = p % width;
            int py = p / width;
            // Each neighbour test first checks the edge, so index arithmetic never wraps to the
            // next row or leaves the array.
            if (px > 0 && !seen[p - 1]) {
                seen[p - 1] = true;
                stack[top++] = p - 1;
            }
            if (px < width - 1 && !seen[p + 1]) {
                seen[p + 1] = true;
                stack[top++] = p + 1;
            }
            if (py > 0 && !seen[p - width]) {
                seen[p - width] = true;
                stack[top++] = p - width;
            }
            if (py < height - 1 && !seen[p + width]) {
                seen[p + width] = true;
                stack[top++] = p + width;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public boolean matches(int color) {
        // Shifts 0, 8, 16 and 24 select blue, green, red and alpha of an ARGB int. Using >>> with
        // the mask keeps each byte between 0 and 255.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (color >>> shift) & 0xFF;
            int b = (targetColor >>> shift) & 0xFF;
            // Example with threshold 10 and target channel 100: a channel of 108 passes and one of
            // 111 rejects the whole pixel.
            if (Math.abs(a - b) > threshold) {
                return false;
            }
        }
        return true;
    }
}
