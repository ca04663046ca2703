/*
 * Shows the fonts saved in the local font database as a vertical list, with a delete button on
 * each row. loadFonts reads all rows through the DAO on the disk executor. It then refills the
 * fonts list on the main thread, refreshes the adapter and shows or hides the empty view. A delete
 * tap slides the row out and passes the bean to FontDeleteAnimationListener. That listener removes
 * the files and the database row when the slide starts, and drops the bean from fonts when it
 * ends. The list is reloaded each time the view is created and each time the fragment is shown
 * again.
 */
package cc.fenlabex.printbai.ui.font.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import cc.fenlabex.printbai.ui.view.SNImageView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import app.util.common.DensityUtil;

public class DownloadedFontFragment extends Fragment {

    AppExecutors appExecutors;
    /**
     * This is the adapter's backing list, and FontDeleteAnimationListener also edits it; the shown
     * code changes it only from main-thread callbacks.
     */
    List<FontBean> fonts = new ArrayList<>();
    RecyclerView recyclerView;
    private CommonAdapter adapter;
    private LinearLayout emptyView;

    FontDao fontDao;

    public DownloadedFontFragment() {

    }

    /**
     * 获得已下载的 Font
     */
    private void loadFonts() {
        // The query runs on the disk executor and the UI work is posted back, so the adapter never
        // sees fonts change off the main thread.
        appExecutors.getDiskIO().execute(() -> {
            List<FontBean> list = fontDao.getAllFonts();
            appExecutors.getMainThread().execute(() -> {
                // fonts is the list handed to the adapter, so it is cleared and refilled in place
                // rather than replaced, on the main thread with the refresh.
                fonts.clear();
                fonts.addAll(list);
                adapter.notifyDataSetChanged();
                if (list.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appExecutors = new AppExecutors();
        // The executors and the DAO are created here, before onCreateView, whose call to loadFonts
        // needs both.
        fontDao = FontDatabase.getInstance(getContext()).getFontDao();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font, container, false);
        emptyView = view.findViewById(R.id.item_not_content);
        recyclerView = view.findViewById(R.id.rv_font);
        recyclerView.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 20 dp of space above adapter position 0 only; the other rows get no offset.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = (int) DensityUtil.dp2px(getContext(), 20);
                }
            }
        });

        // The adapter must exist before loadFonts runs at the end of this method, because
        // loadFonts calls adapter.notifyDataSetChanged.
        adapter = new CommonAdapter<FontBean>(getContext(), R.layout.item_font_manager, fonts) {

            @Override
            protected void convert(ViewHolder holder, FontBean fontBean, int position) {
                TextView tv_name = holder.itemView.findViewById(R.id.tv_name);
                tv_name.setText(fontBean.getFontName());
                SNImageView iv_icon = holder.itemView.findViewById(R.id.iv_icon);
                iv_icon.setImageBitmap(BitmapFactory.decodeFile(fontBean.getFontImg()));
                TextView tv_download = holder.itemView.findViewById(R.id.tv_download);
                tv_download.setText(getString(R.string.str_delete));
                // Item views are recycled and a tap disables the button, so it is made clickable
                // again on every bind.
                tv_download.setClickable(true);
                tv_download.setOnClickListener(v -> {
                    // The button is disabled at once, so a second tap during the 500 ms slide
                    // cannot start another animation and another delete of the same font.
                    tv_download.setClickable(false);
                    // Slides the row from x 0 to minus its measured width; for example, a 1080 px
                    // row ends at -1080, fully past the left edge.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, -holder.itemView.getMeasuredWidth(), Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, 0f);
                    translateAnimation.setDuration(500);
                    translateAnimation.setRepeatMode(Animation.REVERSE);
                    // The listener removes the bean by identity when the slide ends, not by the
                    // stored position.
                    translateAnimation.setAnimationListener(new FontDeleteAnimationListener(DownloadedFontFragment.this, fontBean, position));
                    holder.itemView.startAnimation(translateAnimation);
                });

            }
        };
        recyclerView.setAdapter(adapter);
        loadFonts();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The list is reloaded only when the fragment becomes visible, so rows added or removed
        // while it was hidden appear.
        if (!hidden) {
            loadFonts();
        }
    }
}
