/*
 * Reports the device's Bluetooth state and sets media volume while Bluetooth is connected. Each
 * query first gets the default adapter and answers false, or an empty list, when there is none or
 * it is switched off. The connection checks call hidden adapter and device methods through
 * reflection; any exception there is printed and treated as not connected. setBluetoothVolume
 * calls isBluetoothConnect first, so it changes the volume only when the adapter reports a
 * connected state.
 */
package com.ralroza.sansui.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.util.Log
import java.lang.reflect.Method

object BluetoothUtils {
    val TAG = "BluetoothUtils"
    /**
     * 是否有已配对的设备
     */
    fun isBluetoothPairDev(): Boolean {
        val blueAdapter  = BluetoothAdapter.getDefaultAdapter()
        if (blueAdapter == null) return false

        if (!blueAdapter.isEnabled()) {
            return false
        }

        val bondedDevices: MutableSet<BluetoothDevice?>? = blueAdapter.getBondedDevices()
        var isExistPairDev = true
        // True only when at least one bonded device is returned; a null set counts the same as an
        // empty one.
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            isExistPairDev = false
        }
        return isExistPairDev
    }

    fun isBluetoothConnect() : Boolean {
        Log.d(TAG, "isBluetoothConnect")
        val blueAdapter  = BluetoothAdapter.getDefaultAdapter()
        if (blueAdapter == null) return false

        if (!blueAdapter.isEnabled()) {
            return false
        }

        // getConnectionState is looked up by name at run time, so a missing method or denied
        // access throws and ends in the catch below with false.
        try{
            //检查 ACL 连接
            val method = BluetoothAdapter::class.java.getDeclaredMethod("getConnectionState")
            method.isAccessible = true;
            val state: Any? = method.invoke(blueAdapter)
            Log.d(TAG, (state == BluetoothAdapter.STATE_CONNECTED).toString())
            // The boxed result is compared with STATE_CONNECTED by equality, so any other state,
            // or a null result, gives false.
            return (state == BluetoothAdapter.STATE_CONNECTED)
        }catch ( e:Exception){
            e.printStackTrace()
            return false;
        }
    }

    /**
     * Returns only bonded devices that report a live connection, and returns them only while the
     * adapter itself is in the connected state.
     */
    fun getBluetoothConnectDevices() : ArrayList<BluetoothDevice?> {
        Log.d(TAG, "isBluetoothConnect")
        val resultList : ArrayList<BluetoothDevice?> = ArrayList()

        val blueAdapter  = BluetoothAdapter.getDefaultAdapter()
        if (blueAdapter == null) return resultList

        if (!blueAdapter.isEnabled()) {
            return resultList
        }

        try{
            //检查 ACL 连接
            val method = BluetoothAdapter::class.java.getDeclaredMethod("getConnectionState")
            method.isAccessible = true;
            val state: Any? = method.invoke(blueAdapter)
            if((state == BluetoothAdapter.STATE_CONNECTED)){
                val devices  = blueAdapter.bondedDevices
                Log.i(TAG, "devices:" + devices.size)
                for (device in devices) {
                    // isConnected is also looked up by reflection for each device; an exception on
                    // any device stops the loop, and the list keeps the devices added before it.
                    val isConnectedMethod: Method = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
                    method.isAccessible = true;

                    val connected =  isConnectedMethod.invoke(device)
                    if(connected as Boolean){
                        Log.i(TAG, "connected:" + device.name)
                        resultList.add(device)
                    }
                }
            }
        }catch ( e:Exception){
            e.printStackTrace()
        }
        return resultList
    }

    /**
     * True only when an adapter exists and the package manager reports Bluetooth LE support;
     * whether the adapter is switched on is not checked.
     */
    fun checkBle(context : Context):Boolean {
        val bluetoothAdapter: BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()
        if(bluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            return false
        } else{
            return true
        }
    }

    fun isEnabledBluetooth(context : Context): Boolean {
        val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.getAdapter()
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    /**
     * Maps vol on a 0..volMax scale onto the music stream's range and sets it with no flags;
     * returns false when no connection is reported, true otherwise.
     */
    fun setBluetoothVolume(context: Context, volMax:Int, vol : Int): Boolean{
        if( isBluetoothConnect()){
            val audioManager  = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            Log.i(TAG, "maxVolume ==== " + maxVolume)
            // Adding 0.5 before truncating rounds to nearest: volMax 100, stream max 15, vol 50
            // gives 50 / (100 / 15) = 7.5, plus 0.5 gives 8.
            val convertVolume = (vol / (volMax / (maxVolume / 1.0f)) + 0.5f).toInt()
            if(convertVolume == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)){
                return true
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, convertVolume, 0)
            return true
        }
        return false
    }
}
