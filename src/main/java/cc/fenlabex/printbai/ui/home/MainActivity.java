/*
 * Main screen of the label-printing app, which connects a Bluetooth printer, shows its link and
 * battery state, and hosts drawer settings stored in SharedPrefsUtils (density, gap, copies,
 * horizontal offset). A printer address comes from an NFC tag read in handleNfcIntent or from the
 * last saved address, and goes through connectPrinter, which runs DeviceChannel.connect on a
 * background executor. The resulting connect-state broadcast arrives in ConnectReceiver and is
 * handled by onConnectStatus on the UI thread. That handler retries, saves the address, or runs a
 * firmware check that pauses PowerService until one of its callbacks resumes it. Other screens are
 * reached through EventBus Message codes, and first-run guides chain drawer, size and connect
 * hints.
 */
package cc.fenlabex.printbai.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cc.fenlabex.library.widget.LoadingDialog;
import cc.fenlabex.library.widget.SingletonLoadingDialog;
import cc.fenlabex.library.widget.guide.GuideBuilder;
import cc.fenlabex.printbai.App;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.guide.FixedLeftLayer;
import cc.fenlabex.printbai.guide.RightLayer;
import cc.fenlabex.printbai.service.PowerService;
import cc.fenlabex.printbai.service.UpdateService;
import cc.fenlabex.printbai.ui.base.BaseActivity;
import cc.fenlabex.printbai.ui.home.connect.ConnectActivity;
import cc.fenlabex.printbai.ui.view.BatteryView;

import printsdk.core.common.channel.DeviceChannel;
import firmware.update.FirmwareCallback;
import firmware.update.FirmwareUpdater;
import app.resources.id.nfc.NdefParser;
import app.resources.id.nfc.NfcUtils;
import app.util.common.DensityUtil;
import app.util.common.FileUtils;
import app.util.common.VersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also the PowerService callback target: onPreInit and the status-2304 branch register this
 * activity, and its printer-event callbacks show short tips.
 */
