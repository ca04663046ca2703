/*
 * Runs the settings screen: it shows the printer connection state and app version, and turns taps
 * on its rows into screen launches, printer commands, an app update check or a firmware update. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy refreshes the connection
 * label, and onStart refreshes it too. The firmware path runs checkFirmware, then after the user
 * confirms downloadFirmware on the thread pool, then verifyFirmwareFile (MD5 plus a trailing CRC),
 * then installFirmware, which streams the image over the device channel. The app path queries the
 * server, then either installs a cached APK of the right version or goes through showUpdateDialog
 * and downloadApp. loadingDialog, firmwareDialog and the power service are shared by these flows.
 */
package cc.fenlabex.printbai.ui.setter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cc.fenlabex.library.widget.LoadingDialog;
import cc.fenlabex.library.widget.DownloadDialog;
import cc.fenlabex.library.widget.WebDialog;
import cc.fenlabex.printbai.App;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.AppEntity;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.labelio.HtmlBuilder;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.ui.base.BaseAppActivity;
import cc.fenlabex.printbai.ui.font.FontManagerActivity;
import cc.fenlabex.printbai.ui.home.connect.ConnectActivity;
import cc.fenlabex.printbai.ui.language.LanguageActivity;
import cc.fenlabex.printbai.ui.privacypolicy.PrivacyPolicyActivity;
import cc.fenlabex.printbai.ui.view.PickerView;
import cc.fenlabex.printbai.widget.BaseDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.download.net.DownloadManager;
import printsdk.core.common.channel.DeviceChannel;
import app.util.common.FileUtils;
import app.util.common.ThreadPoolManager;
import app.util.common.VersionUtils;
import firmware.update.FirmwareCallback;
import firmware.update.FirmwareUpdater;
import firmware.update.ProgressCallback;

