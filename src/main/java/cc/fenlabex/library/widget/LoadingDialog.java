/*
 * Shows a waiting dialog that the user cannot cancel, built from the dialog_loading layout. It
 * switches between a spinner state with a close control and a result state that shows a fail or
 * success icon. applyState is the single place that turns a state number into view visibility. The
 * show variants call it, directly or through showStateAndDismiss, and some post a delayed dismiss
 * on a main-looper handler. The overridden show() makes the close control visible every time. For
 * that reason showProgressOnly hides the control itself and calls super.show().
 */
package cc.fenlabex.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.id.ResourceIds;
import app.util.common.DensityUtil;
import app.resources.id.drawable;
import app.resources.id.layout;

/**
 * 加载等待对话框
 */
public class LoadingDialog extends TransparentDialog {
    /**
     * Only showWithRotation uses this layout, as the target of the rotation animation.
     */
    private RelativeLayout controlLayout;
    private LinearLayout closeControl;
    private ProgressBar progressBar;
    private ImageView iconView;
    private ImageView closeButton;
    private TextView messageView;

    private View.OnClickListener closeListener;

    /**
     * Main-looper handler that runs the delayed dismiss calls of showStateAndDismiss and
     * showProgressFor.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog(@NonNull Context context) {
        this(context, 0);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private Bitmap loadBitmap(Context context, int resId) {
        // Decodes the resource through its raw input stream each time a result icon is shown;
        // nothing is cached between calls.
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId));
    }

    // 1：失败图标，2：成功图标，其他：进度
    private void applyState(int state) {
        // Any value other than 1 or 2 falls to the default branch, including the 0 passed by
        // showWithRotation. States 1 and 2 hide both the close control and the bar, and decode a
        // new icon bitmap on every call.
        switch (state) {
            default:
                closeControl.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                closeControl.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                iconView.setImageBitmap(loadBitmap(getContext(),drawable.fail));
                break;
            case 2:
                closeControl.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                iconView.setImageBitmap(loadBitmap(getContext(),drawable.success));

                break;
        }
    }

    private void initViews() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(layout.dialog_loading);

        closeControl = findViewById(ResourceIds.ll_close_control);
        controlLayout = findViewById(ResourceIds.ll_control);
        progressBar = findViewById(ResourceIds.progress);
        iconView = findViewById(ResourceIds.iv_icon);
        closeButton = findViewById(ResourceIds.iv_close);
        messageView = findViewById(ResourceIds.tv_message);

        // The listener runs first, while the dialog is still showing. The dialog is then dismissed
        // whether or not a listener was set.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
                dismiss();
            }
        });
    }


    public void setState(int state) {
        applyState(state);
    }

    /**
     * The state changes at once and dismiss follows after delay milliseconds. This method does not
     * show the dialog; showStateTimed and showFailFor call show() first.
     */
    public void showStateAndDismiss(int state, int delay) {
        applyState(state);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }


    public void setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void show() {
        // Restores the close control that states 1 and 2 hide. Callers that need it hidden must
        // apply their state after show(), as showFailFor and showStateTimed do.
        closeControl.setVisibility(View.VISIBLE);
        super.show();
    }


    public void showFail() {
        // Shows the fail icon, then dismisses after 1500 ms.
        showFailFor(1500);
    }

    public void showWithRotation(int gravity) {
        // Resets to the spinner state before showing.
        applyState(0);
        show();
        // Only for Gravity.CENTER, the control layout rotates from 40 to 0 degrees over 1500 ms
        // with an anticipate-overshoot curve. The pivot is at half the display width and half the
        // display height minus DensityUtil.dp2px(context, 80f), in pixels relative to the control
        // layout.
        if (gravity == Gravity.CENTER) {
            RotateAnimation rot = new RotateAnimation(40, 0, getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2, getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2 - DensityUtil.dp2px(getContext(), 80f));
            rot.setDuration(1500);
            rot.setInterpolator(new AnticipateOvershootInterpolator());
            controlLayout.startAnimation(rot);
        }
    }

    public LoadingDialog setTransparentBackground() {
        // Clears the window decor background to transparent and returns this, so the call can be
        // chained.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    public void showStateBriefly(int state) {
        // Same as showStateAndDismiss with a fixed 1500 ms delay; it does not call show() either.
        showStateAndDismiss(state, 1500);
    }

    public void showStateTimed(int state, int delay) {
        // show() runs first so that its close-control reset happens before the state is applied.
        show();
        showStateAndDismiss(state, delay);
    }

    public void showProgressOnly() {
        // Sets the views by hand and calls super.show(), so the overridden show() cannot make the
        // close control visible again.
        closeControl.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        super.show();
    }

    public void showFailFor(int delay) {
        show();
        showStateAndDismiss(1,delay);
    }

    public void showProgressFor(int delay) {
        // Shows the spinner without a close control and dismisses after delay milliseconds.
        showProgressOnly();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        },delay);
    }
}
