/*
 * Acts as the paper a label is drawn on. It tiles a background bitmap along the feed direction and
 * lets the user drag the paper inside its parent when it overflows. It keeps the paper centred
 * after layout, scale or layout-param changes, and in continuous mode sizes itself to the farthest
 * child of the label it holds. Shared flags decide who positions it: editMode stops automatic
 * centring until setScaleX/Y or setLayoutParams clears it, centerLocked pins it, and pendingCenter
 * is consumed by the next onLayout. getBitmap renders the tiles plus children into a
 * rounded-corner bitmap for capture.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.util.common.DensityUtil;

/**
 * The first child is expected to be a LabelView: touch, setContinuity and setPaperDirection cast
 * getChildAt(0) to it.
 */
public class MImageView extends CardView {

    private static final String TAG = MImageView.class.getSimpleName();

    /**
     * Values of paperDirection: HORIZONTAL tiles and grows along the height, VERTICAL (the default
     * set in init) along the width.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private Paint paint;

    /**
     * Set to 10dp in pixels by init; used as the inset in scaleToFit and alignTop and subtracted
     * in the drag limits.
     */
    private int margin;

    /**
     * When true, resizeToContent sizes the paper to its content and scaleToFit does nothing.
     */
    private boolean continuity;
    /**
     * Extra space added after the farthest label child in resizeToContent; setPaddingEnd stores it
     * without resizing.
     */
    private float paddingEnd;

    private int paperDirection;

    /**
     * The tile drawn by drawTiles and getBitmap, built by setBitmap, setBackground or
     * setPaperDirection.
     */
    private Bitmap bitmap;

    /**
     * True after a touch-down or requestRecenter; while true setViewCenter does not move the view,
     * and resizeToContent may stop early.
     */
    private volatile boolean editMode;
    /**
     * Set by alignTop and cleared by gravityCenter. While set, setViewCenter does nothing.
     */
    private boolean centerLocked;
    /**
     * Set by requestRecenter and consumed once, after the next layout, by onLayout.
     */
    private boolean pendingCenter;

    /**
     * Corner radius in pixels (8dp) of the clip applied in getBitmap.
     */
    private int cornerRadius;

    /**
     * Raw screen position of the previous touch event, so each MOVE applies only the distance
     * since the last event.
     */
    private float lastTouchX;
    private float lastTouchY;

    public MImageView(@NonNull Context context) {
        this(context, null);
    }

