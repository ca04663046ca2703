package cc.fenlabex.library.widget.guide;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One view of a guide, placed by {@link MaskView.LayoutParams} beside the hole.
 */
public interface GuideLayer {
    /**
     * Where the view sits against the hole: 1 left, 2 above, 3 right, 4 below, 5 inside.
     */
    int getAnchor();

    View getView(LayoutInflater inflater);

    /**
     * Offsets in dp.
     */
    int getOffsetX();

    int getOffsetY();

    /**
     * How the view lines up with the hole's edge: 16 start, 32 center, 48 end.
     */
    int getAlignment();
}
