/*
 * Hides the font filter panel after a collapse animation. When built with hideOnEnd true, it sets
 * the activity's screenTable to GONE at the end, so the next toggle treats the panel as hidden.
 */
package cc.fenlabex.printbai.ui.font;

import android.animation.Animator;
import android.view.View;

class ScreenAnimatorListener implements Animator.AnimatorListener {

    final FontManagerActivity activity;
    final boolean hideOnEnd;

    ScreenAnimatorListener(FontManagerActivity activity, boolean hideOnEnd) {
        this.activity = activity;
        this.hideOnEnd = hideOnEnd;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A ValueAnimator also calls onAnimationEnd after a cancel, so a cancelled collapse still
        // hides the panel.
        if (hideOnEnd)
            activity.screenTable.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
