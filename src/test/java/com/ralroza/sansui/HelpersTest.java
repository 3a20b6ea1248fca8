/*
 * Exercises the app's helper classes against a local CloudServer and Robolectric's Wi-Fi,
 * Bluetooth and preference shadows. helpers and utilsErrors cover downloads, JSON POSTs, version
 * and file reads, MD5 signing and SharedPreferencesHelper. makeSureDialog checks which button runs
 * the listener. wifiAndBluetooth feeds state broadcasts through wifiState and switches the
 * adapter, and subnetRules checks address comparison and the local-network check.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.ralroza.sansui.utils.BluetoothUtils;
import com.ralroza.sansui.utils.IpUtils;
import com.ralroza.sansui.utils.SharedPreferencesHelper;
import com.ralroza.sansui.utils.SignatureUtil;
import com.ralroza.sansui.utils.Utils;
import com.ralroza.sansui.utils.WifiUtil;
import com.ralroza.sansui.view.MakeSureDialog;
import com.ralroza.stubs.CloudServer;
import com.ralroza.stubs.HostApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Helpers the app's callers use: Utils, Wi-Fi, Bluetooth, signatures, preferences, the confirm dialog, subnets. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Base URL of the local CloudServer; a file placed at dir()/X is served at CLOUD + X.
     */
    private static final String CLOUD = "http://127.0.0.1:" + CloudServer.PORT + "/";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Utils downloads text and POSTs JSON to the cloud, reads the app version and files; signs; stores. */
    @Test
    public void helpers() throws Exception {
        // Writes a two-line file into the server's directory so that it is served at the same
        // relative path.
        File f = new File(CloudServer.dir(), "file/helpers/notice.txt");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "第一行\n第二行");
        // The download comes back with its line break removed, and nothing is saved in the app's
        // files directory.
        assertEquals("第一行第二行", Utils.getUrlString(app, CLOUD + "file/helpers/notice.txt"));
        assertEquals(0, app.getFilesDir().list().length);
        // The report endpoint answers with a data object that echoes the mac with status "lock"; a
        // non-ASCII mac round-trips unchanged through UTF-8.
        JSONObject report = new JSONObject(Utils.PostUrlString(CLOUD + "device/report", "{\"mac\":\"AA\",\"msgType\":\"report\"}"));
        assertEquals("lock", report.getJSONObject("data").getString("status"));
        assertEquals("AA", report.getJSONObject("data").getString("mac"));
        report = new JSONObject(Utils.PostUrlString(CLOUD + "device/report", "{\"mac\":\"客厅屏\"}"));
        assertEquals("客厅屏", report.getJSONObject("data").getString("mac"));
        // The version name and code come from the app's package info.
        assertEquals("1.0.28", Utils.getAppVersionName(app));
        assertEquals(28, Utils.getAppVersionCode(app));
        assertEquals("第一行第二行", Utils.readFileContent(f.getPath()));

        // MD5 returns upper-case hex; "abc" gives the standard test digest.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SignatureUtil.MD5("abc"));
        // createSign is the lower-case MD5 of key, timestamp and token joined by '&', here
        // "key&5&token". checkSign accepts the upper-case form and rejects a different timestamp.
        String sign = SignatureUtil.createSign("key", "token", 5L);
        assertEquals(SignatureUtil.MD5("key&5&token").toLowerCase(), sign);
        assertTrue(SignatureUtil.checkSign("key", "token", 5L, sign.toUpperCase()));
        assertFalse(SignatureUtil.checkSign("key", "token", 6L, sign));

        // Each typed put reads back with the same type; a value of another class, such as a
        // StringBuilder, reads back as its string.
        SharedPreferencesHelper sp = new SharedPreferencesHelper(app);
        sp.put("n", 3);
        sp.put("b", true);
        sp.put("l", 9L);
        sp.put("o", new StringBuilder("sb"));
        assertEquals(3, sp.getSharedPreference("n", 0));
        assertEquals(true, sp.getSharedPreference("b", false));
        assertEquals(9L, sp.getSharedPreference("l", 0L));
        assertEquals("sb", sp.getSharedPreference("o", null));
        // A map stored under one key reads back equal as a whole.
        SharedPreferencesHelper.putHashMapData(app, "m", Map.of("k1", "v1", "k2", "v2"));
        assertEquals(Map.of("k1", "v1", "k2", "v2"), SharedPreferencesHelper.getHashMapData(app, "m"));
        sp.remove("n");
        assertFalse(sp.contain("n"));
        sp.clear();
        assertTrue(sp.getAll().isEmpty());
    }

    /** Error paths: a missing download is "", a non-200 POST and an unreachable server give null. */
    @Test
    public void utilsErrors() {
        // A missing file downloads as an empty string, not null. A 404 path and a closed port both
        // make PostUrlString return null, and an unreadable local file reads as empty.
        assertEquals("", Utils.getUrlString(app, CLOUD + "file/helpers/none.txt"));
        assertNull(Utils.PostUrlString(CLOUD + "nope", "{}"));
        assertNull(Utils.PostUrlString("http://127.0.0.1:1/", "{}"));
        assertEquals("", Utils.readFileContent("/nonexistent/file.txt"));
    }

    /** The confirm dialog shows string or resource texts; OK runs the listener while showing, cancel does not. */
    @Test
    public void makeSureDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> clicks = new ArrayList<>();
        // btn_b confirms: the listener runs while the dialog is still showing, and then the dialog
        // closes.
        MakeSureDialog dialog = new MakeSureDialog(activity, "删除图片", "确定删除吗？");
        dialog.setOnOKClickListener(() -> clicks.add(dialog.isShowing()));
        dialog.show();
        assertEquals("删除图片", dialog.tv_title.getText().toString());
        assertEquals("确定删除吗？", dialog.tv.getText().toString());
        dialog.btn_b.performClick();
        assertEquals(List.of(true), clicks);
        assertFalse(dialog.isShowing());

        // The resource-id constructor resolves both strings. btn_a only dismisses, so clicks stays
        // at one entry.
        MakeSureDialog res = new MakeSureDialog(activity, R.string.app_name, R.string.user_agreement);
        res.setOnOKClickListener(() -> clicks.add(true));
        res.show();
        assertEquals("智能屏助手", res.tv_title.getText().toString());
        assertEquals("用户协议", res.tv.getText().toString());
        res.btn_a.performClick();
        assertFalse(res.isShowing());
        assertEquals(1, clicks.size());
    }

    /** WifiUtil switches Wi-Fi and toasts each state while registered; BluetoothUtils reads the adapter. */
    @Test
    public void wifiAndBluetooth() {
        WifiUtil wifi = new WifiUtil(app);
        wifi.registerWifiReceiver();
        // cloaseWifi reports true even when Wi-Fi is already off.
        assertTrue(wifi.cloaseWifi());
        assertFalse(wifi.getWifiState());
        assertTrue(wifi.cloaseWifi());
        // Each state broadcast shows a toast while the receiver is registered.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals("Wifi已关闭", Phone.toast());
        // A broadcast with no state extra still toasts, with the text for Wi-Fi turning off.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        Phone.idle();
        assertEquals("Wifi正在关闭", Phone.toast());
        assertTrue(wifi.openWifi());
        assertTrue(wifi.getWifiState());
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("Wifi已打开", Phone.toast());
        // After unregistering, a state broadcast shows no toast, so the latest toast is still the
        // previous one.
        wifi.unregisterWifiReceiver();
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        assertEquals("Wifi已打开", Phone.toast());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices make isBluetoothPairDev true only while the adapter is enabled.
        // setBluetoothVolume returns false here, and no devices count as connected once the
        // adapter is off.
        assertTrue(BluetoothUtils.INSTANCE.checkBle(app));
        assertTrue(BluetoothUtils.INSTANCE.isEnabledBluetooth(app));
        assertFalse(BluetoothUtils.INSTANCE.isBluetoothPairDev());
        shadowOf(adapter).setBondedDevices(Set.of(HostApp.display.device()));
        assertTrue(BluetoothUtils.INSTANCE.isBluetoothPairDev());
        assertFalse(BluetoothUtils.INSTANCE.setBluetoothVolume(app, 100, 50));
        shadowOf(adapter).setEnabled(false);
        assertFalse(BluetoothUtils.INSTANCE.isEnabledBluetooth(app));
        assertFalse(BluetoothUtils.INSTANCE.isBluetoothPairDev());
        assertTrue(BluetoothUtils.INSTANCE.getBluetoothConnectDevices().isEmpty());
    }

    /** Same subnet means the first three parts match; short or non-numeric addresses and Wi-Fi off never match. */
    @Test
    public void subnetRules() {
        // areInSameSubnet compares the first three dot-separated parts; three-part or non-numeric
        // addresses never match.
        assertTrue(IpUtils.INSTANCE.areInSameSubnet("192.168.1.10", "192.168.1.200"));
        assertFalse(IpUtils.INSTANCE.areInSameSubnet("192.168.1.10", "192.168.2.10"));
        assertFalse(IpUtils.INSTANCE.areInSameSubnet("10.0.0.1", "11.0.0.1"));
        assertFalse(IpUtils.INSTANCE.areInSameSubnet("192.168.1", "192.168.1.1"));
        assertFalse(IpUtils.INSTANCE.areInSameSubnet("192.168.x.1", "192.168.1.1"));
        // isInSameLocalNetwork compares against the phone's Wi-Fi address, which here lies in
        // 127.0.0.x, and fails once Wi-Fi is off.
        assertTrue(IpUtils.INSTANCE.isInSameLocalNetwork(app, "127.0.0.2"));
        assertFalse(IpUtils.INSTANCE.isInSameLocalNetwork(app, "127.0.1.2"));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertFalse(IpUtils.INSTANCE.isInSameLocalNetwork(app, "127.0.0.2"));
    }

    /**
     * Sends a Wi-Fi state broadcast and drains the main looper so that the receiver runs before
     * the toast is read.
     */
    private void wifiState(int state) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        Phone.idle();
    }
}
