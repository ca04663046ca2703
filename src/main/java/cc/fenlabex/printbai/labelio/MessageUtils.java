/*
 * Shows short user messages. Plain calls make a new toast or snackbar each time, while SingleToast
 * keeps one shared Toast, so repeated calls reuse it with new text instead of queuing more toasts.
 */
package cc.fenlabex.printbai.labelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class MessageUtils {
    public static void showToast(Context context, String msg) {
        Toast.makeText(context.getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("WrongConstant")
    public static void showSnackbar(View v, String msg){
        Snackbar.make(v,msg, Snackbar.LENGTH_SHORT).show();
    }

    public static class SingleToast{
        /**
         * Built from the application context on first use, so it holds no Activity reference. It
         * is shared by every caller of show.
         */
        private static Toast cachedToast;

        @SuppressLint("ShowToast")
        public static void show(Context context, String msg) {
            if(cachedToast == null){
                cachedToast = Toast.makeText(context.getApplicationContext(),msg,Toast.LENGTH_SHORT);
            }else {
                cachedToast.setDuration(Toast.LENGTH_SHORT);
                cachedToast.setText(msg);
            }
            // The shared toast is cancelled and shown again, so each call restarts its display
            // with the latest text.
            cachedToast.cancel();
            cachedToast.show();
        }
    }

}
