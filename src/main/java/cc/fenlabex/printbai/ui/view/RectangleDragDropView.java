/*
 * A DragDropView that draws a rounded rectangle, outlined or filled and solid or dashed, inset
 * within its bounds. When selected, it also draws the inherited border plus three handles: right,
 * bottom and top-left delete. A drag uses raw screen coordinates and the inherited preX, preY and
 * currentTouchStatus. Status 2 changes the width, status 3 changes the height, and anything else
 * moves the view; other touch actions go to DragDropView.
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

/**
 * 长方形可拖动view
 */
public class RectangleDragDropView extends DragDropView {

    private Paint paint;

    private boolean fill;
    private boolean dottedLine;
    private int dottedLineSpacing;
    private int lineWidth;
    private int radius;

    public RectangleDragDropView(Context context) {
        this(context, null);
    }

    public RectangleDragDropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleDragDropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        // Defaults: 6 px dashes and a 2 px stroke.
        dottedLineSpacing = 6;
        lineWidth = 2;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(lineWidth);
        // Sets right and bottom padding to the construction-time stroke width and keeps the left
        // and top padding.
        setPadding(getPaddingLeft(), getPaddingTop(), (int) paint.getStrokeWidth(), (int) paint.getStrokeWidth());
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
        return 101;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // Style and dash effect are applied on each draw, because the setters only store flags.
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        // Dash and gap are both dottedLineSpacing, so the default is 6 px on and 6 px off.
        paint.setPathEffect(dottedLine ?
                new DashPathEffect(new float[]{dottedLineSpacing, dottedLineSpacing}, 0) : new DashPathEffect(new float[]{0, 0}, 0));

        // Insets by half the stroke so it is not clipped. With zero left padding and a 2 px
        // stroke, left is 1 + 4 = 5, and a 200 px width with 40 px minimum width gives right = 200
        // − 20 − 1 = 179.
        RectF rect = new RectF(paint.getStrokeWidth() / 2 + 4 + getPaddingLeft(), paint.getStrokeWidth() / 2 + 4 + getPaddingTop(), getWidth() - getMinimumWidth() / 2 - paint.getStrokeWidth() / 2, getHeight() - getMinimumHeight() / 2 - paint.getStrokeWidth() / 2);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The border and handles appear only while the view is selected.
        if (isSelected()) {
            drawBorder(canvas);
            drawHandles(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!isSelected()) {
                // Returning false leaves unselected moves unconsumed.
                return false;
            }
            // Uses raw coordinates, because setX/setY move the view itself and view-local
            // coordinates would shift under the finger.
            float x = event.getRawX() - preX;
            float y = event.getRawY() - preY;

            // 缩放
            if (2 == currentTouchStatus) {
                float newWidth = getWidth() + x;
                // A width that would not exceed the minimum is ignored, and the view keeps its
                // current width.
                if (newWidth > getMinimumWidth()) {
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.width = (int) newWidth;
                    super.setLayoutParams(layoutParams);
                }

            } else if (3 == currentTouchStatus) {

                float newHeight = getHeight() + y;
                // The height is clamped instead; with a 40 px minimum, height 50 and dy −20 give
                // 30, which becomes 41.
                if (newHeight < getMinimumHeight() + 1) {
                    newHeight = getMinimumHeight() + 1;
                }
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = (int) newHeight;
                super.setLayoutParams(layoutParams);

            } else {
                setX(getX() + x);
                setY(getY() + y);
            }

            // Each move is measured from the previous event, not from where the touch started.
            preX = event.getRawX();
            preY = event.getRawY();
            requestLayout();
        } else {
            // Non-move actions go to DragDropView, but the event is still reported as consumed.
            super.onTouchEvent(event);
        }

        return true;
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
        // Does not redraw; the new radius appears on the next draw.
        this.radius = radius;
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // The right handle is centred vertically on the right edge; with height 100 and
        // handleHeight 20, it spans 40 to 60. The bottom handle is centred horizontally on the
        // bottom edge, and the delete handle sits at the top-left.
        rightDrawable.setBounds(getMeasuredWidth() - handleWidth, (getMeasuredHeight() - handleHeight) / 2, getMeasuredWidth(), (getMeasuredHeight() - handleHeight) / 2 + handleHeight);
        rightDrawable.draw(canvas);

        bottomDrawable.setBounds((getMeasuredWidth() - handleRightSize) / 2, getMeasuredHeight() - handleBottomSize, (getMeasuredWidth() - handleRightSize) / 2 + handleRightSize, getMeasuredHeight());
        bottomDrawable.draw(canvas);

        deleteDrawable.setBounds(0, 0, handleWidth, handleHeight);
        deleteDrawable.draw(canvas);
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public boolean isFill() {
        return fill;
    }
}
