/*
 * Shows the online label templates as a two-column grid, and lets the user download a template or
 * open one already downloaded. The group list is fetched on the network executor and handed to
 * TemplateListCallback, which swaps `templates` and refreshes the grid. Tapping a group opens a
 * bottom window listing its templates, where each row's button reads open or download depending on
 * whether the LabelDao holds a label with that title. A download goes to TemplateDownloadCallback,
 * which shares this fragment's `executors`, `labelDao` and context. `onCreateView` must set
 * `executors` and `labelDao` before any load or click uses them.
 */
package cc.fenlabex.printbai.ui.template;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.LabelDatabase;
import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.OnlineTemplate;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.widget.BottomWindow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.download.net.DownloadManager;
import app.util.common.FileUtils;

public class OnlineTemplateFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreate and used both for the list request and for every zip download; onDestroy
     * cancels whatever it still has running.
     */
    private DownloadManager downloader;
    SwipeRefreshLayout refreshLayout;
    TemplateAdapter adapter;
    /**
     * Starts empty, so the grid shows zero cells until the first list response replaces this list
     * wholesale on the main thread; the adapter reads it by position.
     */
    List<OnlineTemplate> templates = new LinkedList<>();
    /**
     * Set in onCreateView. TemplateDownloadCallback and TemplateListCallback reach into this field
     * and `labelDao`, so both must be set before the first load.
     */
    AppExecutors executors;
    LabelDao labelDao;

    /**
     * Lazily filled by getInstance and cleared in onDestroy, so the next request after destruction
     * builds a new fragment.
     */
    private static OnlineTemplateFragment instance;
    private RecyclerView recyclerView;

    public OnlineTemplateFragment() {
    }

    /**
     * Builds a bottom window with a vertical list of one group's templates, binding each row's
     * image, title, content and download/open button.
     */
    private void showTemplateList(String title, List<OnlineTemplate.TemplatesBean> beans) {
        final BottomWindow window = new BottomWindow(getContext().getApplicationContext());
        window.setContentLayout(R.layout.item_online_template);
        RecyclerView rvList = window.findView(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext(), RecyclerView.VERTICAL, false));
        rvList.setAdapter(new CommonAdapter<OnlineTemplate.TemplatesBean>(getContext().getApplicationContext(), R.layout.item_template, beans) {
            @Override
            protected void convert(ViewHolder viewHolder, OnlineTemplate.TemplatesBean bean, int position) {
                ImageView iv = viewHolder.itemView.findViewById(R.id.iv_icon);

                Glide.with(getContext().getApplicationContext())
                        .load(beans.get(position).getImgUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().dontAnimate()
                        .into(iv);
                // Null title or content is written as empty text, so a recycled row never keeps
                // the previous template's text.
                if (beans.get(position).getTitle() != null) {
                    ((TextView) viewHolder.itemView.findViewById(R.id.tv_name)).setText(beans.get(position).getTitle());
                } else {
                    viewHolder.setText(R.id.tv_name, "");
                }

                if (beans.get(position).getContent() != null) {
                    ((TextView) viewHolder.itemView.findViewById(R.id.tv_content)).setText(bean.getContent());
                } else {
                    viewHolder.setText(R.id.tv_content, "");
                }

                TextView tvDownload = viewHolder.itemView.findViewById(R.id.tv_download);
                // The title lookup runs on the disk executor, off the main thread; the text is set
                // on the main thread.
                if (labelDao != null) {
                    // A template counts as downloaded when a stored label's name equals its title,
                    // for example title "Shelf" matching a label named "Shelf".
                    executors.getDiskIO().execute(() -> {
                        Label label = labelDao.getLabelByName(bean.getTitle());

                        if (label != null) {
                            getActivity().runOnUiThread(() -> {
                                tvDownload.setText(getString(R.string.str_open));
                            });
                        } else {
                            executors.getMainThread().execute(() -> tvDownload.setText(getString(R.string.str_download)));
                        }
                    });
                } else {
                    executors.getMainThread().execute(() -> {
                        tvDownload.setText(getString(R.string.str_download));
                    });
                }

                // The label is looked up again at click time, because a download may have finished
                // after the row was bound.
                tvDownload.setOnClickListener(v -> {
                    executors.getNetworkIO().execute(() -> {
                        Label label = null;
                        if (labelDao != null) {
                            label = labelDao.getLabelByName(bean.getTitle());
                        }
                        if (label != null) {
                            // Already downloaded: open the stored label and close the picker
                            final Label finalLabel = label;
                            // The count update and the EventBus post run on the disk executor; the
                            // posted Message carries the stored label as obj before the activity
                            // is finished.
                            executors.getDiskIO().execute(() -> {
                                finalLabel.setCount(finalLabel.getCount() + 1);
                                if (labelDao != null) {
                                    labelDao.updateLabel(finalLabel);
                                }
                                Message message = Message.obtain();
                                message.what = 302;
                                message.obj = finalLabel;
                                EventBus.getDefault().post(message);
                                getActivity().finish();
                            });

                        } else {
                            // Only the bar's visibility change goes through the main executor; the
                            // download itself is started from the network executor thread.
                            ProgressBar progressBar = viewHolder.itemView.findViewById(R.id.progress);
                            executors.getMainThread().execute(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                            });
                            Log.i("OnlineTemplateFragment", "url - " + bean.getZipUrl());
                            // The zip is saved as the template title plus ".zip" in the template
                            // folder, e.g. "Shelf" becomes "<templateDir>/Shelf.zip"; the same
                            // path is handed to the callback, which extracts from it.
                            final String path = FileUtils.getTemplateFile(getContext().getApplicationContext()) + File.separator + bean.getTitle() + ".zip";
                            downloader.downloadTo(bean.getZipUrl(
                            ), path, new TemplateDownloadCallback(OnlineTemplateFragment.this, progressBar, path, bean, tvDownload));
                        }

                    });

                });
            }

        });
        ImageView ivClose = window.findView(R.id.iv_close);
        ivClose.setOnClickListener(v -> {
            window.dismiss();
        });
        TextView tvTitle = window.findView(R.id.tv_title);
        tvTitle.setText(title);
        // Shown over the activity's decor view at offset (0, 0) with no gravity.
        window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }


    /**
     * Used both at view creation and on swipe refresh; each response replaces the whole list
     * rather than appending.
     */
    private void loadTemplates() {
        executors.getNetworkIO().execute(() -> {
            downloader.get(getTemplateUrl(), new TemplateListCallback(this));
        });
    }

    // Chinese locales use the default list; other languages pick their own file
    private String getTemplateUrl() {
        // A saved "language" preference wins; when it is null or empty the device locale string is
        // used instead, such as "fr_FR", which then picks the French list, while "de_DE" matches
        // no test and gets English.
        String language = (String)SharedPrefsUtils.get(getContext(),
                 "language", "");
        if (language == null || "".equals(language)) {
            language = Locale.getDefault().toString();
        }

        // Chinese is a substring test, so a locale with a script suffix such as "zh_TW_#Hant" still
        // matches. "zh_HK" matches neither and gets the English list.
        if (language.contains("zh_rTW") || language.contains("zh_TW") ||
                language.contains("zh_rCN") || language.contains("zh_CN")) {
            return "https://templates.example/file/temp/label/template.json";
        }
        // French is tested before Spanish, and both are substring tests on the whole locale
        // string.
        if (language.contains("fr")) {
            return "https://templates.example/file/temp/label/template_fr.json";
        }
        if (language.contains("es")) {
            return "https://templates.example/file/temp/label/template_es.json";
        }
        return "https://templates.example/file/temp/label/template_en.json";
    }

    /**
     * Returns the cached fragment, creating one when none exists yet or after onDestroy cleared
     * it.
     */
    public static OnlineTemplateFragment getInstance() {
        if (instance == null) {
            instance = new OnlineTemplateFragment();
        }
        return instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView so it exists before loadTemplates runs there.
        downloader = new DownloadManager();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_fragment, container, false);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.colorSwitchSelectedBg));
        refreshLayout.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv_online);
        // Two columns; each cell is one template group.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext().getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TemplateAdapter();
        recyclerView.setAdapter(adapter);
        // The group's template list is read on the network executor, and the window is shown back
        // on the main thread. `position` is the adapter position captured when the cell was bound.
        adapter.setOnItemClickListener((parent, view1, position, id) -> {
            executors.getNetworkIO().execute(() -> {
                List<OnlineTemplate.TemplatesBean> beans = templates.get(position).getTemplates();

                executors.getMainThread().execute(() -> showTemplateList(templates.get(position).getName(), beans));

            });
        });
        getContext().getAssets();
        // Must come before loadTemplates below, which calls `executors.getNetworkIO()`; `labelDao`
        // is needed before any row binds.
        executors = new AppExecutors();
        labelDao = LabelDatabase.getInstance(getContext()).getLabelDao();
        loadTemplates();
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the static instance so getInstance builds a new fragment next time, and cancels
        // transfers still held by the downloader.
        instance = null;
        if (downloader != null) {
            downloader.cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped by TemplateListCallback, on both success and failure.
        loadTemplates();
    }

    /**
     * Grid adapter over `templates`; cell clicks are forwarded to an
     * AdapterView.OnItemClickListener with a null parent and the view's id as the id.
     */
    class TemplateAdapter extends RecyclerView.Adapter<TemplateViewHolder> {

        private TemplateAdapter() {
        }

        void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        private AdapterView.OnItemClickListener itemClickListener;

        @Override
        public int getItemCount() {
            return templates.size();
        }

        @NonNull
        @Override
        public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.item_online_fragment, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
            OnlineTemplate bean = templates.get(position);
            Log.i("OnlineTemplateFragment", "bean - " + bean.toString());
            Glide.with(getContext().getApplicationContext())
                    .load(bean.getImgUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).fitCenter().dontAnimate()
                    .into(holder.icon);
            holder.title.setText(bean.getName());
            holder.subtitle.setText(bean.getSubName());
            // The listener keeps the position from bind time, which the item click handler uses to
            // index `templates`.
            holder.itemView.setOnClickListener((v) -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, v, position, v.getId());
                }
            });
        }

    }

    /**
     * Holds one grid cell's views. The title is single-line with marquee ellipsizing, and it is
     * selected, because Android scrolls a marquee only on a selected or focused view.
     */
    private class TemplateViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;

        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSingleLine(true);
            title.setSelected(true);
            title.setFocusable(true);
            title.setFocusableInTouchMode(true);
            subtitle = itemView.findViewById(R.id.tv_sub_title);
        }
    }

}
