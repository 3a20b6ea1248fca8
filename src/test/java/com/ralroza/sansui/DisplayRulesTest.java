/*
 * Drives MainActivity's display screens through Robolectric with a stub display, checking how
 * device reports are framed and decoded, how the font and voice pagers wrap, how scan and connect
 * time out, how the app behaves without BLE, and how often it reconnects. Most tests start from
 * Phone.connected or Phone.signedInStart. report() injects device packets as broadcasts, swipe()
 * drags a pager, and awaitTimer() covers timer tasks that run on wall-clock time.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.sansui.app.App;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.ui.widget.viewpage.PagerAdapter;
import com.ralroza.stubs.HostApp;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Display rules: framing, report decoding, wrap-around pagers, timeouts, reconnect cap. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    /** A notification packet from the device as BluetoothLeService broadcasts it. */
    private static void report(MainActivity main, int type, String text) {
        // Builds a frame of payload length plus 5 bytes: a lead byte, the type, a zero byte, the
        // payload length, the payload, then a checksum. For "vol:33" the payload is 6 bytes, so
        // the frame is 11 bytes, with the payload at indices 4 to 9 and the checksum at 10.
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] v = new byte[payload.length + 5];
        v[0] = (byte) 0xEB;
        v[1] = (byte) type;
        v[3] = (byte) payload.length;
        System.arraycopy(payload, 0, v, 4, payload.length);
        // The checksum adds every byte after the lead byte up to the one before the checksum slot,
        // as signed values, and keeps the low 8 bits.
        int sum = 0;
        for (int i = 1; i < v.length - 1; i++) {
            sum += v[i];
        }
        v[v.length - 1] = (byte) sum;
        // Uses the action and extra name the app's receiver listens for, limited to the app's own
        // package.
        main.sendBroadcast(new Intent("com.ralroza.lyricmusic.EXTRA_DATA").setPackage(main.getPackageName()).putExtra("data", v));
        // Broadcasts are delivered on the main looper, so the looper is drained before the caller
        // reads the screen.
        Phone.idle();
    }

    /** A swipe by dx pixels that lets the pager settle. */
    private static void swipe(ViewPager2 pager, float dx) {
        // A positive dx drags toward the previous page and a negative one toward the next; idling
        // 1 s lets the settle animation and any wrap-around jump finish.
        pager.beginFakeDrag();
        pager.fakeDragBy(dx);
        pager.endFakeDrag();
        Phone.idleFor(1000);
    }

    /**
     * Counts the GATT connections opened to the stub display, one per connect attempt.
     */
    private static int gatts() {
        return shadowOf(HostApp.display.device()).getBluetoothGatts().size();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    /** Waits for the app's java.util.Timer tasks, which run on wall-clock time (15 s here). */
    private static void awaitTimer(BooleanSupplier done) {
        // Phone.await gives up after 15 s of wall-clock time, the same span as the app's timers,
        // so a first timeout is swallowed and the wait runs once more.
        try {
            Phone.await(done);
        } catch (AssertionError e) {
            Phone.await(done);
        }
    }

    /** Only type 11 reports of at most 20 bytes are decoded; unchanged values are ignored; nothing is echoed. */
    @Test
    public void reportDecoding() {
        MainActivity main = Phone.connected();
        List<String> sent = HostApp.display.received();
        Phone.tap(main, R.id.contol_id1);
        SeekBar vol = main.findViewById(R.id.remote_seek1);
        assertEquals(30, vol.getProgress());
        // Both reports must leave the slider alone: type 10 is not decoded, and the 16-byte
        // payload makes a 21-byte frame, over the 20-byte limit.
        report(main, 10, "vol:33");
        report(main, 11, "vol:000000000033");
        assertEquals(30, vol.getProgress());
        // Moving the slider locally does not change the last reported value, so a report repeating
        // 30 is dropped, while 33, a new value, is applied.
        vol.setProgress(60);
        report(main, 11, "vol:30");
        assertEquals(60, vol.getProgress());
        report(main, 11, "vol:33");
        assertEquals(33, vol.getProgress());

        report(main, 11, "bri:44");
        report(main, 11, "eff:2");
        report(main, 11, "clk:7");
        report(main, 11, "p:play");
        // Gives the posted UI updates for these reports time to run before the checks.
        Phone.idleFor(600);
        assertEquals(44, ((SeekBar) main.findViewById(R.id.remote_seek2)).getProgress());
        assertTrue(checked(main, R.id.remote_id33));
        assertTrue(checked(main, R.id.bg_id15));
        assertFalse(checked(main, R.id.bg_id12));
        assertEquals(R.drawable.paused, DisplayJobsTest.resId((ImageView) main.findViewById(R.id.remote_id2)));
        // The display's list of received commands is unchanged, so no report was answered.
        assertEquals(sent, HostApp.display.received());
    }

    /** Pagers wrap around (page 0 -> last real page, size-1 -> page 1); lf:, c:, v: reports mark items without sending. */
    @Test
    public void pagersAndMarks() {
        MainActivity main = Phone.connected();
        int sent = HostApp.display.received().size();
        Phone.tap(main, R.id.contol_id4);
        Phone.idleFor(200);
        ViewPager2 pager = main.findViewById(R.id.v_pager2);
        // A right drag goes to page 0, which the pager replaces with the last real page, 9. A left
        // drag from there reaches the trailing page and lands on 1.
        swipe(pager, 200);
        assertEquals(9, pager.getCurrentItem());
        swipe(pager, -200);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("思源宋体", Phone.text(main, R.id.tv_font_name));
        // The marked font item sits one position after the reported number: "lf:4" selects item 5
        // and clears item 1.
        report(main, 11, "lf:4");
        PagerAdapter fonts = (PagerAdapter) pager.getAdapter();
        assertTrue(fonts.getList().get(5).isSelected());
        assertFalse(fonts.getList().get(1).isSelected());
        assertEquals("使用", Phone.text(main, R.id.btn_use));
        report(main, 11, "c:2");
        assertTrue(checked(main, R.id.rb_lyric_white));

        main.onBackPressed();
        Phone.tap(main, R.id.contol_id3);
        Phone.idleFor(200);
        ViewPager2 voices = main.findViewById(R.id.v_pager2);
        // The same wrap-around on the voice pager, whose last real page is 4.
        swipe(voices, 200);
        assertEquals(4, voices.getCurrentItem());
        swipe(voices, -200);
        assertEquals(1, voices.getCurrentItem());
        // A voice report selects the item with the same index and switches the screen background;
        // "v:0" clears that mark.
        report(main, 11, "v:2");
        PagerAdapter sounds = (PagerAdapter) voices.getAdapter();
        assertTrue(sounds.getList().get(2).isSelected());
        assertEquals(R.drawable.voice_bg_m2, shadowOf(main.findViewById(R.id.layout_main).getBackground()).getCreatedFromResId());
        report(main, 11, "v:0");
        assertFalse(sounds.getList().get(2).isSelected());
        // None of the font, colour or voice reports caused a command to the display.
        assertEquals(sent, HostApp.display.received().size());
    }

    /** Scan and connect: "no device" and scan stop after 15 s with none; a connect that gets no answer ends after 15 s. */
    @Test
    public void scanAndConnectTimeouts() {
        MainActivity main = Phone.signedInStart();
        // The scan registers exactly one LE scan callback. With no device advertising, the timer
        // shows the no-device view and removes the callback.
        Phone.tap(main, R.id.bt_scan);
        Phone.idleFor(100);
        assertTrue(main.findViewById(R.id.rl_start_scan).isShown());
        assertEquals(1, shadowOf(DisplayJobsTest.adapter()).getLeScanCallbacks().size());
        awaitTimer(() -> main.findViewById(R.id.rl_no_device).isShown());
        assertTrue(shadowOf(DisplayJobsTest.adapter()).getLeScanCallbacks().isEmpty());

        main.onBackPressed();
        Phone.tap(main, R.id.bt_scan);
        // On the second scan the display advertises, then goes out of range, so the connect
        // started by the tap gets no answer.
        Phone.idleFor(6000);
        HostApp.display.advertise();
        HostApp.display.setInRange(false);
        Phone.idle();
        main.findViewById(R.id.list_item).performClick();
        Phone.idle();
        // Declines the classic-link dialog, the same step Phone.connected takes.
        Phone.dialog().findViewById(R.id.negative_button).performClick();
        Phone.idle();
        Dialog loading = Phone.dialog();
        assertEquals("正在连接设备…", ((TextView) loading.findViewById(R.id.tipTextView)).getText().toString());
        // The loading dialog stays until the connect timer fires; then the app toasts the timeout
        // and returns to the scan list.
        awaitTimer(() -> !loading.isShowing());
        assertEquals("连接超时,请重新连接", Phone.toast());
        assertTrue(main.findViewById(R.id.rl_scan_device).isShown());
    }

    /** On a phone without BLE the app only says so, and closing it has nothing to release. */
    @Test
    public void withoutBle() {
        // Without the BLE feature and with a stored token, setup only toasts that BLE is
        // unsupported, and the lifecycle down to destroy must still run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        App.getSP().put("token", "t0");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("该设备不支持低功耗蓝牙", Phone.toast());
        c.pause().stop().destroy();
    }

    /** Out of range, the app retries 10 times, then forgets the device and stays unlinked. */
    @Test
    public void reconnectCap() {
        MainActivity main = Phone.connected();
        assertEquals(1, gatts());
        HostApp.display.setInRange(false);
        // 700 s of looper time is far more than the retries need. The count of 11 is the first
        // connection plus 10 retries.
        Phone.idleFor(20 * 35_000);
        assertEquals(11, gatts());
        assertEquals("未连接", Phone.text(main, R.id.bt_connect_ble));
        // Bringing the display back in range opens no new connection, so the device stays
        // forgotten.
        HostApp.display.setInRange(true);
        Phone.idleFor(60_000);
        assertEquals(11, gatts());
        assertFalse(HostApp.display.isConnected());
    }
}
