/*
 * Holds app-wide settings in a companion object: a debug flag, a reconnect interval, and a mutable
 * counter that gates automatic update checks.
 */
package com.ralroza.sansui.common

class Cons {
    companion object {
        /**
         * 调试标志
         */
        val IS_DEBUG = false

        /**
         * 自动检查更新的计数，等于0才会检查更新
         */
        var AUTO_CHECK_UPDATE_COUNT = 0

        /**
         * 蓝牙重连的时间间隔
         */
        val BLE_CONNECT_INTERVAL = 2500

        /**
         * 是否需要更新
         */
        fun isCheckUpdate():Boolean{
            // Any non-zero count skips the check: 0 gives true, 1 gives false.
            if (AUTO_CHECK_UPDATE_COUNT == 0) {
                return true
            }
            return false
        }
    }
}
