/*
 * Lists the fonts offered by a font server and lets the user download, pause, resume or delete
 * each one, and filter the list by name and by remark tags. loadOnlineFonts empties both lists and
 * posts the list request; FontListCallback then fills allFonts and displayedFonts with shared
 * beans. The adapter binds displayedFonts and derives each row's button state from the bean's
 * path, pause, failure and progress fields. Clicks run on the disk or network executors and post
 * view updates to the main thread. Queries arrive as EventBus messages that rebuild displayedFonts
 * from allFonts.
 */
package cc.fenlabex.printbai.ui.font.fragment;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.ui.view.SNImageView;
import cc.fenlabex.printbai.widget.DownloadProgress;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.download.net.DownloadManager;
import app.util.common.DensityUtil;

public class OnlineFontFragment extends Fragment {
    /**
     * getInstance returns this singleton, and onDestroyView clears it so that the next getInstance
     * call builds a new fragment.
     */
    private static OnlineFontFragment instance;
    private static final Object lock = new Object();
    /**
     * These are the rows currently shown; query rebuilds this list from allFonts.
     */
    List<FontBean> displayedFonts = new ArrayList<>();
    /**
     * Holds every font from the last list response, so that each new search starts from the full
     * set rather than from the previous result.
     */
    List<FontBean> allFonts = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayout emptyView;
    DownloadManager downloadManager;
    AppExecutors appExecutors;
    FontDao fontDao;

    public OnlineFontFragment() {
    }

