/*
 * Drives the barcode scanner screen with Robolectric's shadow camera. Frames are pushed through
 * the preview callback, and the tests poll the main looper until the screen finishes with the
 * decoded text and format. The second test returns a scanned address to the connect screen as an
 * activity result and waits for the shared DeviceChannel to connect to it. frameWithQrCode draws a
 * QR code into a luminance plane, placed so that after the portrait rotation it falls inside the
 * scanner's crop rectangle. openedCamera reads the manager's private camera field to reach the
 * camera's shadow.
 */
package cc.fenlabex.printbai.ui.scancode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.connect.ConnectActivity;
import printsdk.core.common.channel.DeviceChannel;
import cc.fenlabex.printbai.scanner.client.camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Before
    public void backCamera() {
        // Before each test, one back-facing camera is registered at id 0 so the camera manager has
        // a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void frameWithoutCodeAsksForNextFrameAndCodeIsReturned() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.capture_preview);
        // The camera is read just after this call, so the test expects surfaceCreated to have
        // opened it.
        activity.surfaceCreated(preview.getHolder());
        Camera camera = openedCamera(activity.getCameraManager());
        // The resolution sets the NV21 frame size: width times height luminance bytes plus half as
        // many chroma bytes. For example, 640 by 480 gives 307200 plus 153600, which is 460800
        // bytes.
        Point size = activity.getCameraManager().getCameraResolution();

        // A blank frame decodes nothing; the handler asks for the next frame. The one-shot
        // callback is spent, as on a device, so only that request lets the next frame through.
        shadowOf(camera).invokePreviewCallback(new byte[size.x * size.y * 3 / 2]);
        camera.setOneShotPreviewCallback(null);
        // The condition is never true, so this simply runs the looper for 2000 ms. That gives the
        // decoder time to fail on the blank frame and the handler time to request the next frame.
        waitForMainLooper(() -> false, 2000);
        assertTrue(!activity.isFinishing());

        shadowOf(camera).invokePreviewCallback(frameWithQrCode("DC:0D:30:12:34:56", size, activity.getCropRect()));
        waitForMainLooper(activity::isFinishing, 5000);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("DC:0D:30:12:34:56", result.getStringExtra("result"));
        // The "type" extra holds the format's ordinal in BarcodeFormat.values().
        assertEquals(BarcodeFormat.QR_CODE, BarcodeFormat.values()[result.getIntExtra("type", -1)]);
        controller.pause().stop().destroy();
    }

    @Test
    public void scannedPrinterAddressConnectsTheConnectScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With these permissions granted and the adapter enabled, the connect screen can scan and
        // connect without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // This is stored before the connect screen starts, so the screen reads false for this key.
        SharedPrefsUtils.put(app, "app_show_connect_user_guide_key", false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();

        connect.findViewById(R.id.iv_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The result must later be delivered against this request code.
        assertEquals(1002, scan.requestCode);

        // Robolectric does not launch started activities, so the capture screen is built here on
        // its own.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        capture.surfaceCreated(preview.getHolder());
        Point size = capture.getCameraManager().getCameraResolution();
        shadowOf(openedCamera(capture.getCameraManager()))
                .invokePreviewCallback(frameWithQrCode("00:11:22:33:44:55", size, capture.getCropRect()));
        waitForMainLooper(capture::isFinishing, 5000);
        controller.pause().stop().destroy();

        // Delivers the capture screen's result intent to the connect screen as the answer to the
        // scan request.
        shadowOf(connect).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // Connecting finishes in the background, so the test waits for the channel to report
        // connected.
        waitForMainLooper(() -> DeviceChannel.getInstance().isConnected(), 5000);
        assertEquals("00:11:22:33:44:55", DeviceChannel.getInstance().getAddress());
        // DeviceChannel is a singleton, so it is closed to keep this connection out of other
        // tests.
        DeviceChannel.getInstance().close();
    }

    private static Camera openedCamera(CameraManager manager) throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(manager);
    }

    /** An NV21 landscape frame whose portrait view shows a QR code in the middle of the crop. */
    private static byte[] frameWithQrCode(String text, Point size, Rect crop) throws Exception {
        // The code's side is 10 px smaller than the crop's shorter edge, and it is centred in the
        // crop. For example, a 400 by 300 crop gives a side of 290, starting 145 px left of the
        // crop's centre.
        int side = Math.min(crop.width(), crop.height()) - 10;
        int left = crop.centerX() - side / 2;
        int top = crop.centerY() - side / 2;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Only the luminance plane is written; the chroma bytes stay zero.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        for (int y = 0; y < size.y; y++) {
            for (int x = 0; x < size.x; x++) {
                // Landscape (x, y) shows at portrait (height - 1 - y, x).
                int px = size.y - 1 - y - left;
                int py = x - top;
                // Pixels outside the code's square stay white, at 255.
                boolean dark = px >= 0 && py >= 0 && px < side && py < side && matrix.get(px, py);
                frame[y * size.x + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private static void waitForMainLooper(java.util.function.BooleanSupplier done, long millis)
            throws InterruptedException {
        // Polls every 20 ms, running the main looper between checks, until done is true or time
        // runs out. It returns quietly on a timeout, so callers assert the outcome themselves.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
