/*
 * Holds the update configuration file address as a public, reassignable static string.
 */
package com.ralroza.sansui;

public class ConstData {
    public static String mServerAddress = "http://203.0.113.34/file/rk3568/config/update.txt";
}
