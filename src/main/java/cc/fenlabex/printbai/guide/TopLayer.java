/*
 * Supplies a text tip built from layer_top to a GuideLayer consumer. Anchor, alignment and message
 * come from the constructor. The offsets are not fields but constants inside their getters, X -20
 * and Y -10; among these guide layers this is the only negative Y.
 */
package cc.fenlabex.printbai.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.fenlabex.printbai.R;

public class TopLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    private int alignment = 32;
    private String message;

    public TopLayer(String message, int anchor, int alignment) {
        this.message = message;
        this.anchor = anchor;
        this.alignment = alignment;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public int getOffsetX() {
        return -20;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Every call inflates a new view with no parent.
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_top, null);
        TextView tvMessage = rTips.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        return rTips;
    }

    @Override
    public int getOffsetY() {
        return -10;
    }

    @Override
    public int getAlignment() {
        return alignment;
    }
}
