/*
 * Shows a full-screen coaching overlay: a dimmed layer with a cut-out around one target view, a
 * green arrow, a rounded box holding message and tip text, and optionally a scaled picture with a
 * caption. showNext pops steps from guideStack, moves this view into the step's container and asks
 * the step to compute its geometry, waiting for a global-layout pass when the target is not yet
 * measured, then redraws. onDraw only reads the fields the step computed, and taps move to the
 * next step or dismiss the overlay. Steps read screen size, paints and spacing from their
 * enclosing view.
 */
package cc.fenlabex.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import app.util.common.DensityUtil;

import java.util.Stack;

public class GuideView extends View {
    /**
     * There is one shared overlay per process. It is built on the application context, so the
     * context passed to later getInstance calls is ignored.
     */
    private static GuideView instance = null;
    private static Object lock = new Object();
    private Context context;


    // 遮罩层相关
    private Paint highlightPaint, maskPaint;

    // 箭头与描述文字相关
    private Paint arrowPaint;
    private TextPaint textPaint;

    /**
     * These come from the real display metrics, so system bars are included; the mask rectangle
     * and all step geometry are laid out against these pixel sizes.
     */
    private int screenWidth, screenHeight;


    // 布局相关
    private float margin, padding;

    /**
     * Notified on a tap over a step that has no click listener, before the overlay advances or
     * dismisses.
     */
    private FinishListener finishListener;

    private GuideStep currentGuide;
    /**
     * A stack, so the last step pushed is the first one shown.
     */
    private Stack<GuideStep> guideStack = new Stack<>();


    /**
     * Once set, hasNext reports false, so showNext only dismisses again; nothing in this class
     * clears it.
     */
    private boolean dismissed;


