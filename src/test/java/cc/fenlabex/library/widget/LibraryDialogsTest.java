/*
 * Opens each library dialog and window on a real activity and checks what it shows and how its
 * controls react: a message and state icon, the context a guide window wraps, progress text, and a
 * chained web dialog's confirm button.
 */
package cc.fenlabex.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.resources.id.ResourceIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryDialogsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadingDialogShowsMessageAndStateIcon() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage("Connecting");
        dialog.show();
        assertEquals("Connecting", ((TextView) dialog.findViewById(ResourceIds.tv_message)).getText().toString());
        // State 2 leaves the icon visible with a drawable set.
        dialog.setState(2);
        ImageView icon = dialog.findViewById(ResourceIds.iv_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // The close icon dismisses the dialog.
        dialog.findViewById(ResourceIds.iv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void guideWindowIsBuiltOverTheSubclassesActivity() {
        // An empty anonymous subclass is enough to construct the window.
        GuideWindow window = new GuideWindow(activity) {
        };
        // The window's context wraps the activity rather than being the activity itself.
        assertSame(activity, ((ContextWrapper) window.getContext()).getBaseContext());
    }

    @Test
    public void downloadDialogShowsPercent() {
        DownloadDialog dialog = new DownloadDialog(activity);
        dialog.show();
        dialog.setTitle("Firmware");
        dialog.setProgressPercent(42);
        // Runs pending main-thread work before the text is read, so an update posted to the looper
        // has landed; 42 is shown as 42%.
        ShadowLooper.idleMainLooper();
        assertEquals("42%", ((TextView) dialog.findViewById(ResourceIds.tv_message)).getText().toString());
        assertEquals("Firmware", ((TextView) dialog.findViewById(ResourceIds.tv_title)).getText().toString());
    }

    @Test
    public void webDialogButtonsCarryTheirTextAndListeners() {
        // A one-element array lets the lambda record the click.
        boolean[] clicked = new boolean[1];
        // loadHtml and setConfirmButton return the dialog, so the calls chain.
        WebDialog dialog = new WebDialog(activity).loadHtml("<p>notes</p>").setConfirmButton("Update", v -> clicked[0] = true);
        dialog.setTitle("New version");
        dialog.show();
        TextView sure = dialog.findViewById(ResourceIds.tv_sure);
        assertEquals("Update", sure.getText().toString());
        sure.performClick();
        assertTrue(clicked[0]);
    }
}
