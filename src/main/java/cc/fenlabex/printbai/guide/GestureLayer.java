/*
 * Supplies an image-only tip to a GuideLayer consumer: getView inflates layer_gesture and shows
 * the bitmap in iv_image when one was given. The constructor sets anchor and alignment. offsetX
 * stays at -20, and offsetY starts at 10 but can be replaced through setOffsetY before the
 * consumer reads it.
 */
package cc.fenlabex.printbai.guide;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.fenlabex.printbai.R;

public class GestureLayer implements cc.fenlabex.library.widget.guide.GuideLayer {
    private int anchor = 4;
    private int alignment = 32;
    private int offsetX = -20;
    private int offsetY = 10;
    private Bitmap image;

    public GestureLayer(String message, Bitmap image, int anchor, int alignment) {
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
        LinearLayout rTips = (LinearLayout) inflater.inflate(R.layout.layer_gesture, null);
        ImageView imageView = rTips.findViewById(R.id.iv_image);
        // With a null bitmap, the image already in the layout stays in place.
        if(image != null)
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