    public GuideView(Context context) {
        super(context);
        this.context = context;
        // padding (10) is the minimum inset from screen edges and the extra circle radius; margin
        // (30) equals the arrow height, so a box placed margin away from the apex meets the
        // arrow's base.
        margin = 30;
        padding = 10;
        initScreenSize();
        initHighlightPaint();
        initMaskPaint();
        initArrowPaint();
        initTextPaint();
        // Draws in software so the saveLayer and SRC_OUT compositing in onDraw run on a CPU
        // bitmap.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the ink bounds of the glyphs, which can be narrower than their advance width;
     * computeLayout adds 20px to this before wrapping the tip.
     */
    private Point measureText(Paint p, String text) {
        Rect r = new Rect();
        p.getTextBounds(text, 0, text.length(), r);
        return new Point(r.width(), r.height());
    }



    /**
     * Later calls return the existing instance whatever context they pass.
     */
    public static GuideView getInstance(Context context) {
        if (instance == null)
            synchronized (lock) {
                instance = new GuideView(context.getApplicationContext());
            }
        return instance;
    }


    /**
     * The box is the message width plus 40, so shifting 20px in from its corner leaves 20px of
     * padding on the left, on the right and at the top.
     */
    private void drawText(Canvas canvas){
        canvas.save();
        canvas.translate(currentGuide.tipX + 10 + 10, currentGuide.tipY + 10 + 10);
        if (currentGuide.messageLayout != null) {
            currentGuide.messageLayout.draw(canvas);
        }
        if (currentGuide.tipLayout != null) {
            // Offsets add to the translate above, so the 20px terms cancel. The tip ends flush
            // with the box's bottom-right corner at (tipX + textWidth - tipW, tipY + totalHeight -
            // tipH), with or without a message.
            canvas.translate(currentGuide.textWidth - currentGuide.tipLayout.getWidth() - 10 - 10, currentGuide.totalHeight - currentGuide.tipLayout.getHeight() - 10 - 10);
            currentGuide.tipLayout.draw(canvas);
        }
        canvas.restore();
        // The caption is drawn after restore at x = 30, which matches the 30px side margin left by
        // its width of screenWidth - 60. Its translate stays on the canvas, so anything drawn
        // after it in onDraw would be shifted too.
        if (currentGuide.descLayout != null) {
            canvas.translate(30, currentGuide.descY);
            currentGuide.descLayout.draw(canvas);
        }
    }


    /**
     * Black at alpha 225 of 255. It fills the background and is also the layer paint in onDraw, so
     * its SRC_OUT mode governs how the layer is composited back.
     */
    private void initMaskPaint() {
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskPaint.setAlpha(225);
    }

    private void initTextPaint() {
        textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setTextSize(DensityUtil.sp2px(getContext(), 14.0F));
    }

    /**
     * One green paint fills both the arrow and the tip box so they read as a single shape.
     */
    private void initArrowPaint() {
        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#77c24d"));
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
    }

    /**
     * The triangle is 40px wide and 30px tall with its apex at (arrowX, arrowY). With the tip
     * above, the base is 30px above the apex, and tipY = arrowY - totalHeight - 30 puts the box's
     * bottom on that base; otherwise the base is 30px below the apex and the box's top starts
     * there.
     */
    private void drawArrow(Canvas canvas) {
        Path p = new Path();
        if (currentGuide.tipAbove) {
            p.moveTo(currentGuide.arrowX, currentGuide.arrowY);
            p.lineTo(currentGuide.arrowX - 20, currentGuide.arrowY - 30);
            p.lineTo(currentGuide.arrowX + 20, currentGuide.arrowY - 30);
            p.close();
            canvas.drawPath(p, arrowPaint);
            canvas.drawRoundRect(currentGuide.tipX, currentGuide.tipY, currentGuide.tipX + currentGuide.textWidth, currentGuide.tipY + currentGuide.totalHeight, 10, 10, arrowPaint);
        } else {
            p.moveTo(currentGuide.arrowX, currentGuide.arrowY);
            p.lineTo(currentGuide.arrowX - 20, currentGuide.arrowY + 30);
            p.lineTo(currentGuide.arrowX + 20, currentGuide.arrowY + 30);
            p.close();
            canvas.drawPath(p, arrowPaint);
            canvas.drawRoundRect(currentGuide.tipX, currentGuide.tipY, currentGuide.tipX + currentGuide.textWidth, currentGuide.tipY + currentGuide.totalHeight, 10, 10, arrowPaint);
        }
    }

    /**
     * Screen size comes from the window service of any context, the shared instance's
     * application context included.
     */
    private void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    private void initHighlightPaint() {
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.BLUE);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setAlpha(255);
    }


    /**
     * Clears the pending steps and detaches from the current container; hasNext stays false
     * afterwards.
     */
    public void dismiss() {
        Log.e("GuideView", "dismiss()");
        dismissed = true;
        guideStack.clear();
        if (currentGuide != null && currentGuide.container != null)
            currentGuide.container.removeView(this);
        currentGuide = null;
        context = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentGuide == null)
            return;
        if (maskPaint == null) {
            return;
        }

        // Draws the mask into an offscreen layer, so the cut-out below removes black from that
        // layer only and not from the views underneath.
        int count = canvas.saveLayer(0, 0, screenWidth, screenHeight, maskPaint, Canvas.ALL_SAVE_FLAG);

