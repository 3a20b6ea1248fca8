package com.ralroza.sansui.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class ToolAll {

    /**
     * 大陆手机号: 11 digits, starting with 1 and then 3-9.
     */
    public static final String phone = "^1[3-9]\\d{9}$";

    /**
     * 判断文本是否完全匹配正则; null text never matches.
     */
    public static boolean judge(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        return Pattern.matches(pattern, text);
    }

    /**
     * 设置为密码输入框, at most maxLength characters.
     */
    public static void setEditTextPwd(EditText editText, int maxLength) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * 获取版本名称; "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        return Utils.getAppVersionName(context);
    }

    /**
     * 获取版本号; 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        return (int) Utils.getAppVersionCode(context);
    }

    /**
     * dp转px, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
