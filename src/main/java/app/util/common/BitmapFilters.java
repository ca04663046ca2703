/*
 * Turns label pictures into gray, black-and-white, outline or inverted bitmaps. Every filter reads
 * the bitmap into a row-major ARGB int array with toPixels, rewrites that array and builds a new
 * ARGB_8888 bitmap of the same size with toBitmap. The gray-based filters go through gray, which
 * lays each pixel over white first, so a fully transparent pixel reads as 255 and comes out white.
 * stroke and shake keep a separate gray array from grays, so stroke reads neighbours that its own
 * writes never touch, while shake pushes rounding error into that array as it goes.
 */
package app.util.common;

import android.graphics.Bitmap;

/**
 * Picture filters for the label's image element. Each returns a new bitmap and leaves its input
 * as it was. Transparent pixels count as the white of the label.
 */
public final class BitmapFilters {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private BitmapFilters() {
    }

    public static Bitmap grayscale(Bitmap bitmap) {
        int[] pixels = toPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int gray = gray(pixels[i]);
            // Puts the one gray value into red, green and blue with full alpha, so any
            // transparency is dropped; gray 200 gives 0xFFC8C8C8.
            pixels[i] = 0xFF000000 | gray << 16 | gray << 8 | gray;
        }
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Black below the threshold, white from it on; reverse swaps the two. */
    public static Bitmap binarize(int threshold, Bitmap bitmap, boolean reverse) {
        int[] pixels = toPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            // The != reverse flips the test. With threshold 128, gray 100 gives black (white when
            // reversed), and gray 128 equals the threshold and so gives white.
            pixels[i] = (gray(pixels[i]) < threshold) != reverse ? BLACK : WHITE;
        }
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The outlines (Sobel edge strength) drawn dark on white, in shades of gray. */
    public static Bitmap stroke(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = toPixels(bitmap);
        int[] grays = grays(pixels);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Horizontal gradient: the right column minus the left column, with weights 1, 2,
                // 1 from top to bottom.
                int gx = at(grays, width, height, x + 1, y - 1) + 2 * at(grays, width, height, x + 1, y) + at(grays, width, height, x + 1, y + 1)
                        - at(grays, width, height, x - 1, y - 1) - 2 * at(grays, width, height, x - 1, y) - at(grays, width, height, x - 1, y + 1);
                // Vertical gradient: the row below minus the row above, with the same 1, 2, 1
                // weights.
                int gy = at(grays, width, height, x - 1, y + 1) + 2 * at(grays, width, height, x, y + 1) + at(grays, width, height, x + 1, y + 1)
                        - at(grays, width, height, x - 1, y - 1) - 2 * at(grays, width, height, x, y - 1) - at(grays, width, height, x + 1, y - 1);
                // Edge strength is clamped to 255 and then subtracted from 255, so strong edges
                // are dark. Flat areas have gx = gy = 0 and give 255, which is white. A sharp
                // black-to-white vertical step gives gx = 4 × 255 = 1020, which clamps to 255 and
                // gives shade 0.
                int shade = 255 - Math.min(255, (int) Math.sqrt(gx * gx + gy * gy));
                pixels[y * width + x] = 0xFF000000 | shade << 16 | shade << 8 | shade;
            }
        }
        return toBitmap(pixels, width, height);
    }

    private static int[] grays(int[] pixels) {
        int[] grays = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grays[i] = gray(pixels[i]);
        }
        return grays;
    }

    public static int[] toPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride is the width, so the pixel at (x, y) is at index y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public static int[] copyPixels(int[] pixels) {
        // An int array clone shares nothing with the original, so edits to one never show in the
        // other.
        return pixels.clone();
    }

    /** Writes into pixels the outline of source in black on white; reverse swaps the two. */
    public static void applyStroke(int[] source, int[] pixels, boolean reverse) {
        for (int i = 0; i < source.length; i++) {
            // The threshold is fixed at 128. pixels must hold at least source.length entries, or
            // the loop throws ArrayIndexOutOfBoundsException.
            pixels[i] = (gray(source[i]) < 128) != reverse ? BLACK : WHITE;
        }
    }

    public static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // pixels must hold width * height values, laid out row by row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Black and white by Floyd-Steinberg dithering, so gray areas keep their shade. */
    public static Bitmap shake(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = toPixels(bitmap);
        int[] grays = grays(pixels);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Picks the nearer of black or white. The difference from the true gray is then
                // shared with the neighbours not yet visited. For gray 100 the value is 0 and the
                // error is 100; the right pixel gains 43, the one below-left 18, the one below 31
                // and the one below-right 6. Integer division drops the remainders.
                int value = grays[i] < 128 ? 0 : 255;
                int error = grays[i] - value;
                pixels[i] = value == 0 ? BLACK : WHITE;
                // Error that would go to a neighbour outside the image is dropped. Grays may leave
                // the 0..255 range after this, but the test against 128 still works.
                if (x + 1 < width) {
                    grays[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        grays[i + width - 1] += error * 3 / 16;
                    }
                    grays[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        grays[i + width + 1] += error / 16;
                    }
                }
            }
        }
        return toBitmap(pixels, width, height);
    }

    /** The colours inverted, transparency kept. */
    public static Bitmap invert(Bitmap bitmap) {
        int[] pixels = toPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            // XOR flips only the colour bits and leaves the alpha byte as it was.
            pixels[i] = pixels[i] ^ 0x00FFFFFF;
        }
        return toBitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Luminance 0-255 of the colour laid over white. */
    private static int gray(int color) {
        int alpha = color >>> 24;
        // Weights the channels 299, 587 and 114 per thousand for red, green and blue.
        int luminance = (299 * (color >> 16 & 0xFF) + 587 * (color >> 8 & 0xFF) + 114 * (color & 0xFF)) / 1000;
        // Blends the luminance with white by alpha. Opaque black gives 0, fully transparent gives
        // 255, and black at alpha 128 gives 255 × 127 / 255 = 127.
        return (luminance * alpha + 255 * (255 - alpha)) / 255;
    }

    private static int at(int[] grays, int width, int height, int x, int y) {
        // Coordinates outside the image are clamped to the nearest border pixel, so the outer rows
        // and columns see their own values and add no false edge.
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return grays[y * width + x];
    }
}
