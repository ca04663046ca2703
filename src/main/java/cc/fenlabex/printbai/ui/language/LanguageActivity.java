/*
 * Shows a settings screen for the app language: one row per language, each with a check mark, plus
 * a row that follows the system. initViews builds the screen and marks the row matching the value
 * stored under the language key, with an empty or missing value meaning follow system. A tap
 * stores that row's code, shows a loading dialog, posts a Message with what set to 1000 on the
 * default EventBus and then runs initViews again, which replaces the content view and redraws the
 * marks from the stored value. The activity itself is the click listener for every row.
 */
package cc.fenlabex.printbai.ui.language;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;

import cc.fenlabex.library.widget.LoadingDialog;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

public class LanguageActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private LinearLayout followSystemLayout, simplifiedChineseLayout, traditionalChineseLayout, englishLayout,
    russeLayout, japaneseLayout, portugueseLayout, koreanLayout, espagnolLayout, frenchLayout ;
    private ImageView followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck, englishCheck,
            espagnolCheck, frenchCheck, portugueseCheck, japaneseCheck, koreanCheck, russeCheck;

    /**
     * Replaced on each tap; only the newest dialog is held.
     */
    private LoadingDialog loadingDialog;

    /**
     * Hides the given views with INVISIBLE, which keeps their space so rows do not shift, then
     * shows visible. Because visible is set last, it ends VISIBLE even if it also appears in the
     * invisible list.
     */
    private void showOnly(View visible, View... invisible) {
        for (View view : invisible) {
            view.setVisibility(View.INVISIBLE);
        }
        visible.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // Sets a new content view on each call, so every view field below is looked up again and
        // points at the new layout rather than the views from an earlier call.
        setContentView(R.layout.activity_language);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        // The back arrow only closes the screen; the choice was already saved when its row was
        // tapped.
        toolbar.setNavigationOnClickListener(v -> finish());

        followSystemLayout = findViewById(R.id.ll_following_system);
        simplifiedChineseLayout = findViewById(R.id.ll_simplified_chinese);
        traditionalChineseLayout = findViewById(R.id.ll_traditional_chinese);
        englishLayout = findViewById(R.id.ll_english);
        frenchLayout  = findViewById(R.id.ll_french);
        espagnolLayout = findViewById(R.id.ll_espagnol);
        russeLayout = findViewById(R.id.ll_russe);
        koreanLayout = findViewById(R.id.ll_korean);
        japaneseLayout = findViewById(R.id.ll_japanese);
        portugueseLayout = findViewById(R.id.ll_portuguese);

        followSystemCheck = findViewById(R.id.iv_following_system_checked);
        simplifiedChineseCheck = findViewById(R.id.iv_simplified_chinese_checked);
        traditionalChineseCheck = findViewById(R.id.iv_traditional_chinese_checked);
        englishCheck = findViewById(R.id.iv_en_checked);
        frenchCheck = findViewById(R.id.iv_french_checked);
        espagnolCheck = findViewById(R.id.iv_espagnol_checked);
        russeCheck = findViewById(R.id.iv_russe_checked);
        koreanCheck = findViewById(R.id.iv_korean_checked);
        japaneseCheck = findViewById(R.id.iv_japanese_checked);
        portugueseCheck = findViewById(R.id.iv_portuguese_checked);

        // The default is the empty string, which selects the follow-system row.
        String currentLang = (String) SharedPrefsUtils.get(this, "language", "");
        // Null is treated like empty, so a missing value also marks follow system.
        if (currentLang==null|| currentLang.isEmpty()){
            // Each branch passes the matching mark first and the other nine after it, so exactly
            // one of the ten marks ends visible.
            showOnly(followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck, englishCheck,
                    frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if(currentLang.equals("zh_rCN")){
        // Codes match those written in onClick; tapping the simplified Chinese row stores zh_rCN,
        // which this branch reads back.
        showOnly(simplifiedChineseCheck,followSystemCheck, traditionalChineseCheck, englishCheck,
                frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if (currentLang.equals("zh_rTW")){
            showOnly(traditionalChineseCheck, followSystemCheck, simplifiedChineseCheck, englishCheck,
                    frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if (currentLang.equals("en")) {
            showOnly(englishCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if (currentLang.equals("fr")) {
            showOnly(frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    englishCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if (currentLang.equals("es")) {
            showOnly(espagnolCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    englishCheck, russeCheck, koreanCheck, japaneseCheck, portugueseCheck);
        }else if (currentLang.equals("ru")) {
            showOnly(russeCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    espagnolCheck, englishCheck, koreanCheck, japaneseCheck, portugueseCheck);
        } else if(currentLang.equals("ko")) {
            showOnly(koreanCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    englishCheck, espagnolCheck, russeCheck, japaneseCheck, portugueseCheck);
        } else if (currentLang.equals("ja")) {
            showOnly(japaneseCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                    englishCheck, espagnolCheck, russeCheck, koreanCheck, portugueseCheck);
        } else if(currentLang.equals("pt")) {
            // A stored value matching none of the branches leaves every mark at its visibility
            // from the layout.
            showOnly(portugueseCheck, japaneseCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck,
                    traditionalChineseCheck, englishCheck, espagnolCheck, russeCheck, koreanCheck);
        }

        // The activity handles all ten rows in onClick, telling them apart by view id.
        followSystemLayout.setOnClickListener(this);
        simplifiedChineseLayout.setOnClickListener(this);
        traditionalChineseLayout.setOnClickListener(this);
        englishLayout.setOnClickListener(this);
        frenchLayout .setOnClickListener(this);
        espagnolLayout.setOnClickListener(this);
        russeLayout.setOnClickListener(this);
        koreanLayout.setOnClickListener(this);
        japaneseLayout.setOnClickListener(this);
        portugueseLayout.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        // A new dialog is made and shown on every tap, before the choice is stored.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.showProgressFor(1500);

        // Each case writes the row's code under the language key, then sets the marks on the views
        // currently shown.
        switch (v.getId()) {
            case R.id.ll_following_system:
                // The empty string, not a removed key, stands for follow system, matching the
                // check in initViews.
                SharedPrefsUtils.put(this, "language","");
                showOnly(followSystemCheck,simplifiedChineseCheck, traditionalChineseCheck, englishCheck,
                        frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_simplified_chinese:
                SharedPrefsUtils.put(this, "language","zh_rCN");
                showOnly(simplifiedChineseCheck,followSystemCheck, traditionalChineseCheck, englishCheck,
                        frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_traditional_chinese:
                SharedPrefsUtils.put(this, "language","zh_rTW");
                showOnly(traditionalChineseCheck, followSystemCheck, simplifiedChineseCheck, englishCheck,
                        frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_english:
                SharedPrefsUtils.put(this, "language","en");
                showOnly(englishCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        frenchCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_french:
                SharedPrefsUtils.put(this, "language","fr");
                showOnly(frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        englishCheck, espagnolCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_espagnol:
                SharedPrefsUtils.put(this, "language","es");
                showOnly(espagnolCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        englishCheck, russeCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_russe:
                SharedPrefsUtils.put(this, "language","ru");
                showOnly(russeCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        espagnolCheck, englishCheck, koreanCheck, japaneseCheck);
                break;
            case R.id.ll_korean:
                SharedPrefsUtils.put(this, "language","ko");
                showOnly(koreanCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        englishCheck, espagnolCheck, russeCheck, japaneseCheck);
                break;
            case R.id.ll_japanese:
                SharedPrefsUtils.put(this, "language","ja");
                showOnly(japaneseCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck, traditionalChineseCheck,
                        englishCheck, espagnolCheck, russeCheck, koreanCheck);
                break;
            case R.id.ll_portuguese:
                SharedPrefsUtils.put(this, "language","pt");
                showOnly(portugueseCheck, japaneseCheck, frenchCheck, followSystemCheck, simplifiedChineseCheck,
                        traditionalChineseCheck, englishCheck, espagnolCheck, russeCheck, koreanCheck);
                break;
        }

        // Posted after the value is stored, so a subscriber reading the language key sees the new
        // choice; Message.obtain takes an instance from the shared pool.
        Message msg = Message.obtain();
        msg.what = 1000;
        // EventBus delivers it to any subscriber registered for Message events; the what value
        // lets a subscriber tell this event apart.
        EventBus.getDefault().post(msg);
        // Rebuilds the screen from the stored value, so the marks finally shown come from
        // initViews rather than from the switch above.
        initViews();
    }

    /**
     * The screen is built only through initViews, the same path each tap takes afterwards.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
