package app.util.common;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/** Version names such as "1.2.3", or the printer's "V2.1.3" reply. */
public final class VersionUtils {
    private VersionUtils() {
    }

    /** The numeric parts of a version name; text before the first digit and between parts is dropped. */
    public static String[] splitVersion(String version) {
        return version.trim().replaceFirst("^\\D+", "").split("\\D+");
    }

    /** True when version a is older than version b; missing parts count as 0. */
    public static boolean isOlderVersion(String a, String b) {
        String[] partsA = splitVersion(a);
        String[] partsB = splitVersion(b);
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numberA = i < partsA.length && !partsA[i].isEmpty() ? Long.parseLong(partsA[i]) : 0;
            long numberB = i < partsB.length && !partsB[i].isEmpty() ? Long.parseLong(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB;
            }
        }
        return false;
    }

    /** True when the APK file holds the given version code. */
    public static boolean matchesArchiveVersion(Context context, File apk, int versionCode) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info != null && info.versionCode == versionCode;
    }
}
