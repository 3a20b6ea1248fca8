/*
 * Runs every screen of the app in one activity: it finds and connects a Bluetooth LE device
 * through the bound BluetoothLeService, then sends it playback, effect, theme, lyric, white-noise,
 * clock, brightness, volume and Wi-Fi commands. Each showX method inflates a layout into system_ui
 * and calls setCurrentPage, which tears down the page being left, and currentPage then gates every
 * callback that touches views. writeData frames commands with a checksum onto a GATT
 * characteristic, and EXTRA_DATA broadcasts carry replies to procBleRecv, which updates mDevice
 * and the visible page. mHandler sequences connection, reconnection and initial sync, while
 * mOtherHandler paces scans and effect writes.
 */
package com.ralroza.sansui.ui.activty;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.Device;
import com.ralroza.sansui.R;
import com.ralroza.sansui.UdpMessageTool;
import com.ralroza.sansui.app.App;
import com.ralroza.sansui.common.Cons;
import com.ralroza.sansui.common.HTTPCode;
import com.ralroza.sansui.common.PlayState;
import com.ralroza.sansui.data.CustomImg;
import com.ralroza.sansui.http.DevicesReqHelper;
import com.ralroza.sansui.http.Http;
import com.ralroza.sansui.http.HttpHelper;
import com.ralroza.sansui.permission.PermissionListener;
import com.ralroza.sansui.permission.PermissionRequest;
import com.ralroza.sansui.service.BluetoothLeService;
import com.ralroza.sansui.ui.widget.AdapterThemeImg;
import com.ralroza.sansui.ui.widget.CustomTheme;
import com.ralroza.sansui.ui.widget.DefaultDialog;
import com.ralroza.sansui.ui.widget.InputWifiPasswordDialog;
import com.ralroza.sansui.ui.widget.LoadingDialog;
import com.ralroza.sansui.ui.widget.viewpage.PagerAdapter;
import com.ralroza.sansui.ui.widget.viewpage.PagerData;
import com.ralroza.sansui.ui.widget.viewpage.ScalePageTransformer;
import com.ralroza.sansui.ui.widget.viewpage.TransparentPageTransformer;
import com.ralroza.sansui.utils.BluetoothUtils;
import com.ralroza.sansui.utils.IpUtils;
import com.ralroza.sansui.utils.LocationUtils;
import com.ralroza.sansui.utils.MyLog;
import com.ralroza.sansui.utils.OKHttpUitls;
import com.ralroza.sansui.utils.SharedPreferencesHelper;
import com.ralroza.sansui.utils.ToolAll;
import com.ralroza.sansui.view.FlipClockView;
import com.ralroza.sansui.view.RadarView;
import com.ralroza.sansui.view.WSRadioButton;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCheckedChangeListener so the activity itself can be attached to the four
 * standby-clock radio buttons on the remote page, both when that page is built and when a device
 * report re-checks one of them.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";
    private Activity mActivity = null;
    private Context mContext = null;
    private FrameLayout mainFl = null;

    /**
     * Values of mConnectFlag. setConnectFlag only tells CONNECTED apart from everything else, so
     * CONNECTING and DISCONNECTED behave the same there.
     */
    static final private int CONNECTED = 1;
    static final private int CONNECTING = 2;
    static final private int DISCONNECTED = 0;

    /**
     * Message ids. GET_AUDIO_MODE, SETTING_INITIAL_DEVICE, MSG_RECONNECT_BLE and MSG_CONNECT_BLE
     * are handled by mHandler, together with GET_HOST_INFO and GET_HOST_TIME further down.
     * MSG_START_LE_SCAN and MSG_WRITE_EFFECT are handled by mOtherHandler.
     */
    private static final int GET_AUDIO_MODE = 7;
    /**
     * Caps automatic reconnects after an unplanned disconnect. Once mReconnectNum reaches 10, the
     * ACTION_GATT_DISCONNECTED branch stops posting MSG_RECONNECT_BLE, resets the counter and
     * clears mConnectDevMac.
     */
    private static final int MAX_RECONNECT_NUM = 10;
    private static final int MSG_CONNECT_BLE = 6;
    /**
     * MSG_RECONNECT_BLE and MSG_WRITE_EFFECT share the value 9. They stay apart only because each
     * is sent to a different Handler, so a removeMessages call with either id affects whichever
     * handler it is called on.
     */
    private static final int MSG_RECONNECT_BLE = 9;
    private static final int MSG_START_LE_SCAN = 4;
    private static final int MSG_WRITE_EFFECT = 9;
    private static final int SETTING_INITIAL_DEVICE = 8;

    // Bar相关
    private TextView mTitleName = null;
    private ImageView mTitleIcon = null;
    private View llMore = null;// 设置标题"更多"

    private Button btnWifiMore = null;// wifi界面的手动添加wifi

    private View mSysView = null; // 主UI显示层
    private Toast mToast = null; //吐司
    /**
     * Increased once for each EXTRA_DATA broadcast and used only in the debug text passed to
     * ToastMessage.
     */
    private int mRecNotifyCount = 0; //保存最后一次接收到的数据包序号

    /**
     * True between startDevicesScan and stopDevicesScan. It guards both methods, so a second start
     * is ignored, and a stop with no scan running does nothing.
     */
    private boolean mBtScanDevice = false; //蓝牙是否开始扫描

    // 变量定义
    private ButOnClickListener mButOnClickListener = null; //按钮OnClickListener
    private ButMoreOnClickListener mButMoreClickListener = null; //"设置"按钮OnClickListener

    /**
     * Set only through sava_data. mDeviceMacSelect marks the connected row in the device list and
     * is appended to the Wi-Fi command.
     */
    private String mDeviceNameSelect = ""; //选择的待连接的设备名
    private String mDeviceMacSelect = ""; //选择的待连接的设备Mac
    /**
     * MAC used by MSG_RECONNECT_BLE. It is copied from tempMac only when setConnectFlag(CONNECTED)
     * runs, and it is cleared after MAX_RECONNECT_NUM failed reconnects.
     */
    private String mConnectDevMac = "";

    /**
     * Local mirror of the device's settings. A fresh Device replaces it on every CONNECTED, and
     * procBleRecv then fills it from device reports. The pages read it to preselect their
     * controls.
     */
    private Device mDevice = new Device();
    private Gson mGson = new Gson();

    private SharedPreferencesHelper sp;
    private BluetoothManager bluetoothManager;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Requested all at once by initPermissions, and only on API 23 and later, where runtime
     * permissions exist.
     */
    private String[] requestPermissionArray = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",//地理位置(扫描蓝牙 必须获取地理位置)
            "android.permission.ACCESS_COARSE_LOCATION",//地理位置(扫描蓝牙 必须获取地理位置)
            "android.permission.READ_EXTERNAL_STORAGE",//SD卡
            "android.permission.WRITE_EXTERNAL_STORAGE",//SD卡
            "android.permission.BLUETOOTH", //蓝牙权限
            "android.permission.BLUETOOTH_ADMIN",   //蓝牙权限
            "android.permission.RECORD_AUDIO",//录制音频
            "android.permission.READ_PHONE_STATE",//获取手机状态
            "android.permission.CAMERA" //相机权限
    };
    private List<String> deniedPermissionList = new ArrayList<>();
    /**
     * Key of the page shown in system_ui. Callbacks compare it before touching page views, because
     * those views exist only while their page is inflated.
     */
    private String currentPage = "";// 在哪个页面
    /**
     * Last "home" page, either act_add_davice or control. Back from the more page or the scan page
     * returns there.
     */
    private String curHomePage = "";
    /**
     * Time of the last LE scan start, used by bleStartLeScan to keep at least 6 seconds between
     * starts.
     */
    private long bleStartLeScanTime = 0;

    /**
     * True from connectDevices until the connection completes, the 15-second timeout fires or the
     * scan page is left. While it is true, a disconnect on the scan page leads to MSG_CONNECT_BLE
     * toward tempMac instead of ending the attempt.
     */
    private boolean isReconnectDevice = false;

    private String deviceName = "";
    DevicesReqHelper devReqHelper = DevicesReqHelper.INSTANCE;
    private Uri mDestination;
    private boolean isCodeCheckRadioBtn = false;
    /**
     * Comma-joined list of every MAC passed to sava_data, seeded from the stored bleAddress in
     * initView and written back to it.
     */
    private StringBuffer mDevConnecteds = new StringBuffer();//已连接过的设备集合
    /**
     * Saved addresses a limited scan may show. It is built in initView and dropped by
     * showBtScan(false).
     */
    private HashSet<String> mLimitDevMacs = null;
    /**
     * Count of reconnect attempts since the last successful connection. It is reset on
     * ACTION_GATT_DISCOVERED with isConnect and when the limit is hit.
     */
    private int mReconnectNum = 0;

    /**
     * Registers the HTTP callbacks for custom theme images. Each callback acts only while
     * currentPage is "bg", because adapterThemeImg and customThemeBg are nulled when that page is
     * left.
     */
    private void initDevicesReqHelper() {

        devReqHelper.setReqImgListener(new DevicesReqHelper.ReqImgListener() {
            @Override
            public void settingImg(@NonNull DevicesReqHelper.DeviceReqResult result) {
                Log.v(TAG, "settingImg " + " result: " + result.isSuccess() + "   data === " + result.getData());
                // settingImg answers the request sent by onClickCustomThemeIndex with needSend
                // true. The highlight moves only when the device confirms, using the index stored
                // in tempCustomThemeIndex at click time.
                if (result.isSuccess() && currentPage.equals("bg")) {
                    adapterThemeImg.selectIndexView(tempCustomThemeIndex);

                }
            }

            @Override
            public void deleteImg(@NonNull DevicesReqHelper.DeviceReqResult result) {
                Log.v(TAG, "deleteImgListener  result: " + result.isSuccess() + "   data === " + result.getData());
                if (result.isSuccess() && currentPage.equals("bg")) {
                    // tempCustomThemeIndex was set by the delete-click listener in showBg before
                    // the request. The list and the adapter are shrunk at the same position so
                    // that they stay aligned.
                    mCustomThemeList.remove(tempCustomThemeIndex);
                    adapterThemeImg.deleteIndexView(tempCustomThemeIndex);
                    if (mCustomThemeList.size() == 0) {
                        customThemeBg.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void getImgList(@NonNull DevicesReqHelper.DeviceReqResult result) {
                Log.v(TAG, "getImgListener  result: " + result.isSuccess() + "   data === " + result.getData());
                boolean success = result.isSuccess();
                if (success && currentPage.equals("bg")) {
                    mCustomThemeList.clear();
                    // The response body is parsed with Gson into CustomImg, then turned into
                    // CustomTheme entries that build their image addresses from mDevicesIp. This
                    // replaces the whole list.
                    CustomImg customImg = mGson.fromJson(result.getData(), CustomImg.class);
                    ArrayList<CustomTheme> list = CustomTheme.Companion.imgToTheme(customImg, mDevicesIp);
                    mCustomThemeList.addAll(list);
                    if (mCustomThemeList.isEmpty()) {
                        customThemeBg.setVisibility(View.GONE);
                    } else {
                        customThemeBg.setVisibility(View.VISIBLE);
                        adapterThemeImg.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void uploadImg(@NonNull DevicesReqHelper.DeviceReqResult result) {
                //返回的图片名称
                Log.v(TAG, "uploadImgListener  result: " + result.isSuccess() + "   data === " + result.getData());
                if (result.isSuccess() && currentPage.equals("bg")) {

                    boolean isExist = false;

                    // index stays 0 when the name is new, so a freshly uploaded image is inserted
                    // at the front. For an existing name it points at that entry, which is then
                    // selected and scrolled to.
                    int index = 0;
                    if (!mCustomThemeList.isEmpty()) {
                        for (int j = 0; j < mCustomThemeList.size(); j++) {
                            CustomTheme customTheme = mCustomThemeList.get(j);

                            //判断是否已经加载列表,如果加载了，则不用添加了
                            if (customTheme.getImgName().equals(result.getData())) {
                                index = j;
                                isExist = true;
                                break;
                            }
                        }

                    } else {
                        customThemeBg.setVisibility(View.VISIBLE);
                    }

                    if (!isExist) {
                        mCustomThemeList.add(index, new CustomTheme(result.getData(), mDevicesIp));
                        adapterThemeImg.notifyDataSetChanged();
                    }
                    // Selects the image locally without another network check or set request
                    // (needCheckPhone and needSend both false).
                    onClickCustomThemeIndex(false, index, false);

                    RecyclerView recyclerViewBgCustom = findViewById(R.id.recycler_view_bg_custom);
                    recyclerViewBgCustom.smoothScrollToPosition(index);
                }
            }
        });
    }


    /**
     * Cleans up the page being left before switching. Leaving voice restores the app background,
     * leaving the scan page stops scanning and empties the found list, leaving control stops the
     * clock timer, and leaving bg drops the theme adapters so late HTTP callbacks touch nothing.
     */
    private void setCurrentPage(String newPage) {
        if (currentPage.equals("voice")) {
            mainFl.setBackgroundResource(R.color.app_bg_color);
        } else if (currentPage.equals("activity_scan")) {
            isReconnectDevice = false;
            stopDevicesScan();
            mBleDevice.clear();
        } else if (currentPage.equals("control")) {
            if (null != controlTimer) {
                controlTimer.cancel();
                controlTimer = null;
            }
        } else if (currentPage.equals("bg")) {
            adapterThemeImg = null;
            customThemeBg = null;
            defaultAdapter = null;
        }
        currentPage = newPage;
        Log.d(TAG, "currentPage=" + newPage);
        boolean isShowMore = false;
        // Only the two home pages show the "more" button and become curHomePage. btnWifiMore is
        // shown on the Wi-Fi page alone.
        if (currentPage.equals("act_add_davice") || currentPage.equals("control")) {
            isShowMore = true;

        }
        boolean isWifiPage = false;
        if (currentPage.equals("wifi")) {
            isWifiPage = true;
        }

        if (isShowMore) {
            curHomePage = newPage;
        }

        llMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        btnWifiMore.setVisibility(isWifiPage ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides storing the flag, CONNECTED resets mDevice, promotes the pending tempMac and
     * tempName to the connected device and saves them. Any other flag saves the unknown-device
     * name with an empty MAC, which clears mDeviceMacSelect but leaves the stored address list as
     * it was.
     */
    private void setConnectFlag(int flag) {
        mConnectFlag = flag;
        boolean isConnected = flag == CONNECTED;
        int deviceTitle = R.string.unknown_device;
        if (isConnected) {
            mDevice = new Device();
            mConnectDevMac = tempMac;
            sava_data(tempName, mConnectDevMac);
        } else {
            sava_data(getString(R.string.unknown_device), "");
        }
        // Only the control page has bt_connect_ble, so labels are refreshed only there. Other
        // pages read mConnectFlag when they are next built.
        if ("control".equals(currentPage)) {
            TextView tv = mSysView.findViewById(R.id.bt_connect_ble);
            tv.setText(isConnected ? R.string.string_linked : R.string.string_unlinked);
            mTitleName.setText(isConnected ? R.string.device_name : deviceTitle);
        }
    }

    /************************APP生命周期*****************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);

        sp = App.getSP();

        mButOnClickListener = new ButOnClickListener();
        mButMoreClickListener = new ButMoreOnClickListener();

        mContext = this;
        mActivity = this;

        // Without BLE support the activity shows only a toast. No views, receivers, service or
        // permissions are set up, and onDestroy repeats this same feature check before
        // unregistering.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            initWifiScan();
            initView();   //GUI显示
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            initPermissions();
            initDevicesReqHelper();
        }

        // UCrop writes the cropped picture to this cache file, and onActivityResult reads it back
        // from UCrop's output URI for upload.
        mDestination = Uri.fromFile(new File(getCacheDir(), "cropImage.jpeg")); //裁剪后的图片存储路径

        deviceName = getString(R.string.device_name);
    }

    private void initPermissions() {
        // Runtime permission requests exist only from API 23. Denied permissions are recorded in
        // deniedPermissionList and logged, and nothing else reacts to them in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.requestRuntimePermission(this, requestPermissionArray
                    , new PermissionListener() {
                        @Override
                        public void onGranted() {
                            Log.d(TAG, "所有权限已被授予");
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissionList) {
                            //记录被拒绝的权限
                            MainActivity.this.deniedPermissionList = deniedPermissionList;
                            for (String permission : MainActivity.this.deniedPermissionList) {
                                Log.e(TAG, "被拒绝权限：" + permission);
                            }
                        }
                    });


        }
    }


    // 检查SDK是否支持蓝牙4.0
    private boolean checkBle(Context context) {
        // Fills bluetoothManager and mBluetoothAdapter as side effects. Callers rely on
        // mBluetoothAdapter being set after a true result.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            return false;
        }
        Log.d(TAG, "该设备支持蓝牙4.0");
        return true;
    }

    private void initService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. mBluetoothLeService stays null until
        // onServiceConnected, so callbacks check for null before using it.
        boolean bindState = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (bindState) {
            MyLog.e("绑定成功");
        } else {
            MyLog.e("绑定失败");
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The binder is taken as LocalBinder, which only works for a service in the same
            // process. A failed initialize is only logged, and the service reference is kept.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "onServiceConnected Unable to initialize Bluetooth");
            } else {
                Log.d(TAG, "onServiceConnected 初始化OK");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    private int mConnectFlag = DISCONNECTED;         //连接标志位 0:未连接  1:已连接  2:正在连接
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    /**
     * The receiver compares each action against these same strings.
     * BluetoothAdapter.ACTION_STATE_CHANGED is added so that adapter on and off switches reach the
     * same receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        //关心的事件
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralroza.lyricmusic.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ralroza.lyricmusic.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ralroza.lyricmusic.ACTION_GATT_DISCOVERED");
        intentFilter.addAction("com.ralroza.lyricmusic.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.ralroza.lyricmusic.READ_RSSI");
        intentFilter.addAction("com.ralroza.lyricmusic.EXTRA_DATA");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /*
     *  发送数据，自动添加数据包头和校验和
     * */
    private void writeData(String text) {
        // wifi命令中带有密码，不写入日志
        String logText = text != null && text.startsWith("wifi:") ? "wifi:***" : text;
        // Writing walks every discovered characteristic. On each call the one UUID gets
        // notifications enabled, and the other receives the framed command. With no
        // characteristics discovered, nothing is sent and no error is shown.
        Log.v(TAG, "writeData  text=" + logText);
        try {
            // Any exception here or below, including a null service or GATT before connection, is
            // caught at the end and shown as the error_hint toast.
            mBluetoothLeService.mBluetoothGatt.readRemoteRssi();
            if ((mGattCharacteristics != null)) {
                for (int i = 0; i < mGattCharacteristics.size(); i++) {
                    for (int j = 0; j < mGattCharacteristics.get(i).size(); j++) {
                        final UUID uuid = mGattCharacteristics.get(i).get(j).getUuid();
                        final int charaProp = mGattCharacteristics.get(i).get(j).getProperties();
                        Log.d(TAG, "writeData 333 = " + uuid);
                        boolean notify = false;
                        // notify only reports whether the characteristic allows notifications. It
                        // is used for the first UUID below.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            //来通知
                            notify = true;
                        }
                        if ("b95c49d2-04a3-4071-a0b5-35853eb08307".equals(uuid.toString())) {
                            BluetoothGattCharacteristic nrfChar = mGattCharacteristics.get(i).get(j);
                            Log.d(TAG, "writeData 444444 notify = " + notify);
                            // Notifications are enabled on this characteristic, and
                            // ENABLE_NOTIFICATION_VALUE is written to every descriptor it has.
                            // This repeats on every writeData call.
                            if (notify) {
                                boolean flag = mBluetoothLeService.mBluetoothGatt.setCharacteristicNotification(nrfChar, true);
                                if (flag) {
                                    List<BluetoothGattDescriptor> descriptorList = nrfChar.getDescriptors();
                                    Log.d(TAG, "descriptorList.size() = " + descriptorList.size());
                                    if (descriptorList != null && descriptorList.size() > 0) {
                                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                                            Log.d(TAG, "uuid 1 = " + descriptor.getUuid());
                                            descriptor = nrfChar.getDescriptor(descriptor.getUuid());
                                            Log.d(TAG, "uuid 2 = " + descriptor.getUuid());
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            mBluetoothLeService.mBluetoothGatt.writeDescriptor(descriptor);
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "writeData 6666666666");
                                }
                            }
                        } else if ("ba5c49d2-04a3-4071-a0b5-35853eb08307".equals(uuid.toString())) {
                            // The command goes to this second characteristic as a packet: 0xEB,
                            // type 10, 0, payload length, payload bytes, and a one-byte checksum.
                            BluetoothGattCharacteristic nrfChar = mGattCharacteristics.get(i).get(j);

                            //要传输的命令
                            Log.d(TAG, "writeData11 text = " + logText);
                            // Android's default charset is UTF-8, so non-ASCII text such as an
                            // SSID takes several bytes per character and counts toward the length
                            // byte.
                            byte[] cmdBuffer = text.getBytes();
                            int length = cmdBuffer.length;//命令的十六进制长度

                            //定义蓝牙传输的数据包
                            byte[] sendBuffer = new byte[length + 5];

                            //获取数据包核心数据,添加到数据包上
                            for (int i1 = 0; i1 < cmdBuffer.length; i1++) {
                                // The payload starts at offset 4, after the four header bytes. The
                                // last slot is reserved for the checksum.
                                sendBuffer[i1 + 4] = cmdBuffer[i1];
                            }

                            //数据包添加头
                            sendBuffer[0] = (byte) 0xEB;
                            sendBuffer[1] = (byte) (8 + 2);//包类型
                            sendBuffer[2] = 0;
                            // The cast keeps only the low 8 bits of the length, so a payload of
                            // 300 bytes is labelled 44.
                            sendBuffer[3] = (byte) cmdBuffer.length;

                            //添加校验和
                            int checksum = 0;
                            // The loop sums bytes 1 through length+3, that is the type, zero,
                            // length and payload, and leaves out the 0xEB header and the checksum
                            // slot. For "next" (110, 101, 120, 116) the sum is 10+0+4+447 = 461,
                            // which is stored as 461 mod 256 = 205 (0xCD) in a 9-byte packet.
                            for (int k = 0; k < sendBuffer.length - 2; k++) {
                                checksum = checksum + sendBuffer[k + 1];
                            }
                            sendBuffer[sendBuffer.length - 1] = (byte) checksum;
                            // setValue fills the characteristic's buffer first, and the service's
                            // writeCharacteristic then sends what is in it.
                            write(nrfChar, sendBuffer);
                            mBluetoothLeService.writeCharacteristic(nrfChar);

                        }
                    }
                }
            } else {
                Log.d(TAG, "发送数据失败");
            }
        } catch (Exception e) {
            Log.d(TAG, "write Exception = " + Log.getStackTraceString(e));
            showToast(getString(R.string.error_hint));
        }
    }

    /**
     * Turns a number of up to three digits into 'A', three digit bytes, CR and LF. Leading zero
     * digits become 0x00 rather than '0'. For example 45 gives 'A', 0x00, '4', '5', CR, LF, and
     * 105 gives 'A', '1', '0', '5', CR, LF, since only leading zeros are replaced.
     */
    private byte[] changeDate(int num, int operation) {
        int h = num / 100;
        int t = (num - h * 100) / 10;
        int u = num % 10;
        byte[] b;
        if (h != 0) {
            b = new byte[]{(byte) 'A', changeByByte(h), changeByByte(t), changeByByte(u), (byte) 0x0d, (byte) 0x0a};
        } else {
            if (t != 0) {
                b = new byte[]{(byte) 'A', 0x00, changeByByte(t), changeByByte(u), (byte) 0x0d, (byte) 0x0a};
            } else {
                if (u != 0) {
                    b = new byte[]{(byte) 'A', 0x00, 0x00, changeByByte(u), (byte) 0x0d, (byte) 0x0a};
                } else {
                    b = new byte[]{(byte) 0x41, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0d, (byte) 0x0a};
                }
            }
        }
        for (byte p : b) {
            Log.d("123change", "" + p);
        }

        return b;
    }

    /**
     * Adds 48, the code of '0', so the digits 0 to 9 become the ASCII characters '0' to '9'.
     */
    private byte changeByByte(int digit) {
        return (byte) (digit + 48);
    }

    private void write(BluetoothGattCharacteristic nrfChar, byte[] value) {
        nrfChar.setValue(value);
    }

    private void write(BluetoothGattCharacteristic nrfChar, String text) {
        nrfChar.setValue(text);
    }

    /*------------------BLE连接相关初始化-----------------*/
    private void initGattCharacteristics(List<BluetoothGattService> gattServices) {
        // A null service list keeps the previous characteristics. Any other list rebuilds the
        // structure from scratch, with one inner list per service in service order.
        if (gattServices == null) {
            return;
        }
        mGattCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                Log.d(TAG, "gattCharacteristic -> " + gattCharacteristic + ",uuid = " + gattCharacteristic.getUuid());
                Log.d(TAG, "gattCharacteristic -> " + gattCharacteristic + ",prop = " + gattCharacteristic.getProperties());
            }
            mGattCharacteristics.add(charas);
        }
    }

    /**
     * Handles the service's connection and data broadcasts and the adapter's on and off changes.
     * Every step needs the bound service, and any exception is only printed.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();

                MyLog.e("广播接收到消息 : " + action);
                Log.v(TAG, "广播接收到消息 : " + action);

                // Broadcasts that arrive before onServiceConnected are dropped, because each
                // branch calls into the service.
                if (mBluetoothLeService == null) return;

                /*************蓝牙连接断开或连接******************/

                //蓝牙模块持续通信连接，断开重启情况下，会重连接，广播状态变化时，主动连接

                if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    //蓝牙状态改变
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Log.d(TAG, "state ==== " + state);
                    switch (state) {
                        // With Bluetooth switched off, the state is marked disconnected, the
                        // service connection is dropped and the add-device page is shown.
                        case BluetoothAdapter.STATE_OFF://蓝牙已禁用
                            MyLog.e("蓝牙状态关闭了");
                            setConnectFlag(DISCONNECTED);
                            mBluetoothLeService.disconnect();
                            showAddDevicePage();
                            break;
                        case BluetoothAdapter.STATE_ON://启用蓝牙
                            MyLog.e("蓝牙状态重新启用了");
                            Toast.makeText(context, getString(R.string.ble_enabled), Toast.LENGTH_SHORT).show();
                            try {
                                //重新连接
                                if (!TextUtils.isEmpty(mDeviceMacSelect)) {
                                    final boolean result = mBluetoothLeService.connect(mDeviceMacSelect);
                                    if (!result) {
                                        setConnectFlag(DISCONNECTED);
                                    }
                                } else {
                                    setConnectFlag(DISCONNECTED);
                                }
                            } catch (final Exception e) {
                                setConnectFlag(DISCONNECTED);
                                Log.v(TAG, "connect = " + Log.getStackTraceString(e));
                            }
                            break;
                    }
                } else if ("com.ralroza.lyricmusic.ACTION_GATT_CONNECTED".equals(action)) {//设备已连接

                    // Refreshing the characteristic list on connect lets writeData find its
                    // characteristics once the services are known.
                    MyLog.e("正在连接ACTION_GATT_CONNECTED");
                    // 自动扫描服务
                    initGattCharacteristics(mBluetoothLeService.getSupportedGattServices());

                } else if ("com.ralroza.lyricmusic.ACTION_GATT_DISCONNECTED".equals(action)) {//设备已断开

                    MyLog.e("蓝牙ble已断开__BluetoothLeService.ACTION_GATT_DISCONNECTED");
                    // Clearing the flag through setConnectFlag also empties mDeviceMacSelect via
                    // sava_data, so the device list loses its mark.
                    final String name = intent.getStringExtra("name");
                    initGattCharacteristics(mBluetoothLeService.getSupportedGattServices());
                    ToastMessage("断开[" + name + "]");

                    setConnectFlag(DISCONNECTED);
                    Log.d(TAG, "ACTION_GATT_DISCONNECTED");

                    if ("activity_scan".equals(currentPage)) {
                        // MSG_WRITE_EFFECT equals MSG_RECONNECT_BLE, so on mHandler this drops any
                        // pending automatic reconnect while the user is on the scan page.
                        mHandler.removeMessages(MSG_WRITE_EFFECT);
                        // A user-started connection that had to drop an old link waits
                        // BLE_CONNECT_INTERVAL and then connects tempMac through MSG_CONNECT_BLE.
                        // Otherwise the loading dialog and timeout are ended.
                        if (isReconnectDevice) {
                            Log.d(TAG, "去重连连接");
                            mHandler.sendEmptyMessageDelayed(MSG_CONNECT_BLE, Cons.Companion.getBLE_CONNECT_INTERVAL());
                        } else {
                            connectBleEndAction();
                        }
                    } else {
                        //再重新连接设备
                        if (mReconnectNum < MAX_RECONNECT_NUM) {
                            // An unplanned disconnect elsewhere retries the first time at once,
                            // and then every BLE_CONNECT_INTERVAL. For example the third retry,
                            // with mReconnectNum at 2, is posted after one interval.
                            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_BLE, mReconnectNum == 0 ? 0 : Cons.Companion.getBLE_CONNECT_INTERVAL());
                        } else {
                            mReconnectNum = 0;
                            mConnectDevMac = "";
                            mBluetoothLeService.disconnect();
                        }
                    }
                } else if ("com.ralroza.lyricmusic.ACTION_GATT_DISCOVERED".equals(action)) {//找到新设备
                    //提取数据
                    final String name = intent.getStringExtra("name");
                    // The service sets these extras on the broadcast. isConnect marks a completed
                    // connection, and isDisconnect asks this side to drop the link.
                    final boolean isDisconnect = intent.getBooleanExtra("isDisconnect", false);
                    final boolean isConnect = intent.getBooleanExtra("isConnect", false);
                    MyLog.e("蓝牙ble发现设备__BluetoothLeService.ACTION_GATT_DISCOVERED" + name);
                    initGattCharacteristics(mBluetoothLeService.getSupportedGattServices());
                    if (isConnect) {
                        // A finished connection clears the retry count, records the connected MAC
                        // through setConnectFlag, ends the loading dialog and timeout, and moves
                        // from the scan page to the control page.
                        mReconnectNum = 0;
                        setConnectFlag(CONNECTED);
                        //连接成功 跳转到控制页面
                        connectBleEndAction();
                        if (currentPage.equals("activity_scan")) {
                            isReconnectDevice = false;
                            showControl();//跳转到控制页面
                        }

                        // Any pending reconnect or host-info request is replaced: hostinfo is sent
                        // now, and one second later the initial-device message runs, which also
                        // falls through to asking for the effect mode.
                        mHandler.removeMessages(MSG_RECONNECT_BLE);
                        mHandler.removeMessages(GET_HOST_INFO);

                        //获取主机信息
                        mHandler.sendEmptyMessage(GET_HOST_INFO);

                        //发送设定初始设备
                        mHandler.removeMessages(SETTING_INITIAL_DEVICE);
                        mHandler.sendEmptyMessageDelayed(SETTING_INITIAL_DEVICE, 1000);

                    }
                    //断开连接
                    if (isDisconnect) {
                        mBluetoothLeService.disconnect();
                    }
                    ToastMessage("发现新[" + name + "]");
                    Log.v(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                    Log.v(TAG, "isConnect ==== " + isConnect);
                    Log.v(TAG, "isDisconnect ==== " + isDisconnect);
                } else if ("com.ralroza.lyricmusic.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(TAG, "ACTION_DATA_AVAILABLE");
                } else if ("com.ralroza.lyricmusic.READ_RSSI".equals(action)) {
                    Log.d(TAG, "rssi:READ_RSSI");
                } else if ("com.ralroza.lyricmusic.EXTRA_DATA".equals(action)) {

                    // Payloads are rendered as hex, such as "EB0B...", only for the debug toast
                    // and the log.
                    mRecNotifyCount++;
                    final byte[] value = intent.getByteArrayExtra("data");

                    if (value != null) {
                        final StringBuilder stringBuilder = new StringBuilder();
                        for (final byte byteChar : value) {
                            stringBuilder.append(String.format("%02X", byteChar));
                        }
                        String string = "[" + mRecNotifyCount + "]," + "[length = " + value.length + "],";
                        Log.d(TAG, "EXTRA_DATA length = " + value.length);
                        Log.w(TAG, "EXTRA_DATA value: " + stringBuilder.toString());

                        ToastMessage(string + "[" + stringBuilder.toString() + "]");
                        //解析数据  接收头 eb 包数据长度  包类型  命令  校验码
                        if (value.length <= 20) {
                            // Only short packets of type 11 are parsed. Packets from this app
                            // carry type 10, so 11 marks device replies.
                            if (value[1] == 11) {
                                // The payload is the packet minus the 4 header bytes and the
                                // trailing checksum. A 9-byte packet gives 4 payload bytes copied
                                // from offset 4 up to offset 7.
                                byte[] bytes = new byte[value.length - 5];
                                value[value.length - 1] = 0;
                                System.arraycopy(value, 4, bytes, 0, value.length - 5);
                                String result = new String(bytes, StandardCharsets.UTF_8);

                                procBleRecv(result);
                                ToastMessage(result);
                            }
                        }

                    } else {
                        ToastMessage("value == null");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //Activity GUI事件传递
    //数据包类型
    public static final int GET_HOST_INFO = 1;
    /**
     * GET_HOST_TIME and send_heartbeat share the id space of mHandler. Only GET_HOST_TIME has a
     * case there.
     */
    public static final int GET_HOST_TIME = 2;
    public static final int send_heartbeat = 3;

    /**
     * Device IP as reported by an "i:" reply. It is empty until then or after a reset, and
     * theme-image requests and the same-network check use it.
     */
    private String mDevicesIp = "";
    /**
     * Network name reported by an "n:" reply. The value "Ethernet" is shown as a linked label, and
     * an empty value also clears the device IP.
     */
    private String mLinkedName = "";

    /**
     * A Handler built without a Looper uses the looper of the constructing thread. Because this
     * field is set while the activity is created, on the main thread, every case here runs on the
     * UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case GET_HOST_INFO:
                    Log.v(TAG, "send hostinfo");
                    if (mBluetoothLeService != null) {
                        writeData("hostinfo");
                    }
                    break;
                case GET_HOST_TIME:
                    if (mBluetoothLeService != null) {
                        try {
                            writeData("time:" + Calendar.getInstance().getTimeInMillis());
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                // The reconnect first makes sure no link is still open. If the service is not in
                // the not-connected state, it disconnects and stops, and this path sends no
                // further retry itself.
                case MSG_RECONNECT_BLE:
                    Log.i(TAG, "连接自动断开了，去重连了");
                    if (!mBluetoothLeService.isBleNotConnected()) {
                        Log.i(TAG, "需要先断掉之前的连接");
                        mReconnectNum = 0;
                        mBluetoothLeService.disconnect();
                        return;
                    }
                    // On the scan page the user is choosing a device, so automatic reconnect is
                    // skipped.
                    if (currentPage.equals("activity_scan")) {
                        return;
                    }
                    mReconnectNum++;
                    // The reconnect targets mConnectDevMac, the last device that reached
                    // CONNECTED. The case then falls through on purpose, so the initial-device
                    // command and the effect-mode query follow the connect attempt.
                    boolean result = mBluetoothLeService.connect(mConnectDevMac);
                    if (result) {
                        Log.v(TAG, "Reconnect succss");
                    }
                    // 继续发送初始设定
                case SETTING_INITIAL_DEVICE:
                    Log.v(TAG, "send SETTING_INITIAL_DEVICE");
                    // The initial command carries the phone's current time in milliseconds and a
                    // fixed 10, then falls through to the effect-mode query.
                    writeData("initial:" + Calendar.getInstance().getTimeInMillis() + ":" + 10);
                    // 继续获取音效模式
                case GET_AUDIO_MODE:
                    Log.v(TAG, "send effect_mode");
                    writeData("effect_mode");
                    break;
                // MSG_CONNECT_BLE finishes a user-chosen connection after the old link was
                // dropped. Failure ends the loading dialog and shows the not-connected toast.
                case MSG_CONNECT_BLE:

                    runOnUiThread(() -> {
                        boolean connect = false;
                        if (!TextUtils.isEmpty(tempMac)) {
                            connect = mBluetoothLeService.connect(tempMac);
                        }
                        if (connect) {
                            Log.v(TAG, "connect succss");
                        } else {
                            Log.v(TAG, "connect not");
                            connectBleEndAction();
                            showToast(getResources().getString(R.string.string_bt_connect_ng));
                        }

                    });
                    break;
            }
        }
    };


    /**
     * Second handler, also on the main thread. It paces LE scan starts and sends the effect
     * command chosen on the remote page after its 500 ms delay.
     */
    private Handler mOtherHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_START_LE_SCAN:
                    Log.d(TAG, "MSG_START_LE_SCAN");
                    // The deprecated startLeScan without UUID filter reports every device.
                    // Filtering by name and address happens in mLeScanCallback.
                    mBluetoothAdapter.startLeScan(null, mLeScanCallback);
                    bleStartLeScanTime = System.currentTimeMillis();
                    break;

                case MSG_WRITE_EFFECT:
                    Log.v(TAG, "MSG_WRITE_EFFECT");
                    writeData(msg.obj.toString());
                    break;

                default:
                    break;

            }
        }
    };
    /**
     * Time of the last accepted click on the more page, used for the 500 ms debounce in
     * ButMoreOnClickListener.
     */
    long mMoreClickLastTime = 0;

    //处理蓝牙接收的数据
    private void procBleRecv(final String cmd) {

        // Dispatches one reply by its prefix. A malformed number makes parseInt throw, which is
        // caught and logged below, so one bad reply changes nothing.
        Log.w(TAG, "EXTRA_DATA cmd = " + cmd);
        try {
            //设备的数据展示
            if (cmd.startsWith("i:")) {
                String ip = "";
                //获取ip
                if (cmd.length() == 10) {
                    // An "i:" reply holds four two-digit hex octets. For example "i:C0A80105"
                    // becomes 192.168.1.5. Any other length leaves the IP empty, which
                    // handlerDeviceIp treats as no network.
                    String ip1 = cmd.substring(2, 4);
                    String ip2 = cmd.substring(4, 6);
                    String ip3 = cmd.substring(6, 8);
                    String ip4 = cmd.substring(8, 10);
                    ip = Integer.parseInt(ip1, 16) + "." + Integer.parseInt(ip2, 16) + "." + Integer.parseInt(ip3,

                            16) + "." + Integer.parseInt(ip4, 16);
                }
                handlerDeviceIp(ip);

            } else if (cmd.startsWith("n:")) {
                //linked_name
                mLinkedName = cmd.substring(2);
                Log.d(TAG, "");
                // An empty network name means the device is offline, so the stale IP is cleared
                // too.
                if (TextUtils.isEmpty(mLinkedName)) {
                    handlerDeviceIp("");
                }
                showWifiName();
            } else if (cmd.startsWith("p:")) {
                Log.d(TAG, "p  cmd==== " + cmd);
                //播放状态
                String playState = cmd.substring(2);

                // getPlayState may return null for unknown text, and handlerPlayerControl ignores
                // null.
                handlerPlayerControl(PlayState.Companion.getPlayState(playState));
            } else if (cmd.startsWith("m:")) {
                Log.d(TAG, "mac  cmd==== " + cmd);
                String mac = cmd.substring(2);
                // An "m:" reply reports the device's MAC, which is registered with the server in
                // bindingDeviceReq.
                bindingDeviceReq(mac);

            } else if (cmd.startsWith("eff:")) {
                int effect = Integer.parseInt(cmd.substring(4));
                handlerEffect(effect);
            } else if (cmd.startsWith("th:")) {
                // Theme, lyric font and white-noise values are device indices. The handlers turn
                // them into pager positions.
                int theme = Integer.parseInt(cmd.substring(3));
                handlerThemeCmd(theme);

            } else if (cmd.startsWith("lf:")) {
                int lyricFont = Integer.parseInt(cmd.substring(3));
                handlerLyricFontCmd(lyricFont);
            } else if (cmd.startsWith("v:")) {
                int voice = Integer.parseInt(cmd.substring(2));
                handlerVoiceCmd(voice);
            } else if (cmd.startsWith("c:")) {
                int color = Integer.parseInt(cmd.substring(2));
                handlerFontColorCmd(color);
            } else if (cmd.startsWith("clk:")) {
                int clock = Integer.parseInt(cmd.substring(4));
                // "clk:" carries the clock number, which handlerClock shifts down by 4 to get the
                // standby index.
                handlerClock(clock);
            } else if (cmd.startsWith("bri:")) {
                int light = Integer.parseInt(cmd.substring(4));
                handlerBrightness(light);
            } else if (cmd.startsWith("vol:")) {
                int vol = Integer.parseInt(cmd.substring(4));
                handlerDevVol(vol);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception e = " + Log.getStackTraceString(e));
        }
    }

    /**
     * 处理设备IP
     */
    private void handlerDeviceIp(String ip) {
        // Stores the IP and, on the bg page, reloads the custom image list from the new address
        // and updates the tip. An empty IP shows the unlinked text.
        mDevicesIp = ip;
        if (currentPage.equals("bg")) {
            devReqHelper.getDevImgList(ip);
            TextView textView = findViewById(R.id.upload_tip);
            if (TextUtils.isEmpty(mDevicesIp)) {
                textView.setText(getResources().getString(R.string.string_unlinked1));
            } else {
                textView.setText("IP:" + mDevicesIp);
            }
        }


    }

    private void handlerPlayerControl(PlayState playState) {
        Log.i(TAG, "PlayState === " + playState);
        // Unknown or unchanged states are ignored. mDevice is updated only after the icon, and
        // only for a real change.
        if (playState == null || mDevice.getPlayState() == playState) return;
        if (currentPage.equals("remote")) {
            ImageView imageView = findViewById(R.id.remote_id2);
            // The button shows the action it would take, so it shows the pause icon while the
            // device is playing and the play icon while paused.
            if (playState == PlayState.PLAY) {
                imageView.setImageResource(R.drawable.paused);
            } else if (playState == PlayState.PAUSE) {
                imageView.setImageResource(R.drawable.playd);
            } else {
                Log.i(TAG, "找不到对应状态");
            }
        }
        mDevice.setPlayState(playState);
    }

    private void handlerEffect(int effect) {
        Log.i(TAG, "effect === " + effect);
        // An unchanged effect returns early, so a report that echoes a local choice does not
        // re-check the button.
        if (mDevice == null || mDevice.getRemoteEq() == effect) {
            Log.d(TAG, "音效不用重新设置");
            return;
        } else {
            mDevice.setRemoteEq(effect);
        }
        if (currentPage.equals("remote")) {
            int[] ctrMode = new int[]{R.id.remote_id11, R.id.remote_id22, R.id.remote_id33, R.id.remote_id44};
            for (int i = 0; i < ctrMode.length; i++) {
                WSRadioButton wsRadioButton = findViewById(ctrMode[i]);
                if (mDevice.getRemoteEq() == i) {
                    // The flag makes the RadioGroup listener return early, so re-checking to
                    // mirror the device does not send the effect back to it.
                    isCodeCheckRadioBtn = true;//表示是代码本地处理的，不需要发送给设备
                    wsRadioButton.setChecked(true);
                    isCodeCheckRadioBtn = false;
                }
            }
        }
    }

    private void handlerThemeCmd(int currentTheme) {
        // Pager lists keep a wrap-around copy at position 0, so the device's theme index k is
        // pager position k+1. If the device theme is applied, any custom image highlight is
        // removed, since only one background can be active.
        if (mDevice.getBackground() != null && mDevice.getBackground() == currentTheme) {
            Log.d(TAG, "主题不用重新设置");
            return;
        }
        mDevice.setBackground(currentTheme);
        if (currentPage.equals("bg")) {
            boolean success = onPageUseItem(currentTheme + 1);
            if (success) {
                Integer customBackground = adapterThemeImg.getCurSelectIndex();
                if (customBackground != null) {
                    adapterThemeImg.setCurSelectIndex(null);
                    adapterThemeImg.notifyItemChanged(customBackground);
                }
            }
        }
    }

    private void handlerLyricFontCmd(int lyricFont) {
        // The lyric font index k likewise maps to pager position k+1 on the lyric page.
        if (mDevice.getLyricEffectAndFont() != null && mDevice.getLyricEffectAndFont() == lyricFont) {
            Log.d(TAG, "主题不用重新设置");
            return;
        }
        mDevice.setLyricEffectAndFont(lyricFont);
        if (currentPage.equals("lyric")) {
            onPageUseItem(lyricFont + 1);
        }

    }

    private void handlerVoiceCmd(int voice) {
        // Voice 0 or less means off, which is stored as null. A report is skipped when it changes
        // nothing: off while already off, or the same voice again.
        if ((mDevice.getWhiteNoise() == null && voice <= 0) ||
                (mDevice.getWhiteNoise() != null && mDevice.getWhiteNoise() == voice)) {
            Log.d(TAG, "白噪音不用重新设置");
            return;
        }
        mDevice.setWhiteNoise(voice <= 0 ? null : voice);

        if (currentPage.equals("voice")) {
            if (voice > 0) {
                // White-noise values run from 1 and are used as the pager position directly, while
                // the background array is indexed from 0. For example voice 2 selects position 2
                // and voice_bg_m2.
                boolean success = onPageUseItem(voice);
                if (success) {
                    int[] drawables = {R.drawable.voice_bg_m1, R.drawable.voice_bg_m2, R.drawable.voice_bg_m3, R.drawable.voice_bg_m4};
                    mainFl.setBackgroundResource(drawables[voice - 1]);
                }
            } else {
                // When the device turns white noise off, the in-use item is unmarked. The button
                // text changes only if that item is the page being shown.
                if (curSelectIndex > 0) {
                    ViewPager2 viewPage2 = findViewById(R.id.v_pager2);
                    PagerAdapter defaultAdapter = (PagerAdapter) viewPage2.getAdapter();
                    defaultAdapter.getList().get(curSelectIndex).setSelected(false);
                    defaultAdapter.notifyItemChanged(curSelectIndex);


                    if (pageCurIndex == curSelectIndex) {
                        Button bgBtn = findViewById(R.id.btn_use);
                        bgBtn.setText(getText(R.string.use));
                    }
                    curSelectIndex = -1;
                }
            }
        }
    }

    private void handlerFontColorCmd(int color) {
        // Color 1 is black and 2 is white, so the radio index is the color minus 1.
        if (mDevice.getLyricColor() == color) {
            Log.d(TAG, "字体颜色不用重新设置");
            return;
        }
        mDevice.setLyricColor(color);
        if (currentPage.equals("lyric")) {
            int[] fontColorIds = {R.id.rb_lyric_black, R.id.rb_lyric_white};
            for (int c = 0; c < fontColorIds.length; c++) {
                RadioButton radioButton = findViewById(fontColorIds[c]);
                if (c == mDevice.getLyricColor() - 1) {
                    isCodeCheckRadioBtn = true;
                    radioButton.setChecked(true);
                    isCodeCheckRadioBtn = false;
                }
            }
        }
    }

    private void handlerBrightness(int light) {
        // Brightness and volume mirror the device on the remote page's seek bars. An unchanged
        // value does nothing.
        if (mDevice.getRemoteLight() == light) {
            Log.d(TAG, "亮度值不用重新设置");
            return;
        }
        mDevice.setRemoteLight(light);
        if (currentPage.equals("remote")) {
            SeekBar lightSeekBar = findViewById(R.id.remote_seek2);
            lightSeekBar.setProgress(light);
        }
    }

    private void handlerDevVol(int vol) {
        if (mDevice.getRemoteVol() == vol) {
            Log.d(TAG, "音量值不用重新设置");
            return;
        }
        mDevice.setRemoteVol(vol);
        if (currentPage.equals("remote")) {
            SeekBar volSeekBar = findViewById(R.id.remote_seek1);
            volSeekBar.setProgress(vol);
        }
    }

    private void handlerClock(int clock) {
        // The device numbers clocks from 4, so "clk:5" gives standby index 1, which is bg_id13,
        // matching the "bg:clock5" sent in onCheckedChanged.
        int standbyBg = clock - 4;

        if (mDevice.getStandbyBg() == standbyBg) {
            return;
        }
        mDevice.setStandbyBg(standbyBg);
        if (currentPage.equals("remote")) {

            int[] rs = new int[]{R.id.bg_id12, R.id.bg_id13, R.id.bg_id14, R.id.bg_id15};
            for (int i = 0; i < rs.length; i++) {
                RadioButton rb = findViewById(rs[i]);
                // The check is wrapped in isCodeCheckRadioBtn, so the listener ignores it. The
                // listener is then attached again to each button.
                if (i == mDevice.getStandbyBg()) {
                    isCodeCheckRadioBtn = true;
                    rb.setChecked(true);
                    isCodeCheckRadioBtn = false;
                }
                rb.setOnCheckedChangeListener(this);
            }

            slideStandbySv();
        }
    }

    private void slideStandbySv() {
        // Standby items 1 and 3 lie at the end of the horizontal strip, so the view scrolls to its
        // right edge (child width minus view width) to show them.
        if (mDevice.getStandbyBg() == 1 || mDevice.getStandbyBg() == 3) {
            HorizontalScrollView sv = findViewById(R.id.sv_standby);
            View child = sv.getChildAt(0);
            sv.smoothScrollTo(child.getWidth() - sv.getWidth(), 0);
        }
    }

    private void showWifiName() {
        // mSysView is the current page's root. Only some pages have wifi_name, so a missing view
        // is skipped.
        TextView tv = mSysView.findViewById(R.id.wifi_name);
        if (tv != null) {
            if (mLinkedName.isEmpty()) {
                tv.setText(getResources().getString(R.string.string_unlinked));
            } else {
                if (mLinkedName.equals("Ethernet")) {
                    tv.setText(getResources().getString(R.string.string_linked));
                } else {
                    tv.setText(mLinkedName);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // When Cons asks for an update check, the counter is set to 1 before an automatic,
        // non-manual check runs.
        if (Cons.Companion.isCheckUpdate()) {
            Cons.Companion.setAUTO_CHECK_UPDATE_COUNT(1);
            //更新
            HttpHelper.INSTANCE.checkUpdate(this, false);
        }

    }

    @Override
    public void onBackPressed() {
        backPressedPage();
    }

    void backPressedPage() {
        // Back from a home page only moves the task to the background and keeps the BLE
        // connection. The more and scan pages return to curHomePage, the sub-pages of control
        // return to control, and anything unknown falls back to the add-device page.
        Log.d(TAG, "backPressedPage");
        if (currentPage.equals("act_add_davice")) {
            moveTaskToBack(true);
        } else if (currentPage.equals("control")) {
            moveTaskToBack(true);
        } else if (currentPage.equals("act_more")) {
            if (curHomePage.equals("act_add_davice")) {

                showAddDevicePage();
            } else if (curHomePage.equals("control")) {
                showControl();
            } else {
                MyLog.e("MainActivity", "找不到主页啦！！！！！");
                showAddDevicePage();
            }
        } else if (currentPage.equals("act_about_us") || currentPage.equals("act_user_secure")) {
            showMore();
        } else if (currentPage.equals("activity_scan")) {
            if (curHomePage.equals("act_add_davice")) {
                showAddDevicePage();
            } else if (curHomePage.equals("control")) {
                showControl();
            } else {
                MyLog.e("MainActivity", "找不到主页啦！！！！！");
                showAddDevicePage();
            }
        } else if (currentPage.equals("remote")) {
            showControl(); //遥控页面
        } else if (currentPage.equals("bg")) {
            showControl(); //主题背景页面
        } else if (currentPage.equals("wifi")) {
            showControl(); //WIFI设置页面
        } else if (currentPage.equals("voice")) {
            showControl(); //音效设置页面
        } else if (currentPage.equals("lyric")) {
            showControl(); //字幕设置
        } else if (currentPage.equals("testLyric")) {
            showControl();
        } else {
            showAddDevicePage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // The clock timer runs on its own thread and posts to the UI, so it is stopped before the
        // activity goes away.
        if (null != controlTimer) {
            controlTimer.cancel();
            controlTimer = null;
        }
        // onCreate registered and bound these only with BLE.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            //释放广播接收器
            unregisterReceiver(mGattUpdateReceiver);
            getApplication().unregisterReceiver(wifiScanReceiver);

            //解绑服务
            unbindService(mServiceConnection);
        }
        // Clearing the reference makes the null checks in the GATT receiver and the handlers skip
        // work that could still be queued.
        mBluetoothLeService = null;

    }

    private void initView() {
        //title
        mTitleName = findViewById(R.id.title_name);
        mTitleIcon = findViewById(R.id.title_icon);
        btnWifiMore = findViewById(R.id.btn_wifi_more);
        llMore = findViewById(R.id.ll_more);
        mainFl = findViewById(R.id.layout_main);
        // bleAddress holds the comma-joined MACs saved by sava_data, and bleName holds the last
        // saved name, which becomes the pending tempName.
        llMore.setOnClickListener(v -> showMore());//设置
        String btMacs = (String) sp.getSharedPreference("bleAddress", String.class);

        tempName = (String) sp.getSharedPreference("bleName", String.class);

        boolean isValidMac = !TextUtils.isEmpty(btMacs);
        Log.v(TAG, "isValidMac === " + isValidMac);

        if (isValidMac) {
            // Duplicate addresses in the stored list collapse in the HashSet. The raw list,
            // duplicates included, also seeds mDevConnecteds so later saves append to it.
            String[] btAddress = btMacs.split(",");
            mLimitDevMacs = new HashSet<>(btAddress.length);
            mLimitDevMacs.addAll(Arrays.asList(btAddress));
            mDevConnecteds.append(btMacs);
        }

        //判断是否已经打开蓝牙
        boolean enabledBluetooth = BluetoothUtils.INSTANCE.isEnabledBluetooth(this);
        //有连接过的设备时，直接扫描这些设备
        if (enabledBluetooth && isValidMac && LocationUtils.handlerLocationPermissionEnabled(MainActivity.this)) {

            // With Bluetooth on, saved devices and location allowed, the app opens straight into a
            // scan limited to the saved addresses; otherwise it shows the add-device page. The
            // adapter and service are set up here because showAddDevicePage, which would do so, is
            // skipped.
            Log.v(TAG, "showBtScan ");
            // Saving an empty name and MAC clears the selected device fields without touching the
            // stored address list.
            sava_data("", "");
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            //初始化BLEService的服务
            initService();
            showBtScan(true);
        } else {
            showAddDevicePage();
        }
        if (null != mTitleIcon) {
            mTitleIcon.setOnClickListener(v -> {
                // The title arrow does nothing on the two home pages, where it is hidden, and acts
                // as back everywhere else.
                if (currentPage.equals("act_add_davice") || currentPage.equals("control")) {
                    return;
                }
                backPressedPage();
            });
        }

    }

    private void showAddDevicePage() { //显示添加设备界面

        // Every page swap follows this pattern: inflate the layout, remember it in mSysView, call
        // setCurrentPage to clean up the old page, then replace the children of system_ui.
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.act_add_davice, null);
        mSysView = sysView;
        setCurrentPage("act_add_davice");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // 初始化蓝牙设配器
        if (!checkBle(this)) {
            Toast.makeText(mContext, "该设备不支持低功耗蓝牙", Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) //蓝牙已关闭，申请开启系统蓝牙
        {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); //申请开启蓝牙
        }
        // The service is bound here only if it is not bound yet. initView skips this page on the
        // saved-device path and binds it itself.
        if (mBluetoothLeService == null) //重新初始化Service
        {
            initService(); //初始化服务
        }
        mTitleName.setText(R.string.string_add_softname);
        mTitleIcon.setImageDrawable(null);
        // 扫描按钮的Click事件
        Button btnScan = sysView.findViewById(R.id.bt_scan);
        if (null != btnScan) {
            btnScan.setOnClickListener(v -> showBtScan(false));
        }
        // Starting a Wi-Fi scan here fills mScanResults early, so the Wi-Fi page already has a
        // list when opened.
        startWifiScan();

    }

    /*
    调试提示，当前不显示
     */
    private void ToastMessage(String txt) {
    }

    /**
     * The previous toast is cancelled first, so quick repeated messages replace each other instead
     * of queueing.
     */
    private void showToast(String txt) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(mContext, txt, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0); //居中显示
        mToast.show();
    }

    /**
     * Handles the four standby-clock radio buttons. Index 0..3 is stored and sent as
     * "bg:clock4".."bg:clock7", over UDP when a UdpMessageTool instance exists and also over BLE.
     * Only the newly checked button acts (isChecked true).
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBluetoothLeService.isBleNotActionable()) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // This check sits after the BLE check. Code that re-checks a button while
        // isCodeCheckRadioBtn is true returns here without sending anything.
        if (isCodeCheckRadioBtn) {
            return;
        }
        if (isChecked) {
            int id = buttonView.getId();
            if (id == R.id.bg_id12) {
                mDevice.setStandbyBg(0);
                if (UdpMessageTool.getInstance() != null) {
                    UdpMessageTool.getInstance().sendMessage("bg:clock4");
                }
                writeData("bg:clock4");
            } else if (id == R.id.bg_id13) {
                mDevice.setStandbyBg(1);
                if (UdpMessageTool.getInstance() != null) {
                    UdpMessageTool.getInstance().sendMessage("bg:clock5");
                }
                writeData("bg:clock5");
            } else if (id == R.id.bg_id14) {
                mDevice.setStandbyBg(2);
                if (UdpMessageTool.getInstance() != null) {
                    UdpMessageTool.getInstance().sendMessage("bg:clock6");
                }
                writeData("bg:clock6");
            } else if (id == R.id.bg_id15) {
                mDevice.setStandbyBg(3);
                if (UdpMessageTool.getInstance() != null) {
                    UdpMessageTool.getInstance().sendMessage("bg:clock7");
                }
                writeData("bg:clock7");
            }

        }
    }

    /**
     * 从设备中加载图片
     *
     * @param imgPath
     * @return
     */
    public Bitmap openImage(String imgPath) {
        // Returns null when the file is missing or unreadable. onActivityResult then skips the
        // upload.
        Bitmap photo = null;
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgPath));//根据图片路径获取输入流
            photo = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        return photo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UCrop reports failures through the result code, so the error is shown before any
        // request-specific handling.
        if (resultCode == UCrop.RESULT_ERROR) {
            //输出错误原因
            Toast.makeText(mActivity, "错误:" + UCrop.getError(data), Toast.LENGTH_SHORT).show();
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 2 is the image picker started from the bg page, and a picked image
                // continues on to cropping.
                case 2:  //选择本地图片

                    if (data != null) {
                        // 得到图片的Uri
                        Uri uri = data.getData();
                        String imgPath = null;
                        //判断图片数据生成的Uri是那种类型
                        if (!TextUtils.isEmpty(uri.getAuthority())) {

                            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

                            if (null == cursor) {
                                Toast.makeText(this, getResources().getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The path is read from the first row only.
                            cursor.moveToFirst();

                            imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                            cursor.close();

                        } else {
                            imgPath = uri.getPath();
                        }
                        //获取图片路径
                        MyLog.e("获取到的图片路径: " + imgPath);
                        if (TextUtils.isEmpty(imgPath)) {
                            Toast.makeText(this, getResources().getString(R.string.no_images_obtained), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The suffix check is case-sensitive, so ".jpg", ".png" and ".JPEG" pass,
                        // while ".JPG" or ".jpeg" are rejected.
                        if (imgPath.endsWith(".jpg") || imgPath.endsWith(".png") || imgPath.endsWith(".JPEG")) {
                            cropRawPhoto(uri);
                        } else {
                            Toast.makeText(this, getResources().getText(R.string.unsupported_image_format), Toast.LENGTH_SHORT).show();
                        }


                    } else {
                        Toast.makeText(this, getResources().getText(R.string.image_not_found), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    //图片剪裁完成
                    MyLog.e("onActivityResult: " + UCrop.getOutput(data));
                    // The crop result is decoded once, only to make sure it is a readable image
                    // before uploading it to the device at mDevicesIp. The callback then updates
                    // the list through uploadImg.
                    String outImgPath = UCrop.getOutput(data).getPath();
                    //创建图片
                    Bitmap bitmap = openImage(outImgPath);
                    if (bitmap != null) {
                        //图片加载成功,上传到设备
                        boolean uploadImg = devReqHelper.uploadImg(outImgPath, mDevicesIp);
                        if (!uploadImg) {
                            Log.v(TAG, "上传错误,请检查设备网络");
                        }

                    }
                    break;
            }
        }
    }

    /*
    剪裁图片
     */
    public void cropRawPhoto(Uri uri) {
        // The crop is fixed at 8:5 and capped at 1280 by 800, saved as full-quality JPEG to
        // mDestination. The crop frame cannot be reshaped freely.
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(getResources().getColor(R.color.white));//设置顶部栏颜色
        options.setStatusBarColor(getResources().getColor(R.color.white));//设置状态栏颜色
        options.setHideBottomControls(true);//设置是否隐藏底部容器，默认显示
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);//设置压缩后的图片格式
        options.setCompressionQuality(100);
        options.setFreeStyleCropEnabled(false);//不可自由移动裁剪框
        options.setShowCropGrid(false);//是否显示裁剪网格

        UCrop.of(uri, mDestination)
                .withAspectRatio(8, 5)//宽高比8:5
                .withMaxResultSize(1280, 800)//限制裁剪后的分辨率
                .withOptions(options)
                .start(this);
    }

    /**
     * Pager position currently shown on the lyric, voice or bg page. The pages share this field
     * and reset it to 1, the first real item, when they open.
     */
    int pageCurIndex = 1;

    /**
     * Maps the Chinese remote-button labels to device command words. Effect and volume strings
     * already have the device format and pass through unchanged, and a label with no match sends
     * nothing.
     */
    private void sendMessage(String param) {

        if (param.equals("上一曲")) {
            writeData("previous");
        } else if (param.equals("播放暂停")) {
            writeData("pause/play");
        } else if (param.equals("下一曲")) {
            writeData("next");
        } else if (param.equals("停止")) {
            writeData("stop");
        } else if (param.startsWith("effect")) {
            writeData(param);
        } else if (param.startsWith("volume1:")) {
            writeData(param);
        } else if (param.startsWith("字体1")) {
            writeData("font:1");
        } else if (param.startsWith("字体2")) {
            writeData("font:2");
        } else if (param.startsWith("字体3")) {
            writeData("font:3");
        } else if (param.startsWith("字体4")) {
            writeData("font:4");
        }
    }

    boolean isFirst = true;
    /**
     * Pager position of the item in use on the shown pager page, or -1 for none. It is shared by
     * the lyric, voice and bg pages and reset when each opens.
     */
    int curSelectIndex = -1;


    /**************************** 主页控制界面处理 *******************************/

    /*
    主界面
     */
    private void showControl() {
        Log.d(TAG, "showControl");
        FrameLayout sysUi = findViewById(R.id.system_ui);

        View sysView = getLayoutInflater().inflate(R.layout.control, null);
        mSysView = sysView;
        setCurrentPage("control");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String strTitle = TextUtils.isEmpty(mDeviceNameSelect) ? getString(R.string.unknown_device) : mDeviceNameSelect;
        mTitleName.setText(strTitle);
        mTitleIcon.setImageDrawable(null); //控制界面:不要箭头

        // The font test button is wired only in debug builds, as set by Cons.
        View btnTestFont = findViewById(R.id.btn_test_font);
        if (Cons.Companion.getIS_DEBUG()) {
            btnTestFont.setVisibility(View.VISIBLE);
            btnTestFont.setOnClickListener(mButOnClickListener);
        } else {
            btnTestFont.setVisibility(View.GONE);
        }
        // 蓝牙设置
        LinearLayout btnSet = findViewById(R.id.bt_set);
        // Opening the scan page from control cancels a pending host-info query first, then shows
        // an unlimited scan.
        btnSet.setOnClickListener((View v) -> {
            if (mHandler != null) {
                mHandler.removeMessages(GET_HOST_INFO);
            }
            showBtScan(false);
        });

        // 绑定事件
        int[] ids = new int[]{R.id.contol_id1,//遥控点击事件
                R.id.contol_id2, //背景点击事件
                R.id.contol_id3, //音效设置
                R.id.contol_id4,//字幕
                R.id.wifi_set,//wifi

        };
        for (int id : ids) {
            (sysView.findViewById(id)).setOnClickListener(mButOnClickListener);
        }

        // 设置蓝牙连接状态
        TextView tv = sysView.findViewById(R.id.bt_connect_ble);
        // The label reflects mConnectFlag at build time. Later changes reach it through
        // setConnectFlag while this page is shown.
        tv.setText((mConnectFlag == CONNECTED ? R.string.string_linked : R.string.string_unlinked));

        // 显示WIFI名称
        showWifiName();

        // Any old timer is cancelled before a new one, so only one clock update runs each second.
        if (null != controlTimer) {
            controlTimer.cancel();
        }

        controlTimer = new Timer();
        TimerTask timerTaskTime = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> upTime());
            }
        };
        // Starts at once and repeats every second. The timer thread only posts upTime to the UI
        // thread.
        controlTimer.schedule(timerTaskTime, 0, 1000);

    }

    private void upTime() {
        // A tick can arrive after the page changed, and the clock views exist only on the control
        // page.
        if (!(currentPage.equals("control"))) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday, hence weeks[weekDay - 1]. MONTH is zero-based, hence
        // the +1 above and the -1 here. For example an hour of 9 is shown as "09".
        String[] weeks = new String[]{"Sun.", "Mon.", "Tues.", "Wed.", "Thur.", "Fri.", "Sat."};
        String[] months = new String[]{"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.", "Sept.", "Oct.", "Nov.", "Dec."};
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        FlipClockView tvHour = findViewById(R.id.v_flip_clock_hour);
        tvHour.nextText(String.format("%02d", hour));
        FlipClockView tvMinute = findViewById(R.id.v_flip_clock_min);
        tvMinute.nextText(String.format("%02d", minute));
        TextView tvWeek = findViewById(R.id.tv_week);
        tvWeek.setText(weeks[weekDay - 1]);
        TextView tvDate = findViewById(R.id.tv_date);
        tvDate.setText(months[month - 1] + " " + day + ", " + year);

    }

    /**
     * Clock timer of the control page. It is cancelled by setCurrentPage when control is left and
     * again in onDestroy.
     */
    Timer controlTimer;

    /*
    更多页面
     */
    private void showMore() {
        // The more page shows the version name twice and routes every row click through
        // ButMoreOnClickListener.
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.act_more, null);
        mSysView = sysView;
        setCurrentPage("act_more");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTitleName.setText(R.string.more);
        mTitleIcon.setImageResource(R.drawable.arrow);
        // 获取关键控件
        RelativeLayout rlSoftwareUpdates = sysView.findViewById(R.id.rl_version);
        TextView tvVersion = sysView.findViewById(R.id.tv_version);
        TextView tvAboutUs = sysView.findViewById(R.id.tv_about_us);
        TextView tvVersionNumber = sysView.findViewById(R.id.tv_version_number);
        View textViewRlSoftwareUpdates = sysView.findViewById(R.id.rl_software_updates);
        View rlUserAgreement = sysView.findViewById(R.id.rl_user_agreement);
        View rlPrivacyPolicy = sysView.findViewById(R.id.rl_privacy_policy);
        View textViewRlAboutUs = sysView.findViewById(R.id.rl_about_us);
        View rlExit = sysView.findViewById(R.id.rl_exit);
        View rlUserSecure = sysView.findViewById(R.id.rl_user_secure);
        View rlModifyPwd = sysView.findViewById(R.id.rl_modify_pwd);
        //显示版本号
        String version = ToolAll.getVersionName(this);
        tvVersion.setText(getResources().getString(R.string.version) + version);
        tvVersionNumber.setText(version);

        // 绑定各种控件的按钮事件
        rlUserSecure.setOnClickListener(mButMoreClickListener);
        rlModifyPwd.setOnClickListener(mButMoreClickListener);
        textViewRlSoftwareUpdates.setOnClickListener(mButMoreClickListener);
        textViewRlAboutUs.setOnClickListener(mButMoreClickListener);
        rlExit.setOnClickListener(mButMoreClickListener);
        rlUserAgreement.setOnClickListener(mButMoreClickListener);
        rlPrivacyPolicy.setOnClickListener(mButMoreClickListener);

    }

    /*
    关于我们
     */
    public void showAboutUs() {

        FrameLayout sysUi = findViewById(R.id.system_ui);

        View sysView = getLayoutInflater().inflate(R.layout.act_about_us, null);
        mSysView = sysView;
        setCurrentPage("act_about_us");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTitleName.setText(R.string.about_us);
        mTitleIcon.setImageResource(R.drawable.arrow);
        // 获取关键控件
        TextView tvVersion = sysView.findViewById(R.id.tv_version);
        String packageName = getPackageName();
        try {
            // The version shown comes from the installed package. A lookup failure leaves the text
            // as the layout had it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            tvVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /*
       设置用户安全
        */
    private void showUserSecure() {

        FrameLayout sysUi = findViewById(R.id.system_ui);

        mSysView = getLayoutInflater().inflate(R.layout.act_user_secure, null);
        setCurrentPage("act_user_secure");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(mSysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTitleName.setText(R.string.user_secure);
        mTitleIcon.setImageResource(R.drawable.arrow);
        // 获取关键控件
        TextView tvPhone = findViewById(R.id.tv_phone);
        TextView tvWxState = findViewById(R.id.tv_wx_state);
        // The phone number comes from shared preferences with an empty default. The Wi-Fi state
        // view is looked up but not filled.
        String phone = sp.getSharedPreference("phone", "").toString();
        Log.i(TAG, "phone ---> " + phone);
        tvPhone.setText(phone);
    }

    /*
    修改密码界面
     */
    private void showModifyPwd() {
        goTo(ModifyPwdAct.class);
    }

    /*
    控制界面按钮事件处理
     */
    private class ButOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every control-page and remote-page button is blocked with a toast when the service
            // reports BLE as not actionable.
            if (mBluetoothLeService.isBleNotActionable()) {
                Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            if (v.getId() == R.id.btn_test_font) {
                showTestLyric();
            } else if (v.getId() == R.id.contol_id1) {
                showRemote();
            } else if (v.getId() == R.id.contol_id2) {
                showBg();
            } else if (v.getId() == R.id.contol_id3) {
                showVoice();
            } else if (v.getId() == R.id.contol_id4) {
                showLyric();
            } else if (v.getId() == R.id.remote_id1) {
                ToastMessage("上一曲");
                sendMessage("上一曲");
            } else if (v.getId() == R.id.remote_id2) {
                ToastMessage("播放暂停");
                sendMessage("播放暂停");
            } else if (v.getId() == R.id.remote_id3) {
                ToastMessage("下一曲");
                sendMessage("下一曲");
            } else if (v.getId() == R.id.remote_id4) {
                ToastMessage("停止");
                sendMessage("停止");
                // Stop also forgets the white-noise choice locally, so the voice page opens with
                // nothing in use.
                mDevice.setWhiteNoise(null);
            } else if (v.getId() == R.id.wifi_set) {
                showWifi();
            } else if (v.getId() == R.id.wifi_link) {
                EditText etSsid = mSysView.findViewById(R.id.wifi_ssid);
                EditText etPwd = mSysView.findViewById(R.id.wifi_pwd);
                // The SSID and password are checked in order (both present, password at least 8
                // characters). Only the first problem found is shown in wifi_link_tip.
                if (etSsid != null && etPwd != null) {
                    if (etSsid.getText().length() == 0) {
                        String tip = getResources().getString(R.string.string_wifi4);
                        ToastMessage(tip);
                        TextView tvTip = mSysView.findViewById(R.id.wifi_link_tip);
                        if (tvTip != null) {
                            tvTip.setText(getResources().getString(R.string.string_wifi4));
                        }
                    } else if (etPwd.getText().length() == 0) {
                        String tip = getResources().getString(R.string.string_wifi5);
                        ToastMessage(tip);
                        TextView tvTip = mSysView.findViewById(R.id.wifi_link_tip);
                        if (tvTip != null) {
                            tvTip.setText(tip);
                        }
                    } else if (etPwd.getText().length() < 8) {
                        String tip = getResources().getString(R.string.string_wifi6);
                        ToastMessage(tip);
                        TextView tvTip = mSysView.findViewById(R.id.wifi_link_tip);
                        if (tvTip != null) {
                            tvTip.setText(tip);
                        }
                    } else {
                        ToastMessage(getResources().getString(R.string.string_wifi_link_request));
                        // The command joins SSID, password and the selected MAC with newlines.
                        // writeData masks it in its log because it starts with "wifi:".
                        writeData("wifi:" + etSsid.getText() + "\n" + etPwd.getText() + "\n" + mDeviceMacSelect);
                        TextView tvTip = mSysView.findViewById(R.id.wifi_link_tip);
                        if (tvTip != null) {
                            tvTip.setText(getResources().getString(R.string.string_wifi_tip1));
                        }
                    }
                }
            }
        }
    }

    /*
    更多"按钮事件处理(更多界面)
     */
    private class ButMoreOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {// 按钮归属判断
            // 防止过快点击
            long curTime = System.currentTimeMillis();
            // A click within 500 ms of the previous one is dropped and also moves the timestamp,
            // so a steady burst of fast taps keeps being ignored.
            if ((curTime - mMoreClickLastTime) <= 500) {
                mMoreClickLastTime = curTime;
                return;
            }
            mMoreClickLastTime = curTime;
            // 更多相关
            if (v.getId() == R.id.rl_software_updates)//软件更新
            {
                //手动更新
                HttpHelper.INSTANCE.checkUpdate(MainActivity.this, true);
            } else if (v.getId() == R.id.rl_about_us) {//关于我们
                showAboutUs();
            } else if (v.getId() == R.id.rl_exit) {//退出
                // Logging out clears the stored token, opens the login screen and finishes this
                // activity.
                sp.put("token", "");
                goTo(LoginAct.class);
                finish();
            } else if (v.getId() == R.id.rl_user_agreement) {//用户协议
                Bundle extras = new Bundle();
                extras.putString("url", getString(R.string.https_user_registration));
                extras.putString("title", getResources().getString(R.string.user_agreement));
                goTo(Web.class, extras);

            } else if (v.getId() == R.id.rl_privacy_policy) {//隐私政策
                Bundle extras = new Bundle();
                extras.putString("url", getString(R.string.https_privacy_agreement));
                extras.putString("title", getResources().getString(R.string.privacy_policy));
                goTo(Web.class, extras);


            } else if (v.getId() == R.id.rl_user_secure) {//用户安全

                showUserSecure();
            } else if (v.getId() == R.id.rl_modify_pwd) {
                showModifyPwd();
            } else {//未知的情况
                MyLog.i(TAG, "点击位置找不到");
            }
        }

    }


    /*
    连接选择的蓝牙设备
     */
    private void connectDevices(String macSelect, String nameSelect) {
        try {
            Log.d(TAG, "connectDevices");
            Log.d(TAG, "mac === " + macSelect);
            Log.d(TAG, "deviceName === " + nameSelect);
            Log.d(TAG, "mDeviceMacSelect === " + mDeviceMacSelect);
            if (mBluetoothLeService == null) {
                showToast(getResources().getString(R.string.string_bt_connect_exception));
                return;
            }
            // Clears the current selection so the list loses its mark. The target is held in
            // tempMac and tempName until the connection completes.
            sava_data("", "");
            tempMac = macSelect;
            tempName = nameSelect;
            // Shows the blocking connecting dialog and arms the 15-second timeout before any
            // connect call.
            connectBleStartAction();
            isReconnectDevice = true;
            // With no open link, the connection starts now. Otherwise the old link is dropped
            // first, and the ACTION_GATT_DISCONNECTED branch, seeing isReconnectDevice on the scan
            // page, connects tempMac through MSG_CONNECT_BLE.
            if (mBluetoothLeService.isBleNotConnected()) {
                Log.d(TAG, "mBluetoothLeService.isBleNotConnected()");
                serviceConnect();
            } else {
                mBluetoothLeService.disconnect();
            }
        } catch (final Exception e) {
            Log.v(TAG, "connect = " + Log.getStackTraceString(e));
            connectBleEndAction();
            showToast(getResources().getString(R.string.string_bt_connect_exception));
        }

    }

    private void serviceConnect() {
        Log.v(TAG, "serviceConnect");
        // An empty tempMac or a refused connect ends the dialog and timeout at once and shows the
        // failure toast.
        if (!TextUtils.isEmpty(tempMac)) {
            boolean connect = mBluetoothLeService.connect(tempMac);
            if (connect) {
                Log.v(TAG, "connect succss");
            } else {
                connectBleEndAction();
                showToast(getResources().getString(R.string.string_bt_connect_ng));
            }
            return;
        }
        Log.v(TAG, "connect not");
        connectBleEndAction();
        showToast(getResources().getString(R.string.string_bt_connect_ng));
    }

    /**
     * The pending connection target. It becomes the connected device and mConnectDevMac when
     * setConnectFlag(CONNECTED) runs.
     */
    private String tempMac = "";
    private String tempName = "";
    private Timer connectDevTimer;
    private LoadingDialog loadingDialog;

    /**
     * Ends a connect attempt by cancelling the timeout and dismissing the dialog. It is called on
     * success, failure and timeout alike.
     */
    private void connectBleEndAction() {
        if (connectDevTimer != null) {
            connectDevTimer.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void connectBleStartAction() {
        Log.d(TAG, "connectBleStartAction");
        loadingDialog = new LoadingDialog.Builder(mContext).setCancelable(false)
                .setShowMessage(true)
                .setMessage(getResources().getString(R.string.Connecting))
                .setCancelOutside(false).create();
        loadingDialog.show();
        connectDevTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timeout runs on the timer thread. It stops the reconnect flag there, then
                // marks the state disconnected and ends the attempt on the UI thread.
                isReconnectDevice = false;
                MainActivity.this.runOnUiThread(() -> {
                    if (loadingDialog != null) {
                        setConnectFlag(DISCONNECTED);
                        connectBleEndAction();
                        Toast.makeText(mActivity, "连接超时,请重新连接", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // 15 seconds is the connection limit unless connectBleEndAction cancels the timer first.
        connectDevTimer.schedule(timerTask, 1000 * 15);
    }


    private void showBtScan(boolean limitScanDev) {
        // Without location access the scan page is not shown at all, since LE scanning needs
        // location access.
        if (!LocationUtils.handlerLocationPermissionEnabled(this)) {
            return;
        }
        isLimitScanDev = limitScanDev;
        // A full scan drops the saved-address filter for good. Later limited scans have no address
        // set until initView builds one again.
        if (!limitScanDev) {
            if (mLimitDevMacs != null) {
                mLimitDevMacs.clear();
                mLimitDevMacs = null;
            }
        }
        FrameLayout sysUi = findViewById(R.id.system_ui);

        View sysView = getLayoutInflater().inflate(R.layout.activity_scan, null);
        mSysView = sysView;
        setCurrentPage("activity_scan");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rl_start_scan = sysView.findViewById(R.id.rl_start_scan);
        rl_no_device = sysView.findViewById(R.id.rl_no_device);
        rl_scan_device = sysView.findViewById(R.id.rl_scan_device);
        mDeviceListRecyclerView = sysView.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 1);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mDeviceListRecyclerView.setLayoutManager(layoutManager);
        mDevicesListAdapter = new DevicesListAdapter();
        mDeviceListRecyclerView.setAdapter(mDevicesListAdapter);

        mrv_radar = sysView.findViewById(R.id.mrv_radar);
        //标题
        mTitleName.setText(limitScanDev ? R.string.my_device : R.string.add_devices);
        mTitleIcon.setImageResource(R.drawable.arrow);  //显示箭头

        if (null != timer) {
            timer.cancel();
        }
        mBleDevice.clear();

        // When already connected through a full scan, the list shows just the connected device and
        // no scan timeout is armed. The scan itself still starts.
        if (!limitScanDev && mBluetoothLeService.isBleConnected() && mConnectFlag == CONNECTED) {
            mBleDevice.add(mDeviceMacSelect);
            rl_start_scan.setVisibility(View.GONE);
            rl_no_device.setVisibility(View.GONE);
            rl_scan_device.setVisibility(View.VISIBLE);
            mDevicesListAdapter.notifyDataSetChanged();
        } else {
            // If nothing was found after 15 seconds, scanning stops and the no-device panel is
            // shown. The first found device cancels this timer in mLeScanCallback.
            TimerTask task = new TimerTask() {
                public void run() {
                    //停止扫描
                    if (mBleDevice.size() == 0) {

                        stopDevicesScan();

                        runOnUiThread(() -> {
                            if (null != rl_start_scan) {
                                rl_start_scan.setVisibility(View.GONE);
                                rl_no_device.setVisibility(View.VISIBLE);
                                rl_scan_device.setVisibility(View.GONE);
                            }
                        });

                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 15 * 1000);
        }
        startDevicesScan();
    }


    /**
     * Does nothing without an adapter or an active scan. A queued scan start is cancelled, so a
     * stop during the 6-second pacing delay also prevents the start.
     */
    private void stopDevicesScan() {
        Log.d(TAG, "stopDevicesScan");
        if (mBluetoothAdapter == null || !mBtScanDevice) {
            Log.v(TAG, "stopDevicesScan 222");
            return;
        }

        mOtherHandler.removeMessages(MSG_START_LE_SCAN);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        MyLog.e("关闭扫描");
        mrv_radar.stop();
        mBtScanDevice = false;
        Log.v(TAG, "stopDevicesScan 111");

    }


    private void startDevicesScan() {

        if (mBluetoothAdapter == null || mBtScanDevice) {
            Log.d(TAG, "mBluetoothAdapter = " + mBluetoothAdapter);
            Log.d(TAG, "mBtScanDevice = " + mBtScanDevice);
            return;
        }
        // isDiscovering reports classic discovery, not LE scans. It leads to stopDevicesScan,
        // which returns early here because mBtScanDevice is still false.
        if (mBluetoothAdapter.isDiscovering()) {
            MyLog.e("正在扫描中--马上关闭 :");
            stopDevicesScan();
        }
        // LE scan APIs exist from API 18. The scan flag is set either way, so later starts are
        // refused until a stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mrv_radar.start();
            Log.d(TAG, "开始扫描设备");
            bleStartLeScan();
        }
        mBtScanDevice = true;
        Log.v(TAG, "startDevicesScan 111");
    }

    private void bleStartLeScan() {
        Log.d(TAG, "bleStartLeScan");
        mOtherHandler.removeMessages(MSG_START_LE_SCAN);
        // Scans start at least 6 seconds apart. If the last start was 2000 ms ago, the delay is
        // 4000 ms, and a first scan, with a start time of 0, gives a negative value that becomes
        // 0.
        long spaceTime = 6000 - (System.currentTimeMillis() - bleStartLeScanTime);
        Log.d(TAG, "spaceTime ==== " + spaceTime);
        Log.d(TAG, "spaceTime ==== " + (spaceTime > 0 ? spaceTime : 0));
        mOtherHandler.sendEmptyMessageDelayed(MSG_START_LE_SCAN, spaceTime > 0 ? spaceTime : 0);
    }


    /************************************遥控器*******************************************/
    private void showRemote() {
        // The remote page needs a live link. Only the fully disconnected state is refused here.
        int bleConnectState = mBluetoothLeService.getBleState();
        if (bleConnectState == BluetoothProfile.STATE_DISCONNECTED) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.remote, null);
        mSysView = sysView;
        setCurrentPage("remote");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTitleName.setText(R.string.string_control1);
        mTitleIcon.setImageResource(R.drawable.arrow);
        //按钮
        int[] ids = new int[]{R.id.remote_id1, R.id.remote_id2, R.id.remote_id3, R.id.remote_id4};//按钮ID
        for (int id : ids) {
            findViewById(id).setOnClickListener(mButOnClickListener);
        }

        ImageView ivRemoteId = findViewById(R.id.remote_id2);

        // The play button shows pause while the device plays, matching handlerPlayerControl.
        ivRemoteId.setImageResource(mDevice.getPlayState() == PlayState.PLAY ? R.drawable.paused : R.drawable.playd);
        int[] ctrMode = new int[]{R.id.remote_id11, R.id.remote_id22, R.id.remote_id33, R.id.remote_id44};

        for (int i = 0; i < ctrMode.length; i++) {
            WSRadioButton wsRadioButton = findViewById(ctrMode[i]);
            // Buttons checked while the page is built come before the listener is attached, so
            // they send nothing.
            if (mDevice.getRemoteEq() == i) {
                wsRadioButton.setChecked(true);
            }
        }
        RadioGroup ctrGroup = findViewById(R.id.remote_mode_id);
        // Effects 0 to 3 go out as "effect1" to "effect4". Earlier pending sends are removed and
        // the new one waits 500 ms, so only the last of several quick changes reaches the device.
        ctrGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (isCodeCheckRadioBtn) {
                return;
            }
            if (mBluetoothLeService.isBleNotActionable()) {
                Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            RadioButton rb = findViewById(checkedId);
            Message msg = new Message();
            msg.what = MSG_WRITE_EFFECT;
            if (rb.getId() == R.id.remote_id11) {
                ToastMessage("标准");
                msg.obj = "effect1";
                mDevice.setRemoteEq(0);
            } else if (rb.getId() == R.id.remote_id22) {
                ToastMessage("人声");
                msg.obj = "effect2";
                mDevice.setRemoteEq(1);

            } else if (rb.getId() == R.id.remote_id33) {
                ToastMessage("爵士");
                msg.obj = "effect3";
                mDevice.setRemoteEq(2);

            } else if (rb.getId() == R.id.remote_id44) {
                ToastMessage("摇滚");
                msg.obj = "effect4";
                mDevice.setRemoteEq(3);
            }

            mOtherHandler.removeMessages(MSG_WRITE_EFFECT);
            mOtherHandler.sendMessageDelayed(msg, 500);
        });

        // The activity is the listener here, through onCheckedChanged. Buttons are checked before
        // the listener is set, so the initial state is not sent.
        int[] standbyBgIds = new int[]{R.id.bg_id12, R.id.bg_id13, R.id.bg_id14, R.id.bg_id15};
        for (int i = 0; i < standbyBgIds.length; i++) {
            RadioButton rb = findViewById(standbyBgIds[i]);
            if (i == mDevice.getStandbyBg()) {
                rb.setChecked(true);
            }
            rb.setOnCheckedChangeListener(this);
        }
        // The scroll waits 100 ms so the horizontal strip has been laid out and has a width to
        // scroll by.
        if (mDevice.getStandbyBg() == 1 || mDevice.getStandbyBg() == 3) {
            new Handler(Looper.myLooper()).postDelayed(() -> slideStandbySv(), 100);
        }

        //音量调节
        SeekBar sbVol = sysView.findViewById(R.id.remote_seek1);
        sbVol.setMax(100);
        sbVol.setProgress(mDevice.getRemoteVol());
        sbVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v(TAG, "onStartTrackingTouch Progress = " + seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Log.v(TAG, "onStopTrackingTouch Progress = " + progress);
                // Volume is sent once, when the finger lifts, and only if it differs from the
                // mirrored value.
                if (mDevice.getRemoteVol() != progress) {
                    mDevice.setRemoteVol(progress);
                    writeData("volume1:" + progress);
                }
            }
        });
        //亮度调节
        SeekBar sbBri = sysView.findViewById(R.id.remote_seek2);
        sbBri.setMax(100);
        sbBri.setProgress(mDevice.getRemoteLight());
        sbBri.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness updates the mirror while dragging and is always sent on release, even
                // when unchanged.
                mDevice.setRemoteLight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                writeData("bllight:" + seekBar.getProgress());
            }
        });


    }

    /*****************************WIFI设置*****************************************************/


    private RecyclerView mWifiListView = null;
    private WifiListAdapter mWifiAdapter = null;

    /**
     * The Wi-Fi page lists the cached scan results and starts a fresh scan. A tap on a network
     * opens the password dialog for that SSID, and btnWifiMore opens it for a typed SSID.
     */
    private void showWifi() {
        if (mBluetoothLeService.isBleNotActionable()) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        FrameLayout sysUi = findViewById(R.id.system_ui);

        View sysView = getLayoutInflater().inflate(R.layout.wifi, null);
        mSysView = sysView;
        setCurrentPage("wifi");

        // 添加主界面
        sysUi.removeAllViews();
        sysUi.addView(sysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mTitleName.setText(R.string.string_wifi);
        mTitleIcon.setImageResource(R.drawable.arrow);
        //按钮
        int[] ids = new int[]{R.id.wifi_link};//按钮ID
        for (int id : ids) {
            findViewById(id).setOnClickListener(mButOnClickListener);
        }

        mWifiListView = sysView.findViewById(R.id.wifi_list);
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 1);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mWifiListView.setLayoutManager(layoutManager);
        mWifiAdapter = new WifiListAdapter();
        mWifiListView.setAdapter(mWifiAdapter);
        mWifiAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The bounds check guards against a list that shrank after a rescan while the tap
                // was in flight.
                if (position < mScanResults.size()) {
                    ScanResult scanResult = mScanResults.get(position);
                    showWifiDialog(true, scanResult.SSID);
                }
            }
        });
        btnWifiMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiDialog(false, null);

            }
        });
        startWifiScan();
    }

    /*************************************字幕**************************************/


    private void showLyric() {
        if (mBluetoothLeService.getBleState() == BluetoothProfile.STATE_DISCONNECTED) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.font, null);
        mSysView = sysView;
        setCurrentPage("lyric");
        sysUi.removeAllViews();
        sysUi.addView(sysView);

        mTitleName.setText(R.string.font_style);
        mTitleIcon.setImageResource(R.drawable.arrow);
        // The shared pager fields are reset first, so state from another pager page does not leak
        // into this one.
        isFirst = true;
        curSelectIndex = -1;
        pageCurIndex = 1;
        int[] fontColorIds = new int[]{R.id.rb_lyric_black, R.id.rb_lyric_white};
        for (int i = 0; i < fontColorIds.length; i++) {
            RadioButton radioButton = findViewById(fontColorIds[i]);
            // Lyric color 1 is black and 2 is white, so the radio index is the color minus 1.
            if (i == mDevice.getLyricColor() - 1) {
                radioButton.setChecked(true);
            }
        }
        RadioGroup rg = findViewById(R.id.rg_font_color);
        // User choices send "color:1" or "color:2" and update the mirror. Device-driven checks are
        // skipped through isCodeCheckRadioBtn.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (isCodeCheckRadioBtn) {
                return;
            }
            RadioButton rb = findViewById(checkedId);
            if (rb.getId() == R.id.rb_lyric_black) {
                writeData("color:1");
                mDevice.setLyricColor(1);
            } else if (rb.getId() == R.id.rb_lyric_white) {
                writeData("color:2");
                mDevice.setLyricColor(2);
            }
        });
        ArrayList<PagerData> fontPagerDateList = PagerData.Companion.getFontPagerDateList();
        Integer selectedIndex = mDevice.getLyricEffectAndFont();
        Log.d(TAG, "selectedIndex: " + selectedIndex);
        if (selectedIndex != null) {
            // Font index k is pager position k+1, because position 0 is a wrap-around copy.
            int value = selectedIndex + 1;
            PagerData pagerData = fontPagerDateList.get(value);
            pagerData.setSelected(true);
            curSelectIndex = value;
        }
        Button btnLyric = findViewById(R.id.btn_use);
        TextView tvFontName = findViewById(R.id.tv_font_name);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        SeekBar seekBarFont = findViewById(R.id.seek_bar_font);
        // The seek bar only shows the position and swallows touches. Its maximum, size-3, is the
        // largest zero-based index among the size-2 real pages.
        seekBarFont.setOnTouchListener((v, event) -> true);
        seekBarFont.setMax(fontPagerDateList.size() - 3);
        compositePageTransformer.addTransformer(new MarginPageTransformer(0));
        compositePageTransformer.addTransformer(new ScalePageTransformer());
        compositePageTransformer.addTransformer(new TransparentPageTransformer());

        PagerAdapter pagerAdapter = new PagerAdapter(fontPagerDateList, this, true);
        // Tapping a page acts like pressing the use button.
        pagerAdapter.setPagerOnClickListener((view, position) -> btnLyric.callOnClick());
        ViewPager2 viewPage2 = findViewById(R.id.v_pager2);
        viewPage2.setAdapter(pagerAdapter);
        viewPage2.setOffscreenPageLimit(3);
        viewPage2.setPageTransformer(compositePageTransformer);
        //获取RecyclerView
        RecyclerView recyclerView = (RecyclerView) viewPage2.getChildAt(0);
        //修复child item重用快速滑动时候出现的闪动
        recyclerView.setHasFixedSize(true);

        viewPage2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int index) {
                pageCurIndex = index;
                Log.d(TAG, "index2 ===== " + pageCurIndex);
                PagerData pagerData = fontPagerDateList.get(pageCurIndex);
                seekBarFont.setProgress(pagerData.getIndex());
                tvFontName.setText(pagerData.getTitle());
                if (pagerData.isSelected()) {
                    btnLyric.setText(getText(R.string.in_use));
                } else {
                    btnLyric.setText(getText(R.string.use));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // The ends of the list are copies used to fake an endless carousel. When scrolling
                // settles on position 0 it jumps without animation to size-2, and on size-1 it
                // jumps to 1. With 6 entries, positions 1 to 4 are real, 0 jumps to 4 and 5 jumps
                // to 1.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    if (pageCurIndex == 0) {
                        viewPage2.setCurrentItem(fontPagerDateList.size() - 2, false);
                    }
                    if (pageCurIndex == fontPagerDateList.size() - 1) {
                        viewPage2.setCurrentItem(1, false);
                    }
                }
            }
        });

        // The first move waits 100 ms so the pager has laid out its pages before the animated jump
        // to the font in use, or to position 1.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            pageCurIndex = selectedIndex == null ? 1 : selectedIndex + 1;
            viewPage2.setCurrentItem(pageCurIndex, true);
            Log.d(TAG, "2222index ===== " + pageCurIndex);
        }, 100);

        btnLyric.setOnClickListener((View view) -> {
            // Pressing use on the font already in use does nothing. Otherwise onClickPagerItem
            // moves the selection and sends the item's command, and the mirror takes the item's
            // index.
            if (pageCurIndex == curSelectIndex) {
                return;
            }
            PagerData itemData = fontPagerDateList.get(pageCurIndex);
            onClickPagerItem(fontPagerDateList, pagerAdapter, view);
            mDevice.setLyricEffectAndFont(itemData.getIndex());
        });

    }

    /*****************************音效********************************/

    private void showVoice() {
        if (mBluetoothLeService.getBleState() == BluetoothProfile.STATE_DISCONNECTED) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // The voice page paints the whole main frame. setCurrentPage restores app_bg_color when
        // the page is left.
        mainFl.setBackground(getResources().getDrawable(R.drawable.voice_bg_m1));
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.voice2, null);
        mSysView = sysView;
        setCurrentPage("voice");
        sysUi.removeAllViews();
        sysUi.addView(sysView);

        mTitleName.setText(R.string.string_control3);
        mTitleIcon.setImageResource(R.drawable.arrow);

        isFirst = true;
        curSelectIndex = -1;
        pageCurIndex = 1;
        int[] voiceBgArr = new int[]{R.drawable.voice_bg_m1, R.drawable.voice_bg_m2, R.drawable.voice_bg_m3, R.drawable.voice_bg_m4};
        int[] useBtnBgColors = new int[]{R.color.voice1, R.color.voice2, R.color.voice3, R.color.voice4};
        int[] voiceDesc = new int[]{R.string.voice_desc1, R.string.voice_desc2, R.string.voice_desc3, R.string.voice_desc4};
        int[] voiceTitleEs = new int[]{R.string.voice_en_1, R.string.voice_en_2, R.string.voice_en_3, R.string.voice_en_4};


        ArrayList<PagerData> voicePagerDateList = PagerData.Companion.getVoiceDateList();
        // White noise is stored 1-based, so its value is the pager position directly and the
        // background index is value minus 1.
        Integer selectedIndex = mDevice.getWhiteNoise();
        if (selectedIndex != null) {
            PagerData pagerData = voicePagerDateList.get(selectedIndex);
            pagerData.setSelected(true);
            curSelectIndex = selectedIndex;
            mainFl.setBackgroundResource(voiceBgArr[selectedIndex - 1]);
        } else {
            mainFl.setBackgroundResource(voiceBgArr[0]);
        }
        Button btnVoice = findViewById(R.id.btn_use);
        TextView tvVoiceTitle = findViewById(R.id.tv_voice_title);
        TextView tvVoiceTitleE = findViewById(R.id.tv_voice_en_title);
        TextView tvVoiceDesc = findViewById(R.id.tv_voice_desc);
        ViewPager2 viewPage2 = findViewById(R.id.v_pager2);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(0));
        compositePageTransformer.addTransformer(new ScalePageTransformer());
        compositePageTransformer.addTransformer(new TransparentPageTransformer());

        PagerAdapter pagerAdapter = new PagerAdapter(voicePagerDateList, this, true);
        pagerAdapter.setPagerOnClickListener((view, position) -> {

            Log.d(TAG, "选中了");

            Log.d(TAG, "选择了" + voicePagerDateList.get(position).getTitle());
            btnVoice.callOnClick();
        });
        viewPage2.setAdapter(pagerAdapter);
        viewPage2.setOffscreenPageLimit(3);
        viewPage2.setPageTransformer(compositePageTransformer);
        //获取RecyclerView
        RecyclerView recyclerView = (RecyclerView) viewPage2.getChildAt(0);
        //修复child item重用快速滑动时候出现的闪动
        recyclerView.setHasFixedSize(true);

        viewPage2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int index) {
                pageCurIndex = index;
                Log.d(TAG, "index2 ===== " + pageCurIndex);
                PagerData pagerData = voicePagerDateList.get(pageCurIndex);
                tvVoiceTitle.setText(pagerData.getTitle());
                // The description, English title and button tint arrays are indexed by the item's
                // 0-based index, so each of the four voices has its own text and color.
                tvVoiceDesc.setText(getText(voiceDesc[pagerData.getIndex()]));
                tvVoiceTitleE.setText(getText(voiceTitleEs[pagerData.getIndex()]));
                btnVoice.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(useBtnBgColors[pagerData.getIndex()])));
                if (pagerData.isSelected()) {
                    btnVoice.setText(getText(R.string.in_use));
                } else {
                    btnVoice.setText(getText(R.string.use));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    if (pageCurIndex == 0) {
                        viewPage2.setCurrentItem(voicePagerDateList.size() - 2, false);
                    }
                    if (pageCurIndex == voicePagerDateList.size() - 1) {
                        viewPage2.setCurrentItem(1, false);
                    }
                }
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // curSelectIndex is -1 or a real position, and -1 falls back to position 1.
            pageCurIndex = curSelectIndex <= 0 ? 1 : curSelectIndex;
            viewPage2.setCurrentItem(pageCurIndex, true);
            Log.d(TAG, "2222index ===== " + pageCurIndex);
        }, 100);

        btnVoice.setOnClickListener((View view) -> {
            PagerData itemData = voicePagerDateList.get(pageCurIndex);
            // Unlike the other pagers, pressing use on the voice in use turns it off: it is
            // unmarked, "whilevoice:0" is sent and the mirror is set to null.
            if (pageCurIndex == curSelectIndex) {
                //取消使用
                PagerData pagerData = voicePagerDateList.get(curSelectIndex);
                pagerData.setSelected(false);
                Button btn = (Button) view;
                btn.setText(getText(R.string.use));
                pagerAdapter.notifyItemChanged(curSelectIndex);
                curSelectIndex = -1;
                writeData("whilevoice:0");
                mDevice.setWhiteNoise(null);
                return;
            }

            onClickPagerItem(voicePagerDateList, pagerAdapter, view);
            mainFl.setBackgroundResource(voiceBgArr[itemData.getIndex()]);
            // The mirror stores index plus 1, the same 1-based value that the device's "v:" reply
            // uses.
            mDevice.setWhiteNoise(itemData.getIndex() + 1);
        });
    }

    /*
    检测ip是否与手机在同一局域网
     */
    private boolean checkPhoneIp() {
        // Custom theme images are fetched from the device over the local network, so phone and
        // device need to share a network. Without a device IP the dialog hides the settings button
        // and only asks to get the device online.
        boolean sameLocalNetwork = IpUtils.INSTANCE.isInSameLocalNetwork(this, mDevicesIp);
        if (!sameLocalNetwork) {
            String msg = "查看主题需要设备和手机在同一网络，请将手机网络切换至" + mLinkedName + "后使用";
            boolean isNoDeviceIp = TextUtils.isEmpty(mDevicesIp);
            if (isNoDeviceIp) {
                msg = "请先让设备连接wifi";
            }
            new DefaultDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setShowTitle(true).setMessage(msg)
                    .setPositive(!isNoDeviceIp)
                    .setNegativeText("取消").setPositiveText("去设置")
                    .setOnPositiveClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS))).create().show();
            return false;
        } else {
            return true;
        }
    }

    /**********************************背景***************************************/
    private ArrayList<CustomTheme> mCustomThemeList = new ArrayList<>();

    /**
     * Position of the custom image being set or deleted. The settingImg and deleteImg callbacks
     * use it when the device answers.
     */
    int tempCustomThemeIndex = -1;
    /**
     * These three exist only while the bg page is shown. setCurrentPage nulls them when it is
     * left.
     */
    AdapterThemeImg adapterThemeImg = null;
    View customThemeBg = null;
    PagerAdapter defaultAdapter = null;

    private void showBg() {
        if (mBluetoothLeService.getBleState() == BluetoothProfile.STATE_DISCONNECTED) {
            Toast.makeText(mActivity, R.string.error_hint, Toast.LENGTH_SHORT).show();
            return;

        }
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.bg, null);
        mSysView = sysView;
        setCurrentPage("bg");
        sysUi.removeAllViews();
        sysUi.addView(sysView);

        mTitleName.setText(R.string.string_control2);
        mTitleIcon.setImageResource(R.drawable.arrow);


        isFirst = true;
        curSelectIndex = -1;
        pageCurIndex = 1;

        ArrayList<PagerData> bgPagerDateList = PagerData.Companion.getBgDateList();
        Integer selectedIndex = mDevice.getBackground();
        Log.d(TAG, "selectedIndex ===== " + selectedIndex);

        if (selectedIndex != null) {
            // Background index k is pager position k+1.
            int value = selectedIndex + 1;
            Log.d(TAG, "selectedIndex ===== " + selectedIndex);
            PagerData pagerData = bgPagerDateList.get(value);
            pagerData.setSelected(true);
            curSelectIndex = value;
        }

        Button btnBg = findViewById(R.id.btn_use);
        TextView tvBgName = findViewById(R.id.tv_bg_name);
        SeekBar seekBarBg = findViewById(R.id.seek_bar_bg);
        seekBarBg.setOnTouchListener((v, event) -> true);
        // The seek bar mirrors the page index and ignores touches, as on the lyric page.
        seekBarBg.setMax(bgPagerDateList.size() - 3);
        defaultAdapter = new PagerAdapter(bgPagerDateList, this, true);
        defaultAdapter.setPagerOnClickListener((view, position) -> {
            Log.d(TAG, "选择了" + bgPagerDateList.get(position).getTitle());
            btnBg.callOnClick();
        });
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(0));
        compositePageTransformer.addTransformer(new ScalePageTransformer());
        compositePageTransformer.addTransformer(new TransparentPageTransformer());
        ViewPager2 viewPage2 = findViewById(R.id.v_pager2);
        viewPage2.setAdapter(defaultAdapter);

        viewPage2.setOffscreenPageLimit(3);
        viewPage2.setPageTransformer(compositePageTransformer);
        //获取RecyclerView
        RecyclerView recyclerView = (RecyclerView) viewPage2.getChildAt(0);
        //修复child item重用快速滑动时候出现的闪动
        recyclerView.setHasFixedSize(true);

        viewPage2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int index) {
                pageCurIndex = index;
                Log.d(TAG, "index2 ===== " + pageCurIndex);
                PagerData pagerData = bgPagerDateList.get(pageCurIndex);
                seekBarBg.setProgress(pagerData.getIndex());
                tvBgName.setText(pagerData.getTitle());
                if (pagerData.isSelected()) {
                    btnBg.setText(R.string.in_use);
                } else {
                    btnBg.setText(R.string.use);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    Log.i(TAG, "pageCurIndex ==== " + pageCurIndex);
                    Log.i(TAG, "list.size()-1 ==== " + (bgPagerDateList.size() - 1));
                    if (pageCurIndex == 0) {
                        // This is the same wrap-around jump as the lyric and voice pagers.
                        viewPage2.setCurrentItem(bgPagerDateList.size() - 2, false);
                    } else if (pageCurIndex == bgPagerDateList.size() - 1) {
                        viewPage2.setCurrentItem(1, false);
                    }

                }
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            pageCurIndex = selectedIndex == null ? 1 : selectedIndex + 1;
            viewPage2.setCurrentItem(pageCurIndex, true);
            Log.d(TAG, "2222index ===== " + pageCurIndex);
        }, 100);

        // The custom list is emptied and stays hidden until getImgList at the end of this method
        // answers with entries.
        mCustomThemeList.clear();
        RecyclerView recyclerViewBgCustom = findViewById(R.id.recycler_view_bg_custom);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerViewBgCustom.setLayoutManager(layoutManager);
        adapterThemeImg = new AdapterThemeImg(mCustomThemeList, this);
        //获取到当前的自定义列表背景
        Integer customBackground = mDevice.getCustomBackground();
        // The adapter highlights the custom image the mirror says is active, which can be null.
        adapterThemeImg.setCurSelectIndex(customBackground);
        adapterThemeImg.setOnItemClickListener(position -> onClickCustomThemeIndex(true, position, true));
        // Deleting needs the same network. The position is kept in tempCustomThemeIndex so
        // deleteImg can remove that entry once the device confirms.
        adapterThemeImg.setOnItemDeleteClickListener(position -> {
            if (!checkPhoneIp()) return false;
            CustomTheme customTheme = mCustomThemeList.get(position);
            tempCustomThemeIndex = position;
            devReqHelper.deleteImg(mDevicesIp, customTheme.getImgName());
            return true;
        });
        recyclerViewBgCustom.setAdapter(adapterThemeImg);
        adapterThemeImg.notifyDataSetChanged();
        findViewById(R.id.bg_add_img_id).setOnClickListener(v -> {
            if (!checkPhoneIp()) return;
            // The device is told over UDP to show its custom background before the picker opens.
            // Its result returns in onActivityResult with request code 2.
            UdpMessageTool.getInstance().sendMessage("bg:custom");
            //跳转
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            //设置获取图片的类型
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        });

        TextView uploadTip = findViewById(R.id.upload_tip);
        if (null != uploadTip) {
            // The tip is chosen by whether a network name is known. handlerDeviceIp later chooses
            // it by whether an IP is known.
            if (mLinkedName.length() == 0) {
                uploadTip.setText(getResources().getString(R.string.string_unlinked1));
            } else {
                uploadTip.setText("IP:" + mDevicesIp);
            }
        }
        customThemeBg = findViewById(R.id.layout_custom_bg);
        customThemeBg.setVisibility(View.GONE);
        btnBg.setOnClickListener((View view) -> {
            // Choosing a built-in background also clears the custom image highlight, so only one
            // background is marked as in use.
            if (pageCurIndex == curSelectIndex) {
                return;
            }
            PagerData itemData = bgPagerDateList.get(pageCurIndex);

            onClickPagerItem(bgPagerDateList, defaultAdapter, view);
            mDevice.setBackground(itemData.getIndex());
            Integer index = adapterThemeImg.getCurSelectIndex();
            if (index != null) {
                adapterThemeImg.setCurSelectIndex(null);
                adapterThemeImg.notifyItemChanged(index);
            }
        });

        devReqHelper.getDevImgList(mDevicesIp);

    }

    /**
     * needCheckPhone and needSend are true for user taps. A built-in background in use is unmarked
     * first. With needSend the highlight waits for the settingImg callback; without it, as after
     * an upload, it moves at once.
     */
    private boolean onClickCustomThemeIndex(boolean needCheckPhone, int position, boolean needSend) {
        // 点击选择列表
        if (needCheckPhone && !checkPhoneIp()) return false;
        Button btnBg = findViewById(R.id.btn_use);
        CustomTheme customTheme = mCustomThemeList.get(position);
        if (curSelectIndex != -1) {
            PagerData pagerData = defaultAdapter.getList().get(curSelectIndex);
            pagerData.setSelected(false);
            defaultAdapter.notifyItemChanged(curSelectIndex);
            curSelectIndex = -1;
            btnBg.setText(R.string.use);
        }

        mDevice.setCustomBackground(position);
        tempCustomThemeIndex = position;
        if (needSend) {
            devReqHelper.settingDeviceImg(mDevicesIp, customTheme.getImgName());
        } else {
            adapterThemeImg.selectIndexView(position);
        }
        return true;

    }

    private void onClickPagerItem(List<PagerData> list, PagerAdapter pagerAdapter, View view) {
        // Moves the in-use mark from curSelectIndex to the shown page, redraws both items and
        // writes the item's command to the device. Nothing happens if the shown page is already in
        // use.
        if (pageCurIndex == curSelectIndex) {
            return;
        }

        PagerData itemData = list.get(pageCurIndex);
        if (curSelectIndex > -1) {
            PagerData cancelItem = list.get(curSelectIndex);
            cancelItem.setSelected(false);
            pagerAdapter.notifyItemChanged(curSelectIndex);
        }
        Button btn = (Button) view;
        btn.setText(getText(R.string.in_use));
        itemData.setSelected(true);
        pagerAdapter.notifyItemChanged(pageCurIndex);
        curSelectIndex = pageCurIndex;
        writeData(itemData.getWriterString());
    }


    /**
     * Applies a selection reported by the device to the visible pager. It returns false when that
     * position is already in use, so callers can skip related updates.
     */
    private boolean onPageUseItem(int position) {
        if (curSelectIndex == position) {
            return false;
        }
        ViewPager2 viewPage2 = findViewById(R.id.v_pager2);
        PagerAdapter defaultAdapter1 = (PagerAdapter) viewPage2.getAdapter();
        List<PagerData> list = defaultAdapter1.getList();
        PagerData newItem = list.get(position);


        newItem.setSelected(true);

        Button btnBg = findViewById(R.id.btn_use);

        // If the reported item is on screen, the use button's handler runs. That handler, seeing
        // curSelectIndex differ, moves the mark and also writes the item's command back to the
        // device.
        if (pageCurIndex == position) {
            btnBg.callOnClick();
        } else {
            // For an item off screen, the mark is moved without sending anything. The button
            // resets to "use" because the shown page is no longer the one in use.
            if (curSelectIndex > -1) {
                PagerData cancelItem = list.get(curSelectIndex);
                cancelItem.setSelected(false);
                defaultAdapter1.notifyItemChanged(curSelectIndex);
                btnBg.setText(R.string.use);
            }
            defaultAdapter1.notifyItemChanged(position);
            curSelectIndex = position;
        }
        return true;
    }

    /*****************************部分字幕测试菜单********************************/
    private void showTestLyric() {
        FrameLayout sysUi = findViewById(R.id.system_ui);
        View sysView = getLayoutInflater().inflate(R.layout.lyric_test, null);
        mSysView = sysView;
        setCurrentPage("testLyric");
        sysUi.removeAllViews();
        sysUi.addView(sysView);
        mTitleName.setText(R.string.string_control5);
        mTitleIcon.setImageResource(R.drawable.arrow);
        int[] fontBtns = new int[]{
                R.id.btn_font_1, R.id.btn_font_2, R.id.btn_font_3, R.id.btn_font_4,
                R.id.btn_font_5, R.id.btn_font_6, R.id.btn_font_7, R.id.btn_font_8,
                R.id.btn_font_9, R.id.btn_font_10, R.id.btn_font_11, R.id.btn_font_12,
        };
        // Button i sends "font:" plus families[i], so btn_font_2 sends "font:11". Style button i
        // sends "teststyle:" plus styles[i], from 1 to 10.
        int[] families = new int[]{
                1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
        };
        for (int i = 0; i < fontBtns.length; i++) {
            int index = i;
            findViewById(fontBtns[i]).setOnClickListener((v) -> writeData("font:" + families[index]));
        }
        //字幕样式
        int[] styleBtns = new int[]{
                R.id.btn_style_1, R.id.btn_style_2, R.id.btn_style_3, R.id.btn_style_4,
                R.id.btn_style_5, R.id.btn_style_6, R.id.btn_style_7, R.id.btn_style_8,
                R.id.btn_style_9, R.id.btn_style_10
        };
        int[] styles = new int[]{
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10
        };
        for (int i = 0; i < styleBtns.length; i++) {
            int index = i;
            findViewById(styleBtns[i]).setOnClickListener((v) -> writeData("teststyle:" + styles[index]));
        }


    }

    /**
     * 保存连接数据
     *
     * @param nameSelcet
     * @param macSelcet
     */
    private void sava_data(String nameSelcet, String macSelcet) {
        // Persists the selection. bleName is always overwritten; bleAddress changes only for a
        // non-empty MAC, by appending it to mDevConnecteds. Repeated addresses are appended again
        // and collapse only when initView splits the list into a HashSet. initView starts
        // mDevConnecteds from the stored list, so earlier devices are kept.
        Log.d(TAG, "sava_data");
        mDeviceNameSelect = nameSelcet; //连接的设备名
        mDeviceMacSelect = macSelcet; //连接的设备Mac地址
        sp.put("bleName", nameSelcet);
        Log.v(TAG, "save_id ===" + macSelcet);
        if (!TextUtils.isEmpty(macSelcet)) {
            Log.v(TAG, "save_id ===" + macSelcet);
            // The first MAC is stored without a leading comma, so splitting on commas in initView
            // yields no empty entry.
            if (mDevConnecteds.length() <= 0) {
                mDevConnecteds.append(macSelcet);
            } else {
                mDevConnecteds.append(",").append(macSelcet);
            }
            sp.put("bleAddress", mDevConnecteds.toString());
        }
    }

    private WifiManager mWifiManager = null;
    /**
     * Latest Wi-Fi networks without empty SSIDs or duplicates, sorted by signal. It is shared by
     * the Wi-Fi page adapter and its click handler.
     */
    private List<ScanResult> mScanResults = new ArrayList<>();

    private void initWifiScan() {
        registerWifiScan();
    }

    private void registerWifiScan() {
        // The receiver lives on the Application context, so scan results keep arriving while pages
        // change. onDestroy removes it.
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the Application context; onDestroy unregisters it.
        getApplication().registerReceiver(wifiScanReceiver, intentFilter);
    }

    private void startWifiScan() {
        // When the system refuses a new scan, the last cached results are shown right away through
        // scanFailure.
        boolean success = mWifiManager.startScan();
        if (!success) {
            scanFailure();
        }
    }

    private void scanSuccess() {
        List<ScanResult> results = mWifiManager.getScanResults();
        mScanResults.clear();
        for (int i = 0; i < results.size(); i++) {
            ScanResult scanResult = results.get(i);
            Log.d("WIFI_SCAN", "scanSuccess [" + i + "][" + scanResult.level + " dBm][" + scanResult.channelWidth + "][" + scanResult.SSID +
                    "][" + scanResult.capabilities + "][" + scanResult.centerFreq0 + "][" + scanResult.centerFreq1 + "]");
            // Hidden networks report an empty SSID and cannot be chosen by name, so they are
            // skipped.
            if (scanResult.SSID.equals("")) {
                continue;
            }
            // Networks with the same SSID and security string, such as several access points of
            // one network, appear once, keeping the first one seen.
            if (containsSameWifi(mScanResults, scanResult)) { // 进行重复去除
                continue;
            }
            mScanResults.add(scanResult);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The list is sorted by descending level, so -50 dBm comes before -70 dBm. List.sort
            // exists only from API 24, and older versions keep the scan order.
            mScanResults.sort((o1, o2) -> {
                if (o1.level < o2.level) {
                    return 1;
                }
                if (o1.level == o2.level) {
                    return 0;
                }
                return -1;
            });
        }
        // The adapter exists only while the Wi-Fi page is shown. Results gathered elsewhere wait
        // in mScanResults.
        if (currentPage.equals("wifi")) {
            mWifiAdapter.notifyDataSetChanged();
        }
    }

    private void scanFailure() {
        // 新的扫描失败时，使用上一次的扫描结果
        List<ScanResult> results = mWifiManager.getScanResults();
        mScanResults.clear();
        for (int i = 0; i < results.size(); i++) {
            ScanResult scanResult = results.get(i);
            Log.d("WIFI_SCAN", "scanFailure [" + i + "][" + scanResult.level + " dBm][" + scanResult.SSID + "][" + scanResult.BSSID +
                    "][" + scanResult.capabilities + "]");
            if (scanResult.SSID.equals("")) {
                continue;
            }
            if (containsSameWifi(mScanResults, scanResult)) { // 进行重复去除
                continue;
            }
            mScanResults.add(scanResult);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mScanResults.sort((o1, o2) -> {
                if (o1.level < o2.level) {
                    return 1;
                }
                if (o1.level == o2.level) {
                    return 0;
                }
                return -1;
            });
        }
        if (currentPage.equals("wifi")) {
            mWifiAdapter.notifyDataSetChanged();
        }
    }

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // EXTRA_RESULTS_UPDATED is false when the system served old results, which are handled
            // as a failure and show the cached list.
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                scanSuccess();
            } else {
                // scan failure handling
                scanFailure();
            }
        }
    };

    private boolean containsSameWifi(List<ScanResult> mScanResults, ScanResult scanResult) {
        for (ScanResult result : mScanResults) {
            if (scanResult.SSID.equals(result.SSID) && scanResult.capabilities.equals(result.capabilities)) {
                return true;
            }
        }
        return false;
    }

    private void showWifiDialog(boolean isPlatform, String ssid) {
        // 创建自定义样式Dialog
        InputWifiPasswordDialog.Builder builder = new InputWifiPasswordDialog.Builder(this);
        // With isPlatform true the dialog gets the SSID of the tapped network, and false lets the
        // user enter one. The values are read back from static fields of InputWifiPasswordDialog.
        builder.setHasSSid(isPlatform);
        builder.setSSID(ssid);
        builder.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The command has the same format as the form on the Wi-Fi page: SSID, password
                // and selected MAC separated by newlines.
                writeData("wifi:" + InputWifiPasswordDialog.ssid + "\n" +
                        InputWifiPasswordDialog.password + "\n" + mDeviceMacSelect);
                Log.d(TAG, "已发送到设备端");
                showToast("已发送到设备,设备即将连接");
            }
        });
        builder.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Log.d(TAG, "已取消已发送到设备端");
            }
        });
        builder.create().show();
    }

    /*************************************绑定设备请求*****************************************************/
    private void bindingDeviceReq(String mac) {
        Log.e(TAG, "bindingDeviceReq" + "   mac ===" + mac);
        try {
            String url = Http.bindDevice;
            OKHttpUitls okHttpUitls = new OKHttpUitls(this);
            HashMap<String, String> map = new HashMap<>();

            okHttpUitls.setOnOKHttpGetListener(new OKHttpUitls.OKHttpGetListener() {
                @Override
                public void error(String error) {
                    Log.d(TAG, "发送请求失败 error == " + error);
                }

                @Override
                public void success(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String code = jsonObject.getString("code");
                        // A response whose code differs from HTTPCode.OK has its message logged,
                        // and otherwise nothing is done with the result.
                        if (!HTTPCode.OK.getCode().equals(code)) {
                            Log.d(TAG, "设备上报失败  msg ==" + jsonObject.getString("msg"));
                        }
                        Log.d(TAG, "设备上报失败  code ==" + code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "报错了");
                    }
                }
            });
            // The MAC is added to the bind URL without colons, so AA:BB:CC:DD:EE:FF becomes
            // AABBCCDDEEFF. It is posted with an empty form.
            url = url + mac.replace(":", "");
            okHttpUitls.pos(map, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            String addr = device.getAddress();
            // Only devices with a name and address that match the fixed set of advertised names
            // pass. The scan reports a device repeatedly, so known addresses are skipped early.
            if (!TextUtils.isEmpty(name) &&
                    !TextUtils.isEmpty(addr) && !mBleDevice.contains(addr) //查找Mac地址
                    && ("BP10-BLE".equals(name) || "WS100-BLE".equals(name) || (name != null && name.startsWith("SANSUI")))) {
                Log.d(TAG, "addr = " + addr + ",name = " + name);

                // A limited scan, started from saved devices, shows only the addresses in
                // mLimitDevMacs.
                if (isLimitScanDev && !mLimitDevMacs.contains(addr)) {
                    return;
                }
                // add returns false for an address already present, a second guard so each device
                // is listed once.
                if (!mBleDevice.add(addr)) {
                    return;
                }
                runOnUiThread(() -> {
                    // The first device found cancels the 15-second no-device timer, and the list
                    // panel replaces the searching view.
                    if (null != timer) {
                        timer.cancel();
                    }
                    if ("activity_scan".equals(currentPage)) {
                        rl_start_scan.setVisibility(View.GONE);
                        rl_no_device.setVisibility(View.GONE);
                        rl_scan_device.setVisibility(View.VISIBLE);
                        mDevicesListAdapter.notifyDataSetChanged();
                        TextView tvScan = mSysView.findViewById(R.id.devices_count);
                        if (null != tvScan) {
                            String scanTip = getResources().getString(R.string.string_find_devices) + " " + mBleDevice.size();
                            tvScan.setText(scanTip);
                        }
                    }

                });
            }

        }
    };

    private Timer timer;
    private RadarView mrv_radar;
    private RelativeLayout rl_scan_device;
    private RelativeLayout rl_start_scan;
    private RelativeLayout rl_no_device;
    /**
     * Found addresses in discovery order without duplicates. They are the rows of the device list
     * and are cleared when a scan page opens or is left.
     */
    private LinkedHashSet<String> mBleDevice = new LinkedHashSet<>();
    private DevicesListAdapter mDevicesListAdapter = null;
    private RecyclerView mDeviceListRecyclerView = null;
    /**
     * Set by showBtScan and read by the scan callback to decide whether mLimitDevMacs filters
     * results.
     */
    boolean isLimitScanDev = false;

    //控制单元列表Adapter
    private class DevicesListAdapter extends RecyclerView.Adapter<DevicesListHolder> {
        @NonNull
        @Override
        public DevicesListHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            View itemView = LayoutInflater.from(mActivity).inflate(R.layout.device_list, viewGroup, false);
            return new DevicesListHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull DevicesListHolder holder, int position) {

            // A set has no index access, so each bind copies it to an array; the row at position
            // shows that address in discovery order.
            String[] array = new String[mBleDevice.size()];
            mBleDevice.toArray(array);
            String item = array[position];
            Log.v(TAG, "array[position] = " + item);
            //赋值
            holder.mDevicesMac.setText(item);
            // Every row shows the same fixed device name from resources. Only the MAC differs, and
            // the mark appears on the selected device.
            holder.mDevicesName.setText(deviceName);
            holder.mMark.setVisibility(mDeviceMacSelect.equals(item) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mBleDevice != null ? mBleDevice.size() : 0;
        }
    }

    //WIFI列表Adapter
    private class WifiListAdapter extends RecyclerView.Adapter<WifiListHolder> {
        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public WifiListHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(mActivity).inflate(R.layout.wifi_list, viewGroup, false);
            WifiListHolder wifiListHolder = new WifiListHolder(itemView);
            // A listener set after a holder was created is not passed to it, so the listener is
            // set right after the adapter is made, before rows are laid out.
            if (listener != null) {
                wifiListHolder.setOnItemClickListener(listener);
            }
            return wifiListHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull WifiListHolder holder, int position) {
            holder.mWifiNameTv.setText(mScanResults.get(position).SSID);
            // Signal bars follow the level in dBm: above -60 gives three bars, above -80 two, and
            // otherwise one. For example -65 dBm gets two. Any capabilities string containing
            // "WPA" is labelled as encrypted.
            ScanResult scanResult = mScanResults.get(position);
            if (scanResult.capabilities.contains("WPA")) {
                holder.mWifiCabTv.setText("加密");
            } else {
                holder.mWifiCabTv.setText("");
            }
            //信号强度
            if (scanResult.level > -60) {
                holder.mWifiLevel.setImageResource(R.drawable.wifi_level_3);
            } else if (scanResult.level > -80) {
                holder.mWifiLevel.setImageResource(R.drawable.wifi_level_2);
            } else {
                holder.mWifiLevel.setImageResource(R.drawable.wifi_level_1);
            }
        }

        @Override
        public int getItemCount() {
            return mScanResults.size();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // WIFI列表单元
    private class WifiListHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener listener;
        private TextView mWifiNameTv; //WIFI名称
        private TextView mWifiCabTv; //是否加密
        private ImageView mWifiLevel; //信号强度

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public WifiListHolder(View view) {
            super(view);
            mWifiNameTv = view.findViewById(R.id.list_wifi_name);
            mWifiCabTv = view.findViewById(R.id.list_wifi_cab);
            mWifiLevel = view.findViewById(R.id.list_wifi_level);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // NO_POSITION means the row is being removed or rebound, so the tap is
                        // ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    // 设备控制单元列表
    private class DevicesListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Per-row click time for the 500 ms debounce. It is kept per holder, so taps on different
         * rows are timed separately.
         */
        long mItemClickLastTime = 0;

        //item
        private TextView mDevicesName; //列表名称
        private TextView mDevicesMac;//列表Mac
        private View mMark;//标记绑定过的设备

        public DevicesListHolder(View view) {
            super(view);
            // 初始化
            mDevicesName = view.findViewById(R.id.list_name);
            mDevicesMac = view.findViewById(R.id.list_mac);
            mMark = view.findViewById(R.id.v_mark);

            // 绑定点击事件
            view.findViewById(R.id.list_item).setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // 防止过快点击
            long curTime = System.currentTimeMillis();
            if ((curTime - mItemClickLastTime) <= 500) {
                mItemClickLastTime = curTime;
                return;
            }
            mItemClickLastTime = curTime;
            // 事件触发
            int id = v.getId();

            Log.v(TAG, "mDevicesName = " + mDevicesName.getText());
            Log.v(TAG, "mDevicesMac = " + mDevicesMac.getText());
            String deviceName = mDevicesName.getText().toString();
            String address = mDevicesMac.getText().toString();
            Log.v(TAG, "666666 connect mac = " + address);
            // Tapping the device already connected returns to the previous page instead of
            // reconnecting.
            if (address.equals(mDeviceMacSelect)
                    && mBluetoothLeService.isBleConnected()) {
                //如果连接相同,返回上一个页面
                backPressedPage();
                return;
            }

            // When BluetoothUtils reports no Bluetooth connection, the user is offered system
            // Bluetooth settings. Skipping still connects the chosen device, and choosing settings
            // does not.
            if (!BluetoothUtils.INSTANCE.isBluetoothConnect()) {
                //添加一个弹窗,告知需要连接蓝牙
                new DefaultDialog.Builder(mContext)
                        .setTitle("温馨提示")
                        .setMessage("连接蓝牙可以获得更好的体验，是否去连接?")
                        .setPositiveText("去连接").setNegativeText("跳过")
                        .setCancelOutside(false)
                        .setCancelable(true)
                        .setOnPositiveClickListener(v12 -> {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent);
                        }).setNegativeListener(v1 -> {
                    connectDevices(address, deviceName);
                })
                        .create()
                        .show();
            } else connectDevices(address, deviceName);

        }
    }

}
