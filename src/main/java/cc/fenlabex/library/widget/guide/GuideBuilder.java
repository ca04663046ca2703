package cc.fenlabex.library.widget.guide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a first-run guide: a {@link MaskView} over the activity that dims everything but a hole
 * around the target and shows each {@link GuideLayer} beside it. A tap anywhere dismisses it.
 */
public class GuideBuilder {
    private View targetView;
    private Rect targetRect;
    private int alpha = 150;
    private int duration;
    private int radius;
    private int padding;
    private int holeShape;
    private int offset;
    private GuideListener listener;
    private final List<GuideLayer> layers = new ArrayList<>();

    public interface GuideListener {
        void onShown();

        void onDismiss();
    }

    public void setTarget(View view) {
        this.targetView = view;
    }

    /**
     * A hole given in window coordinates.
     */
    public void setTarget(Rect rect) {
        this.targetRect = rect;
    }

    /**
     * Mask opacity, 0..255.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Fade-in time in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Corner radius of the hole in px.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Space between the target and the hole's edge in px.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Hole shape: 1 a circle, 0 a rounded rectangle.
     */
    public void setHoleShape(int holeShape) {
        this.holeShape = holeShape;
    }

    /**
     * Extra distance in dp between the hole and every layer, away from the hole.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    public void addItem(GuideLayer layer) {
        layers.add(layer);
    }

    public Guide build() {
        if (targetView == null && targetRect == null) {
            throw new GuideException("no target view or rect");
        }
        return new Guide();
    }

    public class Guide {
        public void show(Activity activity) {
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            final MaskView mask = new MaskView(activity);
            mask.setMaskColor(Color.BLACK);
            mask.setBackgroundAlpha(alpha);
            mask.setCornerRadius(radius);
            mask.setPaddingAll(padding);
            mask.setHoleShape(holeShape);
            Rect hole = targetRect;
            if (targetView != null) {
                int[] location = new int[2];
                targetView.getLocationInWindow(location);
                hole = new Rect(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight());
            }
            mask.setHoleRect(hole);
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (GuideLayer layer : layers) {
                MaskView.LayoutParams lp = new MaskView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.anchor = layer.getAnchor();
                lp.alignment = layer.getAlignment();
                lp.offsetX = layer.getOffsetX() + (lp.anchor == 1 ? -offset : lp.anchor == 3 ? offset : 0);
                lp.offsetY = layer.getOffsetY() + (lp.anchor == 2 ? -offset : lp.anchor == 4 ? offset : 0);
                mask.addView(layer.getView(inflater), lp);
            }
            mask.setOnClickListener(v -> {
                decor.removeView(mask);
                if (listener != null) listener.onDismiss();
            });
            decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (duration > 0) {
                mask.setAlpha(0f);
                mask.animate().alpha(1f).setDuration(duration);
            }
            if (listener != null) listener.onShown();
        }
    }
}
