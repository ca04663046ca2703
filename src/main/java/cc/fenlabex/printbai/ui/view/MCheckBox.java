/*
 * An ImageView acting as a checkbox: a click toggles the checked state, swaps the background
 * between two drawables read from XML attributes, then notifies the listener. With the
 * menuCheckable attribute set to true, a checked box ignores clicks, so only setChecked from code
 * can clear it.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cc.fenlabex.printbai.R;

/** 模拟选择框
 */
@SuppressLint("AppCompatCustomView")
public class MCheckBox extends ImageView implements View.OnClickListener {

    private Drawable checkedDrawable, uncheckedDrawable;
    /**
     * uncheckable true stops a click from clearing a checked box; checked starts false.
     */
    private boolean uncheckable, checked;
    private OnCheckedChangeListener checkedListener;

    /** Simulate checkbox
     */
    public MCheckBox(Context context) {
        this(context, null);
    }

    /** Simulate checkbox
     */
    public MCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Simulate checkbox
     */
    public MCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Indices are positions in R.styleable.Menu. Unset drawables come back null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Menu);
        try {
            checkedDrawable = ta.getDrawable(R.styleable.Menu_menuCheckedIcon);
            uncheckedDrawable = ta.getDrawable(R.styleable.Menu_menuIconNormal);
            uncheckable = ta.getBoolean(R.styleable.Menu_menuCheckable, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            ta.recycle();
        }
        setupClick();
    }

    private void setupClick() {
        // A later setOnClickListener call replaces this listener and stops toggling.
        setOnClickListener(this);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onClick(View v) {
        // A locked box that is already checked returns without notifying the listener.
        if (uncheckable && checked)
            return;
        // The listener gets the new state only for clicks; calling setChecked from code does not
        // notify.
        setChecked(!checked);
        if (null != checkedListener) {
            checkedListener.onCheckedChanged(checked);
        }
    }

    public void setChecked(boolean checked) {
        // The constructor does not call this, so the initial background is whatever the layout
        // gave it until the first click or setChecked; a missing drawable clears the background.
        setBackground(checked ? checkedDrawable : uncheckedDrawable);
        this.checked = checked;
    }

    /** 选择状态改变监听
     *
     * @param listener CheckBox checked change的监听
     */
    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /** 选择状态改变监听 */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
