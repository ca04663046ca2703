/*
 * Helpers for runtime permissions. getDeniedPermissions accepts short names or manifest names and
 * returns the manifest names that still need a request. requestPermissions passes names to the
 * system unchanged, allGranted checks the results that come back, and openAppSettings opens this
 * app's system settings page. Because requestPermissions does no mapping, the output of
 * getDeniedPermissions is the form it expects.
 */
package cc.fenlabex.printbai.labelio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionUtils {
    /**
     * An anonymous HashMap subclass filled in its instance initializer. The keys are short names
     * and the values are manifest permission strings.
     */
    private static HashMap<String, String> permissionMap = new HashMap<String, String>() {{
        put("android:camera", Manifest.permission.CAMERA);
        put("android:fine_location", Manifest.permission.ACCESS_FINE_LOCATION);
        put("android:call_phone", Manifest.permission.CALL_PHONE);
        put("android:write_external_storage", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        put("android:read_external_storage", Manifest.permission.READ_EXTERNAL_STORAGE);
    }};

    /**
     * @param models 自己定义的权限数组
     * @return 没有被授权的权限列表
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Activity act, String... models) {
        List<String> deniedList = new ArrayList<>();
        for (String model : models) {
            // Short names go through permissionMap; manifest names pass as they are.
            String permission = permissionMap.containsKey(model) ? permissionMap.get(model) : model;
            int result = ContextCompat.checkSelfPermission(act, permission);
            // Logs the result of each check at error level under the tag Permission.
            Log.e("Permission", "result - " + result);
            // A permission is listed when it is not granted, or when the platform reports that a
            // rationale should be shown for it.
            if (result != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(act, permission)) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    /**
     * 打开应用的权限设置界面
     */
    public static void openAppSettings(Activity act, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + act.getPackageName()));
        // When the settings screen returns, the result arrives in onActivityResult with this
        // requestCode.
        act.startActivityForResult(intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, int code, String... models) {
        ActivityCompat.requestPermissions(activity, models, code);
    }

    /**
     * @param grantResults 授权的结果
     */
    public static boolean allGranted(int[] grantResults) {
        // An empty array yields true; the loop stops at the first result that is not granted.
        boolean pass = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                pass = false;
                break;
            }
        }
        return pass;
    }

}
