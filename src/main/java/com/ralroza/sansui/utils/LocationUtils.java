/*
 * Location checks that must pass before BLE work. handlerLocationPermissionEnabled tests the
 * fine-location permission first, then the location switch, and stops at the first one missing.
 * Each false result has already started a prompt, either the system permission request or a
 * DefaultDialog. The caller tries again later, for example when onRequestPermissionsResult gets
 * REQUEST_CODE_LOCATION, or when the user comes back from settings.
 */
package com.ralroza.sansui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.ralroza.sansui.R;
import com.ralroza.sansui.ui.widget.DefaultDialog;

/**
 * 定位权限及定位开关: BLE scanning needs both.
 */
public class LocationUtils {

    /**
     * Differs from PermissionRequest.REQUEST_CODE_PERMISSION (100), so a result handler can tell
     * the two requests apart.
     */
    public static final int REQUEST_CODE_LOCATION = 101;

    /**
     * Fine and coarse are requested together, although only fine is checked.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * True when the location permission is held and location is switched on. Otherwise returns
     * false after asking for the permission (first through a dialog when the user has already
     * refused it once), or after showing a dialog that opens the location settings.
     */
    public static boolean handlerLocationPermissionEnabled(Activity activity) {
        // Below API 23 permissions come with the install, so only the location switch is tested
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the dialog's positive button then asks again.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showDialog(activity, R.string.location_pre, R.string.location_pre_hint,
                        () -> activity.requestPermissions(LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION));
            } else {
                activity.requestPermissions(LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
            }
            return false;
        }
        if (!isLocationEnabled(activity)) {
            showDialog(activity, R.string.location_function, R.string.location_function_hint,
                    () -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            return false;
        }
        return true;
    }

    /**
     * 定位开关是否打开
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From API 28 there is one system switch. Before that, either the GPS or the network
        // provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static void showDialog(Activity activity, int title, int message, Runnable onOpen) {
        // A finishing activity gets no prompt, but the caller still sees false.
        if (activity.isFinishing()) {
            return;
        }
        new DefaultDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveText(R.string.to_open)
                .setNegativeText(R.string.thinking_about_it)
                .setCancelOutside(false)
                .setOnPositiveClickListener(v -> onOpen.run())
                .create()
                .show();
    }
}
