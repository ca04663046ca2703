package cc.fenlabex.printbai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import vendor.VendorServer;

/**
 * The README's start command: `mvn -B -q test -Dtest=AppStart`. It starts the app in its host,
 * Robolectric, the way Android starts it: the application, then the activity that the manifest's
 * MAIN/LAUNCHER filter names. The printer stand-in of stubs/ is on the class path; unless
 * -Ddownload.server names a running server, the vendor server stand-in is started on this machine
 * over the folder -Dvendor.folder (target/vendor by default) and the app is pointed at it. It
 * grants the permissions the manifest asks for and agrees to the first-run dialog as a user would,
 * lets the splash pass and follows each screen that one opens, saving a PNG of every screen it
 * reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File dir = new File("target/screens");
    private int screens;

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("download.server") == null) {
            File folder = new File(System.getProperty("vendor.folder", "target/vendor"));
            folder.mkdirs();
            VendorServer server = new VendorServer(folder);
            server.start(0);
            System.setProperty("download.server", "http://127.0.0.1:" + server.getPort());
        }
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        dir.mkdirs();
        Activity activity = null;
        while (intent != null && screens < 5) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle(Duration.ofMillis(500));
            save(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_i_agree) != null) {
                dialog.findViewById(R.id.tv_i_agree).performClick();
                // The splash pictures load on Glide's threads: give them a second.
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(50);
                    idle(Duration.ofMillis(50));
                }
                save(activity);
            }
            // The splash waits 3 s before it opens the next screen.
            idle(Duration.ofSeconds(4));
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        System.out.println("Started " + app.getClass().getName() + "; last screen " + activity.getClass().getName() + "; PNGs in " + dir.getAbsolutePath());
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Draws the activity's window and, centred on it, each dialog it shows. */
    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && view.getWidth() > 0) {
                canvas.save();
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File(dir, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
