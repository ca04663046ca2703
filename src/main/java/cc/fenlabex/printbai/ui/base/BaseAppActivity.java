/*
 * Applies the saved or device language to each activity's resources and re-applies it on request.
 * onCreate registers the activity on the default EventBus and then sets the locale, and onDestroy
 * unregisters it. A posted Message whose what is 1000 makes each activity still registered reapply
 * the language and recreate itself.
 */
package cc.fenlabex.printbai.ui.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * BaseAppActivity 主要用来 applyLanguage
 */
public class BaseAppActivity extends AppCompatActivity {

    private static final String TAG = BaseAppActivity.class.getSimpleName();

    /**
     * The first match wins. Traditional Chinese needs "zh_rTW" or a string starting "zh_TW", as a
     * device default with a script does ("zh_TW_#Hant"), but the rest use substring tests. For
     * example, "fr_CA" gives Locale.FRANCE with its country dropped. Anything unrecognised becomes
     * English.
     */
    private Locale parseLocale(String str) {
        Locale locale;
        if (str.equals("zh_rTW") || str.startsWith("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (str.contains("zh_rCN") || str.contains("zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (str.contains("fr")) {
            locale = Locale.FRANCE;
        } else if (str.contains("es")) {
            locale = new Locale("es", "ES");
        } else if (str.contains("ru")) {
            locale = new Locale("ru", "RU");
        } else if (str.contains("ko")) {
            locale = Locale.KOREAN;
        } else if (str.contains("ja")) {
            locale = Locale.JAPANESE;
        } else if (str.contains("pt")) {
            locale = new Locale("pt", "PT");
        } else {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    /**
     * 应用保存在 SharedPrefsUtils 中的 language，未保存时使用系统默认语言
     */
    public void applyLanguage() {
        String str = (String) SharedPrefsUtils.get(this, "language", "");
        Log.e(TAG, "language - " + Locale.getDefault().getLanguage() + "\t default - " + Locale.getDefault().toString());
        // An unset or empty preference falls back to the device default, such as "zh_CN", which
        // parseLocale maps to simplified Chinese.
        if (str == null || "".equals(str)) {
            str = Locale.getDefault().toString();
            Log.e(TAG, "str - " + str);
        }
        Locale locale = parseLocale(str);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // updateConfiguration changes the shared Resources in place, but views already inflated
        // keep their old text, so a language change also needs recreate.
        config.setLocale(locale);
        resources.updateConfiguration(config, dm);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. Without that pairing the bus would keep
        // delivering events to a destroyed activity.
        EventBus.getDefault().register(this);
        applyLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every Message posted on the bus reaches this handler, including ones meant for other
     * screens, so it acts only on what 1000.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        Log.e(TAG, "onEvent()");
        // 1000: 切换语言
        if(1000 == msg.what) {
            applyLanguage();
            // recreate rebuilds the activity so its views inflate again under the new locale.
            recreate();
        }
    }

}