        Log.e("GuideView", "width - " + screenWidth + "\theight - " + screenHeight);
        // Draw background
        canvas.drawRect(0, 0, screenWidth, screenHeight, maskPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OUT keeps the source only where the destination is clear. The white shape drawn over
        // the black fill therefore replaces most of it, leaving a nearly clear hole over the
        // target.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.WHITE);
        if (currentGuide.shape == HighlightShape.Circular) {
            // The circle is centred on the target, with a radius of half its width plus padding: a
            // 100px-wide target gets a 60px radius.
            canvas.drawCircle(currentGuide.targetBounds.left + (currentGuide.targetBounds.right - currentGuide.targetBounds.left) / 2, currentGuide.targetBounds.top + (currentGuide.targetBounds.bottom - currentGuide.targetBounds.top) / 2, (currentGuide.targetBounds.right - currentGuide.targetBounds.left) / 2 + padding, paint);
        } else {
            if (currentGuide.targetBounds != null)
                canvas.drawRoundRect(currentGuide.targetBounds.left, currentGuide.targetBounds.top, currentGuide.targetBounds.right, currentGuide.targetBounds.bottom, 10, 10, paint);
        }
        paint.setXfermode(null);
        // Image, arrow and text are drawn after the layer is restored, so they sit above the mask
        // at full strength. paint has had its xfermode cleared, so the image blends normally.
        canvas.restoreToCount(count);

        if (currentGuide.image != null)
            canvas.drawBitmap(currentGuide.image, currentGuide.bitmapBounds.left, currentGuide.bitmapBounds.top, paint);
        drawArrow(canvas);
        drawText(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only ACTION_DOWN acts. If the step has a click listener, a press inside the target fires it
     * with a null view and keeps this step; targetBounds and the raw coordinates are both in
     * screen space. A press outside the target fires the listener and dismisses only on the last
     * step, and is otherwise swallowed. If the step has no listener, finishListener is notified
     * and the overlay advances or dismisses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (currentGuide != null) {
                if (currentGuide.clickListener != null) {
                    if (currentGuide.targetBounds.contains(motionEvent.getRawX(), motionEvent.getRawY())) {
                        currentGuide.clickListener.onClick(null);
                        // Returning false on ACTION_DOWN means this view receives no further
                        // events from that gesture.
                        return false;
                    } else if (guideStack.size() <= 0) {
                        currentGuide.clickListener.onClick(null);
                        dismiss();
                        return false;
                    }
                } else {
                    if (finishListener != null)
                        finishListener.onFinish();
                    if (guideStack.size() > 0) {
                        showNext();
                    } else {
                        dismiss();
                    }
                }
            } else {
                if (guideStack.size() > 0) {
                    showNext();
                } else {
                    dismiss();
                }
            }
        }
        return true;
    }

