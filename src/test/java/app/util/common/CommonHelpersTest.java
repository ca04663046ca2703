/*
 * Checks the shared helpers one kind at a time: dates, text checks, byte packing, versions, bitmap
 * filters, dp/sp conversion and the APK install intent. The xhdpi qualifier fixes the density that
 * the conversions use.
 */
package app.util.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xhdpi")
public class CommonHelpersTest {

    @Test
    public void datesParseUnpaddedAndFormatBack() {
        // A single-digit month, day, hour and minute parse under the two-digit pattern, and
        // formatting pads them back to two digits.
        Date date = FileUtils.parseDate("2024-7-5 9:5:00", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-07-05 09:05:00", FileUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
        assertNull(FileUtils.parseDate("not a date", "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void textChecksAcceptOnlyTheirKind() {
        // A leading minus and leading zeros pass; an empty string, a lone minus and mixed letters
        // and digits fail.
        assertTrue(FileUtils.isNumeric("-60"));
        assertTrue(FileUtils.isNumeric("007"));
        assertFalse(FileUtils.isNumeric(""));
        assertFalse(FileUtils.isNumeric("-"));
        assertFalse(FileUtils.isNumeric("1a"));
        assertTrue(FileUtils.isUppercaseLetters("AZ"));
        assertFalse(FileUtils.isUppercaseLetters("Az"));
        assertTrue(FileUtils.isLowercaseLetters("az"));
    }

    @Test
    public void firmwareLengthIsLowByteFirst() {
        // Little-endian: 0x01020304 comes out as 04 03 02 01.
        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01}, FileUtils.intToBytes(0x01020304));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, FileUtils.concatThreeBytes(new byte[]{1, 2}, new byte[]{3}, new byte[]{4, 5}));
    }

    @Test
    public void versionsCompareByNumberAndPrinterReplyGivesMajor() {
        assertEquals("2", VersionUtils.splitVersion("V2.1.3\r\n")[0]);
        // Parts compare as numbers: 9 is below 10, though "9" sorts after "10" as text.
        assertTrue(VersionUtils.isOlderVersion("V2.1.9", "2.1.10"));
        // A missing trailing part does not make 1.2 older than 1.2.0.
        assertFalse(VersionUtils.isOlderVersion("1.2", "1.2.0"));
    }

    @Test
    public void binarizeSplitsAtThresholdAndFiltersMakeNewBitmaps() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // Grey 100 per channel sits below the threshold 127, and grey 200 sits above it.
        source.setPixel(0, 0, 0xFF646464);
        source.setPixel(1, 0, 0xFFC8C8C8);
        Bitmap result = BitmapFilters.binarize(127, source, false);
        assertEquals(0xFF000000, result.getPixel(0, 0));
        assertEquals(0xFFFFFFFF, result.getPixel(1, 0));
        assertEquals(0xFFFFFFFF, BitmapFilters.binarize(127, source, true).getPixel(0, 0));
        // The source keeps its colour, so the filters draw into new bitmaps.
        assertEquals(0xFF646464, source.getPixel(0, 0));
        // Invert gives 255 - 100 = 155, which is 0x9B, per colour channel and keeps alpha 0xFF.
        assertEquals(0xFF9B9B9B, BitmapFilters.invert(source).getPixel(0, 0));
    }

    @Test
    public void dpAndSpConvertBothWays() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // xhdpi is density 2, so 10 dp is 20 px.
        assertEquals(20f, DensityUtil.dpToPx(context, 10), 0.001f);
        assertEquals(10f, DensityUtil.pxToDp(context, DensityUtil.dp2px(context, 10)), 0.001f);
        assertEquals(14, DensityUtil.pxToSp(context, DensityUtil.sp2px(context, 14)));
    }

    @Test
    public void installIntentSharesTheApkThroughTheFileProvider() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = FileUtils.createInstallIntent(context, new java.io.File(context.getFilesDir(), "APP.apk"));
        // The file is handed out as a content URI rather than a file path, with the APK MIME type.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
