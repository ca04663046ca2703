/*
 * Shows a dialog that the user cannot cancel, built from the dialog_download layout, with a title,
 * a progress bar and a percentage text. The constructor inflates the layout and looks up the three
 * views once. setMax and setProgressPercent then change the bar and the text on the calling
 * thread. Both setTitle overloads instead post their change to the main looper.
 */
package cc.fenlabex.library.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.id.ResourceIds;
import app.resources.id.layout;

/**
 * 下载进度对话框
 */
public class DownloadDialog extends TransparentDialog {
    private TextView messageView;
    private TextView titleView;
    private ProgressBar progressBar;

    /**
     * Handler on the main looper, so the title changes run on the UI thread even when setTitle is
     * called from another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DownloadDialog(@NonNull Context context) {
        // Passes theme id 0 through to the superclass constructor.
        this(context, 0);
    }

    public DownloadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(layout.dialog_download);
        titleView = findViewById(ResourceIds.tv_title);
        progressBar = findViewById(ResourceIds.progress);
        messageView = findViewById(ResourceIds.tv_message);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    protected void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void setTitle(final int title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        });
    }

    @Override
    public void setTitle(@Nullable final CharSequence title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        });
    }


    /**
     * Writes the text and the bar together, on the calling thread. For example, 42 gives the text
     * "42%" and a bar value of 42. That matches a percentage only while the bar's max is 100, the
     * ProgressBar default unless setMax changed it.
     */
    public void setProgressPercent(int percent) {
        setMessage(String.format("%d%s", percent, "%"));
        progressBar.setProgress(percent);
    }
}
