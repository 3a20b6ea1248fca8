package com.ralroza.sansui.app;

import android.app.Application;

import com.ralroza.sansui.UdpMessageTool;
import com.ralroza.sansui.utils.SharedPreferencesHelper;

/**
 * Application入口: keeps the one SharedPreferencesHelper of the app and starts the UDP thread once.
 */
public class App extends Application {

    private static SharedPreferencesHelper sp;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = new SharedPreferencesHelper(this);
        // UdpMessageTool sends its queued messages only from the thread Recv(true) starts.
        // getInstance() is null when port 65001 cannot be bound; the app then runs without UDP.
        UdpMessageTool udpMessageTool = UdpMessageTool.getInstance();
        if (udpMessageTool != null) {
            udpMessageTool.Recv(true);
        }
    }

    /**
     * 获取保存数据的工具类, created in onCreate.
     */
    public static SharedPreferencesHelper getSP() {
        return sp;
    }
}
