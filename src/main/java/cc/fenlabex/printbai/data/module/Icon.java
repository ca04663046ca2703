package cc.fenlabex.printbai.data.module;

import android.graphics.Bitmap;

/**
 * A logo in the picker: its decoded bitmap and the asset path it came from, e.g. "logo/03/a.png".
 */
public class Icon {

    private Bitmap bitmap;
    private String path;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
