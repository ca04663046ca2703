package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarcodeUtilsTest {

    @Test
    public void qrCodeBitmapDecodesBackToItsContent() throws Exception {
        Bitmap qr = BarcodeUtils.generateQrCode("label-42", 1, 200, 0);
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // Transparent background reads as white, like the label paper under it.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        // A quiet zone around the code, as printed labels have.
        int pad = 20, pw = w + 2 * pad;
        int[] padded = new int[pw * (h + 2 * pad)];
        java.util.Arrays.fill(padded, 0xffffffff);
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, padded, (y + pad) * pw + pad, w);
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(pw, h + 2 * pad, padded)))).getText();
        assertEquals("label-42", text);
    }
}
