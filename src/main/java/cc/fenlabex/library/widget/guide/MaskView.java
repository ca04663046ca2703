/*
 * Draws a translucent mask over the screen with a cut-out hole, shaped as a rounded rectangle or a
 * circle, and lays out child views around that hole. Each frame, a screen-sized off-screen bitmap
 * is filled with the mask color, the hole is erased with a CLEAR-mode paint, and the bitmap is
 * drawn onto the view canvas. The setters only store values. onMeasure adds the padding to the
 * hole once and records any change in height. onDraw shifts the hole by that change, and onLayout
 * places each child using its LayoutParams anchor, alignment and dp offsets. The hole rectangle
 * and padding must be set before the first measure, because padding is added only once.
 */
package cc.fenlabex.library.widget.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 半透明遮罩视图，该类({@link MaskView})支持通过{@link LayoutParams}进行布局
 */
class MaskView extends ViewGroup {

    /**
     * Holds the mask color together with its alpha; onDraw fills the bitmap with getColor(), which
     * includes the alpha byte.
     */
    private final Paint backgroundPaint;
    /**
     * Under CLEAR mode, anything this paint draws on maskCanvas becomes fully transparent, and
     * that forms the hole; its white color has no effect.
     */
    private Paint clearPaint;
    /**
     * Hole position in view pixels. applyPadding changes it in place, and so does the vertical
     * shift in onDraw.
     */
    private final RectF holeRect = new RectF();
    /**
     * Draw area of the mask. onMeasure and the constructor always set its origin to (0, 0).
     */
    private final RectF bounds = new RectF();
    /**
     * Scratch rectangle reused by onLayout for each child in turn.
     */
    private final RectF childRect = new RectF();

    /**
     * Uniform padding, used only for a side whose own padding is 0.
     */
    private int padding = 0;
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    /**
     * When true, onDraw paints the mask with no hole, but onLayout still places children around
     * holeRect.
     */
    private boolean holeDisabled = false;

    private int cornerRadius = 0; // 四个圆角半径
    private int holeShape = 0; // 遮罩镂空区域的形状

    /**
     * Height change not yet applied to holeRect. onMeasure sets it, and onDraw applies it and
     * resets it to 0.
     */
    private int scrollDelta = 0;
    private boolean firstMeasure = true;
    /**
     * Height that the current hole position matches. It starts at the first measured height and
     * grows by each delta that onDraw applies.
     */
    private int baseHeight;

    /**
     * Off-screen bitmap the size of the screen. It is released on detach and built again on
     * reattach.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    public MaskView(Context context) {
        this(context, null, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A ViewGroup skips onDraw by default; without this line the mask would never be painted.
        setWillNotDraw(false);

        final WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including the system bars, so the bitmap
        // covers the whole screen.
        w.getDefaultDisplay().getRealMetrics(metrics);
        // 获取屏幕宽度与高度，并创建同样宽高的bitmap
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        bounds.set(0, 0, width, height);

        // ARGB_8888 keeps alpha for each pixel, so the erased hole stays transparent. At 1080x2340
        // this takes 1080*2340*4 bytes, about 10.1 MB.
        maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);

        // 创建颜色画笔
        backgroundPaint = new Paint();

        // 创建“裁剪”画笔
        clearPaint = new Paint();
        clearPaint.setColor(Color.WHITE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 更新“遮罩”镂空矩形
     */
    private void refreshHole() {
        // Padding is the only change made here; it is called on every measure but does nothing
        // after the first run.
        applyPadding();
    }

    /**
     * 将子控件与“遮罩”镂空矩形水平对齐
     *
     * @param child    目标子控件
     * @param rect     由子控件的左上角、右下角坐标构成的矩形
     * @param alignment 对齐方式
     */
    private void alignHorizontal(View child, RectF rect, int alignment) {
        // With alignment 48, the child's right edge lines up with the hole's right edge. 32
        // centres the child on the hole, and 16 lines up the left edges. Any other value keeps
        // whatever left and right the rect already holds. Example for 32: a hole at left 100 with
        // width 200 and a child 80 wide give 60..140, then the offset moves it to 160..240.
        switch (alignment) {
            case 48:
                rect.right = holeRect.right;
                rect.left = rect.right - child.getMeasuredWidth();
                break;
            case 32:
                rect.left = (holeRect.width() - child.getMeasuredWidth()) / 2f;
                rect.right = (holeRect.width() + child.getMeasuredWidth()) / 2f;
                rect.offset(holeRect.left, 0);
                break;
            case 16:
                rect.left = holeRect.left;
                rect.right = rect.left + child.getMeasuredWidth();
                break;
        }
    }

