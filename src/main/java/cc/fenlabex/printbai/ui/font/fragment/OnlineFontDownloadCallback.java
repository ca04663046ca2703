/*
 * Handles download events for one font in the online font list. When the download completes, it
 * unpacks the archive into the app's font directory, records the extracted image and font paths on
 * the FontBean, stores the bean through the fragment's font DAO and refreshes that list row.
 * Progress and failure events change the same bean and then notify the adapter row at the bean's
 * position. Posting this work to the main-thread executor keeps adapter updates off the download
 * thread.
 */
package cc.fenlabex.printbai.ui.font.fragment;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Toast;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.ZipUtils;
import cc.fenlabex.printbai.widget.DownloadProgress;

import app.download.net.DownloadManager;

import java.io.File;
import java.util.List;

class OnlineFontDownloadCallback implements DownloadManager.DownloadListener {
    final OnlineFontFragment fragment;
    final DownloadProgress progress;
    final FontBean fontBean;

    OnlineFontDownloadCallback(OnlineFontFragment fragment, DownloadProgress progress, FontBean fontBean) {
        this.fragment = fragment;
        this.progress = progress;
        this.fontBean = fontBean;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onComplete() {
        // The archive is saved in the font directory under the font's name and is extracted into
        // that same directory.
        File file = new File(AppPaths.getFilesDirPath(fragment.getContext()) + AppPaths.fontDir, fontBean.getFontName());
        List<File> files = ZipUtils.extractToDir(file.getAbsolutePath(),
                AppPaths.getFilesDirPath(fragment.getContext()) + AppPaths.fontDir);
        // 解压完成后删除下载的压缩包
        if (file.exists()) {
            file.delete();
        }
        Log.e("OnlineTemplateFragment", "name >>> " + fontBean.getFontName());
        // Any extracted name containing ".png" becomes the preview image, and every other file
        // becomes the font path, so the last non-png entry wins. For example, an archive holding
        // a.ttf and a.png gives fontPath .../a.ttf and fontImg .../a.png.
        for (File unzipped : files) {
            if (unzipped.getName().contains(".png")) {
                Log.e("OnlineTemplateFragment", "path >>> " + unzipped.getAbsolutePath());
                fontBean.setFontImg(unzipped.getAbsolutePath());
            } else {
                Log.e("OnlineTemplateFragment", "path >>> " + unzipped.getAbsolutePath());
                fontBean.setFontPath(unzipped.getAbsolutePath());
            }
        }
        // A failed insert is only printed, so the toast and the row refresh still happen.
        try {
            Log.e("OnlineTemplateFragment", "result >>> " + fragment.fontDao.insertFont(fontBean));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The value is set before the posted refresh, so the row is bound with -1 rather than the
        // last percentage.
        fontBean.setProgress(-1);
        fragment.appExecutors.getMainThread().execute(() -> {
            Toast.makeText(fragment.getContext(), String.format(fragment.getString(R.string.str_download_font_success), fontBean.getFontName()), Toast.LENGTH_SHORT).show();
            fragment.recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean);
        });
    }

    @Override
    public void onRejected(int total) {
        fragment.appExecutors.getMainThread().execute(() -> {
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.str_max_downloads_task), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onStart(long total) {
        // The widget is configured with a fixed maximum of 100, whatever total is reported.
        progress.setState(1);
        progress.setMaxProgress(100);
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("OnlineTemplateFragment", "下载失败，字体名：" + fontBean.getFontName());
        e.printStackTrace();
        fragment.appExecutors.getMainThread().execute(() -> {
            fontBean.setDownloadFaild(true);
            fragment.recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean);
        });
    }

    @Override
    public void onProgress(int progress) {
        // The int parameter shadows the progress field, so this call updates the bean, not the
        // DownloadProgress widget.
        fontBean.setProgress(progress);
        fragment.appExecutors.getMainThread().execute(() -> {
            try {
                // The bean's stored position may no longer be valid for the adapter by the time
                // this posted task runs, so the exception is caught.
                fragment.recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });
    }
}
