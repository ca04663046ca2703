/*
 * An ImageView that loads an image URL into itself with Glide, using fit-centre scaling and
 * Glide's automatic disk cache strategy, after replacing one fixed numeric host in the URL with a
 * named host.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

@SuppressLint("AppCompatCustomView")
public class SNImageView extends ImageView {

    public SNImageView(Context context) {
        super(context);
    }

    public SNImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SNImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadUrl(String url) {
        // String.replace rewrites every occurrence of the numeric host anywhere in the URL, and a
        // null url throws before Glide is reached.
        Glide.with(getContext())
                .load(url.replace("203.0.113.10", "www.label-host.example"))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).fitCenter().into(this);
    }


}
