/*
 * Full-screen scanner that opens the camera once its preview surface exists and decodes barcodes
 * and QR codes through a CaptureHandler. The camera manager and handler are rebuilt on every
 * resume and torn down on every pause. hasSurface records whether the preview surface is alive,
 * which decides whether onResume opens the camera at once or waits for surfaceCreated. After the
 * camera opens, computeCropRect maps the on-screen crop frame into camera-resolution coordinates,
 * exposed through getCropRect next to getCameraManager and getHandler. returnResult packs the
 * decoded text, its format and the crop size into the result intent and closes the screen.
 */
package cc.fenlabex.printbai.ui.scancode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.scanner.client.camera.CameraManager;
import cc.fenlabex.printbai.scanner.client.capture.BeepManager;
import cc.fenlabex.printbai.scanner.client.capture.CaptureHandler;
import cc.fenlabex.printbai.scanner.client.capture.InactivityTimer;

import java.io.IOException;
import java.lang.reflect.Field;

import com.google.zxing.Result;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private CameraManager cameraManager;
    /**
     * Null until initCamera opens the camera, and reset to null on every pause and every resume.
     */
    private CaptureHandler captureHandler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private SurfaceView previewView = null;
    private RelativeLayout containerView;
    private RelativeLayout cropView;
    /**
     * Crop area in camera coordinates; null until computeCropRect runs after a successful open.
     */
    private Rect cropRect = null;
    private ImageView scanLine;

    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean hasSurface = false;

    private void initCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surfaceCreated after onResume has already opened the camera returns here, so the
        // driver is opened only once.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(holder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager, CaptureHandler.BARCODE_MODE | CaptureHandler.QRCODE_MODE);
            }
            // Runs after openDriver because it needs the camera resolution. It also needs cropView
            // and containerView laid out, since the container's sizes are divisors.
            computeCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            // Both failure paths show the error dialog, which ends the screen when it is confirmed
            // or cancelled.
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    private void computeCropRect() {

        // The resolution's axes are swapped: its y is used as the width and its x as the height,
        // so they line up with the layout's axes.
        int camMaxWidth = cameraManager.getCameraResolution().y;
        int camMaxHeight = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        cropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow measures from the window top, so the status bar height is
        // subtracted. A failed lookup subtracts 0.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();

        int containerWidth = containerView.getWidth();
        int containerHeight = containerView.getHeight();

        // Multiplying before dividing keeps integer precision. Example: container width 720,
        // camera width 1080, crop left 120 gives 120 * 1080 / 720 = 180. A zero-sized container
        // throws ArithmeticException, which initCamera catches as a RuntimeException.
        int x = cropLeft * camMaxWidth / containerWidth;
        int y = cropTop * camMaxHeight / containerHeight;

        int width = cropWidth * camMaxWidth / containerWidth;
        int height = cropHeight * camMaxHeight / containerHeight;

        // Rect takes right and bottom edges, so width and height are added to the origin.
        cropRect = new Rect(x, y, width + x, height + y);
    }

    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", (dialog, which) -> finish());
        builder.setOnCancelListener(dialog -> finish());
        builder.show();
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {

        try {
            // Looks up the platform's internal status_bar_height dimension id by reflection and
            // resolves it to pixels. Any exception along the way returns 0.
            Class<?> cls = Class.forName("com.android.internal.R$dimen");
            Object obj = cls.newInstance();
            Field field = cls.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());

            return getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Beeps and vibrates, then puts the crop width and height, the decoded text and the format's
     * enum ordinal into the given bundle. A receiver must map the ordinal back using the same
     * BarcodeFormat order. cropRect must already be set, so this is valid only after
     * computeCropRect has run.
     */
    public void returnResult(final Result rawResult, Bundle bundle) {

        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();

        bundle.putInt("width", cropRect.width());
        bundle.putInt("height", cropRect.height());
        bundle.putString("result", rawResult.getText());
        bundle.putInt("type", rawResult.getBarcodeFormat().ordinal());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //保持Activity处于唤醒状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_capture);

        previewView = findViewById(R.id.capture_preview);
        containerView = findViewById(R.id.capture_container);
        cropView = findViewById(R.id.capture_crop_view);
        scanLine = findViewById(R.id.capture_scan_line);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // Slides the scan line from the top (0) to the bottom (1.0 of the parent's height) over 3
        // seconds, restarting from the top forever.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
        animation.setDuration(3000);
        animation.setRepeatCount(TranslateAnimation.INFINITE);
        animation.setRepeatMode(TranslateAnimation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The handler is quit and dropped before the driver closes, so the handler built in the
        // next initCamera is a fresh one.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // If the surface never came up, the callback added in onResume is removed, so a later
        // surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume gets a new CameraManager; the previous one had its driver closed in onPause.
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(previewView.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.addCallback(this);
        }

        inactivityTimer.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag stops a second initCamera for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated rather than use a dead
        // holder.
        hasSurface = false;

    }

    /**
     * Null before the camera opens and after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public Rect getCropRect() {
        return cropRect;
    }
}
