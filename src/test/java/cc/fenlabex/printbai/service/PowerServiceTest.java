/*
 * Drives PowerService over the Bluetooth socket from ConnectedPrinter.connect(), feeding status
 * packets into the socket's input side and reading what the service writes to its output side. The
 * test checks three things: a key packet that arrives before any listener is set must not drop the
 * link, resume() must write AppPaths.markerBytes as a keep-alive, and a battery packet must reach
 * the listener as an unsigned level. tearDown stops the binder and closes the shared
 * DeviceChannel, so each test starts disconnected.
 */
package cc.fenlabex.printbai.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cc.fenlabex.printbai.labelio.AppPaths;
import printsdk.core.common.channel.ConnectedPrinter;
import printsdk.core.common.channel.DeviceChannel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PowerServiceTest {

    /**
     * The binder is kept in a field so tearDown can stop it even when an assertion fails partway
     * through.
     */
    private PowerService.PowerBinder binder;

    @After
    public void tearDown() {
        if (binder != null) {
            binder.stop();
        }
        // DeviceChannel.getInstance() is one shared instance, so its link is closed here after
        // each test.
        DeviceChannel.getInstance().close();
    }

    @Test
    public void batteryPacketFromPrinterReachesCallbackAndKeepAliveReachesPrinter() throws Exception {
        BluetoothSocket socket = ConnectedPrinter.connect();
        assertTrue(DeviceChannel.getInstance().isConnected());

        binder = (PowerService.PowerBinder) Robolectric.setupService(PowerService.class).onBind(null);
        // A key packet before any client has set the listener is dropped, and the link stays up.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{'_', 30, '_'});
        // The packet is read on another thread, so the pause gives the service time to take it
        // before the link is checked.
        Thread.sleep(1000);
        assertTrue(DeviceChannel.getInstance().isConnected());

        int[] level = new int[1];
        CountDownLatch battery = new CountDownLatch(1);
        binder.setListener(new PowerService.PowerCallback() {
            public void onBatteryChanged(int value) {
                level[0] = value;
                battery.countDown();
            }
            public void onGapNotFound() {
            }
            public void onHeadOverheating() {
            }
            public void onLowPower() {
            }
            public void onNormal() {
            }
            public void onOutOfPaper() {
            }
        });
        // The listener is set before resume(), so the battery packet sent below has somewhere to
        // go.
        binder.resume();

        byte[] keepAlive = new byte[AppPaths.markerBytes.length];
        int read = 0;
        // A read may return fewer bytes than asked for, so the loop adds up the counts until the
        // whole marker has arrived.
        while (read < keepAlive.length) {
            read += shadowOf(socket).getOutputStreamSink().read(keepAlive, read, keepAlive.length - read);
        }
        assertArrayEquals(AppPaths.markerBytes, keepAlive);

        // The level byte is unsigned: 200 arrives as -56.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{'_', (byte) 200, '_'});
        // The callback runs off the test thread, so the latch waits up to five seconds for it.
        assertTrue(battery.await(5, TimeUnit.SECONDS));
        assertEquals(200, level[0]);
    }
}
