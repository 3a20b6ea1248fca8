/*
 * Maps server response codes, kept as strings, to named cases.
 */
package com.ralroza.sansui.common

enum class HTTPCode(val code:String) {
    /**
     * 令牌过期
     */
    EXPIRED("401"),
    /**
     * 成功
     */
    OK("200");

}