    public MImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    // Repeats the background bitmap along the paper's feed direction
    private void drawTiles(Canvas canvas) {
        if (bitmap != null){
            int tiles;
            if (paperDirection == HORIZONTAL){
                // Tile count rounds up so the last partial tile is drawn and clipped. Example:
                // height 250, tile height 100 gives 2 + 1 = 3 tiles at y 0, 100 and 200.
                tiles = getMeasuredHeight() / bitmap.getHeight();
                if (getMeasuredHeight() % bitmap.getHeight() > 0)
                    tiles += 1;
            } else {
                tiles = getMeasuredWidth() / bitmap.getWidth();
                if (getMeasuredWidth() % bitmap.getWidth() > 0)
                    tiles += 1;
            }
            for (int i = 0; i < tiles; i++) {
                float offsetX = 0, offsetY = 0;
                if (paperDirection == HORIZONTAL){
                    offsetY = bitmap.getHeight() * i;
                } else {
                    offsetX = bitmap.getWidth() * i;
                }

                canvas.drawBitmap(bitmap, offsetX, offsetY, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is in the view's own coordinates here.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        paint.setXfermode(null);

        drawTiles(canvas);

        canvas.restoreToCount(saveCount);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recentres after every layout unless editMode or centerLocked is set, then runs the
        // overflow placement requested by requestRecenter once the measured sizes are current.
        setViewCenter();

        if (pendingCenter) {
            centerOverflow();
            pendingCenter = false;
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super so the measured sizes of this pass are available; it may change the
        // layout params, which asks for another layout.
        resizeToContent();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a touch sets editMode so layout passes stop snapping the paper back
                // while it is dragged.
                editMode = true;
                ((LabelView) getChildAt(0)).clearSelection();
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are used because the view itself moves; view-relative ones would
                // shift with each setX. Example: last raw x 300, now 312 gives deltaX 12 and cx =
                // getX() + 12.
                float deltaX = event.getRawX() - lastTouchX;
                float deltaY = event.getRawY() - lastTouchY;
                int cx = (int) (getX() + deltaX);
                int cy = (int) (getY() + deltaY);
                // Each axis is checked on its own, so a diagonal drag can still slide along the
                // axis that stays in range.
                if (canDragHorizontal(cx)) {
                    setX(cx);
                }
                if (canDragVertical(cy)) {
                    setY(cy);
                }
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                break;
        }
        invalidate();
        // Every event is consumed so the later MOVE events keep arriving here.
        return true;
    }

    @Override
    public void setBackground(Drawable background) {
        // Renders the drawable at the current view size into a new tile, replacing any bitmap from
        // setBitmap. It needs a laid-out view, since Bitmap.createBitmap rejects a zero width or
        // height.
        if (background != null) {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            // A null background removes the tile, so drawTiles draws nothing.
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }
        invalidate();
    }

    private boolean canDragHorizontal(float cx) {

        // Scaling is about the centre, so the scaled left edge sits (width - width*scale)/2 inside
        // the unscaled one; the margin is subtracted. Example: width 1000, scale 0.8, margin 30
        // gives 70; with parent width 600 the overflow is 400, so cx -100 is allowed (|-170| <
        // 400) and cx -350 is not (|-420| > 400).
        float scaleOffset = (getWidth() - getWidth() * getScaleX()) / 2 - margin;

        float measuredWidth = ((ViewGroup) getParent()).getMeasuredWidth();
        float width = getWidth();

        if (width - measuredWidth > 0 && cx <= -scaleOffset && (width - measuredWidth) > Math.abs(cx - scaleOffset))
            return true;

        return false;
    }

    private boolean canDragVertical(float cy) {

        // Same rule as canDragHorizontal on the height and scaleY; the view can only be dragged
        // when it is taller than its parent.
        float scaleOffset = (getHeight() - getHeight() * getScaleY()) / 2 - margin;

        float measuredHeight = ((ViewGroup) getParent()).getMeasuredHeight();
        float height = getHeight();
        if (height - measuredHeight > 0 && cy <= -scaleOffset && (height - measuredHeight) > Math.abs(cy - scaleOffset))
            return true;

        return false;
    }

    // Shifts the view so that its scaled edge lines up when it overflows the parent
    private void centerOverflow() {
        ViewGroup parent = (ViewGroup) getParent();

        if (parent != null) {
            if (paperDirection == HORIZONTAL) {
                // Acts only along the feed axis and only when the scaled size exceeds the parent.
                // Example: height 2000, scale 0.5 gives y -500, and the scaled top sits at -500 +
                // 500 = 0, the parent's top.
                if (parent.getMeasuredHeight() < getMeasuredHeight() * getScaleY()) {
                    setY(getScaleY() == 1 ? 0 : ((getMeasuredHeight() * getScaleY() - getMeasuredHeight()) / 2));
                }
            } else {
                if (parent.getMeasuredWidth() < getMeasuredWidth() * getScaleX()) {
                    setX(getScaleX() == 1 ? 0 : ((getMeasuredWidth() * getScaleX() - getMeasuredWidth()) / 2));
                }
            }
        }
    }

    private void init() {
        paperDirection = VERTICAL;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        cornerRadius = (int) DensityUtil.dpToPx(getContext(), 8);
        margin = (int) DensityUtil.dpToPx(getContext(), 10);
    }

    // In continuous mode, grows or shrinks the paper to fit the label's content
    private synchronized void resizeToContent() {
        // Does nothing unless continuity is set.
        if (continuity) {
            int size = 0;
            ViewGroup label = (ViewGroup) getChildAt(0);
            if (getChildCount() > 0) {

                // The size is the farthest child end along the feed axis, with negative positions
                // counted as 0. Example: children at y 20 height 100 and y -10 height 50 with
                // paddingEnd 16 give ends 136 and 66, so size is 136.
                if (paperDirection == HORIZONTAL) {
                    for (int i = 0; i < label.getChildCount(); i++) {
                        View child = label.getChildAt(i);
                        float offset = child.getY() > 0 ? child.getY() : 0;
                        int end = (int) (offset + child.getMeasuredHeight() + paddingEnd);
                        if (end > size)
                            size = end;
                    }
                } else {
                    for (int i = 0; i < label.getChildCount(); i++) {
                        View child = label.getChildAt(i);
                        float offset = child.getX() > 0 ? child.getX() : 0;
                        int end = (int) (offset + child.getMeasuredWidth() + paddingEnd);
                        if (end > size)
                            size = end;
                    }
                }
            } else
                size = (int) DensityUtil.dpToPx(getContext(), 160);

            ViewGroup parent = (ViewGroup) getParent();

            int measuredDimension;

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            boolean needExpand = false;

            int dimension = size;

            if (paperDirection == HORIZONTAL) {

                if (dimension < getMinimumHeight())
                    dimension = getMinimumHeight();

                // True whenever the new size differs from the measured one, or when the offset
                // exceeds the overflow.
                if (dimension < getMeasuredHeight() || dimension > getMeasuredHeight() || Math.abs(getY()) > getMeasuredHeight() - parent.getMeasuredHeight()) {
                    layoutParams.height = dimension;
                    needExpand = true;
                }

                measuredDimension = getMeasuredHeight();

            } else {

                if (dimension < getMinimumWidth())
                    dimension = getMinimumWidth();

                if (dimension < getMeasuredWidth() || dimension > getMeasuredWidth() || Math.abs(getX()) > getMeasuredWidth() - parent.getMeasuredWidth()) {
                    layoutParams.width = dimension;
                    needExpand = true;
                }

                measuredDimension = getMeasuredWidth();
            }

            if (needExpand)
                super.setLayoutParams(layoutParams);

            // Centring offsets, worked out from the size measured before the new layout params
            // apply.
            float left = (parent.getMeasuredWidth() - getMeasuredWidth()) / 2;
            float top = (parent.getMeasuredHeight() - getMeasuredHeight()) / 2;

            // An empty label simply centres the paper.
            if (label.getChildCount() == 0) {
                setX(left);
                setY(top);
            }

            // While the user is editing and the size already matches, stop so the dragged position
            // is kept.
            if (editMode && measuredDimension == dimension)
                return;

            if (needExpand || parent.getMeasuredWidth() > dimension || parent.getMeasuredHeight()> dimension) {

                int measuredWidth = parent.getMeasuredWidth();
                int measuredHeight = parent.getMeasuredHeight();

                // The scaled paper fits the parent along its feed axis, so it is centred on the
                // new size; the horizontal case returns before setY(top) below.
                if (paperDirection == VERTICAL && measuredWidth > dimension * getScaleX()
                        || paperDirection == HORIZONTAL && measuredHeight > dimension * getScaleY()) {

                    if (paperDirection == HORIZONTAL) {
                        setX(left);
                        setY((parent.getMeasuredHeight() - dimension) / 2);
                        return;
                    }
                    setX((parent.getMeasuredWidth() - dimension) / 2);

                } else {

                    if (paperDirection == HORIZONTAL) {
                        if (getMeasuredHeight() >= measuredHeight) {
                            // When the paper overflows, the offset lines its far end up with the
                            // parent's far edge. Example: width 2000, scale 0.5, parent 800 gives
                            // scaleOffset 500 and outOfBounds 200, so left is -700; the scaled
                            // paper spans -200 to 800.
                            float scaleOffset = (getMeasuredHeight() - getMeasuredHeight() * getScaleX()) / 2;
                            float outOfBounds = getMeasuredHeight() * getScaleY() - measuredHeight;
                            if (outOfBounds < 0)
                                outOfBounds = 0;
                            top = -(scaleOffset + outOfBounds);
                        }
                    } else {
                        if (dimension >= measuredWidth) {
                            float scaleOffset = (dimension - dimension * getScaleX()) / 2;
                            float outOfBounds = dimension * getScaleX() - measuredWidth;
                            if (outOfBounds < 0)
                                outOfBounds = 0;
                            left = -(scaleOffset + outOfBounds);
                        }
                    }

                    setX(left);
                }

                // a pinned position keeps its vertical offset
                if (paperDirection != HORIZONTAL && centerLocked)
                    return;

                setY(top);
            }
        }
    }

    public void prepareForCapture() {
        final int N = getChildCount();
        // Turns drawing caches off and makes every child background transparent so the tiles drawn
        // first show through; the transparent backgrounds stay after the capture.
        setDrawingCacheEnabled(false);
        buildDrawingCache();
        for (int i = 0; i < N; i++) {
            View v = getChildAt(i);
            v.setDrawingCacheEnabled(false);
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public Bitmap getBitmap() {

        prepareForCapture();

        // Captures at the unscaled size, clipped to the card's rounded corners.
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        // API 28 and later use the single-argument clipPath, which intersects in the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            canvas.clipPath(path);
        else
            canvas.clipPath(path, Region.Op.INTERSECT);

        // Tiles go first and children are drawn over them with dispatchDraw; the card's own
        // background is not drawn.
        drawTiles(canvas);


        dispatchDraw(canvas);


        return result;
    }

    public int getPaperDirection() {
        return paperDirection;
    }

    public boolean isContinuity() {
        return continuity;
    }

    public void setBitmapContinuous(Bitmap bitmap, boolean continuity) {
        // Only the field is set; unlike setContinuity, the label is not told.
        this.continuity = continuity;
        setBitmap(bitmap);
    }

    public void alignTop() {
        // Skipped for continuous horizontal paper, whose vertical position resizeToContent
        // controls. Otherwise the unscaled top is put at the margin and pinned there.
        if (!continuity || paperDirection != HORIZONTAL) {

            centerLocked = true;
            setY(margin);

        }
    }

    public void requestRecenter() {
        // editMode stops the recentring in the next onLayout, so the placement from centerOverflow
        // is what applies.
        editMode = true;
        pendingCenter = true;
    }

    // Scales the view down so that it fits inside the parent with a margin on each side
    public void scaleToFit() {
        // Only shrinks, and never continuous paper. Example: parent width 1080, margin 30, view
        // width 1500 gives scale 1020 / 1500 = 0.68; the setScaleX/Y overrides then recentre.
        if (!continuity) {

            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null)
                return;

            float scale;
            if (paperDirection == HORIZONTAL) {
                if (parent.getMeasuredHeight() - margin * 2 >= getMeasuredHeight())
                    return;
                scale = (float) (parent.getMeasuredHeight() - margin * 2) / getMeasuredHeight();
            } else {
                if (parent.getMeasuredWidth() - margin * 2 >= getMeasuredWidth())
                    return;
                scale = (float) (parent.getMeasuredWidth() - margin * 2) / getMeasuredWidth();
            }


            setScaleX(scale);
            setScaleY(scale);
        }
    }

    public void setContinuity(boolean continuity) {
        // Also passed on to the LabelView child.
        this.continuity = continuity;

        ((LabelView) getChildAt(0)).setContinuity(continuity);
    }

    public void setPaperDirection(int paperDirection) {

        // No-op when the direction is unchanged. The tile turns 90 degrees for HORIZONTAL and 270
        // for VERTICAL, so a round trip restores its orientation.
        if (this.paperDirection == paperDirection)
            return;

        Matrix matrix;

        if (bitmap != null) {
            matrix = new Matrix();

            if (paperDirection == HORIZONTAL) {
                matrix.postRotate(90);
            } else {
                matrix.postRotate(270);
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        // width and height swap when the paper turns
        int width = getMeasuredHeight();
        int height = getMeasuredWidth();

        // The direction is stored before the label is told and before the overridden
        // setLayoutParams recentres the view with the swapped sizes.
        this.paperDirection = paperDirection;

        ((LabelView) getChildAt(0)).setPaperDirection(paperDirection);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;

        setLayoutParams(layoutParams);
    }

    public void setBitmap(Bitmap bitmap) {

        Matrix matrix;

        if (bitmap != null) {
            matrix = new Matrix();
            if (paperDirection == HORIZONTAL) {
                // HORIZONTAL scales the bitmap height to the view width and then rotates it to run
                // across the width. Example: width 600 and a 400x300 bitmap give scale 2, 800x600,
                // and after rotation tiles 600 wide and 800 tall. Before layout the scale is 0 and
                // falls back to 1.
                float scale = (float) getWidth() / bitmap.getHeight();
                if (scale == 0)
                    scale = 1;
                matrix.setScale(scale, scale);
                matrix.postRotate(90);
            }
            else{
                // VERTICAL scales the bitmap height to the measured height, so tiles repeat across
                // the width. A null bitmap leaves the current tile in place.
                float scale = (float) getMeasuredHeight() / bitmap.getHeight();
                if (scale == 0)
                    scale = 1;
                matrix.setScale(scale, scale);
            }
            this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        invalidate();
    }



    @Override
    public void setScaleX(float scaleX) {
        super.setScaleX(scaleX);

        // Recentres before clearing editMode, so a scale during a drag does not move the view now,
        // but the next layout pass will.
        setViewCenter();

        setEditMode(false);

    }

    @Override
    public void setScaleY(float scaleY) {
        super.setScaleY(scaleY);

        setViewCenter();

        setEditMode(false);
    }

    public void setViewCenter() {
        if (centerLocked)
            return;

        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null)
            return;
        // Uses the unscaled size; since scaling is about the centre, this also centres the scaled
        // view. Example: parent 1080, view 1500 gives x -210.
        float jumpX = (parent.getMeasuredWidth() - getMeasuredWidth()) / 2;
        float jumpY = (parent.getMeasuredHeight() - getMeasuredHeight()) / 2;

        if (!editMode) {
            Log.e(TAG, "setViewCenter()");
            setX(jumpX);
            setY(jumpY);
        }
    }



    public void gravityCenter() {
        Log.e(TAG, "gravityCenter()");
        // Unpins the view; continuous horizontal paper is left where resizeToContent put it.
        centerLocked = false;

        if (continuity && paperDirection == HORIZONTAL)
            return;

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // x is centred only when the scaled width fits the parent, while y is always centred;
            // editMode is not consulted.
            if (parent.getMeasuredWidth() > getMeasuredWidth() * getScaleX())
                setX((parent.getMeasuredWidth() - getMeasuredWidth()) / 2);
            setY((parent.getMeasuredHeight() - getMeasuredHeight()) / 2);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(minHeight);

        // Reruns the sizing so the new floor applies at once.
        resizeToContent();
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(minWidth);

        resizeToContent();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Any layout change from outside ends edit mode and recentres the view.
        editMode = false;


        setViewCenter();
    }

    public void setPaddingEnd(int paddingEnd) {
        this.paddingEnd = paddingEnd;
    }

}
