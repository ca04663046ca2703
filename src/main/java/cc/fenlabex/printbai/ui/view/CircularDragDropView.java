/*
 * Draggable element that draws an ellipse filling its bounds, outlined, filled or dashed, and lets
 * the user resize it by the right or bottom handle or move it by dragging elsewhere. Style setters
 * store a value and request a redraw with postInvalidate, and onDraw rebuilds the paint style and
 * dash effect from those fields before drawing. Touch handling reads preX, preY and
 * currentTouchStatus from the parent DragDropView, and events other than moves go to the parent.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class CircularDragDropView extends DragDropView {
    private boolean dottedLine;
    private int dottedLineSpacing;
    /**
     * Stored and returned by getRadius, while onDraw sizes the shape from the view bounds.
     */
    private int radius;
    private int lineWidth;
    private Paint paint;
    private boolean fill;

    public CircularDragDropView(Context context) {
        this(context, null);
    }

    public CircularDragDropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularDragDropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        dottedLineSpacing = 6;
        lineWidth = 2;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(lineWidth);
    }

    public int getDottedLineSpacing() {
        return dottedLineSpacing;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getRadius() {
        return radius;
    }

    public int getType() {
        return 102;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is shared across draws, so style and dash effect are set on every pass rather
        // than only in the setters.
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        if (dottedLine) {
            paint.setPathEffect(new DashPathEffect(new float[]{dottedLineSpacing, dottedLineSpacing}, 0));
        } else {
            paint.setPathEffect(new DashPathEffect(new float[]{0, 0}, 0));
        }

        // Left and top are inset by padding, half the stroke and 4px; right and bottom leave half
        // the minimum width or height plus half the stroke, so with width 200, minimum width 40
        // and stroke 2 the right edge is 179.
        float left = getPaddingLeft() + paint.getStrokeWidth() / 2.0f + 4;
        float top = getPaddingTop() + paint.getStrokeWidth() / 2.0f + 4;
        float right = getWidth() - getMinimumWidth() / 2 - paint.getStrokeWidth() / 2.0f;
        float bottom = getHeight() - getMinimumHeight() / 2 - paint.getStrokeWidth() / 2.0f;
        // A full 0 to 360 sweep of the rectangle draws a closed ellipse, which is a circle only
        // when the rectangle is square.
        canvas.drawArc(new RectF(left, top, right, bottom), 0, 360, true, paint);
        if (isSelected()) {
            drawBorder(canvas);
            drawHandles(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
        } else {
            if (!isSelected()) {
                return false;
            }

            // Deltas are measured from the last raw screen position; updating preX and preY after
            // each move keeps them incremental.
            float deltaX = event.getRawX() - preX;
            float deltaY = event.getRawY() - preY;

            // 2: dragging the right handle, 3: dragging the bottom handle, otherwise move the view
            if (2 == currentTouchStatus) {
                float width = getWidth() + deltaX;
                // A width at or below the minimum is ignored for that move, while a short height
                // is clamped to the minimum plus 1, so with minimum 40 a height of 30 becomes 41.
                if (width > getMinimumWidth()) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = (int) width;
                    super.setLayoutParams(params);
                }
            } else if (3 == currentTouchStatus) {
                float height = getHeight() + deltaY;
                if (height < getMinimumHeight() + 1) {
                    height = getMinimumHeight() + 1;
                }
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = (int) height;
                super.setLayoutParams(params);
            } else {
                setX(getX() + deltaX);
                setY(getY() + deltaY);
            }
            preX = event.getRawX();
            preY = event.getRawY();
            requestLayout();
        }
        // Returns true for every event except a move while unselected, so the view keeps receiving
        // the gesture.
        return true;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public boolean isFill() {
        return fill;
    }

    public void setDottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        postInvalidate();
    }

    public void setDottedLineSpacing(int dottedLineSpacing) {
        this.dottedLineSpacing = dottedLineSpacing;
        postInvalidate();
    }

    public void setFill(boolean fill) {
        this.fill = fill;
        postInvalidate();
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        paint.setStrokeWidth(lineWidth);
        postInvalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        postInvalidate();
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // The right handle is centred vertically on the right edge, the bottom handle is centred
        // horizontally on the bottom edge using handleRightSize as its width, and the delete
        // handle sits in the top-left corner.
        rightDrawable.setBounds(getMeasuredWidth() - handleWidth, (getMeasuredHeight() - handleHeight) / 2, getMeasuredWidth(), (getMeasuredHeight() - handleHeight) / 2 + handleHeight);
        rightDrawable.draw(canvas);

        bottomDrawable.setBounds((getMeasuredWidth() - handleRightSize) / 2, getMeasuredHeight() - handleBottomSize, (getMeasuredWidth() - handleRightSize) / 2 + handleRightSize, getMeasuredHeight());
        bottomDrawable.draw(canvas);
        deleteDrawable.setBounds(0, 0, handleWidth, handleHeight);
        deleteDrawable.draw(canvas);
    }
}
