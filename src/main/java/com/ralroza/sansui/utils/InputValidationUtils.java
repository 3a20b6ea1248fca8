package com.ralroza.sansui.utils;

import android.text.TextUtils;

/**
 * 输入校验
 */
public class InputValidationUtils {

    /**
     * 6到12位的字母或数字
     */
    private static final String CODE_OR_PWD = "^[A-Za-z0-9]{6,12}$";

    /**
     * True when at least one value is given and every value is 6 to 12 letters or digits.
     */
    public static boolean isCodeOrPwdValid(String... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (String value : values) {
            if (!ToolAll.judge(value, CODE_OR_PWD)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the phone (spaces removed) is a mainland mobile number and the code is not blank.
     */
    public static boolean isValidInput(String phone, String code) {
        if (phone == null || code == null) {
            return false;
        }
        return ToolAll.judge(phone.replace(" ", "").trim(), ToolAll.phone) && !TextUtils.isEmpty(code.trim());
    }
}
