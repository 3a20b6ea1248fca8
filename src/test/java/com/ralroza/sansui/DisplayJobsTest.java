/*
 * Robolectric tests drive MainActivity against HostApp.display and CloudServer. They cover
 * scanning and listing displays, connecting with the setup commands and account binding, remote
 * buttons and sliders, lyric font and colour, white noise, the control page's clock and reconnect,
 * and the hidden font test page. Static helpers are shared: advertise delivers one scan result to
 * every registered LE scan callback, macsListed reads the MAC text of the list rows laid out now,
 * and count tallies the command strings the display received. Most tests start from
 * Phone.connected(), tap views, then compare HostApp.display's received commands and state
 * getters.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.sansui.app.App;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.view.WSRadioButton;
import com.ralroza.stubs.BleDisplay;
import com.ralroza.stubs.CloudServer;
import com.ralroza.stubs.HostApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The phone finds, connects to and drives the display. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * MAC without colons; this is the key that CloudServer.bindings uses.
     */
    private static final String MAC_HEX = BleDisplay.MAC.replace(":", "");

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Another device near the phone sends one advertisement to the running scans. */
    static void advertise(String mac, String name) {
        // getRemoteDevice returns a device for the given MAC, whose name the scan filter checks.
        BluetoothDevice other = adapter().getRemoteDevice(mac);
        shadowOf(other).setName(name);
        // Every LE scan callback registered at this moment gets the same result, RSSI -60 with an
        // all-zero 62-byte record.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter()).getLeScanCallbacks()) {
            scan.onLeScan(other, -60, new byte[62]);
        }
        // Scan results post UI work, which runs only when the looper is idled.
        Phone.idle();
    }

    static List<String> macsListed(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Counts only child views laid out now; rows recycled off-screen would be missed.
        return IntStream.range(0, list.getChildCount())
                .mapToObj(i -> ((TextView) list.getChildAt(i).findViewById(R.id.list_mac)).getText().toString())
                .collect(Collectors.toList());
    }

    static long count(String cmd) {
        // Exact-match count, so "hostinfo" is not matched by longer commands.
        return HostApp.display.received().stream().filter(cmd::equals).count();
    }

    static int resId(ImageView view) {
        // The resource id the view's current drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String clock(Calendar c) {
        String[] weeks = {"Sun.", "Mon.", "Tues.", "Wed.", "Thur.", "Fri.", "Sat."};
        String[] months = {"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.", "Sept.", "Oct.", "Nov.", "Dec."};
        // DAY_OF_WEEK runs from 1 for Sunday, hence minus 1; MONTH starts at 0. Weekday 2 and
        // month 0 give "Mon." and "Jan.", and hour and minute are zero-padded to HH:mm.
        return weeks[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.DAY_OF_MONTH)
                + ", " + c.get(Calendar.YEAR) + " " + String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Saved addresses limit the scan at start; a full scan lists every matching name with the count. */
    @Test
    public void findDevices() {
        // A saved address makes the start-up scan list only that display.
        App.getSP().put("bleAddress", BleDisplay.MAC);
        MainActivity main = Phone.signedInStart();
        Phone.idleFor(100);
        assertEquals("我的设备", Phone.text(main, R.id.title_name));
        // The scan start view shows while the start-up scan runs.
        assertTrue(main.findViewById(R.id.rl_start_scan).isShown());
        advertise("A4:C1:38:5E:20:02", "SANSUI-S2");
        assertEquals(1, HostApp.display.advertise());
        Phone.idle();
        // The other device's advertisement is ignored; only the saved display is listed.
        assertEquals(List.of(BleDisplay.MAC), macsListed(main));
        assertEquals("发现设备： 1", Phone.text(main, R.id.devices_count));

        // The title icon, then bt_scan, start a full scan with no address limit.
        main.findViewById(R.id.title_icon).performClick();
        Phone.tap(main, R.id.bt_scan);
        // Advances six seconds of main-looper time so the new scan's setup has run before
        // advertising.
        Phone.idleFor(6000);
        assertEquals("添加设备", Phone.text(main, R.id.title_name));
        HostApp.display.advertise();
        advertise("A4:C1:38:5E:20:03", "WS100-BLE");
        advertise("A4:C1:38:5E:20:04", "BP10-BLE");
        advertise("A4:C1:38:5E:20:05", "Mi Band");
        // A second advertisement from an already listed device adds no row.
        advertise("A4:C1:38:5E:20:03", "WS100-BLE");
        // The two names ending in "-BLE" are listed and "Mi Band" is not; order follows arrival.
        assertEquals(List.of(BleDisplay.MAC, "A4:C1:38:5E:20:03", "A4:C1:38:5E:20:04"), macsListed(main));
        assertEquals("发现设备： 3", Phone.text(main, R.id.devices_count));
    }

    /** Tap, skip, connect: control page, selection saved, setup commands framed and sent, device bound to the account. */
    @Test
    public void connect() throws Exception {
        // The cloud keeps the first account that bound the display; this test starts with it unbound.
        Field bound = CloudServer.class.getDeclaredField("bindings");
        // The bindings field is private and static, so reflection reads it with a null instance.
        bound.setAccessible(true);
        ((Map<?, ?>) bound.get(null)).remove(MAC_HEX);
        // Lower bound for the clock the display receives in the initial command.
        long before = System.currentTimeMillis();
        MainActivity main = Phone.connected();
        assertEquals("智能显示屏", Phone.text(main, R.id.title_name));
        assertEquals("已连接", Phone.text(main, R.id.bt_connect_ble));
        // The connection saves the display's name and address for the next start.
        assertEquals("智能显示屏", App.getSP().getSharedPreference("bleName", ""));
        assertEquals(BleDisplay.MAC, App.getSP().getSharedPreference("bleAddress", ""));
        List<String> got = HostApp.display.received();
        // Every frame the phone sent decoded without rejection.
        assertEquals(0, HostApp.display.rejectedFrames());
        assertEquals(3, got.size());
        assertEquals("hostinfo", got.get(0));
        // The initial command carries a 13-digit millisecond timestamp and then 10.
        assertTrue(got.get(1), got.get(1).matches("initial:\\d{13}:10"));
        assertEquals("effect_mode", got.get(2));
        // The display's clock was set from the phone's time during the connection.
        assertTrue(HostApp.display.getClockMillis() >= before);
        Object phone = App.getSP().getSharedPreference("phone", "");
        // Binding goes through the cloud asynchronously, so the test waits for the saved phone to
        // appear under the display's key.
        Phone.await(() -> phone.equals(CloudServer.bindings().get(MAC_HEX)));
    }

    /** Remote buttons, debounced sound effects, volume/brightness, standby clock over BLE and UDP, p: reports. */
    @Test
    public void remote() throws Exception {
        MainActivity main = Phone.connected();
        // Opens the remote page.
        Phone.tap(main, R.id.contol_id1);
        ImageView play = main.findViewById(R.id.remote_id2);
        Phone.tap(main, R.id.remote_id1);
        // Previous and next both set the paused icon, and play/pause sets the played icon.
        assertEquals(R.drawable.paused, resId(play));
        Phone.tap(main, R.id.remote_id2);
        assertEquals(R.drawable.playd, resId(play));
        Phone.tap(main, R.id.remote_id3);
        assertEquals(R.drawable.paused, resId(play));
        Phone.tap(main, R.id.remote_id4);
        List<String> got = HostApp.display.received();
        // The last four commands, in tap order.
        assertEquals(List.of("previous", "pause/play", "next", "stop"), got.subList(got.size() - 4, got.size()));

        Phone.tap(main, R.id.remote_id22);
        // Taps 300 ms apart, then two taps together; only the last tap's command should be sent.
        Phone.idleFor(300);
        Phone.tap(main, R.id.remote_id33);
        Phone.tap(main, R.id.remote_id44);
        // 499 ms after the last tap nothing is sent yet; one more millisecond fires it, so the
        // debounce is 500 ms.
        Phone.idleFor(499);
        assertFalse(HostApp.display.received().stream().anyMatch(c -> c.matches("effect\\d")));
        Phone.idleFor(1);
        WSRadioButton effect = main.findViewById(R.id.remote_id44);
        Drawable mark = effect.getCompoundDrawables()[1];
        // The top drawable's width is 16 dp converted with the screen density.
        int size = Math.round(16 * main.getResources().getDisplayMetrics().density);
        assertEquals(size, mark.getBounds().width());
        // Moving the mark to the right slot must leave only that slot set.
        effect.setCompoundDrawablesWithIntrinsicBounds(null, null, mark, null);
        assertEquals(Arrays.asList(null, null, mark, null), Arrays.asList(effect.getCompoundDrawables()));
        assertEquals(List.of("effect4"), HostApp.display.received().stream().filter(c -> c.matches("effect\\d")).collect(Collectors.toList()));
        // The display reports effect 3 after receiving "effect4".
        assertEquals(3, HostApp.display.getEffect());

        SeekBar vol = main.findViewById(R.id.remote_seek1);
        // setProgress alone sends nothing; the stop-tracking callback is invoked by hand, as a
        // released thumb would do.
        vol.setProgress(70);
        shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol);
        SeekBar bri = main.findViewById(R.id.remote_seek2);
        bri.setProgress(40);
        shadowOf(bri).getOnSeekBarChangeListener().onStopTrackingTouch(bri);
        Phone.idle();
        assertEquals(70, HostApp.display.getVolume());
        assertEquals(40, HostApp.display.getBrightness());

        Phone.tap(main, R.id.bg_id14);
        // The bg_id14 button sets display clock 6.
        assertEquals(6, HostApp.display.getClock());
        // The app's socket holds port 65001 on every address, so its own datagram to 127.0.0.2:65001 comes back to it.
        Phone.await(() -> ShadowLog.getLogsForTag("UdpMessageTool").stream().anyMatch(l -> l.msg.equals("mRemotePort = 65001")));
        // The private receive buffer holds the last datagram; its first nine bytes are the
        // "bg:clock6" command.
        Field buf = UdpMessageTool.class.getDeclaredField("bytes");
        buf.setAccessible(true);
        assertEquals("bg:clock6", new String((byte[]) buf.get(UdpMessageTool.getInstance()), 0, 9, StandardCharsets.UTF_8));
    }

    /** Font pager "use" sends style:N, colour radios send color:N; the device's lf: report marks the font in use. */
    @Test
    public void lyricFont() {
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.contol_id4);
        // Waits for the font page and pager to settle.
        Phone.idleFor(200);
        ViewPager2 pager = main.findViewById(R.id.v_pager2);
        // The pager opens on item 1, the font the device reported as in use.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("思源宋体", Phone.shown(main, R.id.tv_font_name));
        assertEquals("使用中", Phone.text(main, R.id.btn_use));
        // Jumps without animation so the page changes at once.
        pager.setCurrentItem(3, false);
        Phone.idle();
        assertEquals("快乐体", Phone.text(main, R.id.tv_font_name));
        assertEquals("使用", Phone.text(main, R.id.btn_use));
        Phone.tap(main, R.id.btn_use);
        assertEquals("使用中", Phone.text(main, R.id.btn_use));
        // Sending "style:3" sets display font 2.
        assertEquals(2, HostApp.display.getLyricFont());
        Phone.tap(main, R.id.rb_lyric_white);
        assertEquals(2, HostApp.display.getColor());
        Phone.tap(main, R.id.rb_lyric_black);
        assertEquals(1, HostApp.display.getColor());
        List<String> got = HostApp.display.received();
        // The last three commands, in tap order.
        assertEquals(List.of("style:3", "color:2", "color:1"), got.subList(got.size() - 3, got.size()));
    }

    /** White noise "use" sends whilevoice:N and sets the page background; "use" again turns it off. */
    @Test
    public void whiteNoise() {
        MainActivity main = Phone.connected();
        // Opens the white-noise page.
        Phone.tap(main, R.id.contol_id3);
        Phone.idleFor(200);
        assertEquals("微风细雨", Phone.shown(main, R.id.tv_voice_title));
        assertEquals("Breeze and Drizzle", Phone.shown(main, R.id.tv_voice_en_title));
        assertEquals("使用", Phone.text(main, R.id.btn_use));
        ViewPager2 pager = main.findViewById(R.id.v_pager2);
        pager.setCurrentItem(3, false);
        Phone.idle();
        assertEquals("鸟语花香", Phone.text(main, R.id.tv_voice_title));
        Phone.tap(main, R.id.btn_use);
        assertEquals(3, HostApp.display.getVoice());
        assertEquals("使用中", Phone.text(main, R.id.btn_use));
        // Using a sound also sets the page background to that sound's image.
        assertEquals(R.drawable.voice_bg_m3, shadowOf(main.findViewById(R.id.layout_main).getBackground()).getCreatedFromResId());
        // Tapping use on the active sound turns it off with "whilevoice:0".
        Phone.tap(main, R.id.btn_use);
        assertEquals(0, HostApp.display.getVoice());
        assertEquals("使用", Phone.text(main, R.id.btn_use));
        List<String> got = HostApp.display.received();
        assertEquals(List.of("whilevoice:3", "whilevoice:0"), got.subList(got.size() - 2, got.size()));
    }

    /** Clock, week day and date tick; a dropped link reconnects; Bluetooth off returns to the add-device page. */
    @Test
    public void controlPage() throws Exception {
        MainActivity main = Phone.connected();
        Calendar before = Calendar.getInstance();
        // Clears the week and date so the wait below sees them refilled by the next tick.
        Phone.type(main, R.id.tv_week, "");
        Phone.type(main, R.id.tv_date, "");
        Phone.await(() -> !Phone.text(main, R.id.tv_date).isEmpty());
        Calendar after = Calendar.getInstance();
        // FlipClockView's mNextText is private and holds the digits each flip moves to.
        Field next = Class.forName("com.ralroza.sansui.view.FlipClockView").getDeclaredField("mNextText");
        next.setAccessible(true);
        String shown = Phone.text(main, R.id.tv_week) + " " + Phone.text(main, R.id.tv_date) + " "
                + next.get(main.findViewById(R.id.v_flip_clock_hour)) + ":" + next.get(main.findViewById(R.id.v_flip_clock_min));
        // Accepts the time from before or after the wait, so a minute change during the test does
        // not fail it.
        assertTrue(shown, shown.equals(clock(before)) || shown.equals(clock(after)));

        assertTrue(HostApp.display.dropLink());
        // After the link drops, the app reconnects, turns notifications back on and sends hostinfo
        // a second time.
        Phone.await(() -> HostApp.display.isNotifying() && count("hostinfo") == 2);
        assertEquals("已连接", Phone.text(main, R.id.bt_connect_ble));

        adapter().disable();
        // The adapter is disabled and the state change is broadcast by hand.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idle();
        assertTrue(main.findViewById(R.id.bt_scan).isShown());
        // Bluetooth off shows the scan button and asks the user to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * The font test page's buttons send font:N and teststyle:N. Its button shows only when
     * Cons.IS_DEBUG, which is false, so the page is opened through MainActivity's private showTestLyric.
     */
    @Test
    public void fontTest() throws Exception {
        MainActivity main = Phone.connected();
        // The test-page button stays hidden in this build.
        assertEquals(View.GONE, main.findViewById(R.id.btn_test_font).getVisibility());
        Method show = MainActivity.class.getDeclaredMethod("showTestLyric");
        show.setAccessible(true);
        show.invoke(main);
        Phone.idle();
        Phone.tap(main, R.id.btn_font_2);
        Phone.tap(main, R.id.btn_style_3);
        // btn_font_2 gives display test font 11, and btn_style_3 gives test style 3.
        assertEquals(11, HostApp.display.getTestFont());
        assertEquals(3, HostApp.display.getTestStyle());
    }
}
