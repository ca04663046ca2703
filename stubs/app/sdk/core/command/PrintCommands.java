/*
 * Stand-in for the printer vendor SDK's label command builder, which no registry serves. It
 * writes a TSPL-style job in call order from the caller's values: text commands, CLS, SIZE, GAP,
 * DENSITY, DIRECTION, the label bitmap as a 1-bit BITMAP raster (0 = black dot) and PRINT.
 */
package app.sdk.core.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PrintCommands {

    /** Print density, its ordinal being the DENSITY value. */
    public enum Density {
        DENSITY_0, DENSITY_1, DENSITY_2, DENSITY_3, DENSITY_4, DENSITY_5, DENSITY_6, DENSITY_7,
        DENSITY_8, DENSITY_9, DENSITY_10, DENSITY_11, DENSITY_12, DENSITY_13, DENSITY_14, DENSITY_15
    }

    public enum Direction {
        FORWARD, BACKWARD
    }

    public enum Mode {
        NORMAL, MIRROR
    }

    private final ByteArrayOutputStream job = new ByteArrayOutputStream();

    public void append(String command) {
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        job.write(bytes, 0, bytes.length);
    }

    /** Clears the printer's image buffer. */
    public void reset() {
        append("CLS\r\n");
    }

    /** Label width and length in mm. */
    public void setSize(int width, int length) {
        append("SIZE " + width + " mm," + length + " mm\r\n");
    }

    /** Gap between labels in mm, 0 for continuous paper. */
    public void setGap(int gap) {
        append("GAP " + gap + " mm,0 mm\r\n");
    }

    public void setDensity(Density density) {
        append("DENSITY " + density.ordinal() + "\r\n");
    }

    public void setDirection(Direction direction, Mode mode) {
        append("DIRECTION " + direction.ordinal() + "," + mode.ordinal() + "\r\n");
    }

    /** Draws the bitmap scaled to width x height dots at (x, y); dark opaque pixels print. */
    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        Arrays.fill(raster, (byte) 0xff);
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            scaled.getPixels(row, 0, width, 0, j, width, 1);
            for (int i = 0; i < width; i++) {
                int c = row[i];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    raster[j * rowBytes + i / 8] &= (byte) ~(0x80 >> (i % 8));
                }
            }
        }
        append("BITMAP " + x + "," + y + "," + rowBytes + "," + height + ",0,");
        job.write(raster, 0, raster.length);
        append("\r\n");
    }

    public void setCopies(int copies) {
        append("PRINT 1," + copies + "\r\n");
    }

    public byte[] build() {
        return job.toByteArray();
    }
}