    /**
     * Removes in place every font whose remark is null or lacks any one of the terms, so the fonts
     * that remain contain all of them. Example: terms "简" and "英" with remarks "简英", "简" and null
     * keep only "简英". The first pass drops the null remark and the second drops "简".
     */
    private void filterByScreen(List<FontBean> list, String[] screenArrays) {
        if (screenArrays != null && screenArrays.length > 0) {
            for (String screenArray : screenArrays) {
                List<FontBean> tempList = new ArrayList<>();
                for (FontBean fb : list) {
                    if (fb.getFontRemark() == null || !fb.getFontRemark().contains(screenArray)) {
                        tempList.add(fb);
                    }
                }
                if (tempList.size() > 0) {
                    list.removeAll(tempList);
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, following ".." and symbolic links, and accepts name only
     * when the result lies strictly below dir. Example: "a.ttf" gives dir/a.ttf and passes, while
     * "../a.ttf" resolves beside dir and fails. "." resolves to dir itself, which lacks the
     * trailing separator, so it also fails. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static OnlineFontFragment getInstance() {
        // The check and the creation happen under lock, so two concurrent first calls get the same
        // fragment.
        synchronized (lock) {
            if (instance == null) {
                instance = new OnlineFontFragment();
            }
        }
        return instance;
    }

    /**
     * 初始化数据
     */
    private void loadOnlineFonts() {
        Log.e("OnlineTemplateFragment", "initData()");
        // Both lists are emptied and the adapter is told at once, so old rows vanish while the
        // request is pending and the new response is not appended to earlier entries.
        displayedFonts.clear();
        allFonts.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        // The request starts from the network executor; its results reach the views through the
        // main executor inside FontListCallback.
        appExecutors.getNetworkIO().execute(() -> {
            downloadManager.post("https://www.fontserver.example/api/font/list?userName=demo.user@mail.example", new FontListCallback(this));
        });


    }

    /**
     * keyword is matched as literal text, ignoring case, anywhere in the name, so characters such
     * as "." or "(" stand for themselves. The input list is left unchanged.
     */
    public List<FontBean> searchByName(String keyword, List<FontBean> list) {
        List<FontBean> filteredList = new ArrayList<>();
        Pattern pattern = Pattern.compile(keyword, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < list.size(); i++) {
            if (pattern.matcher(list.get(i).getFontName()).find()) {
                filteredList.add(list.get(i));
            }
        }
        return filteredList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.e("OnlineTemplateFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // The executors, DAO and download manager are created here, before onCreateView, because
        // its loadOnlineFonts call and the click handlers use them.
        appExecutors = new AppExecutors();
        fontDao = FontDatabase.getInstance(getContext()).getFontDao();
        downloadManager = new DownloadManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("OnlineTemplateFragment", "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_font, container, false);
        recyclerView = view.findViewById(R.id.rv_font);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter wraps displayedFonts itself, so any in-place change to that list followed by
        // a notify call shows in the rows.
        recyclerView.setAdapter(new CommonAdapter<FontBean>(getContext().getApplicationContext(), R.layout.item_font_manager, displayedFonts) {
            @Override
            protected void convert(ViewHolder holder, FontBean fontBean, int position) {
                // The bind position is saved on the bean, so that click handlers running on
                // background threads can later call notifyItemChanged for this row.
                fontBean.setPosition(position);
                TextView tv_name = holder.itemView.findViewById(R.id.tv_name);
                tv_name.setText(fontBean.getFontName());
                // Each language badge is set to visible or gone on every bind, because a recycled
                // item view keeps the visibility left by the previous bean.
                if (fontBean.getFontRemark() != null) {
                    if (fontBean.getFontRemark().contains("简")) {
                        View iv_simplified = holder.itemView.findViewById(R.id.iv_simplified);
                        iv_simplified.setVisibility(View.VISIBLE);
                    } else {
                        View iv_simplified = holder.itemView.findViewById(R.id.iv_simplified);
                        iv_simplified.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("繁")) {
                        View iv_traditional = holder.itemView.findViewById(R.id.iv_traditional);
                        iv_traditional.setVisibility(View.VISIBLE);
                    } else {
                        View iv_traditional = holder.itemView.findViewById(R.id.iv_traditional);
                        iv_traditional.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("英")) {
                        View iv_english = holder.itemView.findViewById(R.id.iv_english);
                        iv_english.setVisibility(View.VISIBLE);
                    } else {
                        View iv_english = holder.itemView.findViewById(R.id.iv_english);
                        iv_english.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("俄")) {
                        View iv_russian = holder.itemView.findViewById(R.id.iv_russian);
                        iv_russian.setVisibility(View.VISIBLE);
                    } else {
                        View iv_russian = holder.itemView.findViewById(R.id.iv_russian);
                        iv_russian.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("西")) {
                        View iv_spanish = holder.itemView.findViewById(R.id.iv_spanish);
                        iv_spanish.setVisibility(View.VISIBLE);
                    } else {
                        View iv_spanish = holder.itemView.findViewById(R.id.iv_spanish);
                        iv_spanish.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("法")) {
                        View iv_french = holder.itemView.findViewById(R.id.iv_french);
                        iv_french.setVisibility(View.VISIBLE);
                    } else {
                        View iv_french = holder.itemView.findViewById(R.id.iv_french);
                        iv_french.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("日")) {
                        View iv_japanese = holder.itemView.findViewById(R.id.iv_japanese);
                        iv_japanese.setVisibility(View.VISIBLE);
                    } else {
                        View iv_japanese = holder.itemView.findViewById(R.id.iv_japanese);
                        iv_japanese.setVisibility(View.GONE);
                    }

                    if (fontBean.getFontRemark().contains("韩")) {
                        View iv_korean = holder.itemView.findViewById(R.id.iv_korean);
                        iv_korean.setVisibility(View.VISIBLE);
                    } else {
                        View iv_korean = holder.itemView.findViewById(R.id.iv_korean);
                        iv_korean.setVisibility(View.GONE);
                    }
                }


                SNImageView iv_icon = holder.itemView.findViewById(R.id.iv_icon);
                DownloadProgress dp_progress = holder.itemView.findViewById(R.id.dp_progress);
                // A null or empty font path means the font is not downloaded. The button state
                // then follows a fixed order: paused first, then failed, then progress below 0 for
                // never started, otherwise downloading. Example: progress 42 with no pause and no
                // failure gives state 1, text "42%" and the bar at 42.
                if (fontBean.getFontPath() == null || fontBean.getFontPath().isEmpty()) {
                    iv_icon.loadUrl(fontBean.getTotalFontImg());

                    if (fontBean.isPause()) {
                        // 暂停状态
                        dp_progress.setState(1);
                        dp_progress.setCurrentText(getString(R.string.str_pause));
                        Log.e("OnlineTemplateFragment", "progress >>> " + fontBean.getProgress());
                        dp_progress.setProgress(fontBean.getProgress());
                    } else {
                        if (fontBean.isDownloadFaild()) {
                            dp_progress.setState(0);
                            dp_progress.setCurrentText(getString(R.string.str_redownload));
                            dp_progress.setProgress(0f);
                        } else {
                            if (fontBean.getProgress() < 0) {
                                // 表示未下载
                                dp_progress.setState(0);
                                dp_progress.setProgress(0f);
                                dp_progress.setCurrentText(getString(R.string.str_download));
                            } else {
                                // 正在下载
                                dp_progress.setState(1);
                                dp_progress.setCurrentText(fontBean.getProgress() + "%");
                                dp_progress.setProgress(fontBean.getProgress());
                            }

                        }
                    }
                } else {
                    // 表示已下载
                    dp_progress.setState(0);
                    // A downloaded font shows the delete text and uses the local icon file when it
                    // exists, otherwise the remote image.
                    dp_progress.setCurrentText(getString(R.string.str_delete));
                    if (fontBean.getFontImg() != null && !fontBean.getFontImg().isEmpty() && new File(fontBean.getFontImg()).exists()) {
                        iv_icon.setImageBitmap(BitmapFactory.decodeFile(fontBean.getFontImg()));
                    } else {
                        iv_icon.loadUrl(fontBean.getTotalFontImg());
                    }
                    dp_progress.setProgress(0f);

                }
                // The path is checked again when the button is tapped rather than when the row is
                // bound, so a font deleted or finished since binding takes the matching branch.
                dp_progress.setOnClickListener(v -> {
                    if (fontBean.getFontPath() != null && !fontBean.getFontPath().isEmpty()) {
                        // 已下完，弹窗确认删除
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.str_delete_font))
                                .setMessage(getString(R.string.str_are_you_sure_you_want_to_delete_the_local_font))
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                })
                                .setPositiveButton(R.string.sure, (dialog, which) -> appExecutors.getDiskIO().execute(() -> {
                                    // Deletion runs on the disk executor in this order: the font
                                    // file, the icon file, then the database row looked up by
                                    // name.
                                    File fontFile = new File(fontBean.getFontPath());
                                    if (fontFile.exists()) {
                                        fontFile.delete();
                                    }

                                    if (fontBean.getFontImg() != null && !fontBean.getFontImg().isEmpty()) {
                                        File iconFile = new File(fontBean.getFontImg());
                                        if (iconFile.exists()) {
                                            iconFile.delete();
                                        }
                                    }
                                    fontDao.deleteFontByName(fontBean.getFontName());
                                    // Clearing the bean's paths makes the next bind and the next
                                    // tap treat the font as not downloaded.
                                    fontBean.setFontPath("");
                                    fontBean.setFontImg("");

                                    // Only the captured progress view's text and bar are reset,
                                    // and only after the files and the row are gone.
                                    appExecutors.getMainThread().execute(() -> {
                                        dp_progress.setCurrentText(getString(R.string.str_download));
                                        dp_progress.setProgress(0f);
                                    });
                                })).show();
                    } else {
                        // 下载文件
                        appExecutors.getNetworkIO().execute(() -> {
                            // The URL's host part is rewritten before use. The result serves as
                            // both the download address and the key looked up in the task map, so
                            // a later tap finds the same entry.
                            String fontUrl = fontBean.getTotalFontUrl().replace("203.0.113.10", "www.fontserver.example");
                            // A running task for this URL means the tap pauses it. The task is
                            // cancelled and the bean is marked paused, but its progress is kept,
                            // so the row shows the paused state with the bar where it stopped.
                            if (downloadManager.getTasks().get(fontUrl) != null) {
                                // 当前已在下载，点击则暂停下载，并更改下载标识
                                downloadManager.cancel(fontUrl);
                                // 状态切换：表示允许恢复下载
                                fontBean.setPause(true);
                                appExecutors.getMainThread().execute(() -> recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean));
                            } else {
                                // 点击实现下载或继续下载，若正在下载中达到最大数，则阻拦
                                if (downloadManager.getTasks().size() >= 3) {
                                    appExecutors.getMainThread().execute(() -> Toast.makeText(getContext(), getString(R.string.str_max_downloads_task), Toast.LENGTH_SHORT).show());
                                } else {
                                    String fontDir = AppPaths.getFilesDirPath(getContext()) + AppPaths.fontDir;
                                    // The font name becomes the file name inside fontDir. A name
                                    // that resolves outside fontDir marks the bean failed and
                                    // returns before any download, so the row shows the redownload
                                    // text.
                                    if (fontBean.getFontName() != null && !isInsideDir(fontDir, fontBean.getFontName())) {
                                        fontBean.setDownloadFaild(true);
                                        fontBean.setPause(false);
                                        appExecutors.getMainThread().execute(() -> recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean));
                                        return;
                                    }
                                    // 再次点击启动下载,若存在暂停标识，则先取消；若之前出现异常，则置为0，重新下载
                                    if (fontBean.getProgress() == -1) {
                                        // A progress of -1 would bind as never started; setting it
                                        // to 0 makes the row show the downloading state at "0%"
                                        // right away.
                                        fontBean.setProgress(0);
                                    }
                                    fontBean.setDownloadFaild(false);
                                    fontBean.setPause(false);

                                    // The row is refreshed before the download starts, so the
                                    // cleared pause and failure flags show at once.
                                    appExecutors.getMainThread().execute(() -> recyclerView.getAdapter().notifyItemChanged(fontBean.getPosition(), fontBean));

                                    // The callback gets the progress view bound to this row and
                                    // the bean, and the file is named after the font inside
                                    // fontDir.
                                    downloadManager.downloadFile(fontUrl, fontDir, fontBean.getFontName(), new OnlineFontDownloadCallback(OnlineFontFragment.this, dp_progress, fontBean));
                                }
                            }
                        });
                    }
                });
            }
        });

        // Adds 20 dp of space above adapter position 0 only.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = (int) DensityUtil.dp2px(getContext(), 20);
                }
            }
        });
        emptyView = view.findViewById(R.id.item_not_content);
        // Registered with each view and unregistered in onDestroyView, so a view created again
        // from the back stack still receives the queries.
        EventBus.getDefault().register(this);

        // Loading starts last, after the adapter and emptyView exist, because FontListCallback
        // refreshes the adapter and sets emptyView's visibility.
        loadOnlineFonts();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the singleton makes getInstance build a new fragment after this view is gone,
        // and cancelAll ends the download manager's tasks along with the rows they update.
        instance = null;
        EventBus.getDefault().unregister(this);
        if (downloadManager != null) {
            downloadManager.cancelAll();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void query(Message msg) {
        // Only messages whose what is 4000 are handled; all others are ignored.
        if (msg.what == 4000) {
            String queryString = msg.getData().getString("queryString");
            System.out.println("queryString >>>> " + queryString);
            String[] screenArrays = msg.getData().getStringArray("screenArrays");
            // Each search starts from allFonts, so a shorter keyword widens the result again.
            // Example: of 10 fonts, 4 match the keyword and the remark filter keeps 2 of them, so
            // 2 rows show.
            if (!queryString.isEmpty()) {
                List<FontBean> filterList = searchByName(queryString, allFonts);
                displayedFonts.clear();
                displayedFonts.addAll(filterList);

            } else {
                displayedFonts.clear();
                displayedFonts.addAll(allFonts);

            }

            // 根据筛选条件再次过滤
            if (screenArrays != null && screenArrays.length > 0) {
                // The remark filter narrows the name result in place, so a row must match both the
                // keyword and every remark term.
                filterByScreen(displayedFonts, screenArrays);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }


}