    public void setFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }


    /**
     * Hides the view without touching the steps; isHidden reads this state back.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public boolean hasNext() {
        return !dismissed && guideStack.size() > 0;
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }

    public void showNext() {
        // The previous step's container must drop this view first, since a view can have only one
        // parent and addView would otherwise throw.
        if (currentGuide != null) {
            currentGuide.context = null;
            currentGuide.container.removeView(this);
            currentGuide.container = null;
        }
        if (hasNext()) {
            currentGuide = guideStack.pop();
            Log.e("GuideView", "message - " + currentGuide.messageText);
            Log.i("GuideView", "size - " + guideStack.size());
            // Layout parameters are reset before each add so the overlay fills the new container.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            currentGuide.container.addView(this);
            // The step computes its geometry now or after its target's next layout, and
            // postInvalidate then schedules a redraw with that geometry.
            currentGuide.prepare(new FinishListener() {

                @Override
                public void onFinish() {
                    postInvalidate();
                }
            });
        } else {
            dismiss();
        }
    }

    /**
     * Holds one guide step: its target and container, its texts and image, and the geometry that
     * computeLayout writes for onDraw, drawArrow and drawText to read.
     */
    private class GuideStep {
        GuideView owner = GuideView.this;
        private Context context;

        private View targetView;
        private View parentView;
        private View.OnClickListener clickListener;
        private ViewGroup container;

        // 遮罩层相关
        private RectF targetBounds = new RectF();
        /**
         * When this is true and parentView is set, the highlight uses the target's screen position
         * shifted by parentView's x and y, sized to parentView.
         */
        private boolean inParent;
        /**
         * computeLayout replaces this with a scaled copy when scaling applies, so a repeated
         * layout starts from the already fitted bitmap.
         */
        private Bitmap image;
        private HighlightShape shape;

        // 箭头与描述文字相关
        private float arrowX, arrowY;
        private float tipX, tipY;
        private float descY;
        private StaticLayout messageLayout, tipLayout, descLayout;

        // 布局相关
        private int textWidth, totalHeight;
        private boolean tipAbove;
        private String messageText, tipText, descText;

        private RectF bitmapBounds = new RectF();

        /**
         * Must run only after the target is measured, since it reads measured sizes and the
         * on-screen location; prepare arranges that.
         */
        private void computeLayout(FinishListener listener) {
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            if (parentView != null) {
                if (inParent) {
                    targetBounds.set(location[0] + parentView.getX(), location[1] + parentView.getY(), location[0] + parentView.getX() + parentView.getMeasuredWidth(), location[1] + parentView.getY() + parentView.getMeasuredHeight());
                } else {
                    targetBounds.set(location[0], location[1], location[0] + targetView.getMeasuredWidth(), location[1] + targetView.getMeasuredHeight());
                }
            } else {
                targetBounds.set(location[0], location[1], location[0] + targetView.getMeasuredWidth(), location[1] + targetView.getMeasuredHeight());
            }

            // Without a message, the box defaults to half the screen width.
            int textWidth = owner.screenWidth / 2;

            int messageTextHeight = 0, tipTextHeight = 0, messageTextWidth = 0, tipTextWidth = 0;

            if (messageText != null && !messageText.isEmpty()) {
                messageLayout = new StaticLayout(messageText, owner.textPaint, owner.screenWidth / 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                messageTextWidth = messageLayout.getWidth();
                messageTextHeight = messageLayout.getHeight();
                // getWidth returns the wrap width passed in, so on a 1080px screen the box is 540
                // + 40 = 580px. The extra 40 in height gives 20px above and below the message.
                textWidth = messageTextWidth + 10 + 10 + 10 + 10;
                messageTextHeight += 10 + 10 + 10 + 10;
            }

            if (tipText != null && !tipText.isEmpty()) {
                tipTextWidth = owner.measureText(owner.textPaint, tipText).x;
                // The tip wraps at its ink width plus 20px.
                tipTextWidth += 10 + 10;
                tipLayout = new StaticLayout(tipText, owner.textPaint, tipTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                tipTextHeight = tipLayout.getHeight();
            }
            this.textWidth = textWidth;
            // totalHeight is the padded message height plus the tip height; the tip sits in the
            // box's bottom-right corner.
            this.totalHeight = messageTextHeight + tipTextHeight;

            // 确定箭头x坐标
            arrowX = targetBounds.left + (targetBounds.right - targetBounds.left) / 2;

            // Keeps the 40px-wide triangle on screen: for a target centred at x = 5, 5 - 20 < 10,
            // so arrowX becomes 30.
            if (arrowX + 20 > owner.screenWidth) {
                arrowX = owner.screenWidth - owner.padding - 20;
            } else if (arrowX - 20 < owner.padding) {
                arrowX = owner.padding + 20;
            }

            tipX = targetBounds.left + (targetBounds.right - targetBounds.left) / 2 - this.textWidth / 2;

            // Clamps the box to the screen. On a 1080px screen with a 580px box and the target
            // centred at 900, tipX = 610 overflows, so it becomes 1080 - 580 - 10 = 490.
            if (tipX + this.textWidth > owner.screenWidth) {
                tipX = owner.screenWidth - this.textWidth - owner.padding;
            } else if (targetBounds.left + (targetBounds.right - targetBounds.left) / 2 - this.textWidth / 2 < owner.padding) {
                tipX = owner.padding;
            }
            // The left side equals targetBounds.bottom. If the box would not fit below the target,
            // the arrow and box go above it; for example, a bottom of 1900 plus a height of 200 on
            // a 2000px screen.
            if (targetBounds.top + (targetBounds.bottom - (targetBounds.top)) + this.totalHeight > owner.screenHeight) {
                arrowY = targetBounds.top - owner.padding;
                tipY = arrowY - this.totalHeight - owner.margin;
                tipAbove = true;
            } else if (targetBounds.top < owner.padding) {
                arrowY = owner.padding;
                tipY = arrowY + owner.margin;
            } else {
                // A circle reaches padding beyond half the target's width, so its arrow starts
                // that much lower.
                arrowY = (shape == HighlightShape.Circular) ? targetBounds.top + (targetBounds.bottom - targetBounds.top) + owner.padding : targetBounds.top + (targetBounds.bottom - targetBounds.top);
                tipY = arrowY + 30;
            }

            if (image != null) {
                Matrix m = null;
                float scale = 0.0f;
                // Height is checked first and only one scale applies. On a 2000px screen, a
                // 1250px-tall image scales by 1000 / 1250 = 0.8; otherwise, an image wider than
                // screenWidth - 60 is fitted to that width.
                if (image.getHeight() > owner.screenHeight / 2) {
                    scale = (float) (owner.screenHeight / 2) / (float) image.getHeight();
                    if (scale == 0.0f) {
                        scale = 1.0f;
                    }
                    m = new Matrix();
                    m.setScale(scale, scale);
                } else if (image.getWidth() > owner.screenWidth - 30 * 2) {
                    scale = (float) (owner.screenWidth - 30 * 2) / (float) image.getWidth();
                    if (scale == 0.0f) {
                        scale = 1.0f;
                    }
                    m = new Matrix();
                    m.setScale(scale, scale);
                }

                if (m != null) {
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
                }
                float bitmapLeft = (owner.screenWidth - image.getWidth()) / 2;
                // The image goes 30px away on whichever side of the target has more room, then
                // moves above the target if its bottom would pass mid-screen. With a target bottom
                // of 400 and an 800px image on a 2000px screen, 430 + 800 > 1000, so top =
                // targetTop - 830.
                float top = owner.screenHeight - targetBounds.bottom > targetBounds.top ? targetBounds.bottom + 30 : targetBounds.top - image.getHeight() - 30;
                top = top + image.getHeight() > owner.screenHeight / 2 ? targetBounds.top - image.getHeight() - 30 : top;
                // Moves the image clear of the tip box. When the box is above the target, the
                // image goes above the box; when the box is below and the image would cross the
                // arrow or box, it goes 30px below the box's bottom.
                if (tipAbove) {
                    if (tipY <= top && arrowY > top) {
                        top = tipY - image.getHeight() - 30;
                    } else if (tipY >= top && tipY < top + image.getHeight()) {
                        top = tipY - image.getHeight() - 30;
                    }
                } else {
                    if (arrowY <= top && (top <= tipY || top <= tipY + totalHeight)) {
                        top = tipY + totalHeight + 30;
                    } else if (arrowY >= top && arrowY < top + image.getHeight()) {
                        top = tipY + totalHeight + 30;
                    }
                }

                float right = bitmapLeft + image.getWidth();
                float bottom = top + image.getHeight();
                bitmapBounds.set(bitmapLeft, top, right, bottom);

                // The caption spans screenWidth - 60, centred, and sits 10px outside the image on
                // the side away from the target. It is laid out only when there is an image.
                if (descText != null && !descText.isEmpty()) {
                    descLayout = new StaticLayout(descText, owner.textPaint, owner.screenWidth - 30 * 2, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
                    if (top < targetBounds.top) {
                        descY = top - 10 - descLayout.getHeight();
                    } else {
                        descY = bottom + 10;
                    }
                }
            }
            // The listener runs only after every geometry field has been set.
            if (listener != null) {
                listener.onFinish();
            }
        }

        /**
         * A target with zero measured width is treated as not yet laid out. The listener removes
         * itself on the first global layout, so computeLayout runs once.
         */
        public void prepare(FinishListener listener) {
            if (targetView.getMeasuredWidth() == 0) {
                targetView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                targetView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                computeLayout(listener);
                            }
                        });
            } else {
                computeLayout(listener);
            }

        }

    }

    /**
     * Only Circular is handled separately; the other two draw as a rounded rectangle with 10px
     * corners and use the non-circular arrow offset.
     */
    public enum HighlightShape {

        Circular(0), Rectangle(1), RoundedRectangle(2);
        HighlightShape(int value) {
        }
    }

    /**
     * Serves both as the caller's tap notification and as prepare's completion callback.
     */
    public interface FinishListener {
        void onFinish();
    }
}
