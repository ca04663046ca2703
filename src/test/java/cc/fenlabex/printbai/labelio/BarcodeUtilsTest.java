/*
 * Generates a QR code and a PDF417 bitmap and decodes each back with the matching ZXing reader,
 * which must yield the encoded text.
 */
package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarcodeUtilsTest {

    /**
     * Copies the bitmap's pixels, turns fully transparent ones white, surrounds them with a white
     * border and decodes the result; a reader that finds no code throws, which fails the test.
     */
    private static String decode(Bitmap code, Reader reader) throws Exception {
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        code.getPixels(pixels, 0, w, 0, 0, w, h);
        // Transparent background reads as white, like the label paper under it.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        // A quiet zone around the code, as printed labels have.
        int pad = 20, pw = w + 2 * pad;
        int[] padded = new int[pw * (h + 2 * pad)];
        java.util.Arrays.fill(padded, 0xffffffff);
        for (int y = 0; y < h; y++) {
            // Row y lands at row y + 20, starting 20 pixels in.
            System.arraycopy(pixels, y * w, padded, (y + pad) * pw + pad, w);
        }
        // HybridBinarizer turns the luminance into black and white before the reader looks for the
        // code.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(pw, h + 2 * pad, padded)))).getText();
    }

    @Test
    public void qrCodeBitmapDecodesBackToItsContent() throws Exception {
        assertEquals("label-42", decode(BarcodeUtils.generateQrCode("label-42", 1, 200, 0), new QRCodeReader()));
    }

    @Test
    public void pdf417BitmapDecodesBackToItsContent() throws Exception {
        assertEquals("label-42", decode(BarcodeUtils.generateBarcode("label-42", BarcodeFormat.PDF_417, 0, 300, 100, 0), new PDF417Reader()));
    }
}
