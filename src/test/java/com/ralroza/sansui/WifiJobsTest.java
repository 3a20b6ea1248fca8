/*
 * Runs MainActivity's wifi screen from a phone already linked to the display (Phone.connected()).
 * Scan results are fed through the shadow WifiManager and its results broadcast. The tests then
 * check the list rows, dialogs, toasts and the commands HostApp.display received. A network sent
 * as wifi:SSID, password and MAC makes the display post n: and i: reports, which the main screen
 * then shows. Rows are read by first scrolling the RecyclerView to their position, because only
 * bound rows have a view holder.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.stubs.BleDisplay;
import com.ralroza.stubs.HostApp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    /** A scanned network, tap, password dialog, wifi: over BLE; the n: and i: reports shown. */
    @Test
    public void sendNetwork() {
        MainActivity main = Phone.connected();
        // Right after connecting, wifi_name holds 已连接 rather than a network name.
        assertEquals("已连接", Phone.text(main, R.id.wifi_name));
        Phone.tap(main, R.id.wifi_set);
        scan(net("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
        View row = row(main, 0);
        assertEquals("HomeNet", text(row, R.id.list_wifi_name));
        // The click opens the password dialog; idling lets it show before Phone.dialog() reads it.
        row.performClick();
        Phone.idle();
        Dialog d = Phone.dialog();
        assertEquals("HomeNet", text(d.getWindow().getDecorView(), R.id.wifi_ssid_tv));
        ((TextView) d.findViewById(R.id.wifi_password_et)).setText("secret123");
        d.findViewById(R.id.positive_button).performClick();
        Phone.idle();
        assertFalse(d.isShowing());
        assertEquals("已发送到设备,设备即将连接", Phone.toast());
        // The command carries SSID, password and the display's MAC on separate lines.
        assertTrue(HostApp.display.received().contains("wifi:HomeNet\nsecret123\n" + BleDisplay.MAC));
        // The display posts its n: report to the main looper, so the test awaits it rather than
        // checking at once.
        Phone.await(() -> HostApp.display.sent().contains("n:HomeNet"));
        main.onBackPressed();
        Phone.idle();
        // Back on the main screen, the name comes from the n: report.
        assertEquals("HomeNet", Phone.text(main, R.id.wifi_name));
        Phone.tap(main, R.id.contol_id2);
        assertEquals("IP:127.0.0.2", Phone.text(main, R.id.upload_tip));
    }

    /** List rules: a refused scan shows cached results; no blanks, one per SSID+caps, strongest first, 加密 for WPA, 3 levels. */
    @Test
    public void listRules() {
        MainActivity main = Phone.connected();
        // With the scan refused, the list is filled from the cached results set next.
        shadowOf(wifi()).setStartScanSucceeds(false);
        shadowOf(wifi()).setScanResults(Arrays.asList(net("Old", "[ESS]", -70)));
        Phone.tap(main, R.id.wifi_set);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Old", text(row(main, 0), R.id.list_wifi_name));

        // Seven results become five rows. The blank SSID is dropped, and the two WPA2 Home entries
        // (-40, -45) become one row. The open Home stays separate because its caps differ, and all
        // share one BSSID, so rows are not merged by BSSID. Sorted strongest first: Home, Lab -59,
        // Cafe -60, Home -80, Old -90.
        scan(net("", "[ESS]", -30), net("Home", "[WPA2-PSK-CCMP][ESS]", -40), net("Old", "[WEP][ESS]", -90),
                net("Home", "[WPA2-PSK-CCMP][ESS]", -45), net("Home", "[ESS]", -80), net("Cafe", "[ESS]", -60),
                net("Lab", "[WPA-PSK-TKIP]", -59));
        String[] names = {"Home", "Lab", "Cafe", "Home", "Old"};
        // WPA2 and WPA capabilities mark a row 加密; the WEP and open rows show nothing.
        String[] caps = {"加密", "加密", "", "", ""};
        // -59 is still level 3 while -60 is level 2, and -80 and -90 are level 1.
        int[] levels = {R.drawable.wifi_level_3, R.drawable.wifi_level_3, R.drawable.wifi_level_2,
                R.drawable.wifi_level_1, R.drawable.wifi_level_1};
        assertEquals(names.length, list(main).getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            View row = row(main, i);
            assertEquals(names[i], text(row, R.id.list_wifi_name));
            // The SSID is the failure message, so a failure names the row that differs.
            assertEquals(names[i], caps[i], text(row, R.id.list_wifi_cab));
            ImageView level = row.findViewById(R.id.list_wifi_level);
            // getCreatedFromResId gives the drawable resource the row's icon was loaded from.
            assertEquals(names[i], levels[i], shadowOf(level.getDrawable()).getCreatedFromResId());
        }
    }

    /** The top-right button for a typed SSID (empty refused); the inline form's SSID and password checks. */
    @Test
    public void typedNetwork() {
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.wifi_set);
        // The top-right button opens the dialog with an editable SSID field instead of the
        // scanned-network label.
        Phone.tap(main, R.id.btn_wifi_more);
        Dialog d = Phone.dialog();
        assertTrue(d.findViewById(R.id.wifi_ssid_et).isShown());
        ((TextView) d.findViewById(R.id.wifi_password_et)).setText("guest1234");
        // A password alone is refused with a toast, and the dialog stays open.
        d.findViewById(R.id.positive_button).performClick();
        assertEquals("请输入WIFI名称", Phone.toast());
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.wifi_ssid_et)).setText("Guest");
        d.findViewById(R.id.positive_button).performClick();
        Phone.idle();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("wifi:Guest\nguest1234\n" + BleDisplay.MAC), wifiSent());

        // Each case is refused with its own tip: no SSID, no password, and a 7-character password
        // one short of the 8 minimum.
        String[][] cases = {{"", "", "请输入WIFI名称"}, {"Lab", "", "请输入WIFI密码"}, {"Lab", "1234567", "WIFI密码不能少于8位"}};
        for (String[] c : cases) {
            Phone.type(main, R.id.wifi_ssid, c[0]);
            Phone.type(main, R.id.wifi_pwd, c[1]);
            Phone.tap(main, R.id.wifi_link);
            assertEquals(c[2], Phone.text(main, R.id.wifi_link_tip));
        }
        // None of the refused cases sent anything; only the dialog's command is there.
        assertEquals(1, wifiSent().size());
        // Lab is still in the SSID field from the last case; exactly 8 characters is accepted.
        Phone.type(main, R.id.wifi_pwd, "12345678");
        Phone.tap(main, R.id.wifi_link);
        assertEquals("已发送，请等待设备连接网络", Phone.text(main, R.id.wifi_link_tip));
        assertEquals("wifi:Lab\n12345678\n" + BleDisplay.MAC, wifiSent().get(1));
    }

    /**
     * The application's WifiManager, the instance whose shadow holds the scan settings.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Every result has the same BSSID and 2412 MHz frequency, so only SSID, caps and level tell
     * them apart.
     */
    private static ScanResult net(String ssid, String caps, int level) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", caps, level, 2412);
    }

    /** The phone's scan finishes with these results. */
    private static void scan(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
        // EXTRA_RESULTS_UPDATED true marks the scan as finished with new results; idling then runs
        // the receiver and the list update.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Phone.idle();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.wifi_list);
    }

    private static View row(MainActivity main, int position) {
        // Scrolling first binds the row; without it, findViewHolderForAdapterPosition returns null
        // for an unbound position and itemView throws.
        list(main).scrollToPosition(position);
        Phone.idleFor(100);
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> wifiSent() {
        // Only the wifi: commands, in the order the display received them.
        return HostApp.display.received().stream().filter(c -> c.startsWith("wifi:")).collect(Collectors.toList());
    }
}
