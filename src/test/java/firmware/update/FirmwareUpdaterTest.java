/*
 * Tests FirmwareUpdater: its crc32 must give the well-known check value, and checkFirmware must
 * offer a newer firmware file. A rule serves a temporary folder over HTTP. The test fakes a
 * connected printer through Robolectric's Bluetooth socket, feeds it a version reply, and waits
 * for the callback. It then checks the query bytes sent, the file's MD5 and the version name taken
 * from the file name.
 */
package firmware.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import printsdk.core.common.channel.ConnectedPrinter;
import printsdk.core.common.channel.DeviceChannel;
import vendor.ServerFolder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpdaterTest {

    /**
     * The rule's server runs for each test, and the system property "download.server" points at
     * it, so files written under the folder can be downloaded.
     */
    @Rule
    public ServerFolder folder = new ServerFolder();

    @After
    public void tearDown() {
        // DeviceChannel is a singleton that outlives each test, so it is closed here to keep one
        // test's connection out of the next.
        DeviceChannel.getInstance().close();
    }

    @Test
    public void crc32IsTheStandardChecksum() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The checksum of "123456789" over its full length must equal the standard CRC-32 check
        // value.
        assertEquals(0xcbf43926L, FirmwareUpdater.crc32(data, data.length));
    }

    @Test
    public void newerFirmwareIsOfferedWithItsMd5() throws Exception {
        byte[] image = "B10 firmware image".getBytes(StandardCharsets.US_ASCII);
        // The name carries the version 2.1.0, which is newer than the 2.0.5 the printer reports
        // below, so an update should be offered.
        Files.write(new File(folder.newFolder("firmware"), "B10_2.1.0.bin").toPath(), image);

        BluetoothSocket socket = ConnectedPrinter.connect();
        // The printer's answer to the version query: a B10 (major version 2) on 2.0.5.
        shadowOf(socket).getInputStreamFeeder().write("V2.0.5".getBytes(StandardCharsets.US_ASCII));

        // The array lets the anonymous callback hand its values back, since locals captured there
        // must be effectively final.
        String[] offer = new String[2];
        // Every callback counts the latch down, so the wait below ends on any outcome. Only the
        // assertions on the offer tell success from no-update or error.
        CountDownLatch answered = new CountDownLatch(1);
        FirmwareUpdater.checkFirmware(DeviceChannel.getInstance(), "https://www.printer-vendor.example/api/queryFirmwareInfo",
                new FirmwareCallback() {
                    public void onUpdateAvailable(String content, String url, String md5, String versionName, String version) {
                        offer[0] = md5;
                        offer[1] = versionName;
                        answered.countDown();
                    }
                    public void onNoUpdate(String currentVersion) {
                        answered.countDown();
                    }
                    public void onError(Exception e, String currentVersion) {
                        answered.countDown();
                    }
                });

        byte[] query = new byte[3];
        // The updater must have written exactly these three bytes to the printer as its version
        // query.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(query));
        assertArrayEquals(new byte[]{0x7e, 0x21, 0x56}, query);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // "%032x" pads to 32 lowercase hex digits, keeping leading zeros, so the updater's MD5
        // must use the same form.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image)));
        assertEquals(md5, offer[0]);
        assertEquals("2.1.0", offer[1]);
    }
}
