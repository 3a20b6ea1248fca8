package com.ralroza.sansui;

/**
 * Passes get and set through to android.os.SystemProperties.
 */
public class SystemProperties {
    public static String get(String key) {
	return android.os.SystemProperties.get(key);
    }

    public static void set(String key, String value) {
       android.os.SystemProperties.set(key, value);
    }
}
