/*
 * A vertical wheel picker that draws a list of strings around a fixed selected slot, with each
 * item's text size and alpha shrinking as it moves away from the centre. Dragging adds to
 * scrollOffset, and once that passes half an item spacing the list rotates by one element, so the
 * data moves through selectedIndex while the index itself stays put. On release, a Timer task
 * ticks every 10 ms and the Handler eases scrollOffset to zero, then reports the item's index in
 * the list given to setData. positionMap supplies that index, because rotation reorders data.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滚动选择控件
 */
public class PickerView extends View {

    private OnSelectListener listener;

    private List<String> data;
    /**
     * Maps each string to its index in the list passed to setData; for a duplicate string, the
     * later index overwrites the earlier one.
     */
    private HashMap<String, Integer> positionMap = new HashMap<String, Integer>();

    /**
     * onMeasure replaces both text sizes with values derived from the view height, and onDraw does
     * nothing until then.
     */
    private float maxTextSize = 80;
    private float minTextSize = 40;
    private float maxAlpha = 255;
    private float minAlpha = 120;

    private Paint paint;
    private int textColor = 0x333333;

    /**
     * Pixel shift of the centre item from the vertical middle, with positive meaning downward; the
     * easing always brings it back to zero.
     */
    private float scrollOffset = 0;
    private float lastTouchY;

    private int viewHeight;
    private int viewWidth;

    /**
     * Index into data of the centred item; dragging rotates data instead of changing this value.
     */
    private int selectedIndex;
    private boolean measured = false;

    private ScrollTask scrollTask;
    private Timer timer;

    /**
     * 监听选中
     */
    public interface OnSelectListener {
        void onSelect(int id);
    }

    /**
     * 异步更新 UI
     */
    Handler scrollHandler = new Handler() {
        // Runs on the looper of the thread that built the view, so each ScrollTask tick changes
        // view state there rather than on the Timer thread.
        @Override
        public void handleMessage(Message msg) {
            // 如果距离中心点过近，则归零
            if (Math.abs(scrollOffset) < 2) {
                // Each tick moves exactly 2 px, so the offset snaps to zero below 2 instead of
                // overshooting; for example 5 becomes 3, then 1, then 0.
                scrollOffset = 0;
                // Messages already queued can still arrive after cancel, and clearing scrollTask
                // makes sure the listener is notified only once.
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                // 滚动的缓冲效果
                scrollOffset -= scrollOffset / Math.abs(scrollOffset) * 2;
            }

            System.out.println("move len - " + scrollOffset);

            invalidate();
        }
    };

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param range  缩放范围
     * @param distance  当前距离中心的距离
     * @return  scale
     */
    private float computeScale(float range, float distance) {
        // Computes 1 − (d/r)² clamped at 0, so the sign of the distance does not matter; with r =
        // 100, d = 50 gives 0.75 and any d ≥ 100 gives 0.
        float scale = (float) (1.0 - Math.pow(distance / range, 2));
        return scale < 0 ? 0 : scale;
    }

    private void init() {
        timer = new Timer();
        data = new ArrayList<String>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        paint.setTextSize(12);
    }


    private void drawItems(Canvas canvas) {
        if (data == null || data.size() <= 0) {
            return;
        }

        // 绘制最中间的文本
        float scale = computeScale(viewHeight / 5.0f, scrollOffset);
        // Linear interpolation between the two text sizes; for a 500 px view, sizes are 100 and
        // 50, so scale 1 draws at 100 and scale 0 at 50.
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        System.out.println("scale - " + scale + "\tsize - " + size);
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom metrics centres the glyphs on y,
        // instead of putting their baseline there.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        System.out.println("mCurrentSelected - " + selectedIndex);
        canvas.drawText(data.get(selectedIndex), x, baseline, paint);

        // 绘制上方的文本
        for (int i = 1; (selectedIndex - i) >= 0; i++) {
            drawItem(canvas, i, -1);
        }
        // 绘制下方文本
        for (int i = 1; (selectedIndex + i) < data.size(); i++) {
            drawItem(canvas, i, +1);
        }
    }

