package app.util.common;

import android.content.Context;

/**
 * Conversions between px, dp and sp. Some conversions stand under two names (dpToPx and dp2px,
 * spToPx and sp2px); callers use both.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float sp2px(Context context, float sp) {
        return spToPx(context, sp);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Rounded to whole sp, as shown in the size fields. */
    public static int pxToSp(Context context, float px) {
        return Math.round(convertTextSize(context, px));
    }

    /** A px text size as the sp value that TextView.setTextSize(float) takes. */
    public static float convertTextSize(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** A px length in dp. */
    public static float convertLength(Context context, float px) {
        return pxToDp(context, px);
    }
}
