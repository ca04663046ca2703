/*
 * Draws MainActivity's editor in native graphics mode on a 360x640 dp hdpi screen and checks it
 * through pixels and touches. setUp clears two preference flags, grants the storage, camera and
 * Bluetooth permissions, and then starts the activity. Helpers turn views' on-screen rectangles
 * into tap points, capture the window into a bitmap, and advance the main looper in 100 ms steps.
 * tearDown destroys the activity and closes the shared DeviceChannel.
 */
package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import printsdk.core.common.channel.DeviceChannel;

/** The editor as drawn on a 540x960 px screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class EditorLayoutTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View decor;

    @Before
    public void setUp() {
        // These preferences are written before the activity starts, so its first screen reads
        // them.
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "app_show_main_user_guide_key", false);
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "app_is_show_prompt_key", false);
        // The permissions are granted before setup(), so the activity already holds them when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        decor = main.getWindow().getDecorView();
        idle();
    }

    /** Open screens stay on the app's EventBus. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DeviceChannel.getInstance().close();
    }

    private static void idle() {
        // idleFor moves the looper's clock forward by 100 ms and runs everything that falls due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each a 20 ms sleep followed by a 100 ms idle, then a final check that
        // fails the test on a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Bitmap capture() {
        // The bitmap is the decor view's size, 540x960 px at hdpi, and draw() renders the whole
        // window into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger down and up at a point of the window. */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, and the up event is stamped 50 ms later as a short
        // press.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap just above the element menu: below the size picker's lists, when it is open. */
    private void tapAboveTheMenu() {
        Rect menu = new Rect();
        main.findViewById(R.id.rv_menus).getGlobalVisibleRect(menu);
        // The tap lands 10 px above the menu's top edge, at its horizontal centre.
        tap(menu.centerX(), menu.top - 10);
    }

    private void tapMenu(int position) {
        // getChildAt counts the recycler's attached children, so position is a child index and not
        // an adapter position.
        View item = ((RecyclerView) main.findViewById(R.id.rv_menus)).getChildAt(position);
        Rect rect = new Rect();
        item.getGlobalVisibleRect(rect);
        tap(rect.centerX(), rect.centerY());
    }

    private ViewGroup label() {
        // The label is the paper's child 0.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.miv_consumable)).getChildAt(0);
    }

    @Test
    public void textAddedFromTheMenuIsDrawnWhole() {
        // Menu item 0 adds one text element to the label.
        tapMenu(0);
        assertEquals(1, label().getChildCount());
        Rect text = new Rect();
        label().getChildAt(0).getGlobalVisibleRect(text);
        Bitmap screen = capture();
        int dark = 0;
        // Counts the pixels in the text's rectangle with luminance under 0.3; more than 100 dark
        // pixels shows the text was drawn there.
        for (int x = text.left; x < text.right; x++) {
            for (int y = text.top; y < text.bottom; y++) {
                dark += Color.luminance(screen.getPixel(x, y)) < 0.3f ? 1 : 0;
            }
        }
        assertTrue(dark > 100);
    }

    @Test
    public void pickedPaperColourShowsOnTheLabel() throws Exception {
        main.findViewById(R.id.ll_size).performClick();
        RecyclerView items = main.findViewById(R.id.recyclerView);
        // The colour items appear after a delay; waiting for more than two children makes sure
        // child 2 exists.
        waitFor(() -> items.getChildCount() > 2);
        // Blue, #90CAF9.
        items.getChildAt(2).performClick();
        // The tap closes the picker so the paper is captured without it on top.
        tapAboveTheMenu();
        Rect paper = new Rect();
        main.findViewById(R.id.miv_consumable).getGlobalVisibleRect(paper);
        // The paper's centre pixel must be the fully opaque colour #90CAF9.
        assertEquals(0xFF90CAF9, capture().getPixel(paper.centerX(), paper.centerY()));
    }

    @Test
    public void tapBelowTheSizePickerClosesItAndTheMenuWorksAgain() throws Exception {
        main.findViewById(R.id.ll_size).performClick();
        RecyclerView sizes = main.findViewById(R.id.rv_size);
        waitFor(() -> sizes.getChildCount() > 1);
        tapAboveTheMenu();
        // Once the picker is closed, its size list is no longer in the view tree, so the lookup
        // returns null.
        assertNull(main.findViewById(R.id.rv_size));
        tapMenu(0);
        // The menu tap after closing adds a text element, which shows the picker left nothing
        // behind that catches touches.
        assertEquals(1, label().getChildCount());
    }
}
