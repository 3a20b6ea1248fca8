/*
 * Decides whether a target IPv4 address is in the same /24 subnet as this device's Wi-Fi address.
 * isInSameLocalNetwork reads the Wi-Fi address, formats it as dotted text and passes both strings
 * to areInSameSubnet, which compares their first three octets.
 */
package com.ralroza.sansui.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

object IpUtils {
    val TAG = "IpUtils"
    fun isInSameLocalNetwork(context: Context, targetIp: String): Boolean {
        try {
            val localIp = getDeviceIpAddress(context)
            return areInSameSubnet(localIp, targetIp)
        } catch (_: NumberFormatException) {
            return false
        }
    }

    fun areInSameSubnet(ipAddress1: String, ipAddress2: String): Boolean {
        try {
            Log.i(TAG, "ipAddress1 ====== " + ipAddress1 + "      ipAddress2 ===== " + ipAddress2)
            val ip1 =
                ipAddress1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val ip2 =
                ipAddress2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ip1.size < 4 || ip2.size < 4) {
                return false
            }
            for (i in 0..2) {
                /**
                 * 只比较前三段ip地址，即按掩码255.255.255.0判断是否在同一子网
                 * */
                val ipPart1 = ip1[i].toInt()
                val ipPart2 = ip2[i].toInt()
                Log.i(TAG, "ipPart1 ====== " + ipPart1 + "      ipPart2 ===== " + ipPart2)
                if (ipPart1 != ipPart2) {
                    return false
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The lowest byte becomes the first octet, so 0x0101A8C0 becomes 192.168.1.1.
     */
    private fun intToIp(ipAddress: Int): String {
        return (ipAddress and 0xFF).toString() + "." +
                (ipAddress shr 8 and 0xFF) + "." +
                (ipAddress shr 16 and 0xFF) + "." +
                (ipAddress shr 24 and 0xFF)
    }

    private fun getDeviceIpAddress(context: Context): String {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            val ipAddress = wifiManager.getConnectionInfo().getIpAddress()
            return intToIp(ipAddress)
        }
        return "Wi-Fi is not enabled"
    }
}
