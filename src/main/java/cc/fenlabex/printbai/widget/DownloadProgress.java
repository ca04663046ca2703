/*
 * Draws a pill-shaped, outlined button with centred text and, in state 1, fills it from the left
 * in proportion to progress over maxProgress. Each setter stores its value and calls
 * postInvalidate, which schedules a redraw on the UI thread. The fields are read only in onDraw.
 */
package cc.fenlabex.printbai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cc.fenlabex.printbai.R;

/**
 * A button that shows a download: state 0 is idle (outlined, text only), state 1 is downloading
 * (filled up to the progress). Setters may be called from any thread.
 */
public class DownloadProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int color;

    private int state;
    private String currentText = "";
    private float progress;
    private int maxProgress = 100;

    public DownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = ContextCompat.getColor(context, R.color.colorAccent);
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is 12 scaled pixels: scaledDensity includes the user's font scale, so the text
        // grows with that setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    public void setCurrentText(String currentText) {
        this.currentText = currentText;
        postInvalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is one density unit wide, and the bounds are inset by that width so the
        // stroke stays inside the view. A radius of half the height gives the button round ends.
        float stroke = getResources().getDisplayMetrics().density;
        float radius = getHeight() / 2f;
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        // A maxProgress above zero guards the division, and min caps progress beyond the maximum
        // at full width. For example, progress 30 of 100 on a 200-px view clips the fill to the
        // first 60 px. Any state other than 1 draws only the outline.
        if (state == 1 && maxProgress > 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth() * Math.min(1f, progress / maxProgress), getHeight());
            canvas.drawRoundRect(bounds, radius, radius, paint);
            canvas.restore();
            // Over the fill the text is drawn in black; in other states it keeps the accent
            // colour.
            paint.setColor(Color.BLACK);
        }
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // below the middle by half the text height, which centres the glyphs vertically.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(currentText, getWidth() / 2f, baseline, paint);
    }
}
