/*
 * Supplies a text tip built from layer_left to a GuideLayer consumer, with the message shown in
 * tv_message. The constructor sets anchor and alignment once. offsetY stays at 10, while offsetX
 * starts at -20 and can be replaced through setOffsetX.
 */
package cc.fenlabex.printbai.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.fenlabex.printbai.R;

public class LeftLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    private int alignment = 32;
    private int offsetX = -20;
    private int offsetY = 10;
    private String message;

    public LeftLayer(String message, int anchor, int alignment) {
        this.message = message;
        this.anchor = anchor;
        this.alignment = alignment;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_left, null);
        TextView tvMessage = rTips.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        return rTips;
    }

    /**
     * Only later getOffsetX calls see the new value; nothing in this class reads it again.
     */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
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
