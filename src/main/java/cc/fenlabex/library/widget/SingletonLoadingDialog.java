/*
 * Keeps one shared LoadingDialog in a static field. The first getInstance call builds it with that
 * call's context and later calls return the same object. clearInstance drops the reference, so the
 * next call builds a new one.
 */
package cc.fenlabex.library.widget;

import android.content.Context;

import androidx.annotation.NonNull;

public class SingletonLoadingDialog extends LoadingDialog{

    private static final Object lock = new Object();
    private static SingletonLoadingDialog instance;

    private SingletonLoadingDialog(@NonNull Context context) {
        super(context);
    }

    public static SingletonLoadingDialog getInstance(Context context) {
        // While an instance exists, the context argument is ignored.
        if (instance == null) {
            synchronized (lock) {
                instance = new SingletonLoadingDialog(context);
            }
        }

        return instance;
    }

    public void clearInstance() {
        instance = null;
    }
}
