/*
 * NestedScrollView that forwards each vertical scroll change to one optional listener as a scaled
 * offset, so callers can animate other views from the scroll position.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

public class AnimationNestedScrollView extends NestedScrollView {

    private OnAnimationScrollListener scrollListener;

    public AnimationNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public AnimationNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only vertical moves of at least one pixel notify; the listener receives 0.7 of the
        // absolute scroll position, not the delta, so when scrolled to 100px it gets 70.
        if (scrollListener != null && Math.abs(t - oldt) >= 1) {
            scrollListener.onScrolled(getScrollY() * 0.7f);
        }
    }

    public void setOnAnimationScrollListener(OnAnimationScrollListener listener) {
        scrollListener = listener;
    }

    public interface OnAnimationScrollListener {

        void onScrolled(float y);
    }
}
