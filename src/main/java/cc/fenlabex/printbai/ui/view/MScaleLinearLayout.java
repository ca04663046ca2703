/*
 * A LinearLayout that adds no behaviour of its own; its three constructors pass their arguments
 * straight through to the base class.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class MScaleLinearLayout extends LinearLayout {

    public MScaleLinearLayout(Context context) {
        super(context);
    }

    public MScaleLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MScaleLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
