/*
 * Guide-layer callback for the connect screen: dismissing the guide writes false to the preference
 * DeviceAdapter checks, so the connect guide is not shown again.
 */
package cc.fenlabex.printbai.ui.home.connect;

import cc.fenlabex.library.widget.guide.GuideBuilder;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;

class ConnectGuideListener implements GuideBuilder.GuideListener {

    final ConnectActivity.DeviceAdapter adapter;

    ConnectGuideListener(ConnectActivity.DeviceAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onDismiss() {
        SharedPrefsUtils.put(adapter.context.getApplicationContext(), "app_show_connect_user_guide_key", false);
    }
}
