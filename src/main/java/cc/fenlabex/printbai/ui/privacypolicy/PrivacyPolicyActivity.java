/*
 * Shows either the privacy policy or the user agreement as a web page, chosen by the "type" string
 * extra. The page's language is a code taken from the stored app setting or, failing that, derived
 * from the device region and sent to the page as a query parameter.
 */
package cc.fenlabex.printbai.ui.privacypolicy;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.base.BaseAppActivity;

import java.util.Locale;

/**
 * @ClassName PrivacyPolicyActivity
 * @Description 隐私政策和用户协议显示界面，都以网页的形式显示给用户
 */
public class PrivacyPolicyActivity extends BaseAppActivity {

    /**
     * 获取当前app语言环境代码
     * @return app语言代码
     */
    private String getLanguageCode() {
        //如果未设置过app的语言环境，就根据手机的默认语言来确定app的语言环境
        String languageCode = (String) SharedPrefsUtils.get(this, "language", "");
        // A saved non-empty language setting always wins over the device region.
        if (languageCode != null && !languageCode.isEmpty()) {
            return languageCode;
        }

        String country = Locale.getDefault().getCountry();
        if (country == null || country.isEmpty()) {
            // An empty region falls back to Simplified Chinese, not English.
            return "zh_rCN";
        }

        // TW and HK are checked before the general Chinese codes, so those regions get Traditional
        // Chinese. Region codes are upper case, e.g. KR for Korea and JP for Japan.
        if (country.contains("TW") || country.contains("HK")) {
            return "zh_rTW";
        } else if (country.contains("ZH") || country.contains("zh") || country.contains("cn") || country.contains("CN")) {
            // Matching uses contains() on the region code and the checks run in order, so the
            // first branch that matches decides. For example, "DE" matches none of them and
            // reaches the English default.
            return "zh_rCN";
        } else if (country.contains("FR")) {
            return "fr";
        } else if (country.contains("ES")) {
            return "es";
        } else if (country.contains("RU")) {
            return "ru";
        } else if (country.contains("KR")) {
            return "ko";
        } else if (country.contains("JP")) {
            return "ja";
        } else if (country.contains("PT")) {
            return "pt";
        }

        return "en";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy_web);

        WebView webView = findViewById(R.id.webview);
        // JavaScript is enabled for the page, and a fixed mobile-browser user-agent string is sent
        // with every request.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-us; MI 2S Build/JRO03L) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

        TextView tvTitle = findViewById(R.id.tv_title);
        // Only the exact value "PRIVACY" selects the privacy page. Any other value, including the
        // launcher's "USERPROTOCAL", shows the agreement page.
        if (getIntent().getStringExtra("type").equals("PRIVACY")) {
            tvTitle.setText(getString(R.string.str_privacy_policy));
            webView.loadUrl("https://www.label-vendor.example/file/help/app/privacy/ui/privacy.html?language=" + getLanguageCode());
        }else {
            tvTitle.setText(getString(R.string.str_user_protocal));
            webView.loadUrl("https://www.label-vendor.example/file/help/app/license/ui/license.html?language=" + getLanguageCode());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        // The toolbar's back arrow just closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
