/*
 * Turns the font list response into rows for OnlineFontFragment. onResponse parses the JSON body
 * with Gson and appends the entries to both the full list and the shown list. It then copies local
 * image and font paths from the database onto fonts whose files still exist, and refreshes the
 * view on the main thread. onFailure only shows the empty view.
 */
package cc.fenlabex.printbai.ui.font.fragment;

import android.view.View;

import cc.fenlabex.printbai.data.module.Font;
import cc.fenlabex.printbai.data.module.FontBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import app.download.net.DownloadManager;

class FontListCallback implements DownloadManager.ResponseCallback {
    final OnlineFontFragment fragment;

        FontListCallback(OnlineFontFragment fragment) {
            this.fragment = fragment;
    }

            @Override
            public void onResponse(int code, String string) {
                Font font = new Gson().fromJson(string, new TypeToken<Font>() {
        }.getType());
        if (font != null) {
            // Both lists receive the same FontBean objects, so paths set below through
            // displayedFonts also appear in allFonts.
            fragment.allFonts.addAll(font.getData());
            fragment.displayedFonts.addAll(font.getData());
            System.out.println("font size >> " + font.getData().size() + "\t" + "fontBeans size >> " + fragment.displayedFonts.size());
            for (FontBean fontBean : fragment.displayedFonts) {
                // A stored path is copied only when its file still exists, so a font whose file
                // has been removed gets no local path from the database.
                FontBean temp = fragment.fontDao.getFontByName(fontBean.getFontName());
                if (temp != null) {
                    if (temp.getFontImg() != null && !temp.getFontImg().isEmpty()) {
                        File imgFile = new File(temp.getFontImg());
                        if (imgFile.exists()) {
                            fontBean.setFontImg(temp.getFontImg());
                        }
                    }

                    if (temp.getFontPath() != null && !temp.getFontPath().isEmpty()) {
                        File fontFile = new File(temp.getFontPath());
                        if (fontFile.exists()) {
                            fontBean.setFontPath(temp.getFontPath());
                        }
                    }
                }
            }

            fragment.appExecutors.getMainThread().execute(() -> {
                fragment.emptyView.setVisibility(View.GONE);
                fragment.recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                fragment.appExecutors.getMainThread().execute(() -> fragment.emptyView.setVisibility(View.VISIBLE));
    }
}
