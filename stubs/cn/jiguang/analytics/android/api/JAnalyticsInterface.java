/*
 * Stand-in for the JAnalytics SDK (analytics, not served by any registry): does nothing and
 * sends nothing.
 */
package cn.jiguang.analytics.android.api;

import android.content.Context;

public final class JAnalyticsInterface {
    private JAnalyticsInterface() {
    }

    public static void init(Context context) {
    }
}
