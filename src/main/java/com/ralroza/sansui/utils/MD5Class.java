package com.ralroza.sansui.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5
 */
public class MD5Class {

    /**
     * The MD5 of the file at path as 32 lowercase hex digits; "" when the file cannot be read.
     */
    public static String conVertFileToMD5(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return SignatureUtil.byteToHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            MyLog.e("MD5Class", "conVertFileToMD5 " + path + ": " + e);
            return "";
        }
    }
}
