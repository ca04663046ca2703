/*
 * A RadioButton whose over-long text is ellipsized in marquee mode; its three constructors all
 * apply that setting after the base setup.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

@SuppressLint("AppCompatCustomView")
public class MRadioButton extends RadioButton {

    public MRadioButton(Context context) {
        super(context);
        init();
    }

    public MRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

}
