package cc.fenlabex.printbai.ui.template;

import android.util.Log;

import cc.fenlabex.printbai.data.module.OnlineTemplate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.download.net.DownloadManager;

/**
 * Receives the template list JSON for the online fragment.
 */
class TemplateListCallback implements DownloadManager.ResponseCallback {

    final OnlineTemplateFragment fragment;
    TemplateListCallback(OnlineTemplateFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onResponse(int code, String json) {
        Log.i("OnlineTemplateFragment", "gson >>> " + json);
        Gson gson = new Gson();
        // Parses a JSON array of OnlineTemplate and replaces the whole list. The response code is
        // not checked. Only the grid refresh is posted to the main thread.
        fragment.templates = gson.fromJson(json, new TypeToken<List<OnlineTemplate>>() {}.getType());
        fragment.executors.getMainThread().execute(() -> {
            if (fragment.refreshLayout != null && fragment.refreshLayout.isRefreshing()) {
                fragment.refreshLayout.setRefreshing(false);
            }
            fragment.adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onFailure(Exception e) {
        // Only the spinner is stopped, so the previously loaded list stays on screen.
        if (fragment.refreshLayout!= null && fragment.refreshLayout.isRefreshing()) {
            fragment.executors.getMainThread().execute(()-> fragment.refreshLayout.setRefreshing(false));
        }
        e.printStackTrace();
    }
}
