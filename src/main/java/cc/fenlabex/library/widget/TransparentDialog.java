/*
 * A Dialog base whose constructor makes its window fill the screen, centres it and gives it a
 * transparent background, so subclasses lay out their content on an undimmed, see-through window.
 */
package cc.fenlabex.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.util.common.R;

public abstract class TransparentDialog extends Dialog {
    public TransparentDialog(@NonNull Context context) {
        // A theme of 0 selects the default dialog theme.
        this(context, 0);
    }

    public TransparentDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setupWindow();
    }

    private void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.bg_transparent));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_DIM_BEHIND is set, but with an amount of 0 nothing behind the window is darkened.
        lp.dimAmount = 0f;

        getWindow().setAttributes(lp);
    }
}
