package cc.fenlabex.library.widget;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;

public class SingletonLoadingDialog extends LoadingDialog{

    private static final Object lock = new Object();
    private static SingletonLoadingDialog instance;

    private SingletonLoadingDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The dialog is shared by calls with the same context. A call with another one, such as a new
     * activity after the first is gone, gets a new dialog over it (Dialog wraps its context).
     */
    public static SingletonLoadingDialog getInstance(Context context) {
        if (instance == null || ((ContextWrapper) instance.getContext()).getBaseContext() != context) {
            synchronized (lock) {
                instance = new SingletonLoadingDialog(context);
            }
        }

        return instance;
    }

    /**
     * Only drops the reference. The dialog itself is not dismissed.
     */
    public void clearInstance() {
        instance = null;
    }
}
