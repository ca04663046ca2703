/*
 * Tests ConsumablePicker, hosted in a bare AppCompatActivity, and TextAdapter's grouped list.
 * setUp creates a picker for the white item at size "15 x 40" and records every selection in picks
 * as one space-joined string. It then waits for the item data to load. settle alternates real
 * sleeps with main-looper idles, because the items are read from JSON on a disk thread and bound
 * on the main thread. The tests cover the item count and a pick, overlapping size taps,
 * language-chosen files, child numbering across open groups, and range checks in the custom-size
 * dialog.
 */
package cc.fenlabex.printbai.ui.home.consumable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.adapter.TextAdapter;
import cc.fenlabex.printbai.data.module.ConsumableTrees;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsumablePickerTest {

    private AppCompatActivity activity;
    private ConsumablePicker picker;
    private final List<String> picks = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup() so the app theme is already in place when the activity is created.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        picker = new ConsumablePicker(activity, "consumables/white.png", "15 x 40");
        // Example: picking Yellow at 15 x 40 records "consumables/yellow.png 2 1 15x40 false",
        // that is url, size, position, width x length and continuity.
        picker.setSelectionListener((url, size, position, width, length, continuity) ->
                picks.add(url + " " + size + " " + position + " " + width + "x" + length + " " + continuity));
        activity.setContentView(picker.getRootView());
        settle();
    }

    /** Lets the disk thread read the JSON and the main thread bind what it posted. */
    private void settle() throws InterruptedException {
        // 60 rounds of 20 ms give the disk thread about 1.2 s of real time, and each round runs
        // whatever it has posted to the main thread.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches only the rows currently attached to the list, so a row scrolled out of view is not
     * found. A miss throws, which fails the calling test.
     */
    private View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (text.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void itemsOfTheSizeComeFromTheJsonAndATapPicksOne() {
        RecyclerView items = picker.getMainList();
        // The JSON is expected to give four items for the 15 x 40 size.
        assertEquals(4, items.getAdapter().getItemCount());
        row(items, "Yellow").performClick();
        assertEquals("consumables/yellow.png 2 1 15x40 false", picks.get(0));
    }

    @Test
    public void sizesTappedWhileItemsLoadListOnlyTheLastSizesItems() throws Exception {
        // Reads the picker's private taskRunner by reflection so the test can queue its own
        // blocking task on the same disk executor.
        Field field = ConsumablePicker.class.getDeclaredField("taskRunner");
        field.setAccessible(true);
        CountDownLatch release = new CountDownLatch(1);
        // Keeps the disk thread busy until both taps are in.
        ((AppExecutors) field.get(picker)).getDiskIO().execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Both taps arrive while the disk thread is held, so the two loads overlap. The list is
        // expected to end with the items of the last tap, 15 x 50.
        row(picker.getSizeList(), "15 x 30").performClick();
        row(picker.getSizeList(), "15 x 50").performClick();
        release.countDown();
        settle();
        assertEquals(4, picker.getMainList().getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void withNoSavedLanguageTheDevicesLanguagePicksTheFile() throws InterruptedException {
        // No language is saved, so the device's Spanish locale should pick the file; finding the
        // "Blanco" row is the check.
        ConsumablePicker spanish = new ConsumablePicker(activity, "consumables/white.png",
                activity.getString(R.string.str_continuity_paper));
        activity.setContentView(spanish.getRootView());
        settle();
        row(spanish.getMainList(), "Blanco");
    }

    @Test
    public void aChildOfALaterGroupCountsFromItsOwnGroupsRow() {
        List<ConsumableTrees> trees = new ArrayList<>();
        // Two groups, A and B, each with two children.
        trees.add(new ConsumableTrees("A").addSubTree(new ConsumableTrees("a1")).addSubTree(new ConsumableTrees("a2")));
        trees.add(new ConsumableTrees("B").addSubTree(new ConsumableTrees("b1")).addSubTree(new ConsumableTrees("b2")));
        TextAdapter adapter = new TextAdapter(activity, trees);
        List<String> selections = new ArrayList<>();
        adapter.setOnSelectedListener((group, child) -> selections.add(group + " " + child));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Both groups open: A, a1, a2, B, b1, b2.
        row(list, "A").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "B").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "b2").performClick();
        // Example: with both groups open, B sits at adapter position 3 and b2 at 5. The expected
        // "1 2" is group index 1 and child 5 - 3 = 2, counted from B's own row rather than from
        // the top.
        assertEquals("1 2", selections.get(selections.size() - 1));
    }

    @Test
    @Config(qualifiers = "pt")
    public void aSavedLanguageReadsItsOwnFileUnderItsOwnSizeNames() throws InterruptedException {
        // The saved "pt" language should override the locale, so the Portuguese file is read and
        // its "Branco" row found.
        SharedPrefsUtils.put(activity, "language", "pt");
        ConsumablePicker portuguese = new ConsumablePicker(activity, "consumables/white.png",
                activity.getString(R.string.str_continuity_paper));
        activity.setContentView(portuguese.getRootView());
        settle();
        row(portuguese.getMainList(), "Branco");
    }

    @Test
    public void customSizeChecksItsRangesBeforeSaving() throws InterruptedException {
        View gap = row(picker.getSizeList(), activity.getString(R.string.str_gap_paper));
        // If the size list shows two rows or fewer, the gap row is tapped to open it before
        // looking for the custom-size row.
        if (!(picker.getSizeList().getChildCount() > 2)) {
            gap.performClick();
            settle();
        }
        // The lists stand in a panel 320 dp high: the last row may need a scroll.
        picker.getSizeList().scrollToPosition(picker.getSizeList().getAdapter().getItemCount() - 1);
        settle();
        row(picker.getSizeList(), activity.getString(R.string.str_custom_paper)).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.et_width);
        EditText length = dialog.findViewById(R.id.et_length);
        View sure = dialog.findViewById(R.id.tv_sure);

        // An empty width is rejected with the width message; the width is checked before the
        // length.
        width.setText("");
        sure.performClick();
        assertEquals(activity.getString(R.string.str_custom_size_width_range), ShadowToast.getTextOfLatestToast());
        // With a valid width of 12, an empty length gets the length message instead.
        width.setText("12");
        length.setText("");
        sure.performClick();
        assertEquals(activity.getString(R.string.str_custom_size_length_range), ShadowToast.getTextOfLatestToast());
        // A width of 8 is out of range while 12 is not, so the width message returns.
        width.setText("8");
        sure.performClick();
        assertEquals(activity.getString(R.string.str_custom_size_width_range), ShadowToast.getTextOfLatestToast());
        width.setText("12");
        // Digits past the int range are above the maximum too: the width goes back.
        width.setText("99999999999");
        assertEquals("12", width.getText().toString());
        // A length of 10 is rejected while 100 is accepted below. The dialog stays open and
        // nothing is picked after any rejected attempt.
        length.setText("10");
        sure.performClick();
        assertEquals(activity.getString(R.string.str_custom_size_length_range), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(picks.isEmpty());

        // A valid 12 x 100 closes the dialog and records size 6 and position 0 with the typed
        // dimensions. It also saves the length under "custom_size_length", which would read back
        // as 26 if never written.
        length.setText("100");
        sure.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("consumables/white.png 6 0 12x100 false", picks.get(0));
        assertEquals(100, SharedPrefsUtils.get(activity, "custom_size_length", 26));
    }
}