    private void drawItem(Canvas canvas, int offset, int sign) {
        // Distance from the middle: spacing × offset plus the drag in this item's direction; with
        // spacing 140 and scrollOffset 20, the item below gets 160 and the one above gets 120, so
        // both shift down by 20.
        float ratio = minTextSize * 2.8f * offset + scrollOffset * sign;
        float scale = computeScale(viewHeight / 5.0f, ratio);
        paint.setTextSize((maxTextSize - minTextSize) * scale + minTextSize);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float y = (float) (viewHeight / 2.0 + sign * ratio);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(data.get(selectedIndex + sign * offset), (float) (viewWidth / 2.0), baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The text sizes follow the height, so a 500 px view gets 100 and 50, and the item spacing
        // (2.8 × the smaller size) becomes 140.
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        // 根据指定的View的高度, 调整最大最小字体大小
        maxTextSize = viewHeight / 5.0f;
        minTextSize = maxTextSize / 2.0f;

        measured = true;
        invalidate();
    }

    //  滚动
    class ScrollTask extends TimerTask {
        /**
         * Only posts a message from the Timer thread, so all changes to scrollOffset happen in
         * scrollHandler.
         */
        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }

    /**
     *  绘制控件
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!measured) {
            return;
        }

        // 绘制显示的内容
        drawItems(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onTouchDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMove(event);
            break;
        case MotionEvent.ACTION_UP:
            onTouchUp(event);
            break;
        default:
            break;
        }

        // Consumes every event, including DOWN, so the view keeps receiving the MOVE and UP events
        // that follow.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // A new touch stops any running easing, and the finger takes over from the current offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        scrollOffset += (event.getY() - lastTouchY);

        // Crossing half a spacing rotates the list by one and subtracts a full spacing; with
        // spacing 140, offset 75 becomes −65, so the new centre item stays where it was drawn, 65
        // px above the middle.
        if (scrollOffset > (minTextSize * 2.8f) / 2.0f) {
            moveLastToFirst();
            scrollOffset -= minTextSize * 2.8f;

        } else if (scrollOffset < -(minTextSize * 2.8f) / 2.0f) {
            moveFirstToLast();
            scrollOffset += minTextSize * 2.8f;
        }

        lastTouchY = event.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }

        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }

        scrollTask = new ScrollTask(scrollHandler);
        // Starts at once and repeats every 10 ms; at 2 px per tick, that returns the item at about
        // 200 px per second.
        timer.schedule(scrollTask, 0, 10);
    }

    /**
     * 最下面一个元素数据换到最上方
     */
    private void moveLastToFirst() {
        if (data != null && data.size() > 0) {
            String last = data.get(data.size() - 1);
            data.remove(data.size() - 1);
            data.add(0, last);
        }
    }

    /**
     * 最上面一个元素数据换到最下方
     */
    private void moveFirstToLast() {
        if (data != null && data.size() > 0) {
            String first = data.get(0);
            data.remove(0);
            data.add(first);
        }
    }

    private void notifySelected() {
        // An empty list has no item to report.
        if (listener != null && !data.isEmpty()) {
            listener.onSelect(positionMap.get(data.get(selectedIndex)));
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 设置列表内容
     */
    public void setData(List<String> datas) {
        // Copies the list, so rotations never touch the caller's list.
        this.data = new ArrayList<String>(datas);
        positionMap.clear();
        for (int i=0;i<datas.size();i++){
            positionMap.put(datas.get(i), i);
        }
        // Starts in the middle: 5 items select index 2, and 4 items also select index 2.
        selectedIndex = datas.size() / 2;
        invalidate();
    }

    /**
     * 设置选中
     */
    public void setSelected(int defIndex) {
        // Does not redraw; the index refers to the current, possibly rotated, data.
        selectedIndex = defIndex;
    }

    public List<String> getData() {
        // Returns the live list, in its current rotated order.
        return data;
    }

    /**
     * 获取选中项在原列表中的位置
     */
    public int getSelected() {
        // Maps the centred string back to its index in the list given to setData.
        return positionMap.get(data.get(selectedIndex));
    }
}
