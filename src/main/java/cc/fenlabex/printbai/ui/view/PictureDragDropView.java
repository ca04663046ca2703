/*
 * A DragDropView that only stores picture settings through plain accessors: a source bitmap, a
 * reverse flag, a display type and a threshold; nothing in this class draws or applies them.
 */
package cc.fenlabex.printbai.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PictureDragDropView extends DragDropView {

    /**
     * Holds the same Bitmap object that was passed to the setter.
     */
    private Bitmap originalBitmap;
    private boolean reverse;
    /**
     * The int fields start at 0 and reverse starts false until their setters are called.
     */
    private int imageShowType;
    private int thresholdValue;

    public PictureDragDropView(Context context) {
        super(context);
    }

    public PictureDragDropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureDragDropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getImageShowType() {
        return imageShowType;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public int getThresholdValue() {
        return thresholdValue;
    }

    public void setImageShowType(int imageShowType) {
        this.imageShowType = imageShowType;
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setThresholdValue(int thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public boolean isReverse() {
        return reverse;
    }

}
