/*
 * Draggable barcode element. setBarcode stores the content, type and text position, prepares the
 * printed digits for the barcode type, measures them into a StaticLayout, reserves text space
 * through the inherited offsets and asks BarcodeUtils for the bitmap. onDraw lets the parent draw,
 * then draws the digits above or below unless the position is NO_GRAVITY. The layout is built only
 * in setBarcode, and drawText and setScaleX read it, so setBarcode must run before content is
 * drawn.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.annotation.Nullable;

import app.util.common.DensityUtil;
import cc.fenlabex.printbai.labelio.BarcodeChecksum;
import cc.fenlabex.printbai.labelio.BarcodeUtils;

public class BarcodeView extends DragDropView {
    private TextPaint textPaint;

    private StaticLayout layout;
    private String formatType;
    private int textPosition = Gravity.BOTTOM;

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarcodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private Point measureTextSize(Paint paint, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return new Point(rect.width(), rect.height());
    }

    /**
     * 格式化
     * @param text 内容
     * @param formatType 格式类型
     * @return 格式化后的字符串
     */
    private String encodeContent(String text, String formatType) {
        // EAN8 gets five zeros prepended before BarcodeChecksum.toBarcodeBody, EAN13 goes through
        // addCheckDigit, odd-length ITF goes through padToEven, and any other type, null included,
        // passes unchanged.
        if ("EAN8".equals(formatType)) {
            text = BarcodeChecksum.toBarcodeBody("00000" + text);
        } else if ("EAN13".equals(formatType)) {
            text = BarcodeChecksum.addCheckDigit(text);
        } else if ("ITF".equals(formatType)) {
            if (text.length() % 2 != 0) {
                text = BarcodeChecksum.padToEven(text);
            }
        } else if ("UPCA".equals(formatType)) {
            // UPCA is given a leading zero so addCheckDigit works on the longer form, then that
            // first character is dropped again.
            text = "0" + text;
            text = BarcodeChecksum.addCheckDigit(text);
            text = text.substring(1);
        }
        return text;
    }

    private void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setTextSize(DensityUtil.spToPx(getContext(), 20));
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
    }

    private void updateOffsets() {
        if (layout != null) {
            // Reserves one text height above or below the bitmap for the digits. NO_GRAVITY
            // reserves none, and every value other than TOP and NO_GRAVITY, BOTTOM included,
            // reserves it below; without a layout nothing changes.
            if (Gravity.TOP == textPosition) {
                setOffsetTop(textPaint.getTextSize());
                setOffsetBottom(0);
            } else if (Gravity.NO_GRAVITY == textPosition) {
                setOffsetTop(0);
                setOffsetBottom(0);
            } else {
                setOffsetTop(0);
                setOffsetBottom(textPaint.getTextSize());
            }
        }
    }

    /**
     * 绘制输入的文字
     *
     * @param canvas 画布
     */
    private void drawText(Canvas canvas) {
        if (getContent() == null || getContent().isEmpty()) {
            return;
        }
        float y;
        // TOP places the baseline at half the text size plus the first line's baseline; any other
        // position puts it half a bottom handle above the view's bottom edge.
        if (Gravity.TOP == textPosition) {
            y = textPaint.getTextSize() / 2 + layout.getLineBaseline(0);
        } else {
            y = getHeight() - handleBottomSize / 2;
        }
        // Re-encodes the content on each draw and centres the text in the width minus right
        // padding, using the layout width measured in setBarcode.
        canvas.drawText(encodeContent(getContent(), formatType), (getWidth() - getPaddingRight() - layout.getWidth()) / 2, y, textPaint);
    }

    /**
     * 根据内容创建条形码
     *
     * @param content    内容
     * @param formatType 条形码类型
     * @param position   文字在条形码的位置
     * @param width      bitmap width
     * @param height     bitmap height
     */
    public void setBarcode(String content, String formatType, int position, int width, int height) {
        // Empty content returns before any field changes, leaving the previous barcode in place.
        if (content.isEmpty()) {
            return;
        }
        setContent(content);
        this.formatType = formatType;
        this.textPosition = position;
        String text = encodeContent(content, formatType);
        Point size = measureTextSize(textPaint, text);
        // The layout width is the measured text-bounds width, and setMinimumWidth keeps the view
        // at least that wide.
        layout = new StaticLayout(text, textPaint, size.x, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        setMinimumWidth(layout.getWidth());
        updateOffsets();
        // The requested width is used only when it exceeds the text width; otherwise the bitmap is
        // the text width plus 100, so text 300px wide with width 200 asks for 400.
        setBitmap(BarcodeUtils.generateBarcode(text, BarcodeUtils.toFormat(formatType), getLevel(), width > layout.getWidth() ? width : layout.getWidth() + 100, height, 0));
    }

    public String getFormat() {
        return formatType;
    }

    public int getTextPosition() {
        return textPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textPosition != Gravity.NO_GRAVITY) {
            drawText(canvas);
        }
    }

    @Override
    public void setScaleX(float scaleX) {
        // Refuses a scale that would make the bitmap, plus 2px, narrower than the text. Before
        // setBarcode has built them there is no bitmap or layout to compare.
        if (getBitmap() != null && layout != null) {
            int width = (int) (getBitmap().getWidth() * scaleX) + 2;
            Log.i("BarcodeView", "width - " + width + "\tlayout width - " + layout.getWidth());
            if (width < layout.getWidth()) {
                return;
            }
        }
        super.setScaleX(scaleX);
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
        updateOffsets();
        invalidate();
    }
}
