package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.resources.id.ResourceIds;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.service.PowerService;
import cc.fenlabex.printbai.ui.view.BatteryView;
import printsdk.core.common.channel.DeviceChannel;

/** The printer jobs of the main screen, against Robolectric's Bluetooth socket as the printer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPrinterTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothSocket printer;
    private PowerService.PowerBinder power;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The firmware check after a connect fails fast: nothing listens there.
        System.setProperty("download.server", "http://127.0.0.1:1");
        printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The printer's answer to the version query that follows each connect.
        shadowOf(printer).getInputStreamFeeder().write("V2.0.5".getBytes());
    }

    /** The open screen stays on the app's EventBus, so each test closes the one it started. */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        System.clearProperty("download.server");
        if (power != null) {
            power.stop();
        }
        DeviceChannel.getInstance().close();
    }

    /** Hands App its power service as Android would once bound; null while it is not bound yet. */
    private void bindPowerService(IBinder binder) {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getSimpleName().startsWith("Power")) {
                connection.onServiceConnected(new ComponentName(app, PowerService.class), binder);
            }
        }
    }

    private ActivityController<MainActivity> screen;

    private void start(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = screen.get();
    }

    private String connectState() {
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.tv_conn_state)).getText().toString();
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reconnectsToSavedPrinterAtStartAndBatteryIconDisconnectsAfterConfirm() throws Exception {
        bindPowerService(null);
        SharedPrefsUtils.put(app, "bluetooth_address", ADDRESS);
        start(new Intent(app, MainActivity.class));
        idleUntil(() -> main.getString(R.string.str_connected).equals(connectState()));
        assertEquals(main.getString(R.string.str_connected), connectState());
        assertTrue(DeviceChannel.getInstance().isConnected());

        main.findViewById(R.id.bv_battery).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DeviceChannel.getInstance().isConnected());
        assertEquals(main.getString(R.string.str_not_connected), connectState());
    }

    @Test
    public void nfcTagWithPrinterAddressConnectsAndIsSaved() throws Exception {
        bindPowerService(null);
        // A one-byte record first, then the printer's: record length 200 (low byte first, so the
        // byte reads -56 signed), then the address in reverse byte order.
        byte[] payload = new byte[200];
        System.arraycopy(new byte[]{(byte) 200, 0, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00}, 0, payload, 0, 8);
        NdefMessage tag = new NdefMessage(NdefRecord.createMime("application/octet-stream", new byte[]{1}),
                NdefRecord.createMime("application/octet-stream", payload));
        start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(app, MainActivity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        idleUntil(() -> DeviceChannel.getInstance().isConnected()
                && ADDRESS.equals(SharedPrefsUtils.get(app, "bluetooth_address", "")));
        assertEquals(ADDRESS, DeviceChannel.getInstance().getAddress());
        assertEquals(ADDRESS, SharedPrefsUtils.get(app, "bluetooth_address", ""));
    }

    @Test
    public void batteryPacketFromPrinterMovesBatteryIcon() throws Exception {
        power = (PowerService.PowerBinder) Robolectric.setupService(PowerService.class).onBind(null);
        // Threads left by an earlier service end, so this service's reader is the only one.
        power.stop();
        bindPowerService(power);
        start(new Intent(app, MainActivity.class));
        // The reader parks while no printer is connected; the link then comes up as connectPrinter
        // brings it up, and the firmware check after it resumes the reader.
        Thread.sleep(200);
        DeviceChannel channel = DeviceChannel.getInstance();
        channel.setType(DeviceChannel.ConnectType.BLUETOOTH);
        channel.setListener(main);
        channel.setAddress(ADDRESS);
        channel.connect();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(printer).getInputStreamFeeder().write(new byte[]{'_', 30, '_'});
        BatteryView battery = main.findViewById(R.id.bv_battery);
        idleUntil(() -> battery.getLevel() == 0);
        assertEquals(0, battery.getLevel());
    }

    @Test
    public void printFromEditorWritesOneJobWithAllCopies() throws Exception {
        startConnectedWithThreeCopies();

        main.findViewById(R.id.ll_print).performClick();
        String job = print(1);
        assertTrue(job, job.contains("SIZE 12 mm,"));
        assertTrue(job.contains("BITMAP 0,0,12,"));
        assertTrue(job.endsWith("PRINT 1,3\r\n"));
    }

    @Test
    public void serialTextPrintsPageByPageAndStepsItsNumber() throws Exception {
        startConnectedWithThreeCopies();
        // A template whose text carries a serial number, opened as the templates screen opens one.
        Label label = MainFragmentTest.textLabel("No.[7]", "思源黑体.otf");
        label.getUnits().get(0).setSerialNumber(true);
        label.getUnits().get(0).setIncrement("1");
        MainFragmentTest.open(label);
        ViewGroup labelView = (ViewGroup) ((ViewGroup) main.findViewById(R.id.miv_consumable)).getChildAt(0);
        idleUntil(() -> labelView.getChildCount() == 1);

        main.findViewById(R.id.ll_print).performClick();
        String jobs = print(3);
        assertEquals(jobs, 3, jobs.split("PRINT 1,1\r\n", -1).length - 1);
        assertEquals("No.[10]", ((TextView) labelView.getChildAt(0)).getText().toString());

        // Closing the sending dialog during another run stops its pages, and the run ends.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.ll_print).performClick();
        print(1);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.iv_close).performClick();
        // The page already scheduled still goes out.
        print(1);
        BooleanSupplier bothEnded = () -> ShadowLog.getLogsForTag(MainFragment.TAG).stream()
                .filter(log -> log.msg.equals("打印结束")).count() == 2;
        idleUntil(bothEnded);
        assertTrue(bothEnded.getAsBoolean());
    }

    /** The editor with the printer connected, set to print three copies. */
    private void startConnectedWithThreeCopies() {
        bindPowerService(null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        SharedPrefsUtils.put(app, "copy", 3);
        start(new Intent(app, MainActivity.class));
        DeviceChannel channel = DeviceChannel.getInstance();
        channel.setListener(main);
        channel.setAddress(ADDRESS);
        channel.connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the printer received once it holds the given number of print commands. */
    private String print(int jobs) throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        InputStream sink = shadowOf(printer).getOutputStreamSink();
        for (int i = 0; i < 200 && sent.toString("ISO-8859-1").split("PRINT", -1).length <= jobs; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            while (sink.available() > 0) {
                sent.write(sink.read());
            }
        }
        return sent.toString("ISO-8859-1");
    }
}
