/*
 * A RelativeLayout that can draw a filled dot in its top-right corner over its children. Radius,
 * colour and visibility come from the point styleable attributes, defaulting to 8 px, red and
 * shown, and the setters redraw at runtime.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cc.fenlabex.printbai.R;

public class PointLayout extends RelativeLayout {
    private boolean showPoint;
    private int color;
    private float radius;

    private Paint paint;

    public PointLayout(Context context) {
        this(context, null);
    }

    public PointLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // recycle runs in the finally block, so the TypedArray is released even if reading an
        // attribute throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.point);
        try {
            // 索引: 2 = 半径, 1 = 颜色, 0 = 是否显示
            radius = ta.getDimensionPixelSize(R.styleable.point_showPointRadius, 8);
            color = ta.getColor(R.styleable.point_showPointColor, Color.RED);
            showPoint = ta.getBoolean(R.styleable.point_showPoint, true);
        } finally {
            ta.recycle();
        }

        // The paint is built only after the attributes are read, so it starts with the styled
        // colour.
        initPaint();

    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void drawPoint(Canvas canvas) {
        float width = getMeasuredWidth();
        // Centring at (width − r, r) makes the dot touch the top and right edges; a 200 px width
        // with r = 8 puts the centre at (192, 8).
        canvas.drawCircle(width - radius, radius, radius, paint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super.dispatchDraw, which draws the children, keeps the dot on top of
        // them.
        super.dispatchDraw(canvas);

        if (showPoint) {
            drawPoint(canvas);
        }
    }

    public void setColor(int color) {
        this.color = color;
        // The paint is what draws, so it must be updated as well as the field; postInvalidate
        // allows the call from any thread.
        paint.setColor(color);
        postInvalidate();
    }

    public void setShowPoint(boolean showPoint) {
        this.showPoint = showPoint;
        postInvalidate();
    }
}
