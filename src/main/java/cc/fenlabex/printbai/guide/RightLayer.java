/*
 * Supplies a text tip built from layer_right to a GuideLayer consumer, with the message written
 * into tv_message. Only the constructor writes the fields, and it sets just two of them, so every
 * getter returns the same value for the whole life of the instance.
 */
package cc.fenlabex.printbai.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.fenlabex.printbai.R;

/**
 * Text guide layer whose anchor and offsets always keep their defaults (4, -20, 10). Only the
 * message and alignment come from the caller.
 */
public class RightLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    /**
     * The constructor always overwrites this default, so 32 is never returned.
     */
    private int alignment = 32;
    private int offsetX = -20;
    private int offsetY = 10;
    private String message;

    public RightLayer(String message, int alignment) {
        this.message = message;
        this.alignment = alignment;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_right, null);
        TextView tvMessage = rTips.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        return rTips;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public int getAlignment() {
        return alignment;
    }
}
