/*
 * Checks that PermissionUtils.getDeniedPermissions takes both short "android:..." names and full
 * manifest names, and reports each denial under its manifest name.
 */
package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionUtilsTest {

    @Test
    public void shortAndManifestNamesAreCheckedUnderTheirManifestName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only CAMERA is granted, so in the first call the short camera name counts as held and
        // only the storage permission is returned.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PermissionUtils.getDeniedPermissions(activity, "android:write_external_storage", "android:camera"));
        // A name already in manifest form is returned unchanged when it is denied.
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION),
                PermissionUtils.getDeniedPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION));
    }
}
