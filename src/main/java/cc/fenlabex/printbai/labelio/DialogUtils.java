/*
 * Builds and shows AlertDialogs. buildDialog assembles a dialog from optional parts and returns it
 * without showing it. showPermissionWarning immediately shows a fixed warning whose settings
 * button hands off to PermissionUtils.openAppSettings.
 */
package cc.fenlabex.printbai.labelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import cc.fenlabex.printbai.R;

public class DialogUtils {
    /**
     * Each text part is applied only when non-empty, and the icon and view only when non-null, so
     * null or an empty string leaves that part out. A listener whose button label is empty is
     * dropped along with the button. The dialog is not shown here.
     */
    public static Dialog buildDialog(Context context, String title, String message, String positive, String negative, View view, Drawable drawable,
                                     DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(!TextUtils.isEmpty(title)){
            builder.setTitle(title);
        }
        if(!TextUtils.isEmpty(message)){
            builder.setMessage(message);
        }
        if(drawable != null){
            builder.setIcon(drawable);
        }
        if(view != null){
            builder.setView(view);
        }
        if(!TextUtils.isEmpty(positive)){
            builder.setPositiveButton(positive,positiveListener);
        }
        if(!TextUtils.isEmpty(negative)){
            builder.setNegativeButton(negative,negativeListener);
        }
        return builder.create();
    }

    /**
     * The message is the str_permission_warn_message format with group substituted by
     * String.format. The button roles are swapped from their labels: the positive slot shows
     * cancel and runs cancelListener, while the negative slot opens the app settings with
     * requestCode.
     */
    public static void showPermissionWarning(Activity activity, String group, int requestCode, DialogInterface.OnClickListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.str_warning))
                .setMessage(String.format(activity.getString(R.string.str_permission_warn_message), group))
                .setPositiveButton(activity.getString(R.string.cancel), cancelListener)
                .setNegativeButton(activity.getString(R.string.str_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.openAppSettings(activity, requestCode);
                    }
                })
                .create();
        // Touches outside do not dismiss the dialog. The back key can still cancel it, and that
        // path does not run cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
