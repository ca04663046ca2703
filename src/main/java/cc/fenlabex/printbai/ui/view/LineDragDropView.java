/*
 * Draws a solid or dashed horizontal line in place of a bitmap, reusing DragDropView's selection
 * handles, hit testing and click handling. Only ACTION_MOVE is handled here: the right handle
 * changes the layout width directly, the bottom code changes the height with a floor, and any
 * other status drags the view. Downs and ups go to the parent, which sets preX, preY and
 * currentTouchStatus for the moves that follow. Resizing writes layout params in pixels and does
 * not go through the bitmap scales.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/** 线条（实线／虚线）
 */
public class LineDragDropView extends DragDropView {

    private boolean dotted;// 虚线
    private int dottedLineSpacing;// 虚线点的宽度
    private int lineWidth;// 线条宽度
    private boolean fill;// 填充，默认否
    /** 创建虚线Paint */
    private Paint dashPaint;

    public LineDragDropView(Context context) {
        this(context, null);
    }

    public LineDragDropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineDragDropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        // Defaults: 6 px dashes with 6 px gaps, and a 5 px stroke.
        dottedLineSpacing = 6;
        lineWidth = 5;
        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.BLACK);
        dashPaint.setStrokeWidth(lineWidth);
    }

    public int getDottedLineSpacing() {
        return dottedLineSpacing;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getType() {
        return 100;
    }

    /**
     * 画线条
     *
     * @param canvas
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Dash and gap both use dottedLineSpacing; e.g. 6 gives a 6 px dash then a 6 px gap. A new
        // effect is created on every draw.
        if (dotted) {// 虚线
            dashPaint.setPathEffect(new DashPathEffect(new float[]{dottedLineSpacing, dottedLineSpacing}, 0f));
        } else {
            // Solid mode still sets an effect, with zero-length intervals, which replaces any dash
            // pattern left from an earlier draw.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{0f, 0f}, 0f));
        }
        Log.e("LineDragDropView", "width >>> " + getMeasuredWidth() + "\theight >>> " + getMeasuredHeight()
                + "\tstartX : " + handleWidth/2 + "\tstartY : " + handleBottomSize / 2
                + "\tstopX : " + (getMeasuredWidth() - handleWidth / 2) + "\tstopY : " + handleBottomSize / 2);
        // The line lies on the row y = half the bottom handle size, running half a handle in from
        // each side so its ends meet the handle centres; e.g. width 200 with 30 px handles draws
        // from (15,15) to (185,15).
        canvas.drawLine(handleWidth / 2, handleBottomSize / 2, getMeasuredWidth() - handleWidth / 2,
                handleBottomSize / 2, dashPaint);
        // super.onDraw is not called, so a bitmap set on this view is not drawn.
        if (isSelected()) {
            drawBorder(canvas);
            drawHandles(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's onMeasure rewrites layout params only when a bitmap is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 触摸事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action other than a move runs DragDropView's handling, including the focus call,
        // click timing, double click and delete.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!isSelected()) {
                    return false;
                }
                float moveX = event.getRawX() - preX;
                float moveY = event.getRawY() - preY;
                // The new width is the current laid-out width plus finger dx; e.g. 200 with dx -30
                // gives 170. It applies only while above the minimum width.
                if (2 == currentTouchStatus) {// 宽度放大／缩小
                    float tmpWidth = getWidth() + moveX;
                    if (tmpWidth > getMinimumWidth()) {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        params.width = (int) tmpWidth;
                        super.setLayoutParams(params);
                    }
                } else if (3 == currentTouchStatus) {// 高度放大／缩小
                    float tmpHeight = getHeight() + moveY;
                    // Unlike width, a too-small height is clamped to the minimum plus 1 rather
                    // than rejected.
                    if (tmpHeight < getMinimumHeight() + 1) {
                        tmpHeight = getMinimumHeight() + 1;
                    }
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = (int) tmpHeight;
                    super.setLayoutParams(params);
                } else {// 拖动
                    setX(getX() + moveX);
                    setY(getY() + moveY);
                }
                preX = event.getRawX();
                preY = event.getRawY();
                // Needed here because a handled move does not reach the parent's requestLayout.
                requestLayout();
                break;
            default:
                super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * 设置虚线
     *
     * @param dotted
     */
    public void setDottedLine(boolean dotted) {
        this.dotted = dotted;
        postInvalidate();
    }

    /** 设置虚线点的宽度
     *
     * @param spacing
     */
    public void setDottedLineSpacing(int spacing) {
        dottedLineSpacing = spacing;
        postInvalidate();
    }

    /**
     * 设置填充
     *
     * @param fill
     */
    public void setFill(boolean fill) {
        this.fill = fill;
        // Only true changes the paint; false leaves the style as it was.
        if (this.fill) {
            dashPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * 设置线宽 {@code 1 lineWidth 20}
     *
     * @param lineWidth
     */
    public void setLineWidth(int lineWidth) {
        // Values outside 1 to 20 are ignored and leave the stroke unchanged.
        if (lineWidth > 20 || lineWidth < 1) {
            return;
        }
        this.lineWidth = lineWidth;
        dashPaint.setStrokeWidth(this.lineWidth);
        postInvalidate();
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // right handle
        rightDrawable.setBounds(getMeasuredWidth() - handleWidth, 0, getMeasuredWidth(), handleHeight);
        // The right handle sits in the top-right cell, on the line's row, not centred vertically
        // as in DragDropView; only the right and delete handles get bounds set here.
        rightDrawable.draw(canvas);

        // delete handle
        deleteDrawable.setBounds(0, 0, handleWidth, handleHeight);
        // Same top-left cell as in DragDropView.
        deleteDrawable.draw(canvas);
    }

    /** 是否虚线
     *
     * @return
     */
    public boolean isDottedLine() {
        return dotted;
    }

    /** 线条不画选择框 */
    @Override
    protected void drawBorder(Canvas canvas) {
    }

    /** 是否填充
     *
     * @return
     */
    public boolean isFill() {
        return fill;
    }
}
