package cc.fenlabex.printbai.widget;

import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * A bottom panel for an element's editor that leaves the label behind it undimmed. It reports
 * true when it opens over the screen and false when it closes, so the label can move above it
 * and back.
 */
public class BaseDialog2 extends BaseDialog {
    private OnToggleListener toggleListener;

    public BaseDialog2(@NonNull Context context) {
        super(context);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setOnShowListener(dialog -> toggle(true));
        setOnDismissListener(dialog -> toggle(false));
    }

    public void setOnToggleListener(OnToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    private void toggle(boolean itemsFullScreen) {
        if (toggleListener != null) {
            toggleListener.onToggle(itemsFullScreen);
        }
    }

    public interface OnToggleListener {
        void onToggle(boolean itemsFullScreen);
    }
}
