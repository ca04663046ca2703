package cc.fenlabex.library.widget;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Only subclasses can construct it, over the context they pass.
 */
public class GuideWindow extends AlertDialog {
    protected GuideWindow(Context context) {
        super(context);
    }
}
