/*
 * Runs the settings screen end to end against Robolectric's Bluetooth socket and the ServerFolder
 * rule's files. Rows show the connection state and open other screens, printer settings go out as
 * bytes on the socket, and app and firmware updates are found, downloaded and acted on. Each test
 * starts screens through start so tearDown can destroy them, and the shared DeviceChannel is
 * closed after every test. The FileProvider cache is cleared before and after each test.
 * Background work is awaited by polling in await and readPrinter, which run the main looper
 * between checks for up to 20 seconds.
 */
package cc.fenlabex.printbai.ui.setter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ViewTexts;
import cc.fenlabex.printbai.service.UpdateService;
import cc.fenlabex.printbai.ui.font.FontManagerActivity;
import cc.fenlabex.printbai.ui.font.fragment.OnlineFontFragment;
import cc.fenlabex.printbai.ui.home.connect.ConnectActivity;
import cc.fenlabex.printbai.ui.privacypolicy.PrivacyPolicyActivity;
import cc.fenlabex.printbai.ui.view.PickerView;
import firmware.update.FirmwareUpdater;
import printsdk.core.common.channel.ConnectedPrinter;
import printsdk.core.common.channel.DeviceChannel;
import vendor.ServerFolder;

/**
 * The settings screen as the app runs it, with the printer stand-in (Robolectric's Bluetooth
 * socket) and the vendor server stand-in on 127.0.0.1. The manifest's version code is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The update tests put files into folders created through this rule ("app" and "firmware"),
     * and the update checks read them from there.
     */
    @Rule
    public ServerFolder folder = new ServerFolder();

    private Application app;
    private SharedPreferences prefs;
    /**
     * Every screen started through start is recorded here so tearDown can end it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The cache is also cleared before each test, so roots left by anything that ran earlier
        // cannot point at an old data folder.
        clearFileProviderCache();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // Live screens stay subscribed to the process-wide EventBus: end them.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Closing the singleton channel keeps one test's printer connection from reaching the next
        // test.
        DeviceChannel.getInstance().close();
        clearFileProviderCache();
    }

    /**
     * FileProvider keeps its roots in a static cache that outlives Robolectric's per-test data folder.
     */
    private static void clearFileProviderCache() throws Exception {
        // Reads the private static field sCache by reflection, so the test depends on that field
        // name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void connectionRowShowsTheStateAndOpensTheConnectScreen() throws Exception {
        // The screen starts with no printer connected.
        SettingActivity activity = start(SettingActivity.class, null);
        TextView state = activity.findViewById(R.id.tv_connect_state);
        assertEquals(activity.getString(R.string.str_not_connected), state.getText().toString());

        connectPrinter();
        // The state text changes only once the main looper runs the work posted on connecting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.str_connected), state.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_connect_state_logo).getVisibility());

        activity.findViewById(R.id.ll_printer_connect).performClick();
        assertEquals(ConnectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outOfPaperAndStandbyReachTheConnectedPrinterAndAskToConnectWhenNone() throws Exception {
        SettingActivity activity = start(SettingActivity.class, null);
        // With no printer connected, neither row opens a dialog.
        activity.findViewById(R.id.ll_setter_out_of_paper_value).performClick();
        activity.findViewById(R.id.ll_setter_standby_time).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        BluetoothSocket socket = connectPrinter();
        activity.findViewById(R.id.ll_setter_out_of_paper_value).performClick();
        // Confirming the dialog sends six bytes to the printer, and readPrinter waits until they
        // arrive.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_setter).performClick();
        assertArrayEquals(new byte[]{0x1f, 0x1b, 0x1e, 0x30, 0x03, 0x0a}, readPrinter(socket, 6));

        // 1 h 30 min = 5400 s, little-endian.
        activity.findViewById(R.id.ll_setter_standby_time).performClick();
        // The pickers are set to 1 and 30 before confirming; the bytes sent encode the total in
        // seconds.
        Dialog standby = ShadowDialog.getLatestDialog();
        ((PickerView) standby.findViewById(R.id.pv_time)).setSelected(1);
        ((PickerView) standby.findViewById(R.id.pv_min)).setSelected(30);
        standby.findViewById(R.id.tv_setter).performClick();
        assertArrayEquals(new byte[]{0x0a, 0x1f, 0x1b, 0x1f, 'S', 'I', 'T', 0x18, 0x15}, readPrinter(socket, 9));

        // The dialog opens again on what was sent.
        await(() -> prefs.getInt("standby_min_key", 0) == 30);
        // The dialog is reopened only after 30 is stored under "standby_min_key", and it is
        // expected to come back with the stored values selected.
        activity.findViewById(R.id.ll_setter_standby_time).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(1, ((PickerView) again.findViewById(R.id.pv_time)).getSelected());
        assertEquals(30, ((PickerView) again.findViewById(R.id.pv_min)).getSelected());
    }

    @Test
    public void privacyRowOpensThePrivacyPage() {
        // openFromRow checks which screen the row starts and returns that screen, built and
        // running.
        PrivacyPolicyActivity privacy = openFromRow(R.id.ll_privacy_policy, PrivacyPolicyActivity.class);
        assertEquals("https://www.label-vendor.example/file/help/app/privacy/ui/privacy.html?language=en",
                shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void fontRowOpensTheFontManager() {
        FontManagerActivity fonts = openFromRow(R.id.ll_font_manager, FontManagerActivity.class);
        assertTrue(fonts.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof OnlineFontFragment);
    }

    @Test
    public void checkUpdateShowsTheNotesOfANewerAppDownloadsItAndAsksToInstall() throws Exception {
        // The apk and its .txt notes share a base name. The 2 in the name is above the manifest's
        // version code of 1, so the app is offered as an update.
        File apk = new File(folder.newFolder("app"), "\u5370\u5370\u5457_2_1.1.apk");
        Files.write(apk.toPath(), "apk".getBytes());
        Files.write(new File(apk.getParentFile(), "\u5370\u5370\u5457_2_1.1.txt").toPath(), "Faster printing".getBytes());
        // The binder must be in place before Settings asks for an update.
        bindUpdateService();
        SettingActivity activity = start(SettingActivity.class, null);

        activity.findViewById(R.id.ll_check_update).performClick();
        await(() -> findText(ShadowDialog.getLatestDialog(), activity.getString(R.string.str_update)) != null);
        findText(ShadowDialog.getLatestDialog(), activity.getString(R.string.str_update)).performClick();

        Intent[] install = new Intent[1];
        // A one-element array lets the lambda keep the intent it found.
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The downloaded bytes are saved as APP.apk in the app's files folder.
        assertArrayEquals("apk".getBytes(), Files.readAllBytes(new File(app.getFilesDir(), "APP.apk").toPath()));
    }

    @Test
    public void checkUpdateSaysSoWhenTheInstalledAppIsTheNewest() throws Exception {
        // Here the number in the name is 1, equal to the manifest's version code, so nothing newer
        // is offered.
        new File(folder.newFolder("app"), "\u5370\u5370\u5457_1_1.0.apk").createNewFile();
        // The flag is set to true beforehand so the check can be seen clearing it.
        prefs.edit().putBoolean("app_new_version_key", true).commit();
        bindUpdateService();
        SettingActivity activity = start(SettingActivity.class, null);

        activity.findViewById(R.id.ll_check_update).performClick();
        String newest = activity.getString(R.string.str_already_new_version);
        await(() -> findText(ShadowDialog.getLatestDialog(), newest) != null);
        assertFalse(prefs.getBoolean("app_new_version_key", true));
    }

    @Test
    public void firmwareUpdateIsFoundDownloadedVerifiedAndSentInChunks() throws Exception {
        byte[] firmware = firmware(3000, false);
        BluetoothSocket socket = startFirmwareUpdate(firmware);
        // The printer receives 13 fixed bytes, 4 more, 64 bytes taken from the file, and then the
        // whole file. For 3000 bytes that is 3081 in all. Bytes 17 to 81 must equal file bytes
        // 2928 to 2992, the 64 bytes that end 8 bytes before the file's end.
        byte[] sent = readPrinter(socket, 13 + 4 + 64 + firmware.length);
        assertArrayEquals(new byte[]{0x0a, 31, 27, 31, 31, 27, 31, 31, 27, 31, 2, 3, 4}, Arrays.copyOf(sent, 13));
        assertArrayEquals(Arrays.copyOfRange(firmware, firmware.length - 72, firmware.length - 8), Arrays.copyOfRange(sent, 17, 81));
        assertArrayEquals(firmware, Arrays.copyOfRange(sent, 81, sent.length));
        // After a successful update the new-firmware flag is cleared and the printer connection is
        // closed.
        await(() -> !prefs.getBoolean("firmware_new_version_key", true));
        assertFalse(DeviceChannel.getInstance().isConnected());
    }

    @Test
    public void firmwareWithAWrongChecksumIsRefusedAndCancelClosesTheUpdate() throws Exception {
        // The stored checksum differs from the real one in its lowest bit.
        startFirmwareUpdate(firmware(3000, true));
        String title = app.getString(R.string.str_firmware_verification_fail);
        await(() -> findText(ShadowDialog.getLatestDialog(), title) != null);
        // A failed verification leaves the new-firmware flag set.
        assertTrue(prefs.getBoolean("firmware_new_version_key", false));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After Cancel and an idle pass, no dialog is left showing, including the update's own
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * A printer on version V2.0.1 (a B10) with firmware 2.0.2 on the server: Settings finds it,
     * shows the notes and starts the download. Returns the printer's socket past the version query.
     */
    private BluetoothSocket startFirmwareUpdate(byte[] firmware) throws Exception {
        // The printer's reply "V2.0.1" is queued before Settings starts, so it is already waiting
        // when the version query goes out.
        File bin = new File(folder.newFolder("firmware"), "B10_2.0.2.bin");
        Files.write(bin.toPath(), firmware);
        Files.write(new File(bin.getParentFile(), "B10_2.0.2.txt").toPath(), "Prints darker".getBytes());
        prefs.edit().putBoolean("firmware_new_version_key", true).commit();
        BluetoothSocket socket = connectPrinter();
        shadowOf(socket).getInputStreamFeeder().write("V2.0.1".getBytes());
        SettingActivity activity = start(SettingActivity.class, null);

        activity.findViewById(R.id.ll_update_firmware).performClick();
        // The three-byte version query is read off here, so callers read what the printer receives
        // after it.
        assertArrayEquals(new byte[]{0x7e, 0x21, 0x56}, readPrinter(socket, 3));
        String update = activity.getString(R.string.str_update);
        await(() -> findText(ShadowDialog.getLatestDialog(), update) != null);
        findText(ShadowDialog.getLatestDialog(), update).performClick();
        return socket;
    }

    /**
     * Random bytes whose last 8 carry the CRC of the rest in their last 4, little-endian.
     */
    private static byte[] firmware(int length, boolean wrongChecksum) {
        byte[] data = new byte[length];
        // A fixed seed of 7 gives the same bytes on every run.
        new java.util.Random(7).nextBytes(data);
        // The checksum covers the first length minus 8 bytes; XOR with 1 flips its lowest bit for
        // the failing case.
        long crc = FirmwareUpdater.crc32(data, length - 8) ^ (wrongChecksum ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            // Puts the checksum into the last 4 bytes, low byte first: 0x11223344 becomes 44, 33,
            // 22, 11.
            data[length - 4 + i] = (byte) (crc >> (8 * i));
        }
        return data;
    }

    private BluetoothSocket connectPrinter() throws Exception {
        // Returns the socket the channel connected through; its shadow streams let tests write the
        // printer's replies and read what the app sent.
        BluetoothSocket socket = ConnectedPrinter.connect();
        assertTrue(DeviceChannel.getInstance().isConnected());
        return socket;
    }

    /**
     * Reads only what is there, so a writer thread that has ended does not fail the pipe.
     */
    private static byte[] readPrinter(BluetoothSocket socket, int length) throws Exception {
        // The sink yields the bytes the app wrote to the socket's output stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[length];
        int read = 0;
        // Each pass runs the main looper so writes posted there can happen. It gives up after 20
        // seconds.
        for (long end = System.currentTimeMillis() + 20000; read < length && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            int available = sink.available();
            if (available > 0) {
                // Reads no more than is available and no more than is still missing, so it never
                // blocks on the pipe.
                read += sink.read(data, read, Math.min(available, length - read));
            } else {
                Thread.sleep(10);
            }
        }
        // If time ran out, this fails showing how many bytes arrived.
        assertEquals(length, read);
        return data;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent starts the screen with a default intent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Taps a row of Settings and opens the screen it starts, which must be the given one. */
    private <T extends Activity> T openFromRow(int row, Class<T> screen) {
        SettingActivity activity = start(SettingActivity.class, null);
        activity.findViewById(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /**
     * Robolectric delivers no bound service: hand App the binder as Android would.
     */
    private void bindUpdateService() {
        UpdateService.UpdateServiceBinder binder = (UpdateService.UpdateServiceBinder)
                Robolectric.setupService(UpdateService.class).onBind(null);
        // Hands the service's binder to a bound connection taken from the application's list, as
        // Android's binding would.
        shadowOf(app).getBoundServiceConnections().get(1)
                .onServiceConnected(new ComponentName(app, UpdateService.class), binder);
    }

    @Test
    public void pickerWithNoItemsSettlesAfterADragWithoutPicking() throws Exception {
        PickerView picker = new PickerView(app);
        List<Integer> picked = new ArrayList<>();
        picker.setOnSelectListener(picked::add);
        // With an empty list and a 10 px drag, there is nothing to pick.
        picker.setData(new ArrayList<>());
        drag(picker, 100, 110);
        // The settle runs in 2 px steps every 10 ms.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(picked.isEmpty());

        picker.setData(Arrays.asList("0", "1", "2"));
        // With three items, the same 10 px drag settles and reports 1 to the listener, exactly
        // once.
        drag(picker, 100, 110);
        await(() -> !picked.isEmpty());
        assertEquals(Arrays.asList(1), picked);
    }

    /** A finger down at fromY, moved to toY and lifted. */
    private static void drag(View view, float fromY, float toY) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Down uses fromY, while move and up use toY, all at x 10 and time 0. The events go
            // straight to onTouchEvent.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? fromY : toY, 0);
            view.onTouchEvent(event);
            event.recycle();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms, running the main looper before each check, for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // One last check after the deadline fails with the message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static View findText(Dialog dialog, String text) {
        // Searches the dialog's whole view tree for the text. With no dialog it returns null, so
        // an await keeps polling until one appears.
        return dialog == null ? null : ViewTexts.find(dialog.getWindow().getDecorView(), text);
    }
}
