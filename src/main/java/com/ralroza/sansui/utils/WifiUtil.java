/*
 * Wraps the system WifiManager, looked up from the given Context, to read and switch the Wi-Fi
 * radio and to watch its state. openWifi and cloaseWifi first ask getWifiState, so a request that
 * matches the current state returns true without calling setWifiEnabled. registerWifiReceiver and
 * unregisterWifiReceiver share the mReceive field. While the receiver is registered, each
 * state-change broadcast shows a short toast and writes a MyLog line.
 */
package com.ralroza.sansui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.widget.Toast;

public class WifiUtil {
    private static final String TAG = "Wifi";
    private Context _Context;
    private WifiManager _WifiManager;

    /**
     * Null means no receiver is held, so unregisterWifiReceiver then does nothing.
     */
    private WifiStateBroadcastReceive mReceive;

    public WifiUtil(Context context) {
        this._Context = context;
        this._WifiManager = (WifiManager) _Context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean getWifiState()   //判断WIFI开关状态
    {
        return _WifiManager.isWifiEnabled();
    }

    public boolean openWifi()       //打开WIFI
    {
        // Otherwise the result of setWifiEnabled only says whether the request was accepted; the
        // radio turns on later, and that change arrives as a WIFI_STATE_CHANGED broadcast.
        if (getWifiState()) {
            return true;
        } else {
            return _WifiManager.setWifiEnabled(true);
        }
    }

    public boolean cloaseWifi()     //关闭WIFI
    {
        // Mirror of openWifi: an already disabled radio counts as success.
        if (!getWifiState()) {
            return true;
        } else {
            return _WifiManager.setWifiEnabled(false);
        }
    }

    public void registerWifiReceiver() {
        // The same instance is reused so that unregisterWifiReceiver can remove it by reference.
        if (mReceive == null) {
            mReceive = new WifiStateBroadcastReceive();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        _Context.registerReceiver(mReceive, filter);
    }

    public void unregisterWifiReceiver() {
        if (mReceive != null) {
            _Context.unregisterReceiver(mReceive);
            // Cleared so that a second unregister call skips unregisterReceiver, which throws
            // IllegalArgumentException for a receiver that is not registered.
            mReceive = null;
        }
    }

    class WifiStateBroadcastReceive extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to DISABLING, so it is reported as "closing".
            // WIFI_STATE_UNKNOWN matches no case and shows nothing.
            int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
            switch (wifiStateExtra) {
                case WifiManager.WIFI_STATE_DISABLING:
                    Toast.makeText(context, "Wifi正在关闭", Toast.LENGTH_SHORT).show();
                    MyLog.i(TAG, "onReceive: Wifi正在关闭...");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Toast.makeText(context, "Wifi已关闭", Toast.LENGTH_SHORT).show();
                    MyLog.i(TAG, "onReceive: Wifi已关闭");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Toast.makeText(context, "Wifi正在打开", Toast.LENGTH_SHORT).show();
                    MyLog.i(TAG, "onReceive: Wifi正在打开...");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Toast.makeText(context, "Wifi已打开", Toast.LENGTH_SHORT).show();
                    MyLog.i(TAG, "onReceive: Wifi已打开");
                    break;
            }
        }
    }

}