public class SettingActivity extends BaseAppActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private LinearLayout printerConnectLayout;
    private LinearLayout outOfPaperLayout;
    private LinearLayout standbyTimeLayout;
    private LinearLayout languageLayout;
    private LinearLayout fontManagerLayout;
    private LinearLayout restoreLayout;
    private LinearLayout checkUpdateLayout;
    private LinearLayout updateFirmwareLayout;
    private LinearLayout aboutUsLayout;

    private LinearLayout privacyPolicyLayout;
    private LinearLayout userGuideLayout;

    private ImageView connectStateLogo;
    private TextView connectStateText;
    private TextView versionNameText;
    private TextView appNotifyText;
    private TextView firmwareNotifyText;

    /**
     * Created in initVersionInfo and used both for the app version query and for firmware
     * downloads; onDestroy cancels whatever it still has running.
     */
    private DownloadManager downloadManager;

    /**
     * Shared by the update check and the firmware flow. Several callbacks rebuild it when it is
     * null before showing a result, so each flow can report failure or success.
     */
    private LoadingDialog loadingDialog;

    /**
     * Built lazily on the first firmware confirm and then reused. The same dialog shows download
     * progress first and then transfer progress, which is why installFirmware resets it to zero.
     */
    private DownloadDialog firmwareDialog;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ConnectStateReceiver connectStateReceiver;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        connectStateReceiver = new ConnectStateReceiver();

        IntentFilter intentFilter = new IntentFilter("fenlabex_sdk_action_connect_state");

        // The action string must match the filter the receiver switches on; registering here and
        // unregistering in onDestroy pairs the two over the activity lifetime.
        registerReceiver(connectStateReceiver, intentFilter);

        // Views must be looked up before bindListeners attaches click handlers to them, and
        // initVersionInfo must create downloadManager before any tap on the update rows can use
        // it.
        initViews();
        bindListeners();

        initVersionInfo();
    }

    @Override
    protected void onDestroy() {

        // Releases the power lock in case a firmware check, download or transfer still holds it
        // when the screen goes away.
        if (App.getPowerService() != null) {
            App.getPowerService().release();
        }

        unregisterReceiver(connectStateReceiver);

        // Stops any version query or firmware download that is still pending in this activity's
        // manager.
        if (null != downloadManager) {
            downloadManager.cancelAll();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reads the live connection state each time the screen becomes visible, not only when a
        // broadcast arrives.
        updateConnectState();
    }

    private void initViews() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);

        printerConnectLayout = findViewById(R.id.ll_printer_connect);
        connectStateText = findViewById(R.id.tv_connect_state);
        connectStateLogo = findViewById(R.id.iv_connect_state_logo);

        outOfPaperLayout = findViewById(R.id.ll_setter_out_of_paper_value);
        standbyTimeLayout = findViewById(R.id.ll_setter_standby_time);

        languageLayout = findViewById(R.id.ll_language);
        fontManagerLayout = findViewById(R.id.ll_font_manager);
        restoreLayout = findViewById(R.id.ll_restore);
        updateFirmwareLayout = findViewById(R.id.ll_update_firmware);
        firmwareNotifyText = findViewById(R.id.tv_firmware_notify_message);

        checkUpdateLayout = findViewById(R.id.ll_check_update);

        versionNameText = findViewById(R.id.tv_version_name);
        appNotifyText = findViewById(R.id.tv_notify_message);

        aboutUsLayout = findViewById(R.id.ll_about_us);
        privacyPolicyLayout = findViewById(R.id.ll_privacy_policy);

        // The firmware badge is only set while a printer is connected; otherwise it keeps its
        // layout default. Both stored flags default to false when never written.
        if (DeviceChannel.getInstance().isConnected()) {
            firmwareNotifyText.setVisibility((boolean) SharedPrefsUtils.get(
                    SettingActivity.this,
                    "firmware_new_version_key",
                    false
            ) ? View.VISIBLE : View.INVISIBLE);
        }

        // The app update badge does not depend on a printer, so it is set whatever the connection
        // state.
        appNotifyText.setVisibility((boolean) SharedPrefsUtils.get(
                SettingActivity.this,
                "app_new_version_key",
                false
        ) ? View.VISIBLE : View.INVISIBLE);

        userGuideLayout = findViewById(R.id.ll_user_guide);
    }

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(view -> finish());

        printerConnectLayout.setOnClickListener(this);

        outOfPaperLayout.setOnClickListener(this);
        standbyTimeLayout.setOnClickListener(this);

        languageLayout.setOnClickListener(this);

        fontManagerLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        updateFirmwareLayout.setOnClickListener(this);

        checkUpdateLayout.setOnClickListener(this);

        aboutUsLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);

        userGuideLayout.setOnClickListener(this);
    }

    private void initVersionInfo() {
        versionNameText.setText(App.getVersionName(this));

        downloadManager = new DownloadManager();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ll_user_guide:
                // Setting these four flags back to true makes the guides eligible to show again;
                // the EventBus message with what 305 is posted before finish so subscribers
                // receive it while this screen closes.
                SharedPrefsUtils.put(getApplicationContext(), "app_show_main_user_guide_key", true);

                SharedPrefsUtils.put(getApplicationContext(), "app_is_show_prompt_key", true);
                SharedPrefsUtils.put(getApplicationContext(), "app_show_connect_user_guide_key", true);
                SharedPrefsUtils.put(getApplicationContext(), "app_show_change_size_user_guide_key", true);

                Message msg = Message.obtain();
                msg.what = 305;
                EventBus.getDefault().post(msg);

                finish();
                break;
            case R.id.ll_printer_connect:
                intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
                break;

            // 缺纸设置
            case R.id.ll_setter_out_of_paper_value:
                // The dialog only opens with a printer connected, and the tap on its button checks
                // again because the link can drop while the dialog is open.
                if (checkPrinterConnected()) {
                    final BaseDialog outOfPaperDialog = new BaseDialog(this);
                    outOfPaperDialog.setContentView(R.layout.dialog_out_of_paper);
                    TextView messageText = outOfPaperDialog.findViewById(R.id.tv_message);
                    messageText.setText(Html.fromHtml(getString(R.string.str_setter_out_of_paper_message)));
                    TextView setterText = outOfPaperDialog.findViewById(R.id.tv_setter);

                    outOfPaperDialog.show();

                    setterText.setOnClickListener(v -> {
                        if (DeviceChannel.getInstance().isConnected()) {
                            // The write runs on a new thread so blocking channel I/O stays off the
                            // main thread; an IOException closes the channel.
                            new Thread(() -> {
                                try {
                                    DeviceChannel.getInstance().write(new byte[]{0x1f, 0x1b, 0x1e, 0x30, 0x03, 0x0a});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    DeviceChannel.getInstance().close();
                                }
                            }).start();
                        }
                    });
                }
                break;
            // 关机设置
            case R.id.ll_setter_standby_time:
                if (checkPrinterConnected()) {
                    final BaseDialog standbyDialog = new BaseDialog(this);
                    standbyDialog.setContentView(R.layout.dialog_standby_time);
                    PickerView minPickerView = standbyDialog.findViewById(R.id.pv_min);
                    PickerView timePickerView = standbyDialog.findViewById(R.id.pv_time);
                    TextView setterText = standbyDialog.findViewById(R.id.tv_setter);
                    // The minute picker offers 0 to 59 and the hour picker 0 to 17 plus a final
                    // "never" entry, so the hour list has 19 entries and "never" is index 18.
                    final List<String> minData = new LinkedList<>();
                    for (int i = 0; i < 60; i ++) {
                        minData.add(String.valueOf(i));
                    }
                    final List<String> timeData = new LinkedList<>();
                    for (int i = 0; i <= 17; i ++) {
                        timeData.add(String.valueOf(i));
                    }
                    timeData.add(getString(R.string.str_never));

                    minPickerView.setData(minData);
                    timePickerView.setData(timeData);

                    // Stored picker indexes, not values, are restored; both default to 0 when
                    // nothing has been saved yet.
                    int minSelectedIndex = (int) SharedPrefsUtils.get(getApplicationContext(), "standby_min_key", 0);
                    int timeSelectedIndex = (int) SharedPrefsUtils.get(getApplicationContext(), "standby_time_key", 0);

                    minPickerView.setSelected(minSelectedIndex);
                    timePickerView.setSelected(timeSelectedIndex);

                    // Choosing "never" swaps the minute picker to a one-entry list. Moving back to
                    // a numeric hour restores the full minute list, detected by the list having
                    // size 1.
                    timePickerView.setOnSelectListener(index -> {
                        if (index == timeData.size() - 1) {
                            minPickerView.setData(new ArrayList<>(Arrays.asList(getString(R.string.str_never))));
                        } else {
                            if (minPickerView.getData().size() == 1) {
                                minPickerView.setData(minData);
                            }
                        }
                    });

                    setterText.setOnClickListener(v -> {
                        if (DeviceChannel.getInstance().isConnected()) {

                            new Thread(() -> {
                                try {
                                    byte[] sendBuf = new byte[2];
                                    // "Never" is sent as two zero bytes. Otherwise the delay in
                                    // seconds is min*60 + hour*3600, split low byte first; for 2
                                    // hours 30 minutes that is 9000, sent as 40 then 35 (35*256 +
                                    // 40 = 9000). The largest choice, 17h59m, gives 64740 and
                                    // still fits in two bytes.
                                    if (timePickerView.getSelected() == timeData.size() - 1) {
                                        sendBuf[0] = (byte) (0 & 0xff);
                                        sendBuf[1] = (byte) (0/256 & 0xff);
                                    } else {
                                        Log.e("SettingActivity", "selected >>> " + timePickerView.getSelected());
                                        int min = Integer.parseInt(minData.get(minPickerView.getSelected()));
                                        int time = Integer.parseInt(timeData.get(timePickerView.getSelected()));
                                        int end = min * 60 + 60 * 60 * time;
                                        sendBuf[0] = (byte) (end % 256 &0xff);
                                        sendBuf[1] = (byte) (end / 256 &0xff);
                                    }

                                    // Fixed header bytes followed by the low and then the high
                                    // byte of the delay.
                                    byte[] cmd = { 0x0A,0x1f, 0x1B, 0x1F, 'S', 'I', 'T' ,sendBuf[0], sendBuf[1]};
                                    DeviceChannel.getInstance().write(cmd);

                                    // Indexes are saved only after the write returned without an
                                    // exception, so a failed send leaves the previous selection in
                                    // place.
                                    SharedPrefsUtils.put(getApplicationContext(), "standby_time_key", timePickerView.getSelected());
                                    SharedPrefsUtils.put(getApplicationContext(), "standby_min_key", minPickerView.getSelected());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    DeviceChannel.getInstance().close();
                                }
                            }).start();
                        }
                    });

                    standbyDialog.show();
                }
                break;
            // 语言设置
            case R.id.ll_language:
                intent = new Intent(this, LanguageActivity.class);
                startActivity(intent);
                break;
            // 字体设置
            case R.id.ll_font_manager:
                intent = new Intent(this, FontManagerActivity.class);
                startActivity(intent);
                break;
            // 在线升级
            case R.id.ll_update_firmware:
                if (!checkPrinterConnected()) {
                    break;
                }

                // The spinner is shown before the check begins. On this path the power lock is
                // released in onError, onNoUpdate and on the update dialog's cancel; after a
                // confirm it stays held through download and transfer.
                runOnUiThread(() -> {
                    loadingDialog = new LoadingDialog(this);
                    loadingDialog.show();
                });

                if (App.getPowerService() != null) {
                    App.getPowerService().acquire();
                }

                FirmwareUpdater.checkFirmware(
                        DeviceChannel.getInstance(),
                        "https://www.printer-vendor.example/api/queryFirmwareInfo",
                        new FirmwareCallback() {

                            @Override
                            public void onError(Exception e, String currentVersion) {
                                e.printStackTrace();

                                runOnUiThread(() -> {
                                    if (null == loadingDialog) {
                                        loadingDialog = new LoadingDialog(SettingActivity.this);
                                    }

                                    loadingDialog.setMessage(getString(R.string.str_check_fail));
                                    loadingDialog.showFail();
                                });

                                if (App.getPowerService() != null) {
                                    App.getPowerService().release();
                                }
                            }

                            @Override
                            public void onNoUpdate(String softVer) {
                                // 已经为最新版本
                                 runOnUiThread(() -> {
                                    loadingDialog.setMessage(getString(R.string.str_already_new_version));
                                    loadingDialog.showStateTimed(2, 1500);
                                });

                                if (App.getPowerService() != null) {
                                    App.getPowerService().release();
                                }
                            }

                            @Override
                            public void onUpdateAvailable(String desc, String downloadUrl, String md5, String version, String currentVersion) {
                                if (null != loadingDialog && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }

                                runOnUiThread(() -> {
                                    Log.e("SettingActivity", "content - " + desc);
                                    WebDialog tipDialog = new WebDialog(SettingActivity.this);
                                    tipDialog.setTitle(getString(R.string.str_update_content));
                                    tipDialog.loadHtml(HtmlBuilder.buildHtml(
                                            SettingActivity.this,
                                            version,
                                            getString(R.string.str_update_content),
                                            desc.split("\n")
                                    ));

                                    tipDialog.show();

                                    tipDialog.setConfirmButton(getString(R.string.str_update), view -> {
                                        tipDialog.dismiss();

                                        if (firmwareDialog == null) {
                                            firmwareDialog = new DownloadDialog(SettingActivity.this);
                                        }
                                        firmwareDialog.show();

                                        ThreadPoolManager.getInstance().addTask(() -> {
                                            downloadFirmware(downloadUrl, md5, version);
                                        });
                                    });
                                    tipDialog.setCancelButton(getString(R.string.str_cancel), view -> {
                                        tipDialog.dismiss();

                                        if (App.getPowerService() != null) {
                                            App.getPowerService().release();
                                        }
                                    });
                                });
                            }
                        }
                );
                break;
            // 检查更新
            case R.id.ll_check_update:
                // A showing loading dialog means a query is already running, so repeated taps are
                // ignored.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    break;
                }

                // An APK download already in progress blocks a new check and only shows a toast.
                if (App.getUpdateService().isDownloading()) {
                    MessageUtils.SingleToast.show(this, getString(R.string.str_is_downloading));
                    break;
                }

                loadingDialog = new LoadingDialog(this);
                loadingDialog.showProgressOnly();
                loadingDialog.show();

                // 查询新版本
                downloadManager.post("https://www.printer-vendor.example/api/app/list", new DownloadManager.ResponseCallback() {

                    @Override
                    public void onResponse(int code, String json) {
                        Gson gson = new Gson();
                        AppEntity appEntity = gson.fromJson(json, new TypeToken<AppEntity>(){}.getType());

                        if (appEntity != null) {
                            List<AppEntity.DataBean> list = appEntity.getData();

                            for (AppEntity.DataBean bean : list) {
                                if (bean.getAppName().equals("\u5370\u5370\u5457")) {
                                    int serverVersionCode = Integer.parseInt(bean.getAppVersionCode());

                                    if (App.getVersionCode(App.getAppContext()) < serverVersionCode) {
                                        File apk = new File(AppPaths.getApkPath(App.getAppContext()));

                                        // A previously downloaded APK whose archive version equals
                                        // the server code is installed at once and no dialog is
                                        // shown; any other cached file falls through to the update
                                        // dialog.
                                        if (apk.exists()) {
                                            if (VersionUtils.matchesArchiveVersion(getApplicationContext(), apk, serverVersionCode)) {
                                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }

                                                installApk(apk.getPath());
                                                continue;
                                            } else {
                                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                        } else {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                        }

                                        showUpdateDialog(bean);
                                    } else {
                                        // When the installed version is not older, the up-to-date
                                        // message is shown and the stored app update flag is
                                        // cleared, which hides the badge the next time the screen
                                        // opens.
                                        runOnUiThread(() -> {
                                            if (loadingDialog != null) {
                                                loadingDialog.setMessage(getString(R.string.str_already_new_version));
                                                loadingDialog.showStateTimed(2, 1500);
                                                // 清除版本更新提示信息
                                                SharedPrefsUtils.put(
                                                        App.getAppContext(),
                                                        "app_new_version_key",
                                                        false
                                                );
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        // On a network or parse failure the spinner is simply dismissed with no
                        // message.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                });
                break;
            case R.id.ll_privacy_policy:
                intent = new Intent(this, PrivacyPolicyActivity.class);
                intent.putExtra("type", "PRIVACY");
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows a snackbar on the window's decor view and returns false when no printer is connected;
     * callers stop at that point.
     */
    private boolean checkPrinterConnected() {
        if (!DeviceChannel.getInstance().isConnected()) {
            final View view = getWindow().getDecorView();
            MessageUtils.showSnackbar(view, getString(R.string.str_please_connect_printer));
            return false;
        }
        return true;
    }

    private void showUpdateDialog(AppEntity.DataBean updateEntity) {
        // With a non-empty description the user is asked first, and the download starts only after
        // confirm; with a missing or empty description the download starts straight away without
        // any dialog.
        if (updateEntity.getAppDesc() != null && !updateEntity.getAppDesc().isEmpty()) {

            runOnUiThread(() -> {
                Log.e("SettingActivity", "string >>> " + getString(R.string.str_cancel));

                String confirm = getString(R.string.str_update);
                String cancel = getString(R.string.str_cancel);
                String title = getString(R.string.str_update_content);
                // Title and heading use the same string resource.
                String description = getString(R.string.str_update_content);

                WebDialog updateDialog = new WebDialog(this);

                updateDialog.setTitle(description);
                updateDialog.loadHtml(HtmlBuilder.buildHtml(
                        this,
                        updateEntity.getAppVersionName(),
                        title,
                        updateEntity.getAppDesc().split("\n")
                ));

                updateDialog.show();

                updateDialog.setConfirmButton(confirm, view -> {
                    updateDialog.dismiss();

                    // The download is queued on the thread pool; downloadApp itself switches back
                    // to the UI thread before it calls the update service.
                    ThreadPoolManager.getInstance().addTask(() -> {
                        downloadApp(
                                replaceServerHost(updateEntity.getAppUrl()),
                                updateEntity.getAppName()
                        );
                    });

                    runOnUiThread(() -> {
                        MessageUtils.showToast(App.getAppContext(), getString(R.string.str_downloading));
                    });
                });

                updateDialog.setCancelButton(cancel, view -> updateDialog.dismiss());
            });

        } else {
            downloadApp(
                    replaceServerHost(updateEntity.getAppUrl()),
                    updateEntity.getAppName()
            );
        }
    }

    /**
     * Hands the APK to the install intent built by FileUtils and starts it from this activity.
     */
    private void installApk(String apkPath) {
        File file = new File(apkPath);
        Intent intent = FileUtils.createInstallIntent(this, file);
        startActivity(intent);
    }

    private void downloadFirmware(String path, String checksum, String version) {
        // The file name combines the expected MD5 and the version, for example checksum "abc" and
        // version "1.2" give baseDir/abc_1.2.bin. A file already at that path is verified and
        // reused instead of being downloaded again.
        final String savePath = AppPaths.baseDir + File.separator + checksum + "_" + version + ".bin";
        File file = new File(savePath);

        if (file.exists()) {
            verifyFirmwareFile(file, path, checksum, version);
        } else {
            // The host in the server URL is rewritten before the download starts.
            downloadManager.downloadTo(
                    replaceServerHost(path),
                    savePath,
                    new DownloadManager.DownloadListener() {

                        private long startTime;

                        @Override
                        public void onStart(long total) {
                            startTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onProgress(int progress) {
                            // Progress updates are throttled to one every 2 seconds, except that
                            // 100 always gets through; startTime is reset after each update that
                            // is shown.
                            if ((System.currentTimeMillis() - startTime) < 2000 && progress != 100) {
                                return;
                            }

                            runOnUiThread(() -> firmwareDialog.setProgressPercent(progress));
                            startTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            runOnUiThread(() -> {
                                if (null != firmwareDialog && firmwareDialog.isShowing()) {
                                    firmwareDialog.dismiss();
                                }

                                if (loadingDialog == null) {
                                    loadingDialog = new LoadingDialog(SettingActivity.this);
                                }

                                loadingDialog.setMessage(getString(R.string.str_download_fail));
                                loadingDialog.showFail();
                            });

                            if (App.getPowerService() != null) {
                                App.getPowerService().release();
                            }
                        }

                        @Override
                        public void onComplete() {
                            // The finished file is checked before anything is sent to the printer.
                            verifyFirmwareFile(file, path, checksum, version);
                        }

                        @Override
                        public void onRejected(int code) {
                            runOnUiThread(() -> android.widget.Toast.makeText(App.getAppContext(),
                                    getString(R.string.str_max_downloads_task),
                                    android.widget.Toast.LENGTH_SHORT).show());
                        }

                    });
        }
    }

    private void verifyFirmwareFile(File file, String path, String checksum, String version) {
        byte[] data = FirmwareUpdater.readFile(file);
        // Both checks must pass: the MD5 must equal the value from the server and the trailing CRC
        // must match the body.
        if (verifyMd5(data, checksum) && verifyChecksum(data)) {
            // 校验成功
            Log.e("SettingActivity", "校验成功");
            installFirmware(data);
        } else {
            // 校验失败
            file.delete();

            runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_firmware_verification_fail))
                        .setMessage(getString(R.string.str_firmware_verification_fail_is_redownload))
                        .setPositiveButton(
                                getString(R.string.str_download_again),
                                (dialog, which) -> ThreadPoolManager.getInstance().addTask(() -> downloadFirmware(path, checksum, version)))
                        .setNegativeButton(getString(R.string.str_cancel), (dialog, which) -> {
                            firmwareDialog.dismiss();
                            if (App.getPowerService() != null) {
                                App.getPowerService().release();
                            }
                        })
                        .create();

                alertDialog.show();
            });
        }
    }

    private void installFirmware(byte[] data) {
        // The progress dialog from the download is reused, with a new title and progress set back
        // to 0 before the transfer begins.
        firmwareDialog.setTitle(R.string.str_firmware_updating);
        runOnUiThread(() -> firmwareDialog.setProgressPercent(0));
        FirmwareUpdater.sendFirmware(
                data,
                DeviceChannel.getInstance(),
                new ProgressCallback() {

                    @Override
                    public void onFailed() {
                        runOnUiThread(() -> {
                            if (null != firmwareDialog && firmwareDialog.isShowing()) {
                                firmwareDialog.dismiss();
                            }

                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(SettingActivity.this);
                            }

                            loadingDialog.setMessage(getString(R.string.str_update_fail));
                            loadingDialog.showFail();
                        });

                        if (App.getPowerService() != null) {
                            App.getPowerService().release();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (firmwareDialog != null) {
                            runOnUiThread(() -> firmwareDialog.setProgressPercent(progress));
                        }
                    }

                    @Override
                    public void onFinished() {
                        runOnUiThread(() -> {
                            // 清除固件更新提示信息
                            SharedPrefsUtils.put(
                                    App.getAppContext(),
                                    "firmware_new_version_key",
                                    false
                            );
                            firmwareNotifyText.setVisibility(View.GONE);

                            if (null != firmwareDialog && firmwareDialog.isShowing()) {
                                firmwareDialog.dismiss();
                            }

                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(SettingActivity.this);
                            }

                            loadingDialog.setMessage(getString(R.string.str_firmware_success));
                            loadingDialog.showStateTimed(2, 2500);

                            // 更新完成后强制断开连接
                            DeviceChannel.getInstance().close();
                        });

                        if (App.getPowerService() != null) {
                            App.getPowerService().release();
                        }
                    }

                }
        );
    }

    /**
     * Replaces every occurrence of a literal server host with the named host; a URL without that
     * host comes back unchanged.
     */
    private String replaceServerHost(String url) {
        return url.replace("203.0.113.10", "www.printer-vendor.example");
    }

    private void downloadApp(String url, String appName) {
        // Runs on the UI thread. A new APK download starts only when none is running, but the
        // spinner is dismissed and the "downloading" toast is shown in both cases.
        runOnUiThread(() -> {
            if (App.getUpdateService() != null) {
                if (!App.getUpdateService().isDownloading()) {
                    App.getUpdateService().downloadApk(url, AppPaths.getApkPath(App.getAppContext()), appName);
                }

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                MessageUtils.SingleToast.show(this, getString(R.string.str_downloading));
            }
        });
    }

    /**
     * Returns false when either input is null or MD5 is unavailable. The digest is written as
     * lowercase hex, two characters per byte (0xA3 becomes "a3", masking with 0xf drops sign
     * extension), and compared with the expected value after trimming and lowercasing, so
     * uppercase or padded input still matches.
     */
    private boolean verifyMd5(byte[] data, String expected) {
        if (data == null || expected == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return MessageDigest.isEqual(
                    sb.toString().getBytes(),
                    expected.trim().toLowerCase(java.util.Locale.ROOT).getBytes());
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private boolean verifyChecksum(byte[] data) {
        // Fewer than 8 bytes cannot hold the trailer, so the check fails. The CRC covers
        // everything except the last 8 bytes, and the stored value is read little-endian from the
        // last 4; for example trailing bytes 78 56 34 12 (hex) give 0x12345678. Masking each byte
        // with 0xffL stops sign extension.
        if (data == null || data.length < 8) {
            return false;
        }
        long computedCrc = FirmwareUpdater.crc32(data, data.length - 8);

        long storedCrc = (((long) data[data.length - 1] & 0xffL) << 24) |
                (((long) data[data.length - 2] & 0xffL) << 16) |
                (((long) data[data.length - 3] & 0xffL) << 8) |
                ((long) data[data.length - 4] & 0xffL);

        return computedCrc == storedCrc;
    }

    private void updateConnectState() {

        // The warning logo is shown only while disconnected; the text shows the state either way.
        if (DeviceChannel.getInstance() != null && DeviceChannel.getInstance().isConnected()) {
            connectStateLogo.setVisibility(View.GONE);
            connectStateText.setText(getString(R.string.str_connected));
        } else {
            connectStateLogo.setVisibility(View.VISIBLE);
            connectStateText.setText(getString(R.string.str_not_connected));
        }
    }

    /**
     * Inner, not static, so it can call updateConnectState on this activity; only the
     * connect-state action is handled.
     */
    class ConnectStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "fenlabex_sdk_action_connect_state": {

                    updateConnectState();

                    break;
                }
            }
        }

    }
}
