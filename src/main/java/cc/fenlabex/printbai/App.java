/*
 * Starts app-wide services and reporting when the process is created, and keeps static handles
 * that other code reads. onCreate binds a power service and an update service. Each binder lands
 * in a static field only when its connection calls back, so getPowerService and getUpdateService
 * return null before that. It then sets up crash reporting for non-debuggable builds and
 * analytics, reconciles a stored new-version flag, and starts a background app-list request whose
 * AppListCallback rewrites that flag.
 */
package cc.fenlabex.printbai;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.service.PowerService;
import cc.fenlabex.printbai.service.UpdateService;

import app.download.net.DownloadManager;
import app.util.common.VersionUtils;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class App extends Application {
    static final String TAG = App.class.getSimpleName();
    private static Context appContext;
    private static PowerServiceConnection powerConnection;
    private static UpdateServiceConnection updateConnection;
    private static PowerService.PowerBinder powerService;
    private static UpdateService.UpdateServiceBinder updateService;

    /**
     * Any failure, such as a missing package, is logged and yields 0, which AppListCallback then
     * compares as lower than any positive server code.
     */
    public static synchronized int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0).
                    versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes the first line of the process's cmdline file as its name; trim strips trailing NUL
     * padding because it removes every character up to U+0020. Null when the file cannot be read
     * or holds no line.
     */
    private static String readProcessName(int pid) {
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                line = line.trim();
            }
            processName = line;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return processName;
    }


    public static UpdateService.UpdateServiceBinder getUpdateService() {
        return updateService;
    }

    /**
     * The request runs on a new thread so onCreate does not wait on the network; AppListCallback
     * handles the answer.
     */
    private void loadAppList() {
        new Thread(() -> {
            DownloadManager dm = new DownloadManager();
            dm.post("https://www.vendor.example/api/app/list", new AppListCallback(App.this));
        }).start();
    }

    /**
     * True only when FLAG_DEBUGGABLE is set in the application flags; a failed lookup leaves
     * false.
     */
    private boolean isDebuggable(Context context) {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }

    public static synchronized String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0).
                    versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static PowerService.PowerBinder getPowerService() {
        return powerService;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the later steps and AppListCallback read it through getAppContext.
        appContext = getApplicationContext();

        powerConnection = new PowerServiceConnection();
        // Binding is asynchronous: powerService stays null until
        // PowerServiceConnection.onServiceConnected runs.
        bindService(new Intent(this, PowerService.class), powerConnection, Context.BIND_AUTO_CREATE);

        updateConnection = new UpdateServiceConnection();
        bindService(new Intent(this, UpdateService.class), updateConnection, Context.BIND_AUTO_CREATE);

        boolean result = isDebuggable(appContext);
        if (!result) {
            String appPackageName = appContext.getPackageName();
            Log.i(TAG, "package name - " + appPackageName);
            // Compared with the package name so only the main process, whose name equals it,
            // uploads reports; an unreadable name counts as the main process.
            String currentProcName = readProcessName(android.os.Process.myPid());
            // 上报进程
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
            strategy.setUploadProcess(currentProcName == null || currentProcName.equals(appPackageName));
            // Inside this branch isDebuggable has already returned false, so the third argument is
            // false.
            CrashReport.initCrashReport(appContext, "BUGLY_APP_ID", isDebuggable(appContext), strategy);
        }

        JAnalyticsInterface.init(appContext);

        // app版本不一样
        boolean hasNewVersion = (Boolean) SharedPrefsUtils.get(appContext, "app_new_version_key", false);
        if (hasNewVersion) {
            String currentVersion = getVersionName(appContext);
            String oldVersion = (String) SharedPrefsUtils.get(appContext, "app_version_name_key", getVersionName(appContext));
            if (!VersionUtils.isOlderVersion(currentVersion, oldVersion)) {
                SharedPrefsUtils.put(getAppContext(), "app_new_version_key", false);
            }
        }

        loadAppList();
        // Stored without waiting for the request, so the next launch compares against this
        // launch's name.
        SharedPrefsUtils.put(appContext, "app_version_name_key", getVersionName(appContext));
    }

    /**
     * Keeps the binder cast to PowerBinder; disconnection does not clear the field.
     */
    private static class PowerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            powerService = (PowerService.PowerBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Same for the update binder; as an inner class it also holds the App instance.
     */
    private class UpdateServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            updateService = (UpdateService.UpdateServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
