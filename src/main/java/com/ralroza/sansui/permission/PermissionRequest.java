package com.ralroza.sansui.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionRequest {

    public static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Calls onGranted() when every permission is already held. Otherwise asks the system for the
     * missing ones and passes them to onDenied(): they are still missing at this point, and the
     * system's answer goes to the activity's onRequestPermissionsResult. Below API 23 permissions
     * are granted at install time, so onGranted() is called.
     */
    public void requestRuntimePermission(Activity activity, String[] permissions, PermissionListener listener) {
        List<String> deniedList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission);
                }
            }
        }
        if (deniedList.isEmpty()) {
            listener.onGranted();
            return;
        }
        activity.requestPermissions(deniedList.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        listener.onDenied(deniedList);
    }
}
