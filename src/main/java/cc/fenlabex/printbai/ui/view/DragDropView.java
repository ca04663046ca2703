/*
 * Shows a bitmap that the user can drag by its body and stretch by edge or corner handles; the
 * selection frame and handles are drawn only while the view is selected. onTouchEvent classifies
 * each touch with hitTest, then on moves either shifts the view with setX/setY or computes new
 * scales and applies them through setScaleX/setScaleY, which also write the layout params. With a
 * bitmap set, onMeasure, setWidth/setHeight and the scale setters share one size rule: the scaled
 * bitmap plus one handle and 2 px, plus the vertical offsets for height. On ACTION_UP, a 200 ms
 * ClickResetTask decides click versus move, and a 300 ms gap between ups detects a double click.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.util.common.DensityUtil;
import cc.fenlabex.printbai.R;

/**
 * 可拖动缩放的view
 */
public class DragDropView extends View {

    /** 拖拽图标的尺寸 */
    public int handleWidth, handleHeight, handleRightSize, handleBottomSize;

    /**
     * Created without a looper argument, so it posts to the constructing thread's looper;
     * clickTask is posted here 200 ms after a touch down.
     */
    private Handler handler = new Handler();
    private Bitmap bitmap;// 内容图片
    private Paint borderPaint, bitmapPaint;
    /**
     * Bounds are assigned in drawHandles on each selected draw and read back by hitTest, so hit
     * testing follows the positions from the last draw; before any draw the bounds are empty and
     * match nothing.
     */
    protected Drawable rightDrawable, bottomDrawable, rightBottomDrawable, deleteDrawable;

    /**
     * Raw screen coordinates, so moving the view with setX/setY does not shift the reference point
     * during a drag.
     */
    protected float preX, preY; // 手指的上一个点的坐标
    /**
     * lastClickTime holds the previous ACTION_UP time for double-click detection; 0 means no first
     * click is pending.
     */
    protected long lastClickTime, touchUpTime;
    protected ViewGroup.LayoutParams layoutParams;
    /**
     * Code from hitTest: 1 body, 2 right, 3 bottom, 4 delete, 5 right-bottom; ACTION_UP resets it
     * to 0.
     */
    protected int currentTouchStatus; // 点击事件在控件的哪一个位置
    /**
     * One task shared by all touches; its flags say whether a post is pending and whether it has
     * fired.
     */
    protected final ClickResetTask clickTask = new ClickResetTask();

    // =========控件属性===========
    private volatile float scaleXValue = 1f, scaleYValue = 1f;
    /**
     * 拉伸模式 <br>
     * {@code 0, HandleMode.RIGHT_AND_BOTTOM} - 拉伸外边框右侧和下侧<br>
     * {@code 1, HandleMode.RIGHT_BOTTOM} - 拉伸双边交汇处<br>
     * {@code 2, HandleMode.RIGHT} - 拉伸右侧边框
     */
    private int mode;
    private String name;
    private String content;
    private int level;

    /** 内容上方／下方的偏移量 */
    private float offsetTop, offsetBottom;

    /**
     * Reused by drawScaledBitmap so no matrix is allocated per frame.
     */
    private Matrix matrix = new Matrix();

    public DragDropView(Context context) {
        this(context, null);
    }

