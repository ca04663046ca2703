package cc.fenlabex.printbai.ui.setter;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.UUID;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.view.PickerView;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityPrinterTest {

    @After
    public void tearDown() {
        System.clearProperty("download.server");
        DeviceChannel.getInstance().close();
    }

    /** Reads what the settings' writer thread sends, waiting up to 10 s for it. */
    private static byte[] read(InputStream sink, int length) throws Exception {
        for (int i = 0; i < 200 && sink.available() < length; i++) {
            Thread.sleep(50);
        }
        byte[] bytes = new byte[Math.min(length, sink.available())];
        sink.read(bytes);
        return bytes;
    }

    @Test
    public void outOfPaperAndStandbyCommandsReachThePrinter() throws Exception {
        System.setProperty("download.server", "http://127.0.0.1:1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceChannel channel = DeviceChannel.getInstance();
        channel.setContext(app);
        channel.setAddress("00:11:22:33:44:55");
        channel.connect();
        BluetoothSocket printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(printer).getOutputStreamSink();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.ll_setter_out_of_paper_value).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_setter).performClick();
        assertArrayEquals(new byte[]{0x1f, 0x1b, 0x1e, 0x30, 0x03, 0x0a}, read(sink, 6));

        // Standby after 1 h 30 min: 5400 s, low byte first.
        settings.findViewById(R.id.ll_setter_standby_time).performClick();
        Dialog standby = ShadowDialog.getLatestDialog();
        ((PickerView) standby.findViewById(R.id.pv_time)).setSelected(1);
        ((PickerView) standby.findViewById(R.id.pv_min)).setSelected(30);
        standby.findViewById(R.id.tv_setter).performClick();
        assertArrayEquals(new byte[]{0x0a, 0x1f, 0x1b, 0x1f, 'S', 'I', 'T', 0x18, 0x15}, read(sink, 9));
    }
}
