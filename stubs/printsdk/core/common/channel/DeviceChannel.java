/*
 * Stand-in for the printer vendor SDK's device channel, which no registry serves: one Bluetooth
 * RFCOMM (SPP) link to the printer at the set address, through Android's Bluetooth API. Its state
 * goes out as the SDK's broadcast "fenlabex_sdk_action_connect_state" with the int extra
 * "fenlabex_sdk_connect_status": 1152 connected, 576 connect failed, 2304 disconnected.
 */
package printsdk.core.common.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class DeviceChannel {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final DeviceChannel instance = new DeviceChannel();

    public enum ConnectType {
        BLUETOOTH
    }

    private ConnectType type;
    private String address;
    private Context context;
    private volatile BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public static DeviceChannel getInstance() {
        return instance;
    }

    public void setType(ConnectType type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The listener is the Context the state is broadcast through. */
    public void setListener(Context listener) {
        setContext(listener);
    }

    /** Blocks until the link is up or has failed; callers run it on a worker. */
    public synchronized void connect() {
        close();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            BluetoothSocket link = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            link.connect();
            input = link.getInputStream();
            output = link.getOutputStream();
            socket = link;
            broadcast(1152);
        } catch (IOException | RuntimeException e) {
            broadcast(576);
        }
    }

    public boolean isConnected() {
        BluetoothSocket link = socket;
        return link != null && link.isConnected();
    }

    public void write(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        output.write(data);
        output.flush();
    }

    public int read(byte[] buffer) throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        return input.read(buffer);
    }

    public void disconnect() {
        close();
    }

    public void close() {
        BluetoothSocket link = socket;
        socket = null;
        if (link != null) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
            broadcast(2304);
        }
    }

    private void broadcast(int status) {
        if (context != null) {
            context.sendBroadcast(new Intent("fenlabex_sdk_action_connect_state")
                    .putExtra("fenlabex_sdk_connect_status", status));
        }
    }
}