    public DragDropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragDropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    /**
     * Icons are loaded only where still null; the four handle sizes are all 30 dp.
     */
    private void initResources() {
        if (null == rightDrawable)
            rightDrawable = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_right);
        if (null == bottomDrawable)
            bottomDrawable = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_bottom);
        if (null == rightBottomDrawable)
            rightBottomDrawable = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_right_bottom);
        if (null == deleteDrawable)
            deleteDrawable = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_delete);
        handleWidth = (int) DensityUtil.dp2px(getContext(), 30f);
        handleHeight = (int) DensityUtil.dp2px(getContext(), 30f);
        handleRightSize = (int) DensityUtil.dp2px(getContext(), 30f);
        handleBottomSize = (int) DensityUtil.dp2px(getContext(), 30f);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.colorAccent));
        borderPaint.setStrokeWidth(2f);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStrokeWidth(2f);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);

        // Half a handle of left and top padding shifts the content and frame so the delete icon at
        // (0,0) straddles the frame's top-left corner; the right and bottom margins are added in
        // the size formulas instead.
        setPadding(handleWidth / 2, handleHeight / 2, 0, 0);
        // Minimums of one handle size are what the stretch checks in onTouchEvent and the scale
        // setters compare against.
        setMinimumHeight(handleHeight);
        setMinimumWidth(handleRightSize);
    }

    /**
     * 如果点击在控件上，点中的是哪个拉伸处
     *
     * @param x, y
     * @return 点击区域：< br\>
     * {@code 5 - RightBottom handle} <br\>
     * {@code 2 - Right handle} <br\>
     * {@code 3 - Bottom handle} <br\>
     * {@code 4 - Delete handle} <br\>
     * {@code 1 - Body} <br\>
     */
    public int hitTest(float x, float y) {
        // Outside RIGHT_BOTTOM mode only the right and bottom handles are tested, inside it only
        // the corner handle; the delete icon is tested after them, and every other point counts as
        // body. Coordinates are truncated to ints.
        if (HandleMode.RIGHT_BOTTOM.getValue() != mode && rightDrawable.getBounds().contains((int) x, (int) y)) {
            return 2;
        } else if (HandleMode.RIGHT_BOTTOM.getValue() != mode && bottomDrawable.getBounds().contains((int) x, (int) y)) {
            return 3;
        } else if (HandleMode.RIGHT_BOTTOM.getValue() == mode && rightBottomDrawable.getBounds().contains((int) x, (int) y)) {
            return 5;
        } else if (deleteDrawable.getBounds().contains((int) x, (int) y)) {
            return 4;
        } else {
            return 1;
        }
    }

    /**
     * Removes a pending task and clears both flags, so the next ACTION_DOWN posts a fresh 200 ms
     * timer.
     */
    protected void cancelClick() {
        if (clickTask.scheduled) {
            handler.removeCallbacks(clickTask);
            clickTask.scheduled = false;
        }
        clickTask.ran = false;
    }

    /**
     * 画拖拽Drawable
     *
     * @param canvas
     */
    protected void drawHandles(Canvas canvas) {
        // right handle
        if (mode == HandleMode.RIGHT_BOTTOM.getValue()) {
            // right bottom handle
            rightBottomDrawable.setBounds(getMeasuredWidth() - handleWidth, getMeasuredHeight() - handleBottomSize,
                    getMeasuredWidth(), getMeasuredHeight());
            // The corner handle fills the bottom-right handle cell.
            rightBottomDrawable.draw(canvas);
        } else if (mode == HandleMode.RIGHT.getValue()) {
            // The right handle is centred vertically in the height left above the bottom
            // half-handle margin; e.g. height 130 with 30 px handles gives (130 - 15 - 30) / 2 =
            // 42, so the icon spans 42 to 72.
            int rightTop = (getMeasuredHeight() - handleBottomSize / 2 - handleHeight) / 2;
            // A negative top, on a view shorter than a handle and a half, falls back to half the
            // measured height.
            if (rightTop < 0) {
                rightTop = getMeasuredHeight() / 2;
            }
            rightDrawable.setBounds(getMeasuredWidth() - handleWidth, rightTop, getMeasuredWidth(),
                    (getMeasuredHeight() - handleBottomSize / 2 - handleHeight) / 2 + handleHeight);
            rightDrawable.draw(canvas);
        } else {
            // right handle
            rightDrawable.setBounds(getMeasuredWidth() - handleWidth,
                    (getMeasuredHeight() - handleBottomSize / 2 - handleHeight) / 2, getMeasuredWidth(),
                    (getMeasuredHeight() - handleBottomSize / 2 - handleHeight) / 2 + handleHeight);
            rightDrawable.draw(canvas);
            // bottom handle
            bottomDrawable.setBounds((getMeasuredWidth() - handleWidth / 2 - handleRightSize) / 2,
                    getMeasuredHeight() - handleBottomSize,
                    (getMeasuredWidth() - handleWidth / 2 - handleRightSize) / 2 + handleRightSize,
                    getMeasuredHeight());
            // The bottom handle's bounds centre it horizontally in the width left of the right
            // half-handle margin, the mirror image of the right handle.
            bottomDrawable.draw(canvas);
        }
        // delete handle
        deleteDrawable.setBounds(0, 0, handleWidth, handleHeight);
        // The delete icon takes the top-left handle cell in every mode.
        deleteDrawable.draw(canvas);
    }

    /**
     * 画选择框
     *
     * @param canvas
     */
    protected void drawBorder(Canvas canvas) {
        // 内容的外框边界
        Rect mRect = new Rect(getPaddingLeft(), getPaddingTop(),
                getMeasuredWidth() - handleWidth / 2 + getPaddingRight(),
                getMeasuredHeight() - handleBottomSize / 2 + getPaddingBottom());
        // The frame's right and bottom edges stop half a handle short of the view edges, so its
        // corner passes through the handle centres; e.g. measured width 182 with 30 px handles and
        // no right padding gives a right edge of 167.
        canvas.drawRect(mRect, borderPaint);
    }

    /**
     * 画内容
     *
     * @param canvas
     */
    protected void drawScaledBitmap(Canvas canvas) {
        // Each draw creates a scaled copy of the bitmap without filtering and draws it at the
        // padding origin, moved down by offsetTop.
        matrix.setScale(scaleXValue, scaleYValue);
        if (null != bitmap) {
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, false);
            canvas.drawBitmap(scaledBitmap, getPaddingLeft(), offsetTop + getPaddingTop(), bitmapPaint);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getContent() {
        return content;
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public float getOffsetBottom() {
        return offsetBottom;
    }

    public float getOffsetTop() {
        return offsetTop;
    }

    /**
     * Reports the bitmap scale kept here, not View's render scale; the setScaleX/setScaleY
     * overrides below likewise resize the layout instead of transforming the view.
     */
    @Override
    public float getScaleX() {
        return scaleXValue;
    }

    @Override
    public float getScaleY() {
        return scaleYValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Content is drawn first, so the frame and the handles, drawn after it, lie on top of it.
        drawScaledBitmap(canvas);
        if (isSelected()) {
            drawBorder(canvas);
            drawHandles(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (null != bitmap) {
            // Example: a 100x50 bitmap at scale 1.5 with 30 px handles and no offsets gives 150 +
            // 30 + 2 = 182 by 75 + 30 + 2 = 107. The measured size of this pass still comes from
            // super.onMeasure, so the rewritten params apply when the parent lays out again.
            int w = (int) (bitmap.getWidth() * scaleXValue + handleWidth + 2);
            int h = (int) (bitmap.getHeight() * scaleYValue + handleBottomSize + 2 + offsetTop + offsetBottom);
            Log.e("DragDropView", ">>> width >>> " + w + "\theight >>> " + h);
            getLayoutParams().width = w;
            getLayoutParams().height = h;
        }
    }

    /**
     * 触摸事件
     *
     * @param event
     * @return
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so secondary-pointer events match no case and fall through to
        // requestLayout and return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The focus listener is called directly with true on every down, whether or not
                // the view holds focus.
                if (null != getOnFocusChangeListener()) {
                    getOnFocusChangeListener().onFocusChange(this, true);
                }
                preX = event.getRawX();
                preY = event.getRawY();
                // 点击事件在控件的哪一个位置（体内／拉伸处）
                currentTouchStatus = hitTest(event.getX(), event.getY());
                // A touch still down when the task runs is a move, not a click.
                if (!clickTask.scheduled) {
                    clickTask.ran = false;
                    // Once this fires while the finger is still down, the touch no longer counts
                    // as a click on ACTION_UP.
                    handler.postDelayed(clickTask, 200L);
                    clickTask.scheduled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // An unselected view takes the down but declines moves, so dragging or stretching
                // needs the view selected first.
                if (!isSelected()) {
                    return false;
                }
                // Deltas are measured from the last handled event, not from the down point.
                float moveX = event.getRawX() - preX;// 偏移量
                float moveY = event.getRawY() - preY;
                Log.i("DragDropView", "moveX >> " + moveX + "\tmoveY >> " + moveY
                        + "preX >> " + preX + "\tpreY >> " + preY + "\tx >> " + event.getRawX() + "\ty >> " + event.getRawY());
                // Handles 2, 3 and 5 need a bitmap; without one they change nothing. The new scale
                // is (scaled width + finger dx) / source width. Example: 100px source at 1.5 with
                // dx 20 gives 1.7.
                if (null == bitmap && (2 == currentTouchStatus || 3 == currentTouchStatus || 5 == currentTouchStatus)) {
                    break;
                }
                if (2 == currentTouchStatus) {// 宽度放大／缩小
                    float scale = (bitmap.getWidth() * scaleXValue + moveX) / bitmap.getWidth();
                    // The minimum check here uses the bitmap width alone; setScaleX checks again
                    // with the handle margin added.
                    if (bitmap.getWidth() * scale > getMinimumWidth()) {
                        setScaleX(scale);
                    }
                } else if (3 == currentTouchStatus) {// 高度放大／缩小
                    float scale = (bitmap.getHeight() * scaleYValue + moveY) / bitmap.getHeight();
                    if (bitmap.getHeight() * scale > getMinimumHeight()) {
                        setScaleY(scale);
                    }
                } else if (5 == currentTouchStatus) {// 等比例放大／缩小
                    // The corner handle keeps the aspect ratio by applying the larger candidate
                    // scale to both axes; e.g. a 100x50 source at 1.0 with dx 10 and dy 20 gives
                    // 1.1 and 1.4, so 1.4 is used.
                    float scale = Math.max((bitmap.getHeight() * scaleYValue + moveY) / bitmap.getHeight(),
                            (bitmap.getWidth() * scaleXValue + moveX) / bitmap.getWidth());// 取最大值
                    if (bitmap.getHeight() * scale > getMinimumHeight() &&
                            bitmap.getWidth() * scale > getMinimumWidth()) {
                        setScaleX(scale);
                        setScaleY(scale);
                        // Params are written again with the same size rule onMeasure uses, after
                        // both setters have run.
                        layoutParams = getLayoutParams();
                        layoutParams.width = (int) (bitmap.getWidth() * scaleXValue + handleWidth) + 2;
                        layoutParams.height = (int) (bitmap.getHeight() * scaleYValue + handleBottomSize + 2 + offsetTop + offsetBottom);
                    }
                } else {// 拖动
                    // Any other status, including delete and 0, drags the view by the raw finger
                    // delta.
                    setX(getX() + moveX);
                    setY(getY() + moveY);
                }
                // Reached only after a handled move; a stretch skipped for lack of a bitmap leaves
                // the reference point unchanged.
                preX = event.getRawX();
                preY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Two ups within 300 ms make a double click whatever the click task says;
                // resetting lastClickTime to 0 means a third quick up starts a new pair rather
                // than firing again.
                touchUpTime = System.currentTimeMillis();
                if (touchUpTime - lastClickTime < 300) {
                    if (null != doubleClickListener) {
                        doubleClickListener.onDoubleClick(this);// 双击事件
                    }
                    lastClickTime = 0;
                } else {
                    lastClickTime = touchUpTime;
                }
                // A touch whose click task has run is not a click: state is cleared, so a later
                // move forwarded in select mode drags the view, and the parent may intercept again.
                if (clickTask.ran) {
                    // Clearing the touch status also keeps the delete handle from firing on this
                    // long touch.
                    cancelClick();
                    currentTouchStatus = 0;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                } else {
                    // A quick touch runs performClick, and on the delete handle removes the view
                    // from its parent, which is cast to ViewGroup.
                    performClick();
                    if (4 == currentTouchStatus) {// 点击删除按钮
                        ((ViewGroup) getParent()).removeView(this);
                    }
                    cancelClick();
                    currentTouchStatus = 0;
                    preX = 0;
                    preY = 0;
                }
                break;
        }
        // Every handled event requests layout so onMeasure reapplies the size rule with the
        // current scales.
        requestLayout();
        return true;
    }

    /** 设置内容图片
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // A recycled bitmap is ignored and leaves the current one in place.
        if (null != bitmap && bitmap.isRecycled())
            return;
        if (null != this.bitmap && this.bitmap != bitmap) {
            // The previous bitmap is recycled, so the view owns every bitmap passed in. Null
            // clears and recycles the current one; the bitmap already shown is kept as it is.
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
        if (null != this.bitmap)
            Log.i("DragDropView", "width - " + this.bitmap.getWidth() + "\theight - " + this.bitmap.getHeight());
        // Layout lets onMeasure resize the params to the new bitmap; postInvalidate can be called
        // off the UI thread.
        requestLayout();
        postInvalidate();
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCurrentTouchStatus(int currentTouchStatus) {
        this.currentTouchStatus = currentTouchStatus;
    }

    public void setHeight(float height) {
        if (null == bitmap)
            return;
        // Inverts the height rule; e.g. height 107 with a 30 px bottom handle, no offsets and a 50
        // px source gives (107 - 32) / 50 = 1.5. No minimum check; onMeasure writes the params on
        // the next pass.
        scaleYValue = (height - handleBottomSize - 2 - offsetTop - offsetBottom) / bitmap.getHeight();
        requestLayout();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(HandleMode mode) {
        // Stored as the enum's int value, which drawHandles and hitTest compare against.
        this.mode = mode.getValue();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffsetBottom(float offsetBottom) {
        this.offsetBottom = offsetBottom;
    }

    /**
     * Offsets enter only the height rule and the bitmap's draw position; setting them requests no
     * layout or redraw.
     */
    public void setOffsetTop(float offsetTop) {
        this.offsetTop = offsetTop;
    }

    /**
     * Optional; when null, a double click only resets the timing.
     */
    private OnDoubleClickListener doubleClickListener;

    /** 设置双击事件监听
     *
     * @param listener
     */
    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setPreX(float preX) {
        this.preX = preX;
    }

    public void setPreY(float preY) {
        this.preY = preY;
    }

    /** 设置拉伸比例
     *
     * @param scale
     */
    public void setScale(float scale) {
        // Sets both scales directly, without the minimum checks of setScaleX/setScaleY and without
        // requesting layout or redraw.
        scaleXValue = scale;
        scaleYValue = scale;
    }

    @Override
    public void setScaleX(float scaleX) {
        if (null == bitmap)
            return;
        // Width from the candidate scale; e.g. 100 px at 1.5 with a 30 px handle gives 182. Below
        // the minimum width, or with no bitmap, nothing changes.
        int w = (int) (bitmap.getWidth() * scaleX) + handleWidth + 2;
        if (w < getMinimumWidth())// 宽度小于最小宽度
            return;
        // The scale is kept even if the view has no layout params yet; onMeasure applies it later.
        scaleXValue = scaleX;
        layoutParams = getLayoutParams();
        if (null == layoutParams)
            return;
        layoutParams.width = w;
        setLayoutParams(layoutParams);
    }

    @Override
    public void setScaleY(float scaleY) {
        if (null == bitmap)
            return;
        int h = (int) (bitmap.getHeight() * scaleY + handleBottomSize + 2 + offsetTop + offsetBottom);
        if (h < getMinimumHeight())// 高度小于最小高度
            return;
        scaleYValue = scaleY;
        layoutParams = getLayoutParams();
        if (null == layoutParams)
            return;
        layoutParams.height = h;
        setLayoutParams(layoutParams);
    }

    public void setWidth(float width) {
        if (null == bitmap)
            return;
        // Inverts the width rule; e.g. width 182 with a 30 px handle and a 100 px source gives
        // (182 - 32) / 100 = 1.5.
        scaleXValue = (width - handleWidth - 2) / bitmap.getWidth();
        requestLayout();
    }

    /**
     * Runs on the handler's thread 200 ms after a down; run sets only ran, so scheduled stays true
     * and no new task is posted until cancelClick clears it.
     */
    private static class ClickResetTask implements Runnable {

        boolean ran = false;
        boolean scheduled = false;

        @Override
        public void run() {
            this.ran = true;
        }
    }

    /** 双击的监听 */
    public interface OnDoubleClickListener {

        /** 双击事件 */
        void onDoubleClick(DragDropView view);
    }

    /** 拉伸处标记 */
    public enum HandleMode {
        /**
         * The default mode field value 0 matches RIGHT_AND_BOTTOM.
         */
        RIGHT_AND_BOTTOM(0), RIGHT_BOTTOM(1), RIGHT(2);
        private int value;

        HandleMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
