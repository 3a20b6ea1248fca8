package com.ralroza.sansui.common

/**
 * 验证码类型: type is sent as messageType to the sms URL and as type to the code-check URL.
 */
enum class VerifyCodeType(val type: String) {
    /**
     * 注册
     */
    LOGON("register"),
    /**
     * 忘记密码
     */
    FORGOT("forgot");
}
