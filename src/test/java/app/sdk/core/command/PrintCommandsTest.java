/*
 * Builds one print job through the command builder in a fixed call order and checks its bytes: a
 * text header of CRLF-ended commands, the raw raster of a scaled bitmap, then the closing PRINT
 * line. The reset call comes first and appears as CLS at the start of the job.
 */
package app.sdk.core.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintCommandsTest {

    @Test
    public void jobCarriesSizeDensityCopiesAndScaledRaster() {
        // 32x4 pixels: left half black, right half white; drawn at 16x2 dots.
        Bitmap label = Bitmap.createBitmap(32, 4, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 16; x++) {
                label.setPixel(x, y, Color.BLACK);
            }
        }
        PrintCommands commands = new PrintCommands();
        commands.reset();
        commands.setSize(12, 40);
        commands.setGap(2);
        // The constant at index 7 is written out as DENSITY 7.
        commands.setDensity(PrintCommands.Density.values()[7]);
        commands.setDirection(PrintCommands.Direction.FORWARD, PrintCommands.Mode.NORMAL);
        // The 32x4 source is drawn at 8,4 into 16x2 dots, and the BITMAP line gives the width in
        // bytes, 16 dots / 8 = 2, and the height as 2 rows.
        commands.drawBitmap(8, 4, 16, 2, label);
        commands.setCopies(3);
        byte[] job = commands.build();

        String head = "CLS\r\nSIZE 12 mm,40 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 7\r\nDIRECTION 0,0\r\nBITMAP 8,4,2,2,0,";
        assertEquals(head, new String(job, 0, head.length(), StandardCharsets.US_ASCII));
        // Two rows of two bytes each, 0 bits printing black.
        assertArrayEquals(new byte[]{0x00, (byte) 0xff, 0x00, (byte) 0xff},
                Arrays.copyOfRange(job, head.length(), head.length() + 4));
        // The raster is 2 bytes by 2 rows, so 4 bytes, followed by CRLF; PRINT carries the copy
        // count 3 in its second field.
        assertEquals("\r\nPRINT 1,3\r\n", new String(job, head.length() + 4, job.length - head.length() - 4,
                StandardCharsets.US_ASCII));
    }
}
