/*
 * Shows the online font list with a search box and a collapsible panel of language filter
 * checkboxes. Every text change or checkbox toggle builds a Message with what 4000, carrying the
 * current text and the selected filter tags, and posts it on the default EventBus.
 * BaseAppActivity's own handler also receives it but ignores it. The filter toggle animates the
 * panel height, and ScreenAnimatorListener hides the panel after a collapse.
 */
package cc.fenlabex.printbai.ui.font;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.util.common.DensityUtil;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.base.BaseAppActivity;
import cc.fenlabex.printbai.ui.font.fragment.OnlineFontFragment;
import cc.fenlabex.printbai.ui.view.MCheckBox;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class FontManagerActivity extends BaseAppActivity {

    TableLayout screenTable;
    private ImageView screenToggle;
    private SearchView searchView;
    private MCheckBox cbSimplified, cbTraditional, cbEnglish, cbRussian, cbSpanish, cbFrench, cbJapanese, cbKorean;
    /**
     * Used as a set, with each checked tag mapped to itself. Checking and then unchecking the same
     * box adds and then removes one entry, so duplicates cannot build up.
     */
    private HashMap<String, String> selectedFilters = new HashMap<>();

    private void updateFilter(boolean isChecked, String data) {
        if (isChecked) {
            selectedFilters.put(data, data);
        }
        else {
            selectedFilters.remove(data);
        }
        // Re-sends the current search text so a filter change applies without any typing.
        postQuery(searchView.getQuery().toString());
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tv_title);
        screenToggle = findViewById(R.id.iv_screen);
        screenTable = findViewById(R.id.tl_screen);
        searchView = findViewById(R.id.sv_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // queries already go out on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                postQuery(newText);
                return true;
            }
        });

        screenToggle.setOnClickListener(v -> {
            ValueAnimator animator;
            // A collapse passes true so the listener sets GONE once the height reaches 0. An
            // expand shows the panel first so its growth from 0 is visible, and passes false.
            boolean animateCompleteViewVisibility = true;
            if (screenTable.getVisibility() == View.VISIBLE) {
                // Starts from the panel's current height, so a panel that has only partly expanded
                // still shrinks from where it is.
                animator = ValueAnimator.ofInt(screenTable.getHeight(), 0);
            }
            else {
                // An expand always targets a fixed 92 dp converted to pixels, whatever the panel's
                // content needs.
                animator = ValueAnimator.ofInt(0, (int) DensityUtil.dpToPx(this, 92.0F));
                screenTable.setVisibility(View.VISIBLE);
                animateCompleteViewVisibility = false;
            }
            animator.addUpdateListener(animation -> {
                ViewGroup.LayoutParams layoutParams = screenTable.getLayoutParams();
                // Each frame writes the animated value into the layout height, so the panel
                // resizes over the 300 ms set below.
                layoutParams.height = (int) animation.getAnimatedValue();
                screenTable.setLayoutParams(layoutParams);
            });
            animator.addListener(new ScreenAnimatorListener(this, animateCompleteViewVisibility));
            animator.setDuration(300);
            animator.start();
        });


        // commitNow attaches the fragment synchronously, before the filter listeners below are
        // installed.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, OnlineFontFragment.getInstance()).commitNow();
        cbSimplified = findViewById(R.id.cb_simplified);
        cbTraditional = findViewById(R.id.cb_traditional);
        cbEnglish = findViewById(R.id.cb_english);
        cbRussian = findViewById(R.id.cb_russian);
        cbSpanish = findViewById(R.id.cb_spanish);
        cbFrench = findViewById(R.id.cb_french);
        cbJapanese = findViewById(R.id.cb_japanese);
        cbKorean = findViewById(R.id.cb_korean);
        // Each box adds or removes a one-character tag, and these tags become the screenArrays
        // values in postQuery.
        cbSimplified.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "简"));
        cbTraditional.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "繁"));
        cbEnglish.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "英"));
        cbRussian.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "俄"));
        cbSpanish.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "西"));
        cbFrench.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "法"));
        cbJapanese.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "日"));
        cbKorean.setOnCheckedChangeListener(isChecked -> updateFilter(isChecked, "韩"));
    }

    private void postQuery(String newText) {
        Message msgTemp = Message.obtain();
        // 4000: 字体查询
        msgTemp.what = 4000;
        Bundle bundle = new Bundle();
        bundle.putString("queryString", newText);
        // The array is sized to the map so toArray fills it in place. Its order follows the
        // HashMap, not the order of the checkboxes.
        String[] screenArrays = new String[selectedFilters.size()];
        selectedFilters.values().toArray(screenArrays);
        bundle.putStringArray("screenArrays", screenArrays);
        msgTemp.setData(bundle);
        EventBus.getDefault().post(msgTemp);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_font_manager);
        initViews();
    }

}
