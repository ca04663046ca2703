/*
 * Lists nearby and paired Bluetooth devices whose names contain one of the configured keywords,
 * then connects to the one the user taps or scans as a QR code. Each onStart clears the list and
 * checks the coarse-location permission and app op. It then turns Bluetooth on if needed, loads
 * bonded devices and starts discovery. The registered receiver adds found devices, restarts
 * discovery whenever it finishes, and reacts to the connect-state broadcast. Connecting runs on
 * the network executor through the shared DeviceChannel while a loading dialog shows. The static
 * devices list is shared by the receiver, the adapter and the click handler.
 */
package cc.fenlabex.printbai.ui.home.connect;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import printsdk.core.common.channel.DeviceChannel;
import cc.fenlabex.library.widget.GuideView;
import cc.fenlabex.library.widget.LoadingDialog;
import cc.fenlabex.library.widget.guide.GuideBuilder;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.guide.LeftLayer;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.DialogUtils;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.PermissionUtils;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.scancode.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectActivity extends AppCompatActivity {

    private static final String logTag = ConnectActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    private IntentFilter intentFilter;

    private boolean showGuide;

    private DeviceAdapter deviceAdapter;

    private LoadingDialog loadingDialog;

    private AppOpsManager appOpsManager;

    private BluetoothAdapter bluetoothAdapter;

    private AppExecutors executor;

    /**
     * Backs the adapter: filled by loadBondedDevices and addDevice, cleared in onCreate and
     * onStart, and read by position on the network thread when an item is clicked. Being static,
     * it outlives any single activity instance.
     */
    private static List<BluetoothDevice> devices = new ArrayList<>();

    private boolean guideShown;

    private ImageView scanButton;

    /**
     * Keywords from a resource array; isTargetDevice accepts a name only if it contains at least
     * one of them.
     */
    private String[] nameFilters;

    /**
     * Handles the three actions added to intentFilter in onCreate; it stays registered from
     * onCreate to onDestroy, so it also runs while the activity is stopped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int type = device.getType();
                // LE-only results are dropped, and bonded devices are skipped here because
                // loadBondedDevices already listed them.
                if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    if (isTargetDevice(device)) {
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            addDevice(device);
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restarting on every finish keeps scanning continuous, except while the loading
                // dialog shows or isConnecting is set by onPause.
                if ((loadingDialog == null || !loadingDialog.isShowing()) && !isConnecting) {
                    startDiscovery();
                } else {
                    Log.e(logTag, "连接中，不扫描设备");
                }

            } else if ("fenlabex_sdk_action_connect_state".equals(action)) {
                // If the extra is missing, the default 144 matches none of the handled states, so
                // nothing happens.
                int connectState = intent.getIntExtra("fenlabex_sdk_connect_status", 144);
                // State 1152 closes the dialog and leaves the screen. 576 closes it, resumes
                // discovery and shows the connect-failure snackbar. 2304 only shows the disconnect
                // snackbar.
                if (1152 == connectState) {
                    dismissLoadingDialog();
                    finish();
                } else if (576 == connectState) {
                    dismissLoadingDialog();
                    startDiscovery();
                    runOnUiThread(() -> MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_connect_fail)));
                } else if (2304 == connectState) {
                    runOnUiThread(() -> MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_disconnect)));
                }
            }
        }
    };

    /**
     * Synchronized with loadBondedDevices on the activity. It needs an address and a non-empty
     * name, and it skips an address already listed. For example, a second ACTION_FOUND for the
     * same address adds nothing, but the adapter is still refreshed.
     */
    private synchronized void addDevice(BluetoothDevice device) {
        if (device.getAddress() != null && device.getName() != null && !device.getName().isEmpty()) {
            boolean canAdd = true;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(device.getAddress())) {
                    canAdd = false;
                }
            }
            if (canAdd) {
                devices.add(device);
            }
            runOnUiThread(() -> deviceAdapter.notifyDataSetChanged());
        }
    }

    /**
     * Renders the devices list. A click is forwarded through an AdapterView.OnItemClickListener
     * with a null parent and an id of 0, so only the position carries meaning.
     */
    class DeviceAdapter extends RecyclerView.Adapter<BleInfoViewHolder> {
        Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        private AdapterView.OnItemClickListener itemClickListener;

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull final BleInfoViewHolder holder, final int position) {
            // The guide appears at most once per activity instance, because showGuide is cleared
            // right below. It also needs the preference to be true; ConnectGuideListener writes
            // false on dismiss. Posting defers building the guide until after this bind returns.
            if (showGuide && (Boolean) SharedPrefsUtils.get(getApplicationContext(), "app_show_connect_user_guide_key", true)) {
                holder.itemView.post(() -> {
                    GuideBuilder builder = new GuideBuilder();
                    builder.setTarget(holder.itemView); //设置引导层目标View
                    builder.setAlpha(150);
                    builder.setRadius(20); //设置引导层圆角大小
                    builder.setPadding(0); //设置高亮边的距离
                    // 设置引导层监听
                    builder.setListener(new ConnectGuideListener(this));
                    // 添加引导层
                    builder.addItem(new LeftLayer(
                            getString(R.string.str_click_this_scale_printer_name_and_connect),
                            4, 32));
                    //显示引导层
                    builder.build().show((Activity) context);
                });
                showGuide = false;
            }

            holder.titleView.setText(devices.get(position).getName());
            holder.subTitleView.setText(devices.get(position).getAddress());
            //将创建的View注册点击事件
            holder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    //通过接口回调来实现Item的点击
                    itemClickListener.onItemClick(null, holder.itemView, position, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @NonNull
        @Override
        public BleInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_ble_info, parent, false);
            //实例化了自己的ViewHolder
            return new BleInfoViewHolder(view);
        }
    }

    /**
     * With Bluetooth off, this asks the user to enable it under request 1003, and onActivityResult
     * calls this method again on RESULT_OK. With no adapter, it does nothing.
     */
    private void checkBluetoothAndScan() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnOn, 1003);
            } else {
                loadBondedDevices();
                startDiscovery();
            }
        }
    }

    private void stopDiscovery() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Two checks must pass: the runtime permission and the coarse-location app op. appOpsManager
     * is kept in a field for onRequestPermissionsResult. A denied permission is requested under
     * code 1 and handled there. A granted permission with the app op set to MODE_IGNORED shows a
     * warning whose button finishes the activity.
     */
    private void checkLocationPermission() {
        appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION,
                Process.myUid(), getPackageName());
        List<String> locations = PermissionUtils.getDeniedPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
        boolean locationDenied = locations != null && locations.size() > 0;
        if (locationDenied) {
            PermissionUtils.requestPermissions(this, 1, new String[]{"android.permission.ACCESS_COARSE_LOCATION"});
            return;
        }
        // If getDeniedPermissions returns null, this branch is skipped and scanning starts
        // regardless of the app-op mode.
        if (locations != null && mode == AppOpsManager.MODE_IGNORED) { // 权限打开，但是拒绝选项
            executor.getMainThread().execute(() -> DialogUtils.showPermissionWarning(this,
                    getString(R.string.str_bluetooth_discovery_peripherals), 1,
                    (dialog, which) -> this.finish()));
        } else {
            checkBluetoothAndScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request made in checkLocationPermission.
        if (requestCode == 1) {
            if (!PermissionUtils.allGranted(grantResults)) {
                DialogUtils.showPermissionWarning(this,
                        getString(R.string.str_bluetooth_discovery_peripherals), 1,
                        (dialog, which) -> this.finish());
            } else { // 有权限
                // Granting the permission does not reset the app op, so it is noted again before
                // scanning.
                int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION,
                        Process.myUid(), getPackageName());
                if (mode == AppOpsManager.MODE_IGNORED) { // 无权限
                    this.finish();
                } else {
                    checkBluetoothAndScan();
                }
            }
        }
    }

    /**
     * Request code 1002; the scanned text and barcode type come back in onActivityResult.
     */
    private void openQrScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 1002);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored for both requests. Refusing the enable-Bluetooth prompt
        // therefore leaves scanning off until the next onStart.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (1002 == requestCode) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            int type = bundle.getInt("type");
            // The type extra is used as a BarcodeFormat ordinal.
            BarcodeFormat format = BarcodeFormat.values()[type];
            if (format == BarcodeFormat.QR_CODE) {
                if (result != null) {
                    // Only text that splits into exactly six colon-separated parts is used,
                    // matching the shape of a Bluetooth address such as AA:BB:CC:DD:EE:FF. The
                    // whole string is passed on as the address.
                    String[] pieces = result.split(":");
                    if (pieces.length == 6) {
                        executor.getNetworkIO().execute(() -> connectToAddress(result));
                    }
                }

            }
        } else if (1003 == requestCode) {
            checkBluetoothAndScan();
        }

    }

    /**
     * Posted to the UI thread because it is called from the network thread as well as from the
     * receiver.
     */
    private void dismissLoadingDialog() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        nameFilters = getResources().getStringArray(R.array.array_bluetooth_list);
        // The static list may still hold devices from an earlier instance.
        devices.clear();
        executor = new AppExecutors();
        recyclerView = findViewById(R.id.rv_list);
        deviceAdapter = new DeviceAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(deviceAdapter);
        deviceAdapter.setOnItemClickListener((adapterView, view, i, l) -> {
            // Runs off the main thread because connectToAddress can block on a disconnect and a
            // sleep.
            executor.getNetworkIO().execute(() -> {
                BluetoothDevice device = devices.get(i);
                if (device != null) {
                    connectToAddress(device.getAddress());
                }
            });

        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener(view -> this.finish());

        intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction("fenlabex_sdk_action_connect_state");

        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(receiver, intentFilter);

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // Without an adapter, the scan button gets no listener and showGuide stays false, so the
        // guide never appears.
        if (bluetoothAdapter == null) {
            return;
        }
        scanButton = findViewById(R.id.iv_scan);
        scanButton.setOnClickListener(view -> {
            scanButton.setEnabled(false);
            openQrScanner();
            scanButton.setEnabled(true);
        });

        showGuide = true;
    }

    /**
     * Adds every bonded device that matches isTargetDevice, without checking for duplicates. This
     * relies on onStart clearing the list before each reload. Found devices never duplicate these,
     * because the receiver skips bonded devices.
     */
    private synchronized void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isTargetDevice(device)) {
                    devices.add(device);
                }
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        bluetoothAdapter = null;
        // On leaving, this shows the next guide queued in GuideView, if there is one.
        if (!guideShown) {
            if (GuideView.getInstance(this).hasNext()) {
                GuideView.getInstance(this).showNext();
            }
        }
    }

    @Override
    protected void onPause() {
        // Marking isConnecting stops ACTION_DISCOVERY_FINISHED from restarting discovery while
        // paused; onStart and startDiscovery clear it.
        isConnecting = true;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isConnecting = false;
        // Each start rebuilds the list from scratch through the permission and Bluetooth checks;
        // onStop cancels discovery.
        devices.clear();
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopDiscovery();
    }

    /**
     * Static, so it is shared by all instances. It is written on the main thread and read in the
     * receiver.
     */
    private static volatile boolean isConnecting = false;

    private void startDiscovery() {
        // Clearing the flag here means a later discovery finish restarts scanning again, as after
        // a failed connect (state 576).
        isConnecting = false;
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
            Log.e(logTag, "开始搜索");
        }
    }

    /**
     * Called on the network thread. It returns while the loading dialog shows, so a second tap
     * during a connect does nothing. The outcome arrives later as the connect-state broadcast
     * handled by the receiver.
     */
    private void connectToAddress(String address) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        showLoadingDialog(getString(R.string.str_connecting));
        // A live link is dropped first, and the thread blocks for 200 ms before the channel is
        // reconfigured.
        if (null != DeviceChannel.getInstance() && DeviceChannel.getInstance().isConnected()) {
            DeviceChannel.getInstance().disconnect();
            SystemClock.sleep(200);
        }
        try {
            // The shared channel is configured with the address, this activity as context and the
            // Bluetooth type before connect is called.
            DeviceChannel channel = DeviceChannel.getInstance();
            channel.setAddress(address);
            channel.setContext(this);
            channel.setType(DeviceChannel.ConnectType.BLUETOOTH);
            channel.connect();
        } catch (Exception e) {
            e.printStackTrace();
            // A connect that throws ends as a failed one: the dialog closes and the failure shows.
            dismissLoadingDialog();
            runOnUiThread(() -> MessageUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.str_connect_fail)));
        }
    }

    /**
     * Names that are empty, null or longer than 15 characters are rejected first. For example, a
     * 10-character name passes the length check and is accepted if any filter is a substring of
     * it; a 16-character name is rejected whatever it contains.
     */
    private boolean isTargetDevice(BluetoothDevice device) {

        String bluetoothName = device.getName();
        // 名称为空、长度超过限制或不包含关键字的设备不显示
        Log.d(logTag, "ble name >>> " + bluetoothName);
        if (bluetoothName == null || bluetoothName.isEmpty() || bluetoothName.length() > 15) {
            return false;
        }
        for (String filter : nameFilters) {
            if (bluetoothName.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread. It creates the dialog once, reuses it after that, updates its message
     * each time and shows it only if it is hidden.
     */
    private void showLoadingDialog(String text) {
        runOnUiThread(() -> {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(ConnectActivity.this);
            }
            loadingDialog.setMessage(text);
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        });
    }

    /**
     * Holds the two text views that show a device's name and address.
     */
    private static class BleInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subTitleView;

        BleInfoViewHolder(@NonNull View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            subTitleView = view.findViewById(R.id.tv_sub_title);
        }
    }
}
