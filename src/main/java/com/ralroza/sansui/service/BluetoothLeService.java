package com.ralroza.sansui.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the one BLE link to the display. MainActivity calls it through LocalBinder
 * and hears every link event as a broadcast limited to this package; the actions must match
 * MainActivity.makeGattUpdateIntentFilter. GATT callbacks may come on binder threads, so the link
 * fields are volatile and every state change holds the service lock.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    private static final String ACTION_GATT_CONNECTED = "com.ralroza.lyricmusic.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.ralroza.lyricmusic.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_DISCOVERED = "com.ralroza.lyricmusic.ACTION_GATT_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.ralroza.lyricmusic.ACTION_DATA_AVAILABLE";
    private static final String ACTION_READ_RSSI = "com.ralroza.lyricmusic.READ_RSSI";
    private static final String ACTION_EXTRA_DATA = "com.ralroza.lyricmusic.EXTRA_DATA";

    // 设备的写入特征和通知特征，两个都有才算可用的设备
    private static final UUID UUID_WRITE = UUID.fromString("ba5c49d2-04a3-4071-a0b5-35853eb08307");
    private static final UUID UUID_NOTIFY = UUID.fromString("b95c49d2-04a3-4071-a0b5-35853eb08307");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current link, null when there is none. MainActivity calls readRemoteRssi,
     * setCharacteristicNotification and writeDescriptor on it directly.
     */
    public volatile BluetoothGatt mBluetoothGatt;
    private volatile int mBleState = BluetoothProfile.STATE_DISCONNECTED;
    // 服务已发现且有写入和通知特征
    private volatile boolean mWritable = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 最后一个界面解绑后释放连接
        synchronized (this) {
            closeGatt();
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to get BluetoothManager");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a connection; the outcome arrives as ACTION_GATT_CONNECTED (then discovery) or
     * ACTION_GATT_DISCONNECTED. Any earlier gatt is closed first so the new attempt gets a clean
     * client.
     */
    public synchronized boolean connect(final String address) {
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address) || !mBluetoothAdapter.isEnabled()) {
            Log.w(TAG, "connect: no adapter, address or Bluetooth is off");
            return false;
        }
        final BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "connect: bad address " + address);
            return false;
        }
        closeGatt();
        BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mBluetoothGatt = gatt;
        mBleState = BluetoothProfile.STATE_CONNECTING;
        Log.d(TAG, "connect " + address);
        return true;
    }

    /**
     * Ends the link. A connected link reports ACTION_GATT_DISCONNECTED from the callback, which
     * also closes the gatt. An attempt still connecting gets no callback, so it is closed and
     * reported here.
     */
    public void disconnect() {
        BluetoothGatt gatt;
        String name = null;
        synchronized (this) {
            gatt = mBluetoothGatt;
            if (gatt == null) {
                return;
            }
            if (mBleState != BluetoothProfile.STATE_CONNECTED) {
                name = deviceName(gatt);
                gatt.disconnect();
                closeGatt();
            }
        }
        if (name != null) {
            broadcastDisconnected(name);
        } else {
            gatt.disconnect();
        }
    }

    /**
     * Writes the value the caller has already set on the characteristic; nothing goes out
     * without a connected link.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || mBleState != BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "writeCharacteristic: not connected");
            return;
        }
        boolean result = gatt.writeCharacteristic(characteristic);
        Log.d(TAG, "writeCharacteristic " + characteristic.getUuid() + " = " + result);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt == null ? null : gatt.getServices();
    }

    public int getBleState() {
        return mBleState;
    }

    public boolean isBleConnected() {
        return mBleState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * True when nothing is connected or connecting.
     */
    public boolean isBleNotConnected() {
        return mBleState == BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * True when commands cannot go out now: no connected link, or its services lack the write and
     * notify characteristics or are not discovered yet.
     */
    public boolean isBleNotActionable() {
        return mBluetoothGatt == null || mBleState != BluetoothProfile.STATE_CONNECTED || !mWritable;
    }

    // 调用者需持有服务锁
    private void closeGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mBleState = BluetoothProfile.STATE_DISCONNECTED;
        mWritable = false;
        if (gatt != null) {
            gatt.close();
        }
    }

    private String deviceName(BluetoothGatt gatt) {
        BluetoothDevice device = gatt.getDevice();
        try {
            String name = device.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission for the device name");
        }
        return device.getAddress();
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastDisconnected(String name) {
        Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
        intent.putExtra("name", name);
        broadcast(intent);
    }

    private static boolean hasCharacteristic(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                return true;
            }
        }
        return false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            String lostName = null;
            synchronized (BluetoothLeService.this) {
                if (gatt != mBluetoothGatt) {
                    // 已被替换或关闭的旧连接
                    gatt.close();
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mBleState = BluetoothProfile.STATE_CONNECTED;
                    Intent intent = new Intent(ACTION_GATT_CONNECTED);
                    intent.putExtra("name", deviceName(gatt));
                    broadcast(intent);
                    if (!gatt.discoverServices()) {
                        Log.w(TAG, "discoverServices failed");
                    }
                } else {
                    // 断开或连接失败：关闭 gatt，才能重新连接
                    lostName = deviceName(gatt);
                    closeGatt();
                }
            }
            if (lostName != null) {
                broadcastDisconnected(lostName);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status=" + status);
            boolean usable;
            synchronized (BluetoothLeService.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                usable = status == BluetoothGatt.GATT_SUCCESS
                        && hasCharacteristic(gatt, UUID_WRITE) && hasCharacteristic(gatt, UUID_NOTIFY);
                mWritable = usable;
            }
            Intent intent = new Intent(ACTION_GATT_DISCOVERED);
            intent.putExtra("name", deviceName(gatt));
            intent.putExtra("isConnect", usable);
            intent.putExtra("isDisconnect", !usable);
            broadcast(intent);
        }

        // From API 33 the variants with a value argument call these by default, and the stack
        // still sets the value on the characteristic first.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_EXTRA_DATA);
            intent.putExtra("data", characteristic.getValue());
            broadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra("data", characteristic.getValue());
                broadcast(intent);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_READ_RSSI);
                intent.putExtra("rssi", rssi);
                broadcast(intent);
            }
        }
    };
}
