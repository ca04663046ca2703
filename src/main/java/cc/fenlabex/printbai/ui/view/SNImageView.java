package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.u300700oOOo;
import com.bumptech.glide.u3007Ooo;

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

    /**
     * The host address in the URL is replaced with the host name before the image is loaded into
     * this view. A null url fails at replace.
     */
    public void loadUrl(String url) {
        ((u300700oOOo) ((u300700oOOo) u3007Ooo.〇o0〇o0(getContext())
                .O8〇oO8〇88(url.replace("203.0.113.10", "www.label-host.example"))
                .O8〇oO8〇88(com.bumptech.glide.load.o0o8u3007.u300700oOOo.〇O8)).〇o0〇o0()).O8〇oO8〇88(this);
    }


}