    /**
     * 向“镂空”矩形边缘添加四周补白
     */
    private void applyPadding() {
        // This guard makes padding a one-time expansion; without it, each measure pass would grow
        // the hole again. No method shown clears the flag.
        if (paddingApplied) return;

        // A side's own padding takes precedence over the uniform padding. For example, padding 10
        // with paddingLeft 4 moves the left edge out by 4 and the other three edges out by 10.
        if (padding != 0 && paddingLeft == 0) {
            holeRect.left = holeRect.left - padding;
        }

        if (padding != 0 && paddingTop == 0) {
            holeRect.top = holeRect.top - padding;
        }

        if (padding != 0 && paddingRight == 0) {
            holeRect.right = holeRect.right + padding;
        }

        if (padding != 0 && paddingBottom == 0) {
            holeRect.bottom = holeRect.bottom + padding;
        }

        // The value for each side is added outward, so a negative value shrinks the hole on that
        // side.
        if (paddingLeft != 0) {
            holeRect.left = holeRect.left - paddingLeft;
        }

        if (paddingTop != 0) {
            holeRect.top = holeRect.top - paddingTop;
        }

        if (paddingRight != 0) {
            holeRect.right = holeRect.right + paddingRight;
        }

        if (paddingBottom != 0) {
            holeRect.bottom = holeRect.bottom + paddingBottom;
        }

        paddingApplied = true;
    }

    /**
     * 将子控件与“遮罩”镂空矩形垂直对齐
     *
     * @param child    目标子控件
     * @param rect     由子控件的左上角、右下角坐标构成的矩形
     * @param alignment 对齐方式
     */
    private void alignVertical(View child, RectF rect, int alignment) {
        // Vertical version of alignHorizontal: 48 lines up the bottom edges, 32 centres the child
        // on the hole and 16 lines up the top edges. Any other value keeps the rect's current top
        // and bottom.
        switch (alignment) {
            case 48:
                rect.bottom = holeRect.bottom;
                rect.top = rect.bottom - child.getMeasuredHeight();
                break;
            case 32:
                rect.top = (holeRect.height() - child.getMeasuredHeight()) / 2f;
                rect.bottom = (holeRect.height() + child.getMeasuredHeight()) / 2f;
                rect.offset(0, holeRect.top);
                break;
            case 16:
                rect.top = holeRect.top;
                rect.bottom = rect.top + child.getMeasuredHeight();
                break;
        }
    }

    /**
     * Set by the first applyPadding run.
     */
    private boolean paddingApplied;
    /**
     * 设置“遮罩”的透明度
     *
     * @param alpha 透明度
     */
    public void setBackgroundAlpha(int alpha) {
        // Changes only the alpha byte of the paint color. A later setMaskColor call replaces it,
        // so set the alpha after the color.
        backgroundPaint.setAlpha(alpha);
    }

    /**
     * 设置“遮罩”镂空矩形坐标
     *
     * @param rect 矩形坐标
     */
    public void setHoleRect(Rect rect) {
        // Copied as given, in this view's coordinates. If a measure has already run, padding is
        // not added to the new rectangle.
        holeRect.set(rect);
    }

