/*
 * Drives a scan loop of one frame at a time across two threads: this handler on the main looper
 * and a "decode" HandlerThread. The constructor starts the preview and requests a frame, which the
 * camera delivers to the decode handler. decode rotates and crops the frame, then posts success or
 * failure back here. A failure requests the next frame, and a success stops the loop and returns
 * the result to the activity. The running flag is cleared on success and in quitSynchronously, so
 * messages arriving late cannot restart the loop.
 */
package cc.fenlabex.printbai.scanner.client.capture;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import cc.fenlabex.printbai.scanner.client.camera.CameraManager;
import cc.fenlabex.printbai.ui.scancode.activity.CaptureActivity;

/**
 * Runs the scan loop of CaptureActivity: asks the camera for one preview frame at a time, decodes
 * it on a worker thread within the activity's crop rectangle and hands a found code back to the
 * activity; a frame without a code asks for the next one.
 */
public final class CaptureHandler extends Handler {

    /** One-dimensional barcodes. */
    public static final int BARCODE_MODE = 0x100;
    /** QR codes. */
    public static final int QRCODE_MODE = 0x200;

    /**
     * DECODE and QUIT go to the decode thread, while DECODE_SUCCEEDED and DECODE_FAILED come back
     * to this handler, so both handlers can share one numbering.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int QUIT = 4;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Only decode uses the reader, and decode runs only on the decode thread, so its state never
     * crosses threads.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int mode) {
        // Bound to the main looper, so handleMessage and activity.returnResult run on the UI
        // thread whatever thread builds the handler.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        reader.setHints(hintsFor(mode));
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        running = true;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    private static Map<DecodeHintType, Object> hintsFor(int mode) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        // mode is a bit mask: BARCODE_MODE | QRCODE_MODE (0x300) allows all ten formats, and a
        // mode with neither bit leaves the format set empty.
        if ((mode & BARCODE_MODE) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.CODABAR));
        }
        if ((mode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    /** Decodes one landscape frame, turned to portrait like the preview, within the crop rectangle. */
    private void decode(byte[] data, int width, int height) {
        // Turns the luminance plane 90° clockwise: pixel (x, y) lands in row x, column height-1-y
        // of a height-wide image. With width 4 and height 3, pixel (0,0) goes to index 2, the top
        // right of the 3-wide result. Only the first width*height bytes of the frame are read.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        int portraitWidth = height;
        int portraitHeight = width;
        // The rectangle is copied because intersect shrinks it in place, which would otherwise
        // change the activity's own rectangle. With no rectangle, the whole frame is used.
        Rect crop = activity.getCropRect() == null ? new Rect(0, 0, portraitWidth, portraitHeight)
                : new Rect(activity.getCropRect());
        Result result = null;
        // intersect clips the crop to the frame and returns false when the two do not overlap;
        // then no decode is tried and the frame counts as a failure.
        if (crop.intersect(0, 0, portraitWidth, portraitHeight)) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, portraitWidth,
                    portraitHeight, crop.left, crop.top, crop.width(), crop.height(), false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // No code in this frame.
            } finally {
                // The reader is reset after every attempt, whether a code was found or not, so no
                // state carries over into the next frame.
                reader.reset();
            }
        }
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Ignores messages after a result or after quitSynchronously, so a late failure requests
        // no new frame and a late success returns no second result.
        if (!running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // Cleared before returnResult, so a failure message already queued cannot request
            // another frame afterwards.
            running = false;
            activity.returnResult((Result) message.obj, new Bundle());
        } else if (message.what == DECODE_FAILED) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /** Stops the preview and the decode thread, and drops any result still on its way. */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        // QUIT makes the decode looper quit. The join waits at most 500 ms and goes on even if the
        // thread is still running, and the removals then drop any result it posted meanwhile.
        decodeHandler.sendEmptyMessage(QUIT);
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
