/*
 * Exercises the logo and border pickers under Robolectric: what each lists once its background
 * disk thread has read the assets, and what it hands its listener when a row is clicked. setUp
 * builds a themed activity, each test drives a picker by clicks, and settle lets both the disk
 * work and the main-thread posts it produces run. Two tests reach the picker's private executors
 * by reflection. One waits until queued disk reads have run; the other holds the disk thread with
 * a latch so that a click or tab switch lands while a read is still pending.
 */
package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Border;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.border.BorderPicker;
import cc.fenlabex.printbai.ui.home.logo.LogoPickerDialog;
import cc.fenlabex.printbai.ui.view.LabelView;
import cc.fenlabex.printbai.ui.view.MImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElementPickersTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme goes on the unstarted activity so that it is already in place when setup()
        // runs onCreate and the AppCompat views inflate.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /** Lets the disk thread read the assets and the main thread bind what it posted. */
    private void settle() throws InterruptedException {
        // Sixty rounds of 20 ms give the disk thread about 1.2 s in all. Idling the looper after
        // each sleep binds whatever was posted before the next round.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The picker's own executors, held in the named field. */
    private static AppExecutors executors(Object picker, String field) throws Exception {
        // getDeclaredField searches only the picker's own class, so the field must be declared
        // there; a wrong name throws NoSuchFieldException out of the test.
        Field executors = picker.getClass().getDeclaredField(field);
        executors.setAccessible(true);
        return (AppExecutors) executors.get(picker);
    }

    /** Keeps the disk thread busy until the returned latch is counted down. */
    private static CountDownLatch holdDiskThread(AppExecutors executors) {
        CountDownLatch release = new CountDownLatch(1);
        // Because the disk thread takes this task first, work the picker queues behind it cannot
        // start until release is counted down.
        executors.getDiskIO().execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag lets the executor's thread see the interrupt; the
                // task then just ends.
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    @Test
    public void logoPickerListsACategoryAndHandsOnTheChosenPath() throws InterruptedException {
        List<String> chosen = new ArrayList<>();
        LogoPickerDialog dialog = new LogoPickerDialog(activity);
        dialog.setListener(chosen::add);
        dialog.show();
        dialog.findViewById(R.id.rb_cartoon).performClick();
        settle();
        // "logo/02" is only the fallback passed to get, so reading "logo/03" proves the tab click
        // stored its category under logo_index.
        assertEquals("logo/03", SharedPrefsUtils.get(activity, "logo_index", "logo/02"));
        RecyclerView icons = dialog.findViewById(R.id.rv_icons);
        assertEquals(2, icons.getAdapter().getItemCount());
        // Child 1 is the category's second icon, hence a path ending in 02.png; the dialog then
        // dismisses itself.
        icons.getChildAt(1).performClick();
        assertEquals("logo/03/02.png", chosen.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoPickerHandsOnTheIconTheGridShowsWhileANewCategoryLoads() throws Exception {
        List<String> chosen = new ArrayList<>();
        LogoPickerDialog dialog = new LogoPickerDialog(activity);
        dialog.setListener(chosen::add);
        dialog.show();
        settle();
        dialog.findViewById(R.id.rb_cartoon).performClick();
        // The disk thread has read the new category, and the UI thread has not shown it yet.
        CountDownLatch read = new CountDownLatch(1);
        // The countdown runs only after the disk tasks queued before it, so once await returns the
        // category read is done. The main looper is not idled, so the grid still shows the first
        // category.
        executors(dialog, "executor").getDiskIO().execute(read::countDown);
        assertTrue(read.await(15, TimeUnit.SECONDS));
        RecyclerView icons = dialog.findViewById(R.id.rv_icons);
        icons.getChildAt(0).performClick();
        // The click must hand on the icon the grid displays, from the category shown before the
        // switch, not one from the category just read.
        assertEquals("logo/02/01.png", chosen.get(0));
    }

    /**
     * Native graphics mode makes Robolectric decode and draw real pixels, which getBitmap and the
     * getPixel checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void borderPickerDecodesTheChosenSetAndTheLabelDrawsIt() throws InterruptedException {
        List<Border> chosen = new ArrayList<>();
        // The set name given here comes back as the chosen border's parent.
        BorderPicker picker = new BorderPicker(activity, "02/frame");
        picker.setBorderSelectedListener(chosen::add);
        // The view must be attached so RecyclerView lays out rows the test can click.
        activity.setContentView(picker.getView());
        settle();
        RecyclerView list = picker.getView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // A second settle lets the click's image decoding finish before the listener's border is
        // read.
        settle();
        Border border = chosen.get(0);
        assertEquals("02/frame", border.getParent());
        for (Border.ImagesBean image : border.getImages().values()) {
            assertNotNull(image.getBitmap());
        }

        MImageView card = new MImageView(activity);
        LabelView label = new LabelView(activity);
        // A fixed 600 x 400 label keeps the probed pixel positions stable: x 40 at half height
        // lies on the frame, the centre lies inside it.
        card.addView(label, new FrameLayout.LayoutParams(600, 400));
        activity.setContentView(card);
        label.setBorder(border);
        // One idle lets the label apply the border and draw before its bitmap is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = label.getBitmap();
        // The frame runs round the inside of the label and leaves the middle empty.
        assertEquals(0xFF1565C0, drawn.getPixel(40, drawn.getHeight() / 2));
        // A pixel value of 0 is fully transparent.
        assertEquals(0, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    }

    @Test
    public void borderPickerKeepsToTheLatestTabAndTheClickedBorder() throws Exception {
        List<Border> chosen = new ArrayList<>();
        // With an empty set name the picker opens on tab 0, whose single border reports "01/line".
        BorderPicker picker = new BorderPicker(activity, "");
        picker.setBorderSelectedListener(chosen::add);
        activity.setContentView(picker.getView());
        settle();
        RecyclerView tabs = picker.getView().findViewById(R.id.rv_size);
        RecyclerView list = picker.getView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        // A row clicked just before a tab switch still hands on its own border.
        CountDownLatch release = holdDiskThread(executors(picker, "taskRunner"));
        // Both clicks land while the disk thread is held, so the work they queue there runs only
        // after release, in click order.
        list.getChildAt(0).performClick();
        tabs.getChildAt(1).performClick();
        release.countDown();
        settle();
        assertEquals("01/line", chosen.get(0).getParent());
        assertEquals(1, list.getAdapter().getItemCount());

        // A scan that a later tab switch overtakes adds nothing.
        release = holdDiskThread(executors(picker, "taskRunner"));
        // Tab 2's scan is overtaken by the switch back to tab 0 before either runs; the list must
        // end with tab 0's one row.
        tabs.getChildAt(2).performClick();
        tabs.getChildAt(0).performClick();
        release.countDown();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking that row confirms it is tab 0's border.
        list.getChildAt(0).performClick();
        settle();
        assertEquals("01/line", chosen.get(1).getParent());
    }
}
