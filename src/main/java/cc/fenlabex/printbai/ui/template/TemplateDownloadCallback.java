/*
 * Receives DownloadManager events for one template zip started from a row in the online picker,
 * and drives that row's progress bar and button. It reads the fragment's context, `labelDao` and
 * `executors` directly. All view changes after completion or failure are posted to the main
 * executor, since Android views may only be touched on the main thread.
 */
package cc.fenlabex.printbai.ui.template;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.OnlineTemplate;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.LabelFileIO;
import cc.fenlabex.printbai.labelio.ZipUtils;

import java.io.File;
import java.util.HashMap;

import app.download.net.DownloadManager;
import app.util.common.FileUtils;

/**
 * Listener for one template zip. On completion it extracts the archive, stores a Label and turns
 * the row's button to open; an archive that yields no files leaves it at download.
 */
class TemplateDownloadCallback implements DownloadManager.DownloadListener {

    final OnlineTemplateFragment fragment;
    final ProgressBar progressBar;
    final String path;
    final OnlineTemplate.TemplatesBean bean;
    final TextView statusView;

    TemplateDownloadCallback(OnlineTemplateFragment fragment,
                             ProgressBar progressBar,
                             String path,
                             OnlineTemplate.TemplatesBean bean,
                             TextView statusView) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.path = path;
        this.bean = bean;
        this.statusView = statusView;
    }

    @Override
    public void onComplete() {
        // The map is keyed by subdirectory path: the template-dir entry gives the label file and
        // its stored path, the preview-dir entry gives the picture's file name. If either key is
        // missing, get returns null, the resulting exception lands in the catch below, and the row
        // is reset to download.
        HashMap<String, File> map = ZipUtils.extractToCacheMap(fragment.getContext(), path);
        try {
            if (map.size() > 0) {
                if (fragment.labelDao != null) {
                    Label label = LabelFileIO.loadLabel(map.get(AppPaths.SubDirs.getTemplateDir(
                            fragment.getContext())).getAbsolutePath());

                    label.setPicture(map.get(AppPaths.SubDirs.getPreviewDir(
                            fragment.getContext())).getName());
                    label.setCreateData(bean.getCreateTime());
                    // The modification time is the current time formatted as "yyyy-MM-dd
                    // HH:mm:ss", while the creation date is taken from the template bean.
                    label.setModification(FileUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                    label.setTmpPath(map.get(AppPaths.SubDirs.getTemplateDir(fragment.getContext()))
                            .getAbsolutePath());
                    fragment.labelDao.insertLabel(label);
                }
            }
            fragment.executors.getMainThread().execute(() -> {
                progressBar.setVisibility(View.INVISIBLE);
                // An archive that yields no files stores no label, so its button stays download.
                statusView.setText(fragment.getString(map.size() > 0 ? R.string.str_open : R.string.str_download));
            });
        } catch (Exception e) {
            e.printStackTrace();
            fragment.executors.getMainThread().execute(() -> {
                progressBar.setVisibility(View.INVISIBLE);
                statusView.setText(fragment.getString(R.string.str_download));
            });
        }
    }

    @Override
    public void onRejected(int code) {
        // The rejection code is not inspected; any rejection shows the same maximum-downloads
        // toast.
        fragment.executors.getMainThread().execute(() -> Toast.makeText(fragment.getContext(),
                fragment.getString(R.string.str_max_downloads_task), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onStart(long size) {
        // The size is not used; progress values are read as percentages out of 100.
        progressBar.setMax(100);
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // Hiding the bar and restoring the download text lets the user tap again to retry.
        fragment.executors.getMainThread().execute(() -> {
            progressBar.setVisibility(View.INVISIBLE);
            statusView.setText(fragment.getString(R.string.str_download));
        });
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
