/*
 * A menu item that inflates an icon and label layout and styles it from the Menu attributes. The
 * constructor reads the attributes before inflating because initView uses the loaded icon, size,
 * colour and text. Touch events drive the look and the checked state. Type 0 items look checked
 * while pressed and revert on release. Type 2 items can only become checked, and other types
 * toggle. The stored click listener is called from ACTION_UP and not through the standard click
 * path.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cc.fenlabex.printbai.R;

public class SubMenuView extends LinearLayout {

    private Drawable checkedIcon;
    private Drawable normalIcon;

    private float iconWidth;
    private float iconHeight;
    /**
     * Chooses the touch behaviour: 0 momentary, 2 check-only, any other value toggles.
     */
    private int type;
    /**
     * Filled from menuCheckable; when set, releasing an already checked item changes nothing and
     * fires no click.
     */
    private boolean keepChecked;
    private boolean checked;

    private int checkedColor;
    private int normalColor;

    private String text; // 显示名称
    private String checkedText; // 选中的显示名称

    /**
     * Stays 0 unless menuTextSize is given, and 0 means the layout's own text size is kept.
     */
    private float textSize;

    private OnClickListener clickListener;
    private ImageView iconView;
    private TextView nameView;

    public SubMenuView(Context context) {
        this(context, null);
    }

    public SubMenuView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(attrs, defStyleAttr);
        initView();
    }

    private void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        // Only attributes present in the XML or style are visited by the loop below, so a missing
        // one keeps its Java default: normalColor stays 0 (fully transparent), not DKGRAY.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Menu, defStyleAttr, 0);
        int n = array.getIndexCount();
        for (int index = 0; index < n; index++) {
            int attr = array.getIndex(index);
            // Cases are positions within R.styleable.Menu, not resource ids, so they must follow
            // that array's order.
            switch (attr) {
                case R.styleable.Menu_menuCheckable:
                    keepChecked = array.getBoolean(R.styleable.Menu_menuCheckable, false);
                    break;
                case R.styleable.Menu_menuCheckedIcon:
                    checkedIcon = array.getDrawable(R.styleable.Menu_menuCheckedIcon);
                    break;
                case R.styleable.Menu_menuIconHeight:
                    iconHeight = array.getDimension(R.styleable.Menu_menuIconHeight, 0);
                    break;
                case R.styleable.Menu_menuIconNormal:
                    normalIcon = array.getDrawable(R.styleable.Menu_menuIconNormal);
                    break;
                case R.styleable.Menu_menuIconWidth:
                    iconWidth = array.getDimension(R.styleable.Menu_menuIconWidth, 0);
                    break;
                case R.styleable.Menu_menuText:
                    text = array.getString(R.styleable.Menu_menuText);
                    break;
                case R.styleable.Menu_menuTextChecked:
                    checkedText = array.getString(R.styleable.Menu_menuTextChecked);
                    break;
                case R.styleable.Menu_menuTextCheckedColor:
                    checkedColor = array.getColor(R.styleable.Menu_menuTextCheckedColor, Color.DKGRAY);
                    break;
                case R.styleable.Menu_menuTextColor:
                    normalColor = array.getColor(R.styleable.Menu_menuTextColor, Color.DKGRAY);
                    break;
                case R.styleable.Menu_menuTextSize:
                    // The fallback is 6sp converted to pixels, for example 12 px when the scaled
                    // density is 2.
                    textSize = array.getDimensionPixelSize(attr, (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 6f, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.Menu_menuType:
                    type = array.getInt(R.styleable.Menu_menuType, 0); // 默认type为0
                    break;
            }
        }

        // The TypedArray must be recycled after reading and must not be used afterwards.
        array.recycle();
    }

    /**
     * Changes only the icon and text colour, for press feedback; it leaves the checked field and
     * the text untouched.
     */
    private void applyState(boolean isChecked) {
        if (isChecked) {
            if (checkedIcon != null) {
                iconView.setImageDrawable(checkedIcon);
            }
            nameView.setTextColor(checkedColor);
        } else {
            if (checkedIcon != null) {
                iconView.setImageDrawable(normalIcon);
            }
            nameView.setTextColor(normalColor);
        }
    }

    private void initView() {
        @SuppressLint({"InflateParams", "RestrictedAPI"})
        final ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.submenu, null);
        iconView = root.findViewById(R.id.iv_icon);
        if (normalIcon != null) {
            iconView.setImageDrawable(normalIcon);
        }

        // The icon is resized only when both dimensions were given; a single one is ignored.
        if (iconHeight != 0 && iconWidth != 0) {
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = (int)iconWidth;
            params.height = (int)iconHeight;
            iconView.setLayoutParams(params);
        }

        nameView = root.findViewById(R.id.tv_name);
        nameView.setTextColor(normalColor);
        nameView.setText(text);
        if (textSize != 0) {
            // Set on the Paint, so the value is raw pixels and is not read as sp the way
            // TextView.setTextSize(float) would read it.
            nameView.getPaint().setTextSize(textSize);
        }
        addView(root);
    }

    public boolean isChecked() {
        return checked;
    }

    public int getType() {
        return type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Only momentary items show a pressed look; other types change state on release.
                if (type == 0) {
                    applyState(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 如果保持状态，同时又是选中的，是不会改变状态的
                if (keepChecked && checked) {
                    // Returning here also skips the click listener, so tapping a kept, checked
                    // item fires no onClick.
                    return true;
                }

                if (type == 0) {
                    applyState(false);
                } else if (type == 2) {
                    // A check-only item goes from unchecked to checked; only a setChecked call
                    // from outside can uncheck it.
                    if (!checked) {
                        setChecked(!checked);
                    }
                } else {
                    setChecked(!checked);
                }

                // 触发点击
                if (clickListener != null) {
                    // Runs after the state change, so the listener sees the new value from
                    // isChecked().
                    clickListener.onClick(this);
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Restores the look of the stored state, undoing the pressed look a momentary item
                // got on ACTION_DOWN.
                applyState(checked);
            }
        }

        // Returns true for every event so the rest of the gesture arrives here; super is never
        // called, so the view's built-in click and long-click handling does not run.
        return true;
    }

    /**
     * checkedText replaces the label only when it is non-empty, otherwise the current text stays;
     * unchecking always restores text.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        Log.i("SubMenuView", "is checked >>> " + isChecked);
        if (isChecked) {
            if (checkedIcon != null) {
                iconView.setImageDrawable(checkedIcon);
            }

            if (checkedText != null && checkedText.length() > 0) {
                nameView.setText(checkedText);
            }

            nameView.setTextColor(checkedColor);
        } else {
            if (checkedIcon != null) {
                iconView.setImageDrawable(normalIcon);
            }
            nameView.setText(text);
            nameView.setTextColor(normalColor);
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        clickListener = l;
    }

    /**
     * Also becomes the text restored on uncheck; a null argument throws at toString().
     */
    public void setText(CharSequence text) {
        this.text = text.toString();
        nameView.setText(this.text);
    }
}
