/*
 * Supplies one text tip to a GuideLayer consumer: getView builds the view, and the four getters
 * report how to place it. Only the message and alignment come from the constructor. There are no
 * setters, so the layer returns the same answers for its whole life and can be read any number of
 * times.
 */
package cc.fenlabex.printbai.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.fenlabex.printbai.R;

/**
 * Shares layer_left with LeftLayer but pins the offsets at X 0 and Y 10. The anchor stays 4.
 */
public class FixedLeftLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    /**
     * The constructor always replaces this default, so 32 is never returned.
     */
    private int alignment = 32;
    private String message;

    public FixedLeftLayer(String message, int alignment) {
        this.message = message;
        this.alignment = alignment;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Each call inflates a new view with no parent. The root of the layout must be a
        // LinearLayout, or the cast throws ClassCastException.
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_left, null);
        TextView tvMessage = rTips.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        return rTips;
    }

    @Override
    public int getOffsetY() {
        return 10;
    }

    @Override
    public int getOffsetX() {
        return 0;
    }

    @Override
    public int getAlignment() {
        return alignment;
    }
}