    /**
     * 设置并禁止“遮罩”镂空矩形生效
     *
     * @param holeDisabled 禁止生效标志
     */
    public void setHoleDisabled(boolean holeDisabled) {
        this.holeDisabled = holeDisabled;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();

        // dispatchDraw runs after onDraw, so the children appear on top of the mask. A
        // NullPointerException from any child is swallowed, and the children after it are not
        // drawn in that frame.
        try {
            for (int i = 0; i < getChildCount(); i++) {
                drawChild(canvas, getChildAt(i), drawingTime);
            }
        } catch (NullPointerException ignore) {
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Gives WRAP_CONTENT in both directions plus the LayoutParams defaults: anchor 4 and
        // alignment 32, which place the child below the hole, centred.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the bitmap released there is made anew, screen-sized.
        if (maskBitmap == null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            maskBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            // The same Canvas object is pointed at the new bitmap, so onDraw keeps drawing through
            // maskCanvas.
            maskCanvas.setBitmap(maskBitmap);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            clearFocus();
            // Unhooks the canvas and drops the bitmap reference, so the bitmap can be collected
            // while the view is detached.
            maskCanvas.setBitmap(null);
            maskBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Applies the pending height change to the hole once. For example, a height going from
        // 1920 to 1200 gives -720: the hole moves 720 px up, and baseHeight becomes 1200.
        if (scrollDelta != 0) {
            holeRect.offset(0, scrollDelta);
            baseHeight = baseHeight + scrollDelta;
            scrollDelta = 0;
        }

        // Erasing first matters: drawColor blends a translucent color over existing pixels, so
        // without it the previous frame's mask would build up and darken.
        maskBitmap.eraseColor(Color.TRANSPARENT);
        maskCanvas.drawColor(backgroundPaint.getColor());

        if (!holeDisabled) {
            // Shape 1 draws a circle centred in the hole with half the hole's width as radius, so
            // a non-square hole's height is ignored. Any other value draws a rounded rectangle,
            // and a cornerRadius of 0 gives square corners.
            switch (holeShape) {
                case 1:
                    maskCanvas.drawCircle(holeRect.centerX(), holeRect.centerY(),
                            holeRect.width() / 2f, clearPaint);
                    break;
                default:
                    maskCanvas.drawRoundRect(holeRect, cornerRadius, cornerRadius, clearPaint);
                    break;
            }
        }

        // Drawn at the origin of bounds; the screen-sized bitmap is cut to the view by the canvas
        // clip.
        canvas.drawBitmap(maskBitmap, bounds.left, bounds.top, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        // Used to turn each child's dp offsets into pixels.
        final float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (null != child) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (null != lp) {
                    // Anchor 1 puts the child left of the hole, 3 right of it, 2 above it and 4
                    // below it; the child is then aligned along the other axis. Anchor 5 centres
                    // the child inside the hole. Any other value reuses the rect left over from
                    // the previous child. Example for anchor 4: a hole bottom at 500 and a child
                    // 60 tall give top 500 and bottom 560.
                    switch (lp.anchor) {
                        case 1:
                            childRect.right = holeRect.left;
                            childRect.left = childRect.right - child.getMeasuredWidth();
                            alignVertical(child, childRect, lp.alignment);
                            break;
                        case 3:
                            childRect.left = holeRect.right;
                            childRect.right = childRect.left + child.getMeasuredWidth();
                            alignVertical(child, childRect, lp.alignment);
                            break;
                        case 2:
                            childRect.bottom = holeRect.top;
                            childRect.top = childRect.bottom - child.getMeasuredHeight();
                            alignHorizontal(child, childRect, lp.alignment);
                            break;
                        case 4:
                            childRect.top = holeRect.bottom;
                            childRect.bottom = childRect.top + child.getMeasuredHeight();
                            alignHorizontal(child, childRect, lp.alignment);
                            break;
                        case 5:
                            // The cast applies only to the width, and the minus or plus binds
                            // tighter than >>, so the difference is halved with floor rounding. A
                            // 200x100 hole with a 50x30 child gives 75, 35, 125, 65 before the
                            // offset. A child wider than the hole gives a negative left, for
                            // example -5 >> 1 = -3.
                            childRect.left = (int) holeRect.width() - child.getMeasuredWidth() >> 1;
                            childRect.top = (int) holeRect.height() - child.getMeasuredHeight() >> 1;
                            childRect.right = (int) holeRect.width() + child.getMeasuredWidth() >> 1;
                            childRect.bottom = (int) holeRect.height() + child.getMeasuredHeight() >> 1;
                            childRect.offset(holeRect.left, holeRect.top);
                            break;
                    }

                    // Offsets are in dp and round by adding 0.5 before the cast. For example, 3 dp
                    // at density 1.5 gives 5 px, while -3 dp gives (int)(-4.0) = -4.
                    childRect.offset((int) (lp.offsetX * density + 0.5f),
                            (int) (lp.offsetY * density + 0.5f));

                    // Casting truncates fractional coordinates toward zero.
                    child.layout((int) childRect.left, (int) childRect.top,
                            (int) childRect.right, (int) childRect.bottom);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is taken from the spec whatever its mode, so even an AT_MOST spec gives the
        // full size offered.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        if (firstMeasure) {
            // Only the first measure sets the reference height; after that, only onDraw advances
            // it.
            baseHeight = height;
            firstMeasure = false;
        }

        // 记录高度变化量，在onDraw中平移镂空矩形
        if (baseHeight > height) {
            // Each branch computes height - baseHeight. The delta is negative when the view has
            // shrunk and 0 when its height is unchanged; baseHeight does not move here, so a
            // repeated measure gives the same delta.
            scrollDelta = height - baseHeight;
        } else if(baseHeight < height) {
            scrollDelta = height - baseHeight;
        } else {
            scrollDelta = 0;
        }

        setMeasuredDimension(width, height);
        bounds.set(0, 0, width, height);

        // Padding is added during measure, so it is already in place for onLayout and onDraw.
        refreshHole();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (null != child) {
                // Each child is measured against the parent's full specs, so a child with
                // WRAP_CONTENT can be as large as the whole view.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    /**
     * 设置“遮罩”镂空圆角半径
     *
     * @param cornerRadius 圆角半径
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * 设置“遮罩”颜色
     *
     * @param color 颜色
     */
    public void setMaskColor(int color) {
        // Replaces the whole ARGB value, including any alpha set earlier through
        // setBackgroundAlpha.
        this.backgroundPaint.setColor(color);
    }

    /**
     * 设置“遮罩”镂空形状
     *
     * @param holeShape 形状：1为圆形，其他为矩形
     */
    public void setHoleShape(int holeShape) {
        this.holeShape = holeShape;
    }

    /**
     * 设置四周补白
     *
     * @param padding 补白尺寸
     */
    public void setPaddingAll(int padding) {
        // Takes effect only for sides whose own padding is 0, and only if set before the first
        // measure.
        this.padding = padding;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * anchor chooses the side of the hole, alignment the position along that side, and offsetX and
     * offsetY add a shift in dp after both.
     */
    static class LayoutParams extends ViewGroup.LayoutParams {
        public int anchor = 4;
        public int alignment = 32;
        public int offsetX = 0;
        public int offsetY = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
