/*
 * Checks that ConnectActivity shows its connect guide once, over a list holding one bonded
 * printer-named device. The first start should put a guide mask on top of the decor view with the
 * scale-and-connect message. Clicking the mask removes it and stores the connect-guide flag as
 * false, so a second start shows no mask. tearDown closes the shared DeviceChannel instance.
 */
package cc.fenlabex.printbai.ui.home.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
public class ConnectGuideTest {

    @After
    public void tearDown() {
        DeviceChannel.getInstance().close();
    }

    private ViewGroup startAndGetDecor() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Runs posted startup work so the guide is attached before the decor view is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    @Test
    public void guideShowsOnceOverThePrinterRowAndItsDismissalIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("B10-0042");
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        ViewGroup decor = startAndGetDecor();
        // Counted with the mask present, so children - 1 is the decor view without it.
        int children = decor.getChildCount();
        ViewGroup mask = (ViewGroup) decor.getChildAt(children - 1);
        TextView message = mask.findViewById(R.id.tv_message);
        assertEquals(app.getString(R.string.str_click_this_scale_printer_name_and_connect), message.getText().toString());

        mask.performClick();
        // Asserted right after the click with no idle, so the mask is expected to be removed
        // during the click itself.
        assertEquals(children - 1, decor.getChildCount());
        // Default true, so false shows the dismissal was stored.
        assertFalse((Boolean) SharedPrefsUtils.get(app, "app_show_connect_user_guide_key", true));

        // A second activity reads the same stored flag and should add no mask.
        decor = startAndGetDecor();
        assertEquals(children - 1, decor.getChildCount());
    }
}
