/*
 * Downloads a new APK for clients bound to the service and opens the installer for it when the
 * download completes. The binder starts the download through DownloadManager with a listener. The
 * only shared state is the downloading flag, which is volatile so that a value set in a listener
 * callback is seen by whichever thread calls isDownloading.
 */
package cc.fenlabex.printbai.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import app.download.net.DownloadManager;
import app.util.common.FileUtils;

/**
 * 应用更新服务：App 绑定它，设置界面通过它在后台下载新版本的 APK，下载完成后启动安装
 */
public class UpdateService extends Service {

    private static final String TAG = UpdateService.class.getSimpleName();

    private final UpdateServiceBinder binder = new UpdateServiceBinder();

    /**
     * Set while an APK download runs, cleared when it ends in any way.
     */
    private volatile boolean downloading;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class UpdateServiceBinder extends Binder {

        public boolean isDownloading() {
            return downloading;
        }

        /**
         * 下载 APK 到 savePath，完成后打开安装界面
         */
        public void downloadApk(String url, String savePath, String appName) {
            // Set before the download starts; onComplete, onFailure and onRejected each clear it,
            // so isDownloading turns false again however the download ends.
            downloading = true;
            new DownloadManager().downloadTo(url, savePath, new DownloadManager.DownloadListener() {
                @Override
                public void onStart(long max) {
                }

                @Override
                public void onProgress(int currentLength) {
                }

                @Override
                public void onComplete() {
                    downloading = false;
                    Log.i(TAG, appName + " downloaded to " + savePath);
                    // The installer is opened on savePath, the same path the download was written
                    // to.
                    startActivity(FileUtils.createInstallIntent(UpdateService.this, new File(savePath)));
                }

                @Override
                public void onFailure(Exception e) {
                    downloading = false;
                    e.printStackTrace();
                }

                @Override
                public void onRejected(int max) {
                    // A rejected download ends without a file or the installer; only the flag is
                    // reset.
                    downloading = false;
                }
            });
        }
    }
}
