/*
 * Covers the launcher's first-start flow. While "app_for_the_first_time" is unset (read with a
 * default of true), the launcher shows an agreement dialog whose two linked titles open the
 * privacy page with the types "USERPROTOCAL" and "PRIVACY". Agreeing stores false for the flag,
 * and the main screen starts three seconds later while the launcher finishes. When the flag is
 * already false no dialog shows and the main screen still follows after the delay. Declining
 * finishes the launcher and stores nothing. Time moves only through idleFor on the main looper.
 */
package cc.fenlabex.printbai.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.MainActivity;
import cc.fenlabex.printbai.ui.privacypolicy.PrivacyPolicyActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due in that
        // span, so delayed starts are tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstStartShowsTheAgreementAndAgreeOpensTheMainScreenAfterThreeSeconds() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Both titles in the message open the privacy page, each with its own type.
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.tv_message)).getText();
        ClickableSpan[] titles = message.getSpans(0, message.length(), ClickableSpan.class);
        // The loop pairs span i with types[i], so the test expects the spans in that order.
        assertEquals(2, titles.length);
        String[] types = {"USERPROTOCAL", "PRIVACY"};
        for (int i = 0; i < 2; i++) {
            titles[i].onClick(dialog.findViewById(R.id.tv_message));
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(types[i], page.getStringExtra("type"));
        }

        dialog.findViewById(R.id.tv_i_agree).performClick();
        assertFalse((boolean) SharedPrefsUtils.get(launcher, "app_for_the_first_time", true));
        // After 2900 ms nothing has started. The further 200 ms takes the clock past 3000 ms, and
        // the main screen starts then.
        idle(2900);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        idle(200);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void secondStartGoesStraightToTheMainScreen() {
        // The flag is stored as false before the launcher is built, which skips the agreement.
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "app_for_the_first_time", false);
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doNotUseClosesTheApp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do_not_use).performClick();
        assertTrue(launcher.isFinishing());
        // Advancing a full 3000 ms shows that no delayed start is left after declining.
        idle(3000);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Declining stores nothing: the next start asks again.
        assertTrue((boolean) SharedPrefsUtils.get(launcher, "app_for_the_first_time", true));
    }
}
