/*
 * Supplies a tip that pairs a title with a picture: getView inflates layer_paper, writes the
 * message to tv_title and puts the bitmap in iv_paper. Anchor and alignment come from the
 * constructor. offsetX stays at -20, and offsetY starts at 10 and can be changed through
 * setOffsetY.
 */
package cc.fenlabex.printbai.guide;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.fenlabex.printbai.R;

public class PaperLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    private int alignment = 32;
    private int offsetX = -20;
    private int offsetY = 10;
    private String message;
    private Bitmap image;

    public PaperLayer(String message, Bitmap image, int anchor, int alignment) {
        this.message = message;
        this.anchor = anchor;
        this.alignment = alignment;
        this.image = image;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_paper, null);
        ImageView imageView = rTips.findViewById(R.id.iv_paper);
        TextView tvMessage = rTips.findViewById(R.id.tv_title);
        tvMessage.setText(message);
        // A recycled bitmap is skipped as well as a null one, because drawing a recycled bitmap
        // throws. In either case the image already in the layout remains.
        if(image != null && !image.isRecycled())
            imageView.setImageBitmap(image);
        return rTips;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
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
