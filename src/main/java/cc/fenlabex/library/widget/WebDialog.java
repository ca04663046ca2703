/*
 * Shows an HTML string in a WebView inside a dialog from the dialog_web layout, with a title and
 * two text buttons. The setters that return this can be chained after construction. Both title
 * overrides write straight to the title view on the calling thread.
 */
package cc.fenlabex.library.widget;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.id.ResourceIds;
import app.resources.id.layout;

public class WebDialog extends TransparentDialog {

    private WebView webView;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleView;

    public WebDialog(@NonNull Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(layout.dialog_web);
        webView = findViewById(ResourceIds.webview);
        confirmButton = findViewById(ResourceIds.tv_sure);
        cancelButton = findViewById(ResourceIds.tv_cancel);
        titleView = findViewById(ResourceIds.tv_title);
    }

    public WebDialog loadHtml(String html) {
        // The base URL and history URL are null; the string is loaded as UTF-8 text/html.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return this;
    }

    public WebDialog setCancelButton(String txt, View.OnClickListener l) {
        // The listener replaces any earlier one. Clicking runs only that listener; nothing in this
        // class dismisses the dialog on click.
        cancelButton.setText(txt);
        cancelButton.setOnClickListener(l);
        return this;
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        titleView.setText(title);
    }

    public WebDialog setConfirmButton(String txt, View.OnClickListener l) {
        // Same rule as setCancelButton: the listener alone decides what happens when the button is
        // clicked.
        confirmButton.setText(txt);
        confirmButton.setOnClickListener(l);
        return this;
    }
}
