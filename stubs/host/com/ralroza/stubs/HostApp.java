/*
 * Stand-in for the host's side of a run: the phone and the world around the app under Robolectric.
 * robolectric.properties names it as the application, so every test and the start pass through
 * here before the app's own App.onCreate: the stand-in servers come up, the code's fixed addresses
 * point at this machine, and the phone gets Bluetooth LE with the display nearby, location, a Wi-Fi
 * link on 127.0.0.1 and its runtime permissions, and binding to BluetoothLeService reaches that service.
 */
package com.ralroza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralroza.sansui.ConstData;
import com.ralroza.sansui.UdpMessageTool;
import com.ralroza.sansui.app.App;
import com.ralroza.sansui.service.BluetoothLeService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

public class HostApp extends App {
    /** The display next to the phone in the current test. */
    public static BleDisplay display;

    @Override
    public void onCreate() {
        CloudServer.start();
        DeviceImageServer.start();
        RootDaemon.start();
        ConstData.mServerAddress = "http://127.0.0.1:" + CloudServer.PORT + "/file/rk3568/config/update.txt";
        UdpMessageTool.mServerIp = DeviceImageServer.HOST;

        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        display = BleDisplay.install(this);
        shadowOf((LocationManager) getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        super.onCreate();
        // The system's part of bindService: the app's Bluetooth LE service runs in this process.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Intent bind = new Intent(this, BluetoothLeService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }
}
