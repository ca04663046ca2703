/*
 * Parses the app-list answer and sets the stored new-version flag from it. The first entry with
 * the fixed app name decides: a version code above the installed one posts an EventBus Message
 * with what 3000 and obj true and stores true, otherwise false is stored. A list with no matching
 * entry also stores false.
 */
package cc.fenlabex.printbai;

import android.os.Message;
import android.util.Log;

import cc.fenlabex.printbai.data.module.AppEntity;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;

import app.download.net.DownloadManager;

class AppListCallback implements DownloadManager.ResponseCallback {
    /**
     * The App argument is not kept; the context comes from App.getAppContext.
     */
    AppListCallback(App app) {
    }

    @Override
    public void onResponse(int code, String response) {
        try {
            Type type = new TypeToken<AppEntity>() {}.getType();
            Gson gson = new Gson();
            AppEntity appEntity = gson.fromJson(response, type);
            // Gson gives null for an empty body, and in that case, as for an answer without a data
            // list, the flag is left unchanged.
            if (appEntity != null && appEntity.getData() != null) {
                for(AppEntity.DataBean data : appEntity.getData()) {
                    if ("\u5370\u5370\u5457".equals(data.getAppName())) {
                        // Example: installed code 12 and entry code "15" gives 12 < 15, so the
                        // message is posted and true is stored.
                        if (App.getVersionCode(App.getAppContext()) < Integer.parseInt(data.getAppVersionCode())) {
                            Log.e(App.TAG, "有新版本....");
                            Message message = Message.obtain();
                            message.what = 3000;
                            message.obj = true;
                            EventBus.getDefault().post(message);
                            SharedPrefsUtils.put(App.getAppContext(), "app_new_version_key", true);
                        } else {
                            SharedPrefsUtils.put(App.getAppContext(), "app_new_version_key", false);
                        }
                        // Returns on the first match, so later entries with the same name are
                        // ignored.
                        return;
                    }
                }
                SharedPrefsUtils.put(App.getAppContext(), "app_new_version_key", false);
            }
        } catch (JsonSyntaxException | NumberFormatException exc) {
            // An entry whose version code is not a number also leaves the flag unchanged.
            exc.printStackTrace();
        }
    }

    @Override
    public void onFailure(Exception ex) {
        ex.printStackTrace();
    }
}
