/*
 * Sets phone state through Robolectric shadows and Settings.Global, calls the static Api methods,
 * and checks four things: their return values, the broadcasts and activity starts they cause, the
 * settings they write, and the replies and printed text of the command calls. Command replies come
 * through callbacks that append JSON strings to one shared list. reply() waits for that list by
 * count, so each expected reply is addressed by its position in arrival order. Printed text is
 * sliced from a length taken before the calls, so output from earlier steps cannot satisfy a
 * check.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.ralroza.sdk.Api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/** com.ralroza.sdk.Api as a caller on the device uses it, against the root-command daemon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Callback target for the command methods; a CopyOnWriteArrayList lets callbacks append while
     * reply() checks the size and reads entries.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    /** Device facts, system bars, a settings screen (needs an activity) and daemon commands. */
    @Test
    public void api() throws Exception {
        ShadowSystemProperties.override("ro.product.version", "RK3568_V1.0.5");
        assertEquals("RK3568_V1.0.5", Api.getFirmwareVersion());
        assertEquals(Build.MODEL, Api.getAndroidModel());
        assertTrue(Api.getRunningMemory().matches("\\d+\\.\\dGB"));
        // ShadowStatFs counts 4096-byte blocks, so 8,310,170 blocks / 262,144 blocks per GiB ≈
        // 31.70, shown as 31.7GB. Free and available are both 5,373,952 blocks, exactly 20.5 GiB,
        // so either count gives 20.5GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8_310_170, 5_373_952, 5_373_952);
        assertEquals("31.7GB", Api.getInternalStorageMemory());
        assertEquals("20.5GB", Api.getFreeMemory());
        assertTrue(Api.getScreenSize(app)[0] > 0);

        Api.setStatusBarShow(app, false);
        Api.setNavgationBarShow(app, true);
        // Only com.systemui actions are kept, so other broadcasts the app sends stay out of the
        // list; the order follows the call order, hide then show.
        assertEquals(List.of("com.systemui.statusbar.hide", "com.systemui.navigationbar.show"),
                shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                        .filter(a -> a.startsWith("com.systemui")).collect(Collectors.toList()));
        // With the application context the settings screen is not opened and false comes back; an
        // activity context opens it.
        assertFalse(Api.luncherWiFiSettings(app));
        assertTrue(Api.luncherWiFiSettings(Robolectric.buildActivity(Activity.class).setup().get()));
        // The start made from the activity is read back from the application's shadow.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        assertTrue(Long.parseLong(Api.getClockTime()) > 0);
        assertTrue(Long.parseLong(Api.getLastRunTime()) < System.currentTimeMillis());
        // Six uppercase hex pairs joined by colons, the form of a MAC address.
        assertTrue(Api.getDeviceId().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        // Replies are counted from 1 across this test, so the three watchdog calls take positions
        // 1 to 3.
        Api.watchDogStart(30, replies::add);
        reply(1);
        Api.watchDogStatus(replies::add);
        assertEquals("start", reply(2).getString("status"));
        Api.watchDogStop(replies::add);
        assertEquals("success", reply(3).getString("result"));
        Api.getNetInfo(replies::add);
        // The test waits for six replies in all, so net info must bring at least three after the
        // watchdog replies, with the sixth carrying msgType net_device_info.
        assertEquals("net_device_info", reply(6).getString("msgType"));

        // Printed length before the commands; only text after it is searched.
        int from = Phone.printed().length();
        Api.installApk("/sdcard/a.apk", null);
        Api.takeScreenshot("/sdcard/s.png", null);
        Api.rebootMachine(0);
        Api.installApk("/sdcard/下载/歌词.apk", null);
        // Splitting on the marker gives one more piece than there are occurrences, so 5 pieces
        // means all four commands printed a DAEMON would line.
        Phone.await(() -> Phone.printed().substring(from).split("DAEMON would").length >= 5);
        String out = Phone.printed().substring(from);
        assertTrue(out.contains("install /sdcard/a.apk") && out.contains("screenshot to /sdcard/s.png") && out.contains("would reboot"));
        // The newline right after the path shows that the non-ASCII path came through whole, up to
        // the line end.
        assertTrue(out.contains("install /sdcard/下载/歌词.apk\n"));
    }

    /** ADB follows the developer-settings switch (USB mode with it); pointer location opens and closes. */
    @Test
    public void adbAndPointerSwitches() {
        Settings.Global.putInt(cr, "development_settings_enabled", 0);
        Settings.Global.putInt(cr, "adb_enabled", 1);
        // With developer settings off the status is false even though adb_enabled was 1, and the
        // call also writes adb_enabled back to 0.
        assertFalse(Api.adbDebugStatus(app));
        assertEquals(0, Settings.Global.getInt(cr, "adb_enabled", -1));

        int from = Phone.printed().length();
        // Opening turns on developer settings as well as adb and asks for USB otg mode; closing
        // clears both and asks for host mode.
        Api.adbDebugOpen(app);
        assertEquals(1, Settings.Global.getInt(cr, "development_settings_enabled", -1));
        assertEquals(1, Settings.Global.getInt(cr, "adb_enabled", -1));
        assertTrue(Api.adbDebugStatus(app));
        Phone.await(() -> Phone.printed().substring(from).contains("DAEMON would switch USB to otg mode"));
        Api.adbDebugClose(app);
        assertEquals(0, Settings.Global.getInt(cr, "development_settings_enabled", -1));
        assertEquals(0, Settings.Global.getInt(cr, "adb_enabled", -1));
        Phone.await(() -> Phone.printed().substring(from).contains("DAEMON would switch USB to host mode"));

        assertFalse(Api.pointLocationStatus(app));
        Api.pointLocationOpen(app);
        assertTrue(Api.pointLocationStatus(app));
        Api.pointLocationClose(app);
        assertFalse(Api.pointLocationStatus(app));
    }

    /** The report JSON carries every field and a sign that checks only with its own timestamp. */
    @Test
    public void signedReport() throws Exception {
        long ts = 1_700_000_000_000L;
        JSONObject r = new JSONObject(Api.getReportInfo("report", "AA:BB", "SN1", "fw", "hw", "zh/zh_CN/CN", "v", "m",
                "wifi", "12", "HDMI", "1920x1080", "32.0GB", "20.0GB", "30", ts));
        // Sixteen arguments plus the added sign make 17 keys.
        assertEquals(17, r.length());
        assertEquals("wifi", r.getString("networeType"));
        assertEquals(String.valueOf(ts), r.getString("timestamp"));
        String sign = r.getString("sign");
        assertTrue(sign.matches("[0-9a-f]{32}"));
        // The sign checks only against the timestamp it was made with; one millisecond later, or
        // an empty sign, fails.
        assertTrue(Api.signCheck(ts, sign));
        assertFalse(Api.signCheck(ts + 1, sign));
        assertFalse(Api.signCheck(ts, ""));
    }

    /**
     * Passes Phone.await the condition that count replies exist, then parses the count-th one;
     * count is 1-based.
     */
    private JSONObject reply(int count) throws Exception {
        Phone.await(() -> replies.size() >= count);
        return new JSONObject(replies.get(count - 1));
    }
}
