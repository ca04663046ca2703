package cc.fenlabex.printbai;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds what a screen shows by its text. */
public final class ViewTexts {

    private ViewTexts() {
    }

    /** The first text view at or below view that shows exactly text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
