/*
 * Checks the main screen's drawer controls and navigation under Robolectric. It steps density, gap
 * and horizontal offset against their ranges, keeps the copy count between 1 and 100, opens the
 * size picker and the scanner, and shows the gap row for a major-version-two firmware. start
 * grants permissions, builds a MainActivity and caches its drawer header; click taps a header
 * button repeatedly and reads back any snackbar. Every controller start creates is recorded, so
 * tearDown destroys each one and closes the shared DeviceChannel.
 */
package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.scancode.activity.CaptureActivity;
import printsdk.core.common.channel.ConnectedPrinter;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private View header;

    /**
     * One test starts two screens, so all of them are kept for tearDown.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private void start() {
        // As a user would, the storage and camera permissions are granted to the editor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        main = started.get(started.size() - 1).get();
        // Drawer controls sit in the NavigationView's header, not in the content view, so every
        // lookup goes through this view.
        header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    @After
    public void tearDown() {
        // Destroyed screens leave the process-wide EventBus that the next test posts on.
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        DeviceChannel.getInstance().close();
    }

    private String text(int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /** Clicks a drawer button n times and returns the snackbar text shown, or null. */
    private String click(int id, int times) {
        for (int i = 0; i < times; i++) {
            header.findViewById(id).performClick();
        }
        // Advancing 100 ms lets a snackbar raised by the clicks be laid out and shown before the
        // tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView bar = findSnackbarText(main.getWindow().getDecorView());
        // Let the snackbar go before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // No visible snackbar gives null, which is what in-range steps expect.
        return bar == null ? null : bar.getText().toString();
    }

    private static TextView findSnackbarText(View view) {
        // Depth-first search that matches only a shown view with Material's snackbar_text id, so a
        // hidden leftover is not returned.
        if (view.getId() == com.google.android.material.R.id.snackbar_text && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findSnackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void densityGapAndOffsetRefuseOutOfRangeSteps() {
        start();
        // The density starts at 5 (the fallback read below), so ten steps reach 15 silently and an
        // eleventh is refused with the range message.
        assertNull(click(R.id.iv_density_add, 10));
        assertEquals("15", text(R.id.tv_density));
        assertEquals(main.getString(R.string.str_density_range), click(R.id.iv_density_add, 1));
        // The refused step leaves the stored value at 15.
        assertEquals(15, SharedPrefsUtils.get(main, "density", 5));
        // From 15, fourteen steps down reach 1 and the fifteenth is refused, so the density runs
        // from 1 to 15.
        assertEquals(main.getString(R.string.str_density_range), click(R.id.iv_density_sub, 15));
        assertEquals("1", text(R.id.tv_density));

        // One step up is already refused, so the gap starts at its top. Three steps down end at 8,
        // with at least one of them refused.
        assertEquals(main.getString(R.string.str_gap_range), click(R.id.iv_gap_add, 1));
        assertEquals(main.getString(R.string.str_gap_range), click(R.id.iv_gap_sub, 3));
        assertEquals("8", text(R.id.tv_gap));

        // The offset starts at its bottom. Five steps up stop at 2.0, which is stored as a float
        // under horizontal_offset.
        assertEquals(main.getString(R.string.str_horizontal_offset_range), click(R.id.iv_horizontal_offset_sub, 1));
        assertEquals(main.getString(R.string.str_horizontal_offset_range), click(R.id.iv_horizontal_offset_add, 5));
        assertEquals("2.0", text(R.id.tv_horizontal_offset));
        assertEquals(2.0f, SharedPrefsUtils.get(main, "horizontal_offset", 0f));
    }

    @Test
    public void copiesStayWithinOneToHundredAndAreKept() {
        start();
        EditText copies = header.findViewById(R.id.et_copies);
        // Text past 100 or below 1 is rewritten at once to the nearest bound, as the immediate
        // read-back shows.
        copies.setText("150");
        assertEquals("100", copies.getText().toString());
        copies.setText("0");
        assertEquals("1", copies.getText().toString());
        // Stepping down from 1 leaves 1; two steps up then give 3, stored under copy.
        click(R.id.iv_copies_sub, 1);
        assertEquals("1", copies.getText().toString());
        click(R.id.iv_copies_add, 2);
        assertEquals(3, SharedPrefsUtils.get(main, "copy", 1));

        // A new main screen shows the stored values.
        start();
        assertEquals("3", text(R.id.et_copies));
    }

    @Test
    public void sizeIndicatorOpensThePickerAndScanIconTheScanner() {
        start();
        // The size picker is added as a view of the editor fragment in fl_content, so that view
        // gains one child.
        ViewGroup editor = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
        int views = editor.getChildCount();
        main.findViewById(R.id.ll_size).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views + 1, editor.getChildCount());

        main.findViewById(R.id.iv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The scan icon's target is read from the next started activity's component.
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gapRowShowsForAFirmwareOfMajorVersionTwo() throws Exception {
        // The printer answers the version query.
        shadowOf(ConnectedPrinter.connect()).getInputStreamFeeder().write("V2.0.1".getBytes());
        // The version reply is queued on the printer socket before the screen starts. Polling 50
        // times, 100 ms apart, gives it about 5 s to be read and the row to be shown.
        start();
        View gap = header.findViewById(R.id.ll_gap);
        for (int i = 0; i < 50 && gap.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, gap.getVisibility());
    }
}
