package com.ralroza.sansui.data

/**
 * The user-info reply; code 200 means success.
 */
class UserInfo {
    var code: Int = 0
}
