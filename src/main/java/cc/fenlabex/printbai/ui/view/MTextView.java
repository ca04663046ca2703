/*
 * A TextView held to one line whose overflowing text scrolls as a marquee without end; all three
 * constructors apply this setup after the base setup.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class MTextView extends TextView {

    public MTextView(Context context) {
        super(context);
        setupTextView();
    }

    public MTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupTextView();
    }

    public MTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTextView();
    }

    private void setupTextView() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setSingleLine(true);
        // Selecting the view starts the marquee without it needing focus; the focus flags let it
        // also run while focused.
        setSelected(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // -1 makes the marquee repeat indefinitely.
        setMarqueeRepeatLimit(-1);
    }

}
