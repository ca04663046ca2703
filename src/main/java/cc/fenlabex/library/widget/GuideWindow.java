package cc.fenlabex.library.widget;

import androidx.appcompat.app.AlertDialog;

/**
 * Only subclasses can construct it. The constructor passes AlertDialog a null context.
 */
public class GuideWindow extends AlertDialog {
    protected GuideWindow() {
        super(null);
    }
}
