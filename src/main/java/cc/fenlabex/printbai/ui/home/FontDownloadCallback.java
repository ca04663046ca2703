/*
 * Handles the font list response by parsing the body into a Font list and matching each unit's
 * font name against it with matchFont. Each match is passed to downloadFont with its own latch,
 * one unit after another on the callback's thread, and the dialog title is updated on the main
 * thread. After the loop, the dialog is dismissed and finishCallback runs on the main thread.
 */
package cc.fenlabex.printbai.ui.home;

import android.util.Log;

import cc.fenlabex.library.widget.DownloadDialog;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.callback.ActionCallback;
import cc.fenlabex.printbai.data.module.Font;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.data.module.Unit;

import app.download.net.DownloadManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

class FontDownloadCallback implements DownloadManager.ResponseCallback {
    final MainFragment fragment;
    final HashMap<String, Unit> units;
    final DownloadDialog progressDialog;
    final ActionCallback finishCallback;

    FontDownloadCallback(MainFragment fragment, HashMap<String, Unit> units, DownloadDialog progressDialog, ActionCallback finishCallback) {
        this.fragment = fragment;
        this.units = units;
        this.progressDialog = progressDialog;
        this.finishCallback = finishCallback;
    }

    @Override
    public void onResponse(int code, String body) {
        Gson gson = new Gson();
        // Gson returns null for a null or empty body. In that case, as for a list without data,
        // no font is downloaded, but the dialog still closes and the callback still runs.
        Font fontList = gson.fromJson(body, new TypeToken<Font>() {
        }.getType());

        if (fontList != null && fontList.getData() != null) {
            Log.e(MainFragment.TAG, "字体列表不为空");
            // index advances only for matched fonts. With 3 units and 2 matches, titles read (0/3)
            // then (1/3).
            int index = 0;
            // HashMap key order is unspecified, so the download order is too. The title's
            // denominator is units.size(), which counts unmatched units as well.
            for (String key : units.keySet()) {
                Log.i(MainFragment.TAG, "fontName >>> " + units.get(key).getFont());
                FontBean fontBean = fragment.matchFont(units.get(key).getFont(), fontList.getData());
                // A new latch is made for every unit, even when no font matches it.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                if (fontBean != null) {
                    try {
                        // The lambda needs an effectively final copy of the counter. The title
                        // therefore shows the count before this download, so the first match reads
                        // (0/N).
                        int finalIndex = index;
                        fragment.executors.getMainThread().execute(
                                () -> progressDialog.setTitle(fragment.getString(R.string.str_download) + "(" + finalIndex + "/" + units.size() + "): " + fontBean.getFontName())
                        );
                        fragment.downloadFont(progressDialog, countDownLatch, fontBean);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The latch is counted down so nothing waiting on it stays blocked, and
                        // the loop goes on to the next unit.
                        countDownLatch.countDown();
                    } finally {
                        // Because this is in finally, the counter advances after an interrupted
                        // download too.
                        index++;
                    }
                }
            }
        }
        fragment.executors.getMainThread().execute(() -> {
            // The dialog is dismissed only when it exists and is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (finishCallback != null) {
                finishCallback.run();
            }
        });
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        fragment.executors.getMainThread().execute(() -> {
            progressDialog.dismiss();
        });
    }
}
