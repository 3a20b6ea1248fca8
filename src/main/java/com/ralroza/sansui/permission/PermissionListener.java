package com.ralroza.sansui.permission;

import java.util.List;

/**
 * 运行时权限申请结果
 */
public interface PermissionListener {
    /**
     * 所有权限都已授予
     */
    void onGranted();

    /**
     * 未授予的权限
     */
    void onDenied(List<String> deniedPermissionList);
}