public class MainActivity extends BaseActivity implements PowerService.PowerCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so connect jobs from any instance, including one being recreated, configure and
     * connect the shared DeviceChannel one at a time.
     */
    private static final Object LOCK = new Object();

    private MainFragment mainFragment;

    /**
     * Static so the value set in recreate is still readable when that instance's onDestroy runs;
     * while true, onDestroy keeps services and the printer link alive.
     */
    private static boolean isRecreating;

    private NfcAdapter nfcAdapter;

    private ImageView drawerButton;

    private EditText copiesEdit;

    private LinearLayout connectLayout;

    private TextView connStateText;

    private TextView tvDensity;

    private TextView sizeText;

    private LinearLayout sizeLayout;

    private LoadingDialog connectDialog;

    private BatteryView batteryView;

    private ConnectReceiver connectReceiver;

    private AppExecutors executor;

    /**
     * Set when a tag carried printer records; it decides whether connectPrinter creates a loading
     * dialog and whether onPreInit skips auto-connecting to the saved address.
     */
    private volatile boolean fromNfc;

    /**
     * Failures still allowed before the failure branch gives up; the NFC path resets it to 5,
     * while auto-connect and the dialog close button set it to 0 so no retry runs.
     */
    private volatile int connectRetry = 5;

    /**
     * True from checkFirmwareUpdate until a firmware callback clears it; onResume reads it so the
     * power service is not resumed mid-check.
     */
    private volatile boolean checkingUpdate;

    /**
     * In-memory copy count, kept in 1..100 by the drawer buttons and the text watcher and saved
     * under "copy" on every change.
     */
    private int copies;

    /**
     * Last address passed to connectPrinter, reused by the retry in onConnectStatus and by the
     * Bluetooth-enable result in onActivityResult.
     */
    private String bluetoothAddress;

    /**
     * Built in onPreInit to reopen this activity with FLAG_ACTIVITY_SINGLE_TOP, so tags dispatched
     * in the foreground arrive in onNewIntent, not a new instance.
     */
    private PendingIntent pendingIntent;

    private TextView gapText;

    private TextView tvHorizontalOffset;

    private LinearLayout gapLayout;

    /**
     * 将蓝牙地址byte[]转换成16进制字符串
     *
     * @param addressBytes 蓝牙地址的字节码数组
     */
    private static String formatMacAddress(byte[] addressBytes) {
        // Builds "XX:XX:..." from each byte: masking with 0xFF turns negative bytes into 0..255,
        // and one-digit hex gets a leading zero, e.g. {0x0A, (byte) 0xFF} gives "0A:FF"; an empty
        // array gives "".
        String result = "";
        for (int i = 0; i < addressBytes.length; i++) {
            String hexString = Integer.toHexString(addressBytes[i] & 0xFF);
            hexString = hexString.length() == 1 ? "0" + hexString : hexString;
            result += hexString.toUpperCase() + (i == addressBytes.length - 1 ? "" : ":");
        }
        return result;
    }

    /**
     * Taken from SingletonLoadingDialog in showTip and released with clearInstance in onDestroy.
     */
    private SingletonLoadingDialog tipPopup;

    /**
     * 设置预览的偏移
     *
     * @param offset 偏移
     */
    private void setHorizontalOffset(float offset) {
        // Accepts 0.0 to 2.0 inclusive; the drawer buttons move in 0.5 steps, so a stored 2.0 plus
        // 0.5 gives 2.5, which shows the range snackbar and leaves the saved value and text as
        // they were.
        if (offset < 0.00F || offset > 2.00F) {
            MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_horizontal_offset_range));
            return;
        }

        SharedPrefsUtils.put(this, "horizontal_offset", offset);
        tvHorizontalOffset.setText(String.valueOf(offset));
    }

    /**
     * 显示纸张尺寸
     *
     * @param width      标签宽
     * @param height     标签高
     * @param continuity 是否是连续纸
     */
    @SuppressLint("SetTextI18n")
    private void showPaperSize(int width, int height, boolean continuity) {
        // Continuous paper shows a fixed string; otherwise width then height, e.g. 40 and 30 show
        // "40x30".
        if (continuity) {
            sizeText.setText(getString(R.string.str_continuity_paper));
        } else {
            sizeText.setText(width + "x" + height);
        }
    }

    /**
     * 处理从各种打印机连接广播中得到的 Intent
     *
     * @param intent 从打印机连接广播中得到的 Intent
     */
    private synchronized void handleConnectIntent(Intent intent) {
        // Dispatches on the broadcast action; ConnectReceiver runs it, and being synchronized
        // keeps two broadcasts from interleaving here.
        String action = intent.getAction();
        switch (action) {
            case "fenlabex_sdk_action_connect_state":
                // A missing status extra falls back to 144, which matches none of the codes
                // onConnectStatus acts on, so only the "not connected" text is set.
                onConnectStatus(intent.getIntExtra("fenlabex_sdk_connect_status", 144));
                break;
            case "fenlabex_sdk_action_receive_data":
                int len = intent.getIntExtra("receive_len", 0);
                if (len > 0) {
                    intent.getByteArrayExtra("receive_data");
                }
                break;
        }
    }

    /**
     * 处理nfc读取的 ndef 信息
     *
     * @param messages NDEF 信息
     */
    @SuppressLint("SetTextI18n")
    private void handleNdefMessages(NdefMessage[] messages) {
        if (messages == null || messages.length == 0) {
            return;
        }

        // Only the first NDEF message is read; each of its records that passes the checks below
        // can start a connection.
        int ndefCount = NdefParser.parseRecords(messages[0]).size();
        for (int i = 0; i < ndefCount; i++) {
            byte[] payload = messages[0].getRecords()[i].getPayload();
            // The first two payload bytes hold the record length, low byte first, e.g. 20, 0 gives
            // 20. Records too short to hold it, or whose stated length differs from the real
            // payload length, are skipped.
            if (payload.length < 2) {
                continue;
            }
            int recordLength = (payload[0] & 0xFF) + (payload[1] & 0xFF) * 256;

            if (recordLength != payload.length) {
                continue;
            }
            // 得到mac地址
            byte[] btAddress = new byte[6];
            // Records of 12 bytes or fewer are skipped, so the six address bytes read next
            // (indexes 2 to 7) always exist.
            if (recordLength <= 12) {
                continue;
            }
            // The address is stored reversed in the payload: k runs 7 down to 2 into slots 0 to 5,
            // so payload bytes 11 22 33 44 55 66 at indexes 2..7 format as "66:55:44:33:22:11".
            for (int k = 7; k >= 2; k--) {
                btAddress[7 - k] = payload[k];
            }
            String bluetoothAddress = formatMacAddress(btAddress);
            // Only a well-formed address connects, and not while a connect dialog is showing, so a
            // second tap during an attempt starts nothing new.
            if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
                if (connectDialog == null || !connectDialog.isShowing()) {
                    connectRetry = 5;
                    connectPrinter(bluetoothAddress);
                }
            }
        }
    }

    /**
     * 设置打印密度
     *
     * @param density 打印密度
     */
    @SuppressLint("SetTextI18n")
    private void setDensity(int density) {
        // Valid density is 1..15 (default 5); the drawer buttons read the stored value and add or
        // subtract 1, so 15 plus 1 gives 16, which is rejected with a snackbar.
        if (density < 1 || density > 15) {
            MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_density_range));
            return;
        }
        SharedPrefsUtils.put(this, "density", density);
        tvDensity.setText(density + "");
    }

    /**
     * 显示点击纸张尺寸显示编辑对话框提示于主界面
     */
    private void showSizeGuide() {
        // Second step of the first-run guide chain; dismissing it goes on to showConnectGuide.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(sizeLayout);
        builder.setDuration(150);
        builder.setRadius(20);
        builder.setHoleShape(0);
        builder.setOffset(10);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onDismiss() {
                // 显示连接提示
                showConnectGuide();
            }

            @Override
            public void onShown() {
            }
        });
        builder.addItem(new FixedLeftLayer(getString(R.string.str_click_this_change_label_size), Gravity.CENTER_VERTICAL));
        builder.build().show(this);
    }

    /**
     * 设置固定高湿纸高度间隙
     *
     * @param gap 间隙
     */
    private void setGap(int gap) {
        // Valid gap is 8..10 (default 10); values outside show the range snackbar and are neither
        // saved nor displayed.
        if (gap < 8 || gap > 10) {
            MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_gap_range));
            return;
        }
        SharedPrefsUtils.put(this, "gap", gap);
        gapText.setText(gap + "");
    }

    /**
     * 检查固件更新
     */
    private void checkFirmwareUpdate() {
        // Sets the flag and pauses the power service before the check; each of the three callbacks
        // below clears the flag and resumes the service, so the pause always ends when a callback
        // fires.
        checkingUpdate = true;
        if (App.getPowerService() != null) {
            App.getPowerService().pause();
        }
        FirmwareUpdater.checkFirmware(
                // 设备通道
                DeviceChannel.getInstance(),
                // 固件检测地址
                "https://firmware.example/api/queryFirmwareInfo",
                // 回调
                new FirmwareCallback() {

                    /**
                     * 错误回调
                     *
                     * @param e 异常
                     * @param firmwareVersion 固件版本号
                     */
                    @Override
                    public void onError(Exception e, String firmwareVersion) {
                        e.printStackTrace();

                        // On error only the flag, printer-type UI and power service are updated;
                        // no version flag is saved and no update message is posted.
                        checkingUpdate = false;
                        checkHighConfigurationPrinter(firmwareVersion);
                        if (App.getPowerService() != null) {
                            App.getPowerService().resume();
                        }
                    }

                    /**
                     * 不需要更新回调
                     *
                     * @param firmwareVersion 固件版本号
                     */
                    @Override
                    public void onNoUpdate(String firmwareVersion) {
                        checkingUpdate = false;
                        Log.e(TAG, "已是最新版本");
                        checkHighConfigurationPrinter(firmwareVersion);
                        // Message 3000 is posted only when "app_new_version_key" is false; its obj
                        // carries whether a firmware update exists, false here.
                        if (!(boolean) SharedPrefsUtils.get(getApplicationContext(), "app_new_version_key", false)) {
                            Message msg = Message.obtain();
                            msg.what = 3000;
                            msg.obj = false;
                            EventBus.getDefault().post(msg);
                        }
                        SharedPrefsUtils.put(getApplicationContext(), "firmware_new_version_key", false);
                        if (App.getPowerService() != null) {
                            App.getPowerService().resume();
                        }
                    }

                    /**
                     * 有新版本的回调
                     *
                     * @param content 更新内容
                     * @param url 固件地址
                     * @param md5 md5
                     * @param versionName 新固件版本号
                     * @param firmwareVersion 当前固件版本号
                     */
                    @Override
                    public void onUpdateAvailable(String content, String url, String md5, String versionName, String firmwareVersion) {
                        Log.e(TAG, "有新版本");
                        checkingUpdate = false;
                        checkHighConfigurationPrinter(firmwareVersion);
                        if (!(boolean) SharedPrefsUtils.get(getApplicationContext(), "app_new_version_key", false)) {
                            Message msg = Message.obtain();
                            msg.what = 3000;
                            msg.obj = true;
                            // postSticky, unlike the no-update case, keeps the "update available"
                            // message for subscribers that register later;
                            // "firmware_new_version_key" is then saved as true.
                            EventBus.getDefault().postSticky(msg);
                        }
                        SharedPrefsUtils.put(getApplicationContext(), "firmware_new_version_key", true);
                        if (App.getPowerService() != null) {
                            App.getPowerService().resume();
                        }
                    }
                });
    }

    /**
     * 检查是否是高配置的打印机
     *
     * @param firmwareVersion 固件版本号
     */
    private void checkHighConfigurationPrinter(String firmwareVersion) {
        Log.e(TAG, "checkIsHighConfigurationPrinter() >>> versionName = " + firmwareVersion);
        // A null or empty version leaves the gap row and fragment mode unchanged; otherwise the
        // first element from VersionUtils.splitVersion picks the mode.
        if (null != firmwareVersion && !firmwareVersion.isEmpty()) {
            // Example: a version whose first element is 2 shows the gap row and calls
            // setLowEnd(true); any other number hides the row and calls setLowEnd(false). Firmware
            // callbacks may run off the UI thread, so view changes go through runOnUiThread.
            if (Integer.parseInt(VersionUtils.splitVersion(firmwareVersion)[0]) == 2) {
                runOnUiThread(() -> {
                    gapLayout.setVisibility(View.VISIBLE);
                    mainFragment.setLowEnd(true);
                });
            } else {
                runOnUiThread(() -> {
                    gapLayout.setVisibility(View.GONE);
                    mainFragment.setLowEnd(false);
                });
            }
        }
    }

    /**
     * 引导点击连接打印机
     */
    private void showConnectGuide() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(batteryView);
        builder.setDuration(150);
        builder.setRadius(20);
        builder.setHoleShape(1);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onDismiss() {
                // Last step of the guide chain; dismissing it posts Message 10001 for EventBus
                // subscribers.
                Message message = new Message();
                message.what = 10001;
                EventBus.getDefault().post(message);
            }

            @Override
            public void onShown() {
            }
        });
        builder.addItem(new RightLayer(getString(R.string.str_click_this_connect_printer), Gravity.TOP));
        builder.build().show(this);
    }

    /**
     * 检查NFC标签是否是打印机
     *
     * @param intent 当前的意图
     */
    private void handleNfcIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        NdefMessage[] messages = NfcUtils.getNdefMessages(intent);
        if (messages == null) {
            return;
        }

        // Set only when the intent held NDEF messages, even if none of their records yields a
        // valid address.
        fromNfc = true;
        handleNdefMessages(messages);
    }

    /**
     * 连接打印机
     *
     * @param bluetoothAddress 蓝牙地址
     */
    private void connectPrinter(String bluetoothAddress) {
        if (bluetoothAddress == null || bluetoothAddress.isEmpty()) {
            return;
        }
        // Empty addresses and an already connected channel end here with no dialog and no
        // background work.
        if (DeviceChannel.getInstance().isConnected()) {
            return;
        }

        // Saved before the Bluetooth checks so a later enable result or retry can reconnect to the
        // same address.
        this.bluetoothAddress = bluetoothAddress;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // With Bluetooth off, the system enable prompt is shown under request 1003;
        // onActivityResult calls connectPrinter again only when the user accepts.
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1003);
            return;
        }

        // 显示等待对话框
        if (fromNfc && connectDialog == null) {
            // The dialog is created only on an NFC-started attempt, but once created it is kept
            // and shown for every later attempt, retries included.
            connectDialog = new LoadingDialog(this);
            connectDialog.setCloseListener(v -> {
                // Setting retries to 0 makes the next failure status show the failure state
                // instead of reconnecting.
                connectRetry = 0;

                // 断开
                DeviceChannel.getInstance().disconnect();
            });
        }
        if (connectDialog != null && !connectDialog.isShowing()) {
            connectDialog.setState(0);
            connectDialog.setMessage(getString(R.string.str_connecting));
            connectDialog.showWithRotation(Gravity.CENTER);
        }

        // Connecting blocks, so it runs on the network executor; the outcome returns as a
        // connect-state broadcast, not as a return value.
        executor.getNetworkIO().execute(() -> {
            synchronized (LOCK) {
                // 初始化通道
                DeviceChannel channel = DeviceChannel.getInstance();
                channel.setType(DeviceChannel.ConnectType.BLUETOOTH);
                channel.setListener(this);
                channel.setAddress(this.bluetoothAddress);

                // 连接
                channel.connect();
            }
        });
    }

    /**
     * 根据连接状态码设置文字
     *
     * @param status 状态码
     */
    private void updateConnectState(int status) {
        // Only status 1152 shows the connected text; every other code shows not connected.
        connStateText.setText(getString(status == 1152 ? R.string.str_connected : R.string.str_not_connected));
    }

    /**
     * 保存打印份数
     *
     * @param copies 打印份数
     */
    private void saveCopies(int copies) {
        SharedPrefsUtils.put(this, "copy", copies);
    }

    /**
     * 引导编辑内容显示抽屉
     */
    private void showDrawerGuide() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(drawerButton);
        builder.setDuration(150);
        builder.setRadius(20);
        builder.setHoleShape(1);
        builder.setOffset(10);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onDismiss() {
                // 显示点击纸张尺寸显示编辑对话框提示
                showSizeGuide();
            }

            @Override
            public void onShown() {
            }
        });
        builder.addItem(new FixedLeftLayer(getString(R.string.str_this_show_edit_contents), Gravity.CENTER_VERTICAL));
        builder.build().show(this);
    }

    /**
     * 更新电量
     *
     * @param status 电量等级
     */
    private synchronized void updateBattery(int status) {
        // Maps level to icon step on the main thread: 100 and 90 give 2, 60 gives 1, 30 gives 0,
        // 10 gives -1, 200 gives 3; any other value leaves the icon as it is.
        executor.getMainThread().execute(() -> {
            switch (status) {
                case 100:
                case 90: {
                    batteryView.setElectricQuantity(2);
                    break;
                }
                case 60: {
                    batteryView.setElectricQuantity(1);
                    break;
                }
                case 30: {
                    batteryView.setElectricQuantity(0);
                    break;
                }
                case 10: {
                    batteryView.setElectricQuantity(-1);
                    break;
                }
                case 200: {
                    batteryView.setElectricQuantity(3);
                    break;
                }
                default: {
                    break;
                }
            }
        });
    }

    /**
     * 当连接状态改变时
     *
     * @param status 连接状态
     */
    private synchronized void onConnectStatus(int status) {
        // Runs on the UI thread because it touches views and the dialog; the broadcast and
        // callbacks can arrive on other threads.
        runOnUiThread(() -> {
            updateConnectState(status);

            if (1152 == status) {
                Log.i(TAG, "连接成功");
                // The address read back from the channel is saved under "bluetooth_address", which
                // onPreInit uses to auto-connect on the next launch.
                String bluetoothAddress = DeviceChannel.getInstance().getAddress();
                if (bluetoothAddress != null && !bluetoothAddress.isEmpty()) {
                    SharedPrefsUtils.put(getApplicationContext(), "bluetooth_address", bluetoothAddress);
                }
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.showStateBriefly(2);
                    connectDialog.setMessage(getString(R.string.str_connect_success));
                }
                // A fresh connection shows the icon at step 2 until the power service reports a
                // real level, then the firmware check runs.
                updateBattery(100);
                // 检查固件更新
                checkFirmwareUpdate();
            } else if (576 == status) {
                // Example: starting from 5, each failure status decrements and reconnects, so five
                // retries run before the failure state is shown with the dialog.
                if (connectRetry > 0) {
                    connectRetry--;
                    Log.i(TAG, "连接失败  connectTime >>> " + connectRetry);
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.setMessage(getString(R.string.str_please_turn_on_the_printer));
                    }
                    // 重连
                    connectPrinter(bluetoothAddress);
                } else {
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.showStateBriefly(1);
                        connectDialog.setMessage(getString(R.string.str_connect_fail));
                    }
                }
                runOnUiThread(() -> {
                    gapLayout.setVisibility(View.GONE);
                    mainFragment.setLowEnd(false);
                });
            } else if (2304 == status) {
                // Step -2 is the same icon value onPreInit sets at startup; the power-service
                // listener is restored here if it was cleared.
                batteryView.setElectricQuantity(-2);
                runOnUiThread(() -> {
                    gapLayout.setVisibility(View.GONE);
                    mainFragment.setLowEnd(false);
                });
                if (App.getPowerService() != null && App.getPowerService().getListener() == null) {
                    App.getPowerService().setListener(this);
                }
            }
        });
    }

    @Override
    public void onHeadOverheating() {
        // State 1 is used for every warning callback and state 2 only for onNormal.
        showTip(1, getString(R.string.str_head_overheating));
    }

    @Override
    public void onBatteryChanged(int level) {
        updateBattery(level);
    }

    /**
     * 显示提示弹框
     *
     * @param state   提示状态
     * @param message 内容
     */
    public synchronized void showTip(int state, String message) {
        // Runs on the main thread and reuses the singleton dialog, so a new tip replaces the text
        // of one still shown; each stays for 2500 ms.
        executor.getMainThread().execute(() -> {
            this.tipPopup = SingletonLoadingDialog.getInstance(this);
            tipPopup.setMessage(message);
            tipPopup.showStateTimed(state, 2500);
        });
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // 303 carries width in arg1, height in arg2 and the continuous flag in obj; 305 replays
        // the first-run guide only when both prompt flags are true. Other codes are ignored here.
        switch (msg.what) {
            case 303: {
                showPaperSize(msg.arg1, msg.arg2, (boolean) msg.obj);
                break;
            }
            case 305: {
                if ((boolean) SharedPrefsUtils.get(this, "app_is_show_prompt_key", true)) {
                    // 显示使用引导
                    if ((boolean) SharedPrefsUtils.get(this, "app_show_main_user_guide_key", true)) {
                        showDrawerGuide();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results do nothing, and only request 1003 (Bluetooth enable) is handled; the
        // 1001 request from the drawer has no result handling here.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1003: {
                connectPrinter(bluetoothAddress);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates views, or it would not apply to
        // this screen.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // 取消注册广播
        unregisterReceiver(connectReceiver);

        // 页面销毁
        if (!isRecreating) {
            // 停止电量服务
            if (App.getPowerService() != null) {
                // Reached only on a real finish: the power service is stopped and its listener
                // cleared, both services are stopped and the printer is disconnected. The receiver
                // registered in onPreInit is unregistered on every destroy, recreation included.
                App.getPowerService().stop();
            }
            // 移除监听器
            if (App.getPowerService() != null) {
                App.getPowerService().setListener(null);
            }
            // 停止服务
            stopService(new Intent(this, PowerService.class));
            // 断开打印机连接
            if (DeviceChannel.getInstance() != null && DeviceChannel.getInstance().isConnected()) {
                DeviceChannel.getInstance().disconnect();
            }
            stopService(new Intent(this, UpdateService.class));
        }
        // The replaced instance has seen the flag; the next destroy is a real one again.
        isRecreating = false;
        if (tipPopup != null) {
            tipPopup.clearInstance();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and posted to EventBus as the key code, so subscribers decide what
        // happens; this activity does not finish on its own here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 通知返回键事件
            EventBus.getDefault().post(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the new tag intent.
        this.setIntent(intent);

        // Tags are ignored while NFC is missing or off.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            return;
        }

        handleNfcIntent(this.getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch must end before the activity leaves the foreground; it is
            // re-enabled in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }

        // 暂停电量服务
        if (App.getPowerService() != null) {
            App.getPowerService().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Null filters and tech lists send every tag to this activity while it is in front,
            // through pendingIntent.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }

        // Left paused during a firmware check; the check's callback resumes it instead.
        if (!checkingUpdate && App.getPowerService() != null) {
            App.getPowerService().resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void recreate() {
        // Set before super.recreate so the onDestroy that follows keeps the printer link and
        // services.
        isRecreating = true;

        // 通知Activity页面即将销毁
        super.recreate();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void setupDrawer() {
        // 打印浓度
        tvDensity.setText(SharedPrefsUtils.get(this, "density", 5) + "");
        // 同高纸设置项间隙
        gapText.setText(SharedPrefsUtils.get(this, "gap", 10) + "");
        // 设置项标签份数
        copies = (int) SharedPrefsUtils.get(this, "copy", 1);
        // Defaults when nothing is saved: density 5, gap 10, copies 1, offset 0.0.
        copiesEdit.setText(String.valueOf(copies));
        // 水平偏移
        tvHorizontalOffset.setText(String.valueOf(SharedPrefsUtils.get(this, "horizontal_offset", 0.00F)));
    }

    @Override
    public void onOutOfPaper() {
        showTip(1, getString(R.string.str_out_of_paper));
    }

    @Override
    public void onLowPower() {
        showTip(1, getString(R.string.str_low_power));
    }

    @Override
    public void onNormal() {
        showTip(2, getString(R.string.str_normal));
    }

    @Override
    public void onGapNotFound() {
        showTip(1, getString(R.string.str_not_found_gap));
    }

    @Override
    protected void setupNavigation() {
        // 打开抽屉
        drawerButton.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.LEFT));

        // 打印连接
        connectLayout.setOnClickListener(v -> {
            drawerLayout.closeDrawer(Gravity.LEFT);

            // Request 1001 has no case in onActivityResult, so the result is dropped.
            startActivityForResult(new Intent(this, ConnectActivity.class), 1001);
        });

        // 打印份数
        navigationView.getHeaderView(0).findViewById(R.id.iv_copies_sub).setOnClickListener(v -> {
            // Keeps copies at least 1; each change is saved and shown right away.
            if (copies <= 1) {
                return;
            }
            copies -= 1;
            saveCopies(copies);
            copiesEdit.setText(String.valueOf(copies));
        });
        navigationView.getHeaderView(0).findViewById(R.id.iv_copies_add).setOnClickListener(v -> {
            // Keeps copies at most 100, the same cap the text watcher applies.
            if (copies >= 100) {
                return;
            }
            copies += 1;
            saveCopies(copies);
            copiesEdit.setText(String.valueOf(copies));
        });

        // 打印浓度
        navigationView.getHeaderView(0).findViewById(R.id.iv_density_sub).setOnClickListener(v ->
                setDensity((int) SharedPrefsUtils.get(this, "density", 5) - 1));
        // Reads the saved value rather than the text so the step always starts from the last valid
        // density; setDensity rejects results outside 1..15.
        navigationView.getHeaderView(0).findViewById(R.id.iv_density_add).setOnClickListener(v ->
                setDensity((int) SharedPrefsUtils.get(this, "density", 5) + 1));

        // 间隙设置
        navigationView.getHeaderView(0).findViewById(R.id.iv_gap_sub).setOnClickListener(v ->
                setGap((int) SharedPrefsUtils.get(this, "gap", 10) - 1));
        // Same pattern for the gap; setGap rejects results outside 8..10.
        navigationView.getHeaderView(0).findViewById(R.id.iv_gap_add).setOnClickListener(v ->
                setGap((int) SharedPrefsUtils.get(this, "gap", 10) + 1));

        // 连接断开
        batteryView.setOnClickListener(v -> {
            // Tapping the battery icon while connected asks before disconnecting; otherwise it
            // opens ConnectActivity without waiting for a result.
            if (DeviceChannel.getInstance() != null && DeviceChannel.getInstance().isConnected()) {
                // 提示断开连接
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_tip))
                        .setMessage(getString(R.string.str_is_disconnect))
                        .setNegativeButton(getString(R.string.str_cancel), (dialog, which) -> {
                        })
                        .setPositiveButton(getString(R.string.str_disconnect), (dialog, which) -> {
                            // Checked again because the link can drop while the dialog is open.
                            if (DeviceChannel.getInstance() != null && DeviceChannel.getInstance().isConnected()) {
                                // 断开连接
                                DeviceChannel.getInstance().disconnect();
                            }
                        })
                        .show();
            } else {
                // 连接
                startActivity(new Intent(this, ConnectActivity.class));
            }
        });

        // 水平偏移-
        navigationView.getHeaderView(0).findViewById(R.id.iv_horizontal_offset_sub).setOnClickListener(v ->
                setHorizontalOffset((float) SharedPrefsUtils.get(this, "horizontal_offset", 0.00F) - 0.5F));
        // 水平偏移+
        navigationView.getHeaderView(0).findViewById(R.id.iv_horizontal_offset_add).setOnClickListener(v ->
                setHorizontalOffset((float) SharedPrefsUtils.get(this, "horizontal_offset", 0.00F) + 0.5F));
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onPreInit() {
        // Registered first so printer events reach this activity as soon as the service sends
        // them.
        if (App.getPowerService() != null) {
            App.getPowerService().setListener(this);
        }

        applyLanguage();

        // The executor and receiver must exist before any connectPrinter or broadcast later in
        // this method, since both use them.
        executor = new AppExecutors();
        connectReceiver = new ConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fenlabex_sdk_action_connect_state");
        // Only the connect-state action is registered, so the receiver gets no other broadcasts.
        registerReceiver(connectReceiver, filter);

        ViewGroup mainView = findViewById(R.id.layout_main);

        // 抽屉图标
        drawerButton = mainView.findViewById(R.id.iv_drawer);

        // 界面尺寸
        sizeText = mainView.findViewById(R.id.tv_size);
        sizeLayout = mainView.findViewById(R.id.ll_size);
        // The size row and the scan icon only post Messages 304 and 306; subscribers elsewhere act
        // on them.
        sizeLayout.setOnClickListener(v -> {
            Message message = Message.obtain();
            message.what = 304;
            EventBus.getDefault().post(message);
        });

        // 扫描二维码
        ImageView scanImage = mainView.findViewById(R.id.iv_scan);
        scanImage.setOnClickListener(v -> {
            Message message = Message.obtain();
            message.what = 306;
            EventBus.getDefault().post(message);
        });

        batteryView = mainView.findViewById(R.id.bv_battery);
        // Starts at step -2, the same value shown after the 2304 status.
        batteryView.setElectricQuantity(-2);

        // 替换显示主页fragment
        mainFragment = this.getOrCreateFragment(MainFragment.class);

        // 设置设置项顶部空间
        Space space = navigationView.getHeaderView(0).findViewById(R.id.space_drawer_top);
        ViewGroup.LayoutParams spaceParams = space.getLayoutParams();
        Log.e(TAG, "toolbar height - " + toolbar.getHeight() + "\tstatus bar height - " + FileUtils.getStatusBarHeight(this));
        // Pads the drawer top by a 56 dp bar plus the status bar height, e.g. at density 3.0 that
        // is 168 px plus the status bar.
        spaceParams.height = (int) (DensityUtil.dpToPx(this, 56.0F) + FileUtils.getStatusBarHeight(this));
        space.setLayoutParams(spaceParams);

        // 连接状态
        connStateText = navigationView.getHeaderView(0).findViewById(R.id.tv_conn_state);

        connectLayout = navigationView.getHeaderView(0).findViewById(R.id.ll_connect);

        // 设置份数
        copiesEdit = navigationView.getHeaderView(0).findViewById(R.id.et_copies);
        // Clamps typed input: "0" becomes 1 and "250" becomes 100, with the text reset; each
        // setText re-enters this watcher with the clamped value, which is then saved again.
        copiesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is replaced with "1"; text that doesn't parse is caught and logged,
                // leaving copies at its last value.
                if (s.toString().length() <= 0) {
                    copiesEdit.setText("1");
                }
                try {
                    copies = Integer.parseInt(s.toString());
                    if (copies <= 0) {
                        copies = 1;
                        copiesEdit.setText("1");
                    } else if (copies > 100) {
                        copies = 100;
                        copiesEdit.setText("100");
                    }
                    saveCopies(copies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 隐藏软键盘
        copiesEdit.setOnFocusChangeListener((view, hasFocus) -> {
            // Hides the soft keyboard when the copies field loses focus.
            if (!hasFocus) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.hideSoftInputFromWindow(copiesEdit.getWindowToken(), 0);
                }
            }
        });

        gapLayout = navigationView.getHeaderView(0).findViewById(R.id.ll_gap);
        gapText = navigationView.getHeaderView(0).findViewById(R.id.tv_gap);

        tvDensity = navigationView.getHeaderView(0).findViewById(R.id.tv_density);

        tvHorizontalOffset = navigationView.getHeaderView(0).findViewById(R.id.tv_horizontal_offset);

        // 处理NFC
        handleNfcIntent(this.getIntent());
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags; the intent targets this activity so onNewIntent gets NFC
        // tags.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // An NFC launch has already started its own connection, so auto-connect and the firmware
        // check are skipped.
        if (!fromNfc) {
            if (App.getPowerService() != null) {
                App.getPowerService().resume();
            }

            if (!DeviceChannel.getInstance().isConnected()) {
                // No retries for the saved-address connect, and fromNfc stays false, so no loading
                // dialog is shown.
                connectRetry = 0;
                fromNfc = false;
                connectPrinter((String) SharedPrefsUtils.get(this, "bluetooth_address", ""));
            } else {
                // 检查固件更新
                checkFirmwareUpdate();
            }
        }

        // Waits for the first layout so the guide can measure drawerButton; the listener removes
        // itself so the guide runs at most once per creation.
        drawerButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawerButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 显示使用引导
                if ((boolean) SharedPrefsUtils.get(getApplication(), "app_show_main_user_guide_key", true)) {
                    showDrawerGuide();
                }
            }
        });
    }

    /**
     * Forwards connect-state broadcasts to handleConnectIntent; registered in onPreInit and
     * unregistered in onDestroy.
     */
    private class ConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Connect broadcast receiver");
            handleConnectIntent(intent);
        }
    }

}
