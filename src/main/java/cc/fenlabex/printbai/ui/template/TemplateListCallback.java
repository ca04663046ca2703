package cc.fenlabex.printbai.ui.template;

import android.util.Log;

import cc.fenlabex.printbai.data.module.OnlineTemplate;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
        // Parses a JSON array of OnlineTemplate and replaces the whole list on the main thread,
        // with the grid refresh. The response code is not checked. A body that is empty or not
        // an array is a failure, so the list on screen stays.
        List<OnlineTemplate> templates;
        try {
            templates = gson.fromJson(json, new TypeToken<List<OnlineTemplate>>() {}.getType());
        } catch (JsonSyntaxException e) {
            onFailure(e);
            return;
        }
        if (templates == null) {
            onFailure(new Exception("empty template list"));
            return;
        }
        fragment.executors.getMainThread().execute(() -> {
            fragment.templates = templates;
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
