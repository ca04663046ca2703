/*
 * Tests ConnectActivity's printer list and connection outcome against Robolectric's shadow
 * Bluetooth adapter. setUp grants Bluetooth permissions and turns the connect guide off so no
 * overlay covers the list. It also enables the adapter, bonds one printer-named and one other
 * device, and starts the activity. tapFirstPrinter clicks row 0 and spins the main looper until
 * the activity finishes, the failure text appears, or 5000 ms of uptime pass. One test expects the
 * list filtered by name and a successful connect to close the screen. The other expects a refused
 * socket to keep it open, show the failure and scan again.
 */
package cc.fenlabex.printbai.ui.home.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ViewTexts;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private BluetoothAdapter adapter;
    private ConnectActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // With the connect guide flag false the activity shows no mask, so the list rows can take
        // clicks.
        SharedPrefsUtils.put(app, "app_show_connect_user_guide_key", false);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Of the two bonded devices only "B10-0042" is expected in the list, as the first test's
        // count of 1 shows. "Headset" is expected to be left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:55", "B10-0042"), device("00:11:22:33:44:66", "Headset"))));
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DeviceChannel.getInstance().close();
    }

    /**
     * Creates the shadow device for an address with the given name and the classic device type.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return device;
    }

    /** Taps the first row and waits until the channel's broadcast has been handled. */
    private void tapFirstPrinter(RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        long end = SystemClock.uptimeMillis() + 5000;
        // Ends on whichever comes first: the activity finishing (success), the failure string
        // anywhere in the window, or the 5000 ms deadline.
        while (!activity.isFinishing() && !hasText(activity.getWindow().getDecorView(),
                activity.getString(R.string.str_connect_fail)) && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean hasText(View view, String text) {
        return ViewTexts.find(view, text) != null;
    }

    @Test
    public void listsMatchingPrintersAndClosesOnceConnected() {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // Only the bonded printer-named device passes, so the list starts at one row.
        assertEquals(1, list.getAdapter().getItemCount());
        // A discovered, unbonded printer joins the list; other names do not.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:77", "B100-7")));
        // The two ACTION_FOUND broadcasts take the count from 1 to 2, because only "B100-7" is
        // expected to be added.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:88", "Speaker")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        tapFirstPrinter(list);

        assertTrue(activity.isFinishing());
        assertTrue(DeviceChannel.getInstance().isConnected());
        // Row 0 is the bonded printer, so the channel should hold its address after the tap.
        assertEquals("00:11:22:33:44:55", DeviceChannel.getInstance().getAddress());
    }

    @Test
    public void failedConnectShowsFailureAndScansAgain() throws IOException {
        // The printer is off: its socket refuses to connect.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Gives the shadow socket a connect exception so a connection to this printer fails the
        // way a powered-off device would.
        shadowOf(socket).setConnectException(new IOException("printer off"));
        socket.close();
        RecyclerView list = activity.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Discovery is stopped before the tap, so isDiscovering() at the end shows the activity
        // started a new scan after the failure.
        adapter.cancelDiscovery();

        tapFirstPrinter(list);

        // On failure the screen stays open and the channel stays disconnected.
        assertFalse(activity.isFinishing());
        assertTrue(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.str_connect_fail)));
        assertTrue(adapter.isDiscovering());
        assertFalse(DeviceChannel.getInstance().isConnected());
    }
}
