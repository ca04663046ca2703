/*
 * A FrameLayout that handles pinch-to-zoom and single-finger drags for one child: the second child
 * when there are more than one, otherwise the first. Once a second finger is down it intercepts
 * the gesture and feeds it to a ScaleGestureDetector, which scales the child uniformly between 0.1
 * and 1. Single-finger events go straight to that child's onTouchEvent.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MScaleLayout extends FrameLayout {

    /**
     * Holds only the last computed scale; each step reads a fresh value from the child.
     */
    private float scale = 1;
    ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Starting from the child's current scale makes the factors compound. Example: 0.5
            // times 1.1 gives 0.55.
            scale = getChildCount() > 1 ? getChildAt(1).getScaleX()
                    : getChildAt(0).getScaleX();
            scale *= detector.getScaleFactor();
            // keep the scale between 0.1 and 1
            if(scale > 1){
                scale = 1;
            }
            if(scale <= 0.1f){
                scale = 0.1f;
            }
            // Both axes get the same value; on an MImageView each call recentres it and clears its
            // edit mode.
            if (getChildCount() > 1) {
                getChildAt(1).setScaleX(scale);
                getChildAt(1).setScaleY(scale);
            } else {
                getChildAt(0).setScaleX(scale);
                getChildAt(0).setScaleY(scale);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    });

    public MScaleLayout(@NonNull Context context) {
        this(context, null);
    }

    public MScaleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MScaleLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking over once a second pointer is down stops children from seeing the pinch and sends
        // it to onTouchEvent.
        if (ev.getPointerCount() > 1) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-pointer events are handed to the child directly rather than dispatched, in this
        // layout's coordinates; MImageView reads raw screen coordinates, so it is unaffected.
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
        } else {
            (getChildCount() > 1 ? getChildAt(1) : getChildAt(0)).onTouchEvent(event);
        }
        return true;
    }

}
