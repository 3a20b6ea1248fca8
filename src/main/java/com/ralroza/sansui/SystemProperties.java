package com.ralroza.sansui;

/**
 * get always returns an empty string and set does nothing.
 */
public class SystemProperties {
    public static String get(String key) {
	return "";
    }

    public static void set(String key, String value) {
       
    }
}
