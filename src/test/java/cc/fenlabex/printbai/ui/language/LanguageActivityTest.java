/*
 * Checks the language screen. Picking French stores "fr" under "language" in the "share_data"
 * preferences, moves the check mark, and makes screens that are already open recreate in a French
 * locale. With no stored choice, the device's default locale decides both the resource locale and
 * the language parameter of the privacy page address. The tests build real activities through
 * ActivityController and run the main looper by hand so that posted work, such as recreation,
 * happens. Each privacy page built here is paused, stopped and destroyed.
 */
package cc.fenlabex.printbai.ui.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.home.MainActivity;
import cc.fenlabex.printbai.ui.privacypolicy.PrivacyPolicyActivity;
import cc.fenlabex.printbai.ui.setter.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void choiceIsStoredAndOpenScreensRecreateInIt() {
        // The "type" extra selects which page PrivacyPolicyActivity loads; "PRIVACY" gives the
        // privacy page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class).putExtra("type", "PRIVACY");
        ActivityController<PrivacyPolicyActivity> privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup();
        PrivacyPolicyActivity before = privacy.get();
        // The language screen is built after the privacy page, so that page is already open when
        // the choice is made.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();

        language.findViewById(R.id.ll_french).performClick();
        // Idling runs the posted work, which includes recreating the open privacy page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", RuntimeEnvironment.getApplication().getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getString("language", null));
        assertEquals(View.VISIBLE, language.findViewById(R.id.iv_french_checked).getVisibility());
        assertEquals(View.INVISIBLE, language.findViewById(R.id.iv_following_system_checked).getVisibility());

        // The open page is recreated in French and asks for the French page.
        PrivacyPolicyActivity recreated = privacy.get();
        // The controller now holds a new instance, which proves the page was recreated rather than
        // updated in place.
        assertNotSame(before, recreated);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The page address carries the chosen language code as its query parameter.
        assertEquals("https://www.label-vendor.example/file/help/app/privacy/ui/privacy.html?language=fr",
                shadowOf((WebView) recreated.findViewById(R.id.webview)).getLastLoadedUrl());
        // It stays subscribed to the process-wide EventBus while it lives.
        privacy.pause().stop().destroy();
    }

    @Test
    public void withNoChoiceTheDeviceLocalePicksTheLanguageAndThePage() {
        // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale device = Locale.getDefault();
        try {
            // The script subtag does not survive: the tag zh-Hant-TW yields a configuration locale
            // equal to Locale.TRADITIONAL_CHINESE, which is zh_TW.
            Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
            assertEquals(Locale.TRADITIONAL_CHINESE, privacyPage().getResources().getConfiguration().getLocales().get(0));
            // A Korean device locale gives the code "ko" in the page address.
            Locale.setDefault(Locale.KOREA);
            assertEquals("https://www.label-vendor.example/file/help/app/privacy/ui/privacy.html?language=ko",
                    shadowOf((WebView) privacyPage().findViewById(R.id.webview)).getLastLoadedUrl());
        } finally {
            Locale.setDefault(device);
        }
    }

    /** Opens the privacy page and closes it again, which leaves the process-wide EventBus. */
    private static PrivacyPolicyActivity privacyPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class).putExtra("type", "PRIVACY");
        ActivityController<PrivacyPolicyActivity> privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup();
        // The returned instance is already destroyed, but its resources and its WebView's last
        // loaded address can still be read.
        privacy.pause().stop().destroy();
        return privacy.get();
    }

    @Test
    public void frenchChoiceShowsSettingsOpenedFromTheMainScreenInFrench() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.ll_french).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The main screen is built after the choice. Its settings row only starts an intent, so
        // that intent is built by hand to get the settings screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ll_setting).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, open).setup();
        // "Paramètres" is the toolbar title the settings screen shows when French resources are in
        // use.
        assertEquals("Paramètres", ((Toolbar) settings.get().findViewById(R.id.toolbar)).getTitle().toString());
        // Both screens are ended so neither stays alive into other tests.
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
