/*
 * Renders ZXing symbols to Android bitmaps. generateQrCode and generateBarcode both delegate to
 * renderBitmap. For linear formats, renderBitmap encodes at one pixel per module, writes opaque
 * black for set modules and transparent for the rest, then stretches the image horizontally to the
 * requested width. toFormat maps a format name to a BarcodeFormat and falls back to CODE_128.
 */
package cc.fenlabex.printbai.labelio;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class BarcodeUtils {
    /**
     * @param content       二维码内容
     * @param errorLevel    纠错级别,按 ErrorCorrectionLevel.forBits 取值
     * @param widthAndHeigt 二维码宽高
     * @param padding       未使用
     * @return bitmap
     */
    public static Bitmap generateQrCode(String content, int errorLevel, int widthAndHeigt, float padding) {
        // QR_CODE is not in renderBitmap's width table, so the requested size is used as-is and
        // the horizontal scale factor is 1.
        return renderBitmap(content, BarcodeFormat.QR_CODE, errorLevel, widthAndHeigt, widthAndHeigt, padding, false);
    }

    // 具体的生产条形码的逻辑
    private static Bitmap renderBitmap(String content, BarcodeFormat format, int errorLevel,
                                       int width, int height, float padding, boolean canPadding) {
        // 目标宽度;width 随后改为编码所需的宽度
        int widthNew = width;
        // width becomes the number of modules (Code 128 asks the encoder), giving one pixel
        // per module. Only the later scale stretches it to widthNew. Example: ITF with 6 digits
        // gives 9 + 9 * 6 = 63 columns.
        if (BarcodeFormat.EAN_8.equals(format)) {
            width = 67;
        } else if (BarcodeFormat.EAN_13.equals(format) || BarcodeFormat.UPC_A.equals(format)) {
            width = 95;
        } else if (BarcodeFormat.UPC_E.equals(format)) {
            width = 51;
        } else if (BarcodeFormat.ITF.equals(format)) {
            width = 9 + 9 * content.length();
        } else if (BarcodeFormat.CODE_39.equals(format)) {
            // Example: 6 characters give 25 + 13 * 6 = 103 columns.
            width = 25 + 13 * content.length();
        } else if (BarcodeFormat.CODE_93.equals(format)) {
            // Example: 5 characters give 1 + 9 * 9 = 82 columns.
            width = 1 + 9 * (content.length() + 2 + 2);
        } else if (BarcodeFormat.CODE_128.equals(format)) {
            Code128Writer writer = new Code128Writer();
            // Code128Writer.encode returns one boolean per module, so its length is the exact
            // column count for this content.
            boolean[] encode = writer.encode(content);
            width = encode.length;
        }
        Map<EncodeHintType, Object> hint = new HashMap<>();
        hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        //设置外边框
        hint.put(EncodeHintType.MARGIN, 0);
        // 设置矩形格式
        hint.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_NONE);
        // PDF417 不设置纠错级别
        if (format != BarcodeFormat.PDF_417) {
            // This hint is set for every other format, linear ones included. ZXing's forBits
            // accepts 0 to 3 and throws IllegalArgumentException for any other value.
            hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.forBits(errorLevel));
        }
        BitMatrix matrix = null;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height, hint);
            // PDF_417 keeps the encoder's own size: pixels, bitmap and final width all take
            // matrix.getWidth(), and the height is matrix.getHeight().
            if(format == BarcodeFormat.PDF_417){
                height = matrix.getHeight();
                widthNew = width = matrix.getWidth();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix != null && matrix.get(x, y)) {
                    // Set modules become opaque black (alpha ff). All other pixels are 0, which is
                    // fully transparent rather than white.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        } else {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            //缩放
            Matrix matrixZoom = new Matrix();
            // Only the width is scaled. Example: EAN_13 requested at 380 pixels gives p = 380 / 95
            // = 4.0. Because filter is false, each module is repeated instead of blended.
            float p = (float) widthNew / width;
            matrixZoom.setScale(p, 1.0f);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrixZoom, false);
            bitmap.recycle();
            return bitmap1;
        }
    }


    /**
     * @param content 一维码内容
     * @param width   宽度
     * @param height  高度
     * @param padding 未使用
     * @return bitmap
     */
    public static Bitmap generateBarcode(String content, BarcodeFormat format, int errorLevel, int width, int height, int padding) {
        return renderBitmap(content, format, errorLevel, width, height, padding, true);
    }

    public static BarcodeFormat toFormat(String text) {
        // Only these five exact names map to their formats. Any other text, lower-case spellings
        // included, becomes CODE_128, and a null text throws from the switch.
        switch (text) {
            case "EAN8":
                return BarcodeFormat.EAN_8;
            case "EAN13":
                return BarcodeFormat.EAN_13;
            case "UPCA":
                return BarcodeFormat.UPC_A;
            case "ITF":
                return BarcodeFormat.ITF;
            case "CODE39":
                return BarcodeFormat.CODE_39;
            default:
                return BarcodeFormat.CODE_128;
        }
    }
}
