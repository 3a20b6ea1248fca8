package com.ralroza.sansui.http

/**
 * 账号服务器地址及常量, all built on baseUrl.
 */
object Http {
    const val baseUrl = "http://127.0.0.1:18090/"

    /** 登录 */
    const val loginUrl = baseUrl + "auth/login"
    /** 获取短信验证码 */
    const val smsUrl = baseUrl + "auth/sms"
    /** 校验验证码 */
    const val codeCheckUrl = baseUrl + "auth/code/check"
    /** 注册 */
    const val registryUrl = baseUrl + "auth/register"
    /** 忘记密码 */
    const val forgotUrl = baseUrl + "auth/forgot"
    /** 修改密码 */
    const val resetPwd = baseUrl + "user/password"
    /** 绑定设备, the MAC without colons is appended */
    const val bindDevice = baseUrl + "device/bind/"
    /** 检查更新 */
    const val updateUrl = baseUrl + "app/update.json"

    /** Authorization header scheme, followed by a space and the token */
    const val tokenHead = "Bearer"
    const val clientId = "sansui-app"
}
