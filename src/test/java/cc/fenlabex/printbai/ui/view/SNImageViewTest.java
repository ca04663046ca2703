/*
 * Checks that SNImageView.loadUrl fetches an image over HTTP and shows it. The test writes a 30×12
 * PNG under "font/Sans.png" in a temporary folder, serves that folder with VendorServer, and
 * points the view at the file's URL. The load finishes asynchronously, so the test polls the
 * view's drawable while running queued main-looper work. It then checks that the bitmap shown has
 * the served image's width.
 */
package cc.fenlabex.printbai.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SNImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadUrlShowsThePreviewTheServerHolds() throws Exception {
        File fonts = folder.newFolder("font");
        Bitmap preview = Bitmap.createBitmap(30, 12, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(fonts, "Sans.png"))) {
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VendorServer server = new VendorServer(folder.getRoot());
        // Port 0 is passed here, and the URL below is built from getPort(), so the test never
        // relies on a fixed port number.
        server.start(0);
        try {
            SNImageView view = new SNImageView(RuntimeEnvironment.getApplication());
            view.layout(0, 0, 30, 12);
            view.loadUrl("http://127.0.0.1:" + server.getPort() + "/font/Sans.png");
            // Polls at most 200 times at 50 ms each, about 10 seconds in all. Idling the main
            // looper runs whatever the loader posted back to the UI thread, and the loop stops as
            // soon as a BitmapDrawable appears.
            for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Width 30 matches the PNG written above, which shows the drawable is the server's
            // image and not some other placeholder bitmap.
            assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        } finally {
            // Runs in finally, so the server stops even when loading or the assertion fails.
            server.stop();
        }
    }
}
