/*
 * Lets App check the server's app list at start and reads the new-version flag it stores in shared
 * preferences. The tests run in name order and share one server folder: the first finds a newer
 * APK and then renames it to the installed version for the second, and the third feeds answers
 * straight to the callback.
 */
package cc.fenlabex.printbai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

import vendor.ServerFolder;

/**
 * App.loadAppList at start against the vendor server stand-in. Robolectric starts App for each
 * test, after the server setting has been pointed at the stand-in; the manifest's version code is 1.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppListTest {

    /**
     * A class rule, so the folder and the APK put in it last across all three tests.
     */
    @ClassRule
    public static ServerFolder folder = new ServerFolder();

    private static File apk;

    @BeforeClass
    public static void putNewerApp() throws Exception {
        apk = new File(folder.newFolder("app"), "\u5370\u5370\u5457_2_1.1.apk");
        apk.createNewFile();
    }

    @Test
    public void a_newerVersionOnTheServerSetsTheNewVersionFlag() throws Exception {
        // The file name carries 2 and 1.1 after the app name, which is newer than the installed
        // version code 1.
        assertTrue(awaitNewVersionFlag());
        // The next start finds the installed version on the server.
        assertTrue(apk.renameTo(new File(apk.getParentFile(), "\u5370\u5370\u5457_1_1.0.apk")));
    }

    @Test
    public void b_installedVersionOnTheServerLeavesTheFlagCleared() throws Exception {
        assertFalse(awaitNewVersionFlag());
    }

    @Test
    public void c_anAnswerWithoutAListOrWithAnUnreadableVersionLeavesTheFlag() throws Exception {
        // Waits for this start's own answer first, so that answer cannot overwrite the flag set
        // below.
        awaitNewVersionFlag();
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "app_new_version_key", true);
        AppListCallback callback = new AppListCallback((App) RuntimeEnvironment.getApplication());
        // None of these three answers changes the flag set just above: one has no data list, one
        // has an empty version code and one has 1.2.
        callback.onResponse(200, "{\"code\":500}");
        callback.onResponse(200, "{\"code\":200,\"data\":[{\"appName\":\"\u5370\u5370\u5457\",\"appVersionCode\":\"\"}]}");
        callback.onResponse(200, "{\"code\":200,\"data\":[{\"appName\":\"\u5370\u5370\u5457\",\"appVersionCode\":\"1.2\"}]}");
        assertTrue(awaitNewVersionFlag());
    }

    /**
     * Waits for the app list answer, which writes the flag either way.
     */
    private static boolean awaitNewVersionFlag() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("share_data", Context.MODE_PRIVATE);
        // Polls up to 400 times at 50 ms, about 20 s in all.
        for (int i = 0; i < 400 && !prefs.contains("app_new_version_key"); i++) {
            Thread.sleep(50);
        }
        assertTrue(prefs.contains("app_new_version_key"));
        return prefs.getBoolean("app_new_version_key", false);
    }
}
