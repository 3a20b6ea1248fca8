package com.ralroza.sansui.utils;

/**
 * SharedPreferences的Name文件
 */
public class SharedPreferencesNameFile {

    /**电话*/
    public final static String phone = "phone";
    /**密码*/
    public final static String password = "password";
    /**是否签署了隐私条款*/
    public final static String isPrivacyClause = "isPrivacyClause";
    /** 蓝牙名*/
    public final static String bleName = "bleName";
    /** 蓝牙MAC*/
    public final static String bleAddress= "bleAddress";
    /**  token 字符串*/
    public final static String token = "token";
}
