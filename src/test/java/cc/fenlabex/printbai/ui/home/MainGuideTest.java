/*
 * Drives MainActivity's first-run guide overlays under Robolectric and checks that each one is
 * dismissed and remembered. start() grants permissions, builds and sets up a screen, records its
 * controller and runs queued main-thread work. tapGuide takes the decor view's last child as the
 * guide, checks its message and clicks it away. The first test walks the six editor guides and the
 * three size-picker guides, then expects a second start to show none. The second test switches the
 * editor guide off, taps the user-guide row in settings, and expects the stored flags to be set
 * again and the first guide to be back.
 */
package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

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
import cc.fenlabex.printbai.ui.setter.SettingActivity;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
public class MainGuideTest {

    /**
     * Controllers opened by start(), in opening order, so tearDown can destroy every screen the
     * test created, including a second start of the same activity.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    /** Open screens stay on the app's EventBus, so each test closes those it started. */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // DeviceChannel is reached through getInstance(), so one connection state is shared across
        // tests; closing it keeps one test's channel out of the next.
        DeviceChannel.getInstance().close();
    }

    private ViewGroup start() {
        // Granted before setup() so the permissions already hold while the activity is created and
        // resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        MainActivity main = screen.get();
        // Runs work posted during startup, so a guide attached after layout is in the decor view
        // before the caller counts its children.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) main.getWindow().getDecorView();
    }

    /** Checks the text of the guide on top and taps it away. */
    private static void tapGuide(ViewGroup decor, int message) {
        // The guide is expected as the decor view's topmost, last-added child; if that child is
        // not a ViewGroup the cast throws and the test fails there.
        ViewGroup mask = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        TextView text = mask.findViewById(R.id.tv_message);
        assertEquals(decor.getContext().getString(message), text.getText().toString());
        mask.performClick();
        // Idling after the click lets the next guide, if one is posted, attach before the
        // following tapGuide reads the last child.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheGuidesInTurnAndASecondStartNone() throws InterruptedException {
        ViewGroup decor = start();
        // Counted while the first guide is showing, so children - 1 is the decor view with no
        // guide at all.
        int children = decor.getChildCount();
        // Order matters: each entry must match the guide on top at that step, and the
        // edit-contents message is expected twice, at the first and fourth taps.
        int[] messages = {R.string.str_this_show_edit_contents, R.string.str_click_this_change_label_size,
                R.string.str_click_this_connect_printer, R.string.str_this_show_edit_contents,
                R.string.str_gesture_scale_label_show, R.string.str_click_this_print_content};
        for (int message : messages) {
            tapGuide(decor, message);
        }
        assertEquals(children - 1, decor.getChildCount());
        // Read with a default of true, so false proves the dismissal was actually written.
        assertFalse((Boolean) SharedPrefsUtils.get(decor.getContext(), "app_show_main_user_guide_key", true));

        // The size picker's first opening: the size guide, then the continuity and gap guides.
        decor.findViewById(R.id.ll_size).performClick();
        for (int message : new int[]{R.string.str_click_this_select_bg, R.string.str_click_this_setter_continuity,
                R.string.str_click_this_setter_gap}) {
            // Polls while no guide is attached, at most 500 rounds of 20 ms (about 10 s). The real
            // sleep gives other threads time, and idleFor moves the main looper's clock 20 ms so
            // delayed posts can run. The loop ends as soon as the child count changes.
            for (int i = 0; i < 500 && decor.getChildCount() == children - 1; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            tapGuide(decor, message);
        }
        assertEquals(children - 1, decor.getChildCount());

        // A fresh screen reads the stored flag, so it should open without a guide and keep the
        // no-guide child count.
        decor = start();
        assertEquals(children - 1, decor.getChildCount());
    }

    @Test
    public void settingsOpenFromTheEditorAndTheirUserGuideRowShowsTheGuideThereAgain() {
        // Stored as false first, so the editor starts without a guide and children counts the bare
        // decor view.
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "app_show_main_user_guide_key", false);
        ViewGroup decor = start();
        int children = decor.getChildCount();
        MainActivity main = screens.get(0).get();
        main.findViewById(R.id.ll_setting).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds
        // SettingActivity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        settings.get().findViewById(R.id.ll_user_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[]{"app_show_main_user_guide_key", "app_is_show_prompt_key",
                "app_show_connect_user_guide_key", "app_show_change_size_user_guide_key"}) {
            // Read with a default of false, so true means the user-guide row wrote each key.
            assertTrue(key, (Boolean) SharedPrefsUtils.get(main, key, false));
        }
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // One child more than the bare count, and the new last child at index children is expected
        // to show the first editor guide again.
        assertEquals(children + 1, decor.getChildCount());
        TextView text = decor.getChildAt(children).findViewById(R.id.tv_message);
        assertEquals(main.getString(R.string.str_this_show_edit_contents), text.getText().toString());
    }
}
