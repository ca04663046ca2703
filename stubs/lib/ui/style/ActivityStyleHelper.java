/*
 * Stand-in for an outside window-styling helper (not served by any registry): lays the splash
 * screen over the whole display, status bar hidden.
 */
package lib.ui.style;

import android.app.Activity;
import android.view.WindowManager;

public final class ActivityStyleHelper {
    private ActivityStyleHelper() {
    }

    public static void applyStyle(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
