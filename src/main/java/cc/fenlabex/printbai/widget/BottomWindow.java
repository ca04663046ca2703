/*
 * A full-screen popup over a translucent backdrop whose content slides up from the bottom when
 * shown and slides back down before it closes. setContentLayout must be called before showing or
 * dismissing, because both animations and findView use contentView. dismiss only starts the
 * slide-out, and the window is removed by PopupWindow's own dismiss when that animation ends.
 */
package cc.fenlabex.printbai.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import cc.fenlabex.printbai.R;

import java.lang.reflect.Field;

public class BottomWindow extends PopupWindow {

    private Context context;
    private View contentView;

    private float screenHeight;

    public BottomWindow(Context context) {
        this(context, null);
    }

    public BottomWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        setupWindow();
    }

    private void slideIn() {
        // Starts the content one full screen height below its place and moves it up over 300 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, screenHeight, 0);
        animation.setDuration(300);
        contentView.startAnimation(animation);
    }

    private void setupWindow() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Screen height in pixels of the default display, used as the slide distance so the
        // content starts and ends fully off screen.
        screenHeight = metrics.heightPixels;

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorBlackTranslucent)));
        // With clipping off, the window may extend past the screen bounds.
        setClippingEnabled(false);
        setOutsideTouchable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Sets PopupWindow's private mLayoutInScreen flag by reflection on API 21 and
                // later; if the field is absent or inaccessible, the stack trace is printed and
                // the default stays.
                Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                field.setAccessible(true);
                field.set(this, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void slideOut() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, screenHeight);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls PopupWindow's dismiss directly; calling the overridden dismiss here would
                // start slideOut again.
                BottomWindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(animation);
    }

    public <T extends View> T findView(int id) {
        // The return type is inferred by the caller, so a mismatched type throws
        // ClassCastException at the call site.
        return contentView.findViewById(id);
    }

    @Override
    public void dismiss() {
        // Each call starts a fresh slide-out, and the window stays on screen for the 300 ms of the
        // animation.
        slideOut();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Animates after super.showAtLocation so the content view is already attached to the shown
        // window.
        slideIn();
    }

    public void setContentLayout(int layout) {
        contentView = View.inflate(context, layout, null);
        setContentView(contentView);
        contentView.setClickable(true);
        contentView.setFocusable(true);
        // Taps on content areas that do not handle clicks themselves close the window.
        contentView.setOnClickListener(view -> dismiss());
    }
}
