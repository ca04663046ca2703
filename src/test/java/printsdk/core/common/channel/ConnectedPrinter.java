package printsdk.core.common.channel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;

/** Robolectric's Bluetooth socket as the printer, at one address. */
public final class ConnectedPrinter {

    public static final String ADDRESS = "00:11:22:33:44:55";

    private ConnectedPrinter() {
    }

    /**
     * Connects the app's device channel to the printer, broadcasting through the app, and returns
     * the socket whose streams stand for the printer's side.
     */
    public static BluetoothSocket connect() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceChannel channel = DeviceChannel.getInstance();
        channel.setContext(app);
        channel.setAddress(ADDRESS);
        channel.connect();
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }
}
