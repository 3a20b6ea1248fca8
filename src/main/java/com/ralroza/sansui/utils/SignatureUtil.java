/*
 * Builds and checks MD5 signatures over an access key, a timestamp and a token, and turns digests
 * into hex text.
 */
package com.ralroza.sansui.utils;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 *
 *      使用MD5签名算法
 */
public class SignatureUtil {

    private static final String AESTYPE = "AES/ECB/PKCS5Padding";

    public static String createSign(String accessKey, String accessToken, Long timestamp) {
        // The field order is key, timestamp, token: ("k", 5, "t") hashes k&5&t, and a null
        // timestamp becomes the text null.
        String param = accessKey + "&" + timestamp + "&" + accessToken;
        return MD5(param).toLowerCase();
    }

    public static boolean checkSign(String accessKey, String accessToken, Long timestamp, String sign) {
        // The comparison ignores case, matching the lower-case output of createSign.
        return sign.equalsIgnoreCase(createSign(accessKey, accessToken, timestamp));
    }

    public static String MD5(String s) {
        String digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            byte[] bytes = messageDigest.digest(s.getBytes(StandardCharsets.UTF_8));
            // Gives 32 upper-case hex characters for the 16-byte digest; on any exception the
            // method returns null.
            digest = byteToHex(bytes).toUpperCase();
        } catch (Exception ignore) {
        }
        return digest;
    }
    //二进制转十六进制
    public static String byteToHex(byte[] bytes){
        String str = "";
        StringBuilder hs = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending: -1 gives ff, and 10
            // gives a, which is padded to 0a.
            str = (Integer.toHexString(aByte & 0XFF));
            if (str.length() == 1){
                hs.append("0").append(str);
            } else {
                hs.append(str);
            }
        }
        return hs.toString();
    }

    private static Key generateKey(String aesKey) throws Exception {
        try {
            // The first 16 characters, encoded in the platform default charset, become the AES key
            // bytes; a shorter string throws.
            return new SecretKeySpec(aesKey.substring(0, 16).getBytes(), "AES");
        } catch (Exception e) {
            throw e;
        }
    }




}
