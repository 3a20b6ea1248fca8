/*
 * Robolectric tests drive the device-side classes. RalrozaReceiver handles boot and storage
 * broadcasts, RalrozaService handles start commands and network changes, LimitActivity shows the
 * lock dialog, UpdateActivity downloads firmware, and UdpMessageTool, DemoPresentation and
 * SubSurfaceView cover datagrams and second-screen drawing. Static flags in LimitActivity and
 * RalrozaService are reset before each test, and the downloaded zip and the cloud update config
 * are deleted after it, so no test sees another's state. Lock states come from the "lock_data"
 * preferences and firmware offers from a config file under CloudServer.dir(). Results are read
 * from started intents, dialog views, system properties, ShadowLog entries and Phone.printed()
 * output.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralroza.sansui.ui.activty.LimitActivity;
import com.ralroza.sansui.ui.activty.UpdateActivity;
import com.ralroza.stubs.CloudServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Device-side parts: boot receiver, reporting service and lock screen, firmware update, UDP, second screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSideJobsTest {
    /**
     * Directory where the firmware package is expected; the OTA message asserted in firmwareUpdate
     * names a file inside it.
     */
    private static final File BACKUP = new File("/cache/backup");
    /**
     * Package path with two roles: bootAndMedia expects boot to delete it, and the download tests
     * expect it to be written here.
     */
    private static final File ZIP = new File(BACKUP, "update.zip");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearStatics() {
        // Clears the held dialog so a lock screen left by an earlier test is not updated in place
        // or reported as running.
        ReflectionHelpers.setStaticField(LimitActivity.class, "mDialogLock", null);
        // Without this, LimitActivity.isRunning() could stay true across tests, and
        // savedLockStates' reopen step would start no activity.
        ReflectionHelpers.setStaticField(LimitActivity.class, "mLimitActivity", null);
        // offered() waits for this flag to read false, so a value left true by an earlier test
        // must not carry over.
        ReflectionHelpers.setStaticField(RalrozaService.class, "mThreadTag", false);
        // Reset between tests so each firmware test's boot start command begins from the same
        // update-check state.
        ReflectionHelpers.setStaticField(RalrozaService.class, "mCheckUpdateFlag", false);
        // Files.write does not create parent directories, so the backup directory must exist
        // before bootAndMedia writes the package.
        BACKUP.mkdirs();
    }

    @After
    public void removeFiles() {
        // Removes the package written by boot or download tests; it returns false harmlessly when
        // nothing was written.
        ZIP.delete();
        // Deletes the update config written by config(), so a later test's network change finds no
        // offer unless it writes its own.
        new File(CloudServer.dir(), "file/rk3568/config/update.txt").delete();
    }

    /** Boot syncs the system status and starts the service with boot_first; other volumes toast their name. */
    @Test
    public void bootAndMedia() throws Exception {
        // Starts at 1 so that the later check for 0 proves boot wrote the setting rather than it
        // being unset.
        Settings.System.putInt(app.getContentResolver(), Settings.System.POINTER_LOCATION, 1);
        // A one-byte package is enough; the test only checks that boot removes it.
        Files.write(ZIP.toPath(), new byte[] {1});
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is queued to the main looper, so the receiver runs only once Phone.idle()
        // is called.
        Phone.idle();
        // getNextStartedService removes the intent from the shadow's queue, so later calls see
        // only later services.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RalrozaService.class.getName(), service.getComponent().getClassName());
        assertEquals("true", service.getStringExtra("boot_first"));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.POINTER_LOCATION));
        assertFalse(ZIP.exists());

        // The toast names only the last path segment of the mounted path, here the disk name after
        // the final slash.
        media(Intent.ACTION_MEDIA_MOUNTED, "/mnt/usb_storage/USB_DISK0");
        assertEquals("存储设备已挂载 (USB_DISK0)", Phone.toast());
        media(Intent.ACTION_MEDIA_EJECT, "/mnt/sdcard1");
        assertEquals("存储设备已移除 (sdcard1)", Phone.toast());
        // Clears earlier toasts, so the null check below sees only what the emulated-storage
        // broadcasts produce.
        ShadowToast.reset();
        // Mount and eject of internal emulated storage must show no toast.
        media(Intent.ACTION_MEDIA_MOUNTED, "/storage/emulated/0");
        media(Intent.ACTION_MEDIA_EJECT, "/storage/emulated/0");
        assertNull(Phone.toast());
    }

    /** A network change gets the server time and reports; the refusing server locks the device (no button). */
    @Test
    public void networkChangeLocks() {
        // Empty intent with no boot_first extra, so this start is not treated as a boot.
        Robolectric.buildService(RalrozaService.class, new Intent()).create().startCommand(0, 1);
        networkUp();
        // The refusal is observed through the status the service saves in lock_data, which becomes
        // "lock".
        Phone.await(() -> "lock".equals(lockData().getString("status", "")));
        // The service stores the server time in this system property; only its presence is
        // checked.
        assertFalse(android.os.SystemProperties.get("ro.ralroza.realtime").isEmpty());
        // Phone.next() gives the activity the service started, so its dialog can be read.
        Phone.next();
        Dialog dialog = Phone.dialog();
        assertTrue(dialog.isShowing());
        // The message view holds the lock reason, a newline, then the second part, here the
        // server's failure text.
        assertEquals("设备已被锁定\n设备数据校验失败", Phone.text(dialog, R.id.dialog_message_text));
        // The id line is "ID:" followed by the SDK's device id, not a stored id, because the
        // server set none here.
        assertEquals("ID:" + com.ralroza.sdk.Api.getDeviceId(), Phone.text(dialog, R.id.id1));
        // In the lock state the OK button is hidden, so the user cannot dismiss the screen.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_exit_ok).getVisibility());
    }

    /** Saved states on each start command: prompt (OK closes), lock updating the shown dialog, normal hiding it. */
    @Test
    public void savedLockStates() {
        // One service is created and given several start commands with rising start ids; each
        // start rereads lock_data.
        ServiceController<RalrozaService> service = Robolectric.buildService(RalrozaService.class, new Intent()).create();
        save("prompt", "A1", "设备即将被锁定", "2024-05-01");
        service.startCommand(0, 1);
        Activity limit = Phone.next();
        Dialog dialog = Phone.dialog();
        // Prompt state: the message is reason + "\n" + time, and OK is visible so the user can
        // close it.
        assertLock(dialog, "ID:A1", "设备即将被锁定\n2024-05-01", View.VISIBLE);

        save("lock", "B2", "设备已被锁定", "2024-06-01");
        // Second start while the lock screen is still running, now with lock status and a new id.
        service.startCommand(0, 2);
        Phone.idle();
        // No new activity was started; the running screen is reused instead.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The same dialog object now shows the new id and time and hides OK, proving an in-place
        // update.
        assertLock(dialog, "ID:B2", "设备已被锁定\n2024-06-01", View.GONE);

        // Switches back to prompt so OK becomes visible and can be clicked below.
        save("prompt", "B2", "r", "t");
        service.startCommand(0, 3);
        Phone.idle();
        // OK both dismisses the dialog and finishes the activity, which clears the running state.
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        Phone.idle();
        assertFalse(dialog.isShowing());
        assertTrue(limit.isFinishing());
        assertFalse(LimitActivity.isRunning());

        // Same saved prompt state, but no screen is running now, so a fresh activity is started.
        service.startCommand(0, 4);
        Activity again = Phone.next();
        Dialog shown = Phone.dialog();
        save("normal", "B2", "", "");
        // The normal status closes the shown screen instead of starting one.
        service.startCommand(0, 5);
        // Closing happens off the immediate call path, so the test waits for isRunning to turn
        // false.
        Phone.await(() -> !LimitActivity.isRunning());
        assertFalse(shown.isShowing());
        assertTrue(again.isFinishing());
    }

    /** After a rotation the lock dialog shows again and its OK closes the new screen; a second start only refreshes it. */
    @Test
    public void lockScreenRecreated() {
        save("prompt", "C3", "设备即将被锁定", "2024-07-01");
        Robolectric.buildService(RalrozaService.class, new Intent()).create().startCommand(0, 1);
        // The started intent is taken so the activity can be built and set up by hand with the
        // same extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<LimitActivity> limit = Robolectric.buildActivity(LimitActivity.class, intent).setup();
        Dialog first = Phone.dialog();
        // Recreation acts like a rotation: the first dialog is dismissed and a new one is built
        // from the same intent data.
        limit.recreate();
        Phone.idle();
        Dialog dialog = Phone.dialog();
        assertFalse(first.isShowing());
        assertTrue(dialog.isShowing());
        assertLock(dialog, "ID:C3", "设备即将被锁定\n2024-07-01", View.VISIBLE);

        // Copies the original intent and changes only the reason and time extras.
        Intent again = new Intent(intent).putExtra("lockReason", "r2").putExtra("lockTime", "t2");
        // A second launch while one screen runs finishes itself at once but passes its extras to
        // the shown dialog.
        assertTrue(Robolectric.buildActivity(LimitActivity.class, again).setup().get().isFinishing());
        // The refreshed dialog keeps the id but shows "r2\nt2", and OK stays visible because the
        // state is still prompt.
        assertLock(dialog, "ID:C3", "r2\nt2", View.VISIBLE);
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        // The OK on the recreated dialog finishes the recreated screen.
        assertTrue(limit.get().isFinishing());
        assertFalse(LimitActivity.isRunning());
    }

    /** At boot a newer firmware is offered; OK downloads update.zip with progress, OTA, then recovery. */
    @Test
    public void firmwareUpdate() throws Exception {
        // Serves 300000 seeded random bytes, matching the file_size written by config().
        byte[] zip = serveZip();
        // String comparison puts the current build between min and max, and the target after the
        // current build, so an offer is expected.
        config("eng.root.20230101", "eng.root.20231231", "eng.root.20230601", "true", "rk3568/update.zip");
        // Built without an intent; offered() adds boot_first before each start command.
        ServiceController<RalrozaService> service = Robolectric.buildService(RalrozaService.class).create();
        assertTrue(offered(service, "eng.root.20230301.120000"));
        Phone.next();
        Dialog dialog = Phone.dialog();
        assertEquals("修复已知问题", Phone.text(dialog, R.id.dialog_message_text));
        // Version line is "current / target", the current part taken from the fingerprint's build
        // field.
        assertEquals("eng.root.20230301.120000 / eng.root.20230601", Phone.text(dialog, R.id.dialog_message_version_info));
        // force_upgrade "true" hides cancel, so the user can only upgrade.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_exit_cancell).getVisibility());
        // Marks where output ends now, so only messages printed after the click are searched.
        int from = Phone.printed().length();
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        // While downloading, the OK button's text changes to a waiting label.
        assertEquals("正在下载，请稍候…", Phone.text(dialog, R.id.dialog_exit_ok));
        // Reboot into recovery is the last step after the download and the OTA install.
        Phone.await(() -> Phone.printed().substring(from).contains("DAEMON would reboot into recovery"));
        assertTrue(Phone.printed().substring(from).contains("DAEMON would install the OTA package /cache/backup/update.zip (zh-CN)"));
        // Progress reaches 100 once all 300000 bytes arrive.
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());
        // The written package must equal the served bytes exactly.
        assertArrayEquals(zip, Files.readAllBytes(ZIP.toPath()));
    }

    /** The version rule (min <= cur <= max, target in range and newer) and force_upgrade "disable". */
    @Test
    public void firmwareVersionRule() throws Exception {
        ServiceController<RalrozaService> service = Robolectric.buildService(RalrozaService.class).create();
        // Min eng.b, max eng.d, target eng.c; each case below breaks one rule.
        config("eng.b", "eng.d", "eng.c", "auto", "x.zip");
        // eng.a sorts before the minimum.
        assertFalse(offered(service, "eng.a"));
        // eng.e sorts after the maximum.
        assertFalse(offered(service, "eng.e"));
        // Equal to the target, so the target is not newer.
        assertFalse(offered(service, "eng.c"));
        config("eng.b", "eng.d", "eng.e", "auto", "x.zip");
        // Current eng.b is in range, but target eng.e is above max.
        assertFalse(offered(service, "eng.b"));
        config("eng.b", "eng.d", "eng.c", "disable", "x.zip");
        // force_upgrade "disable" suppresses an otherwise valid offer.
        assertFalse(offered(service, "eng.b"));
        config("eng.b", "eng.d", "eng.c", "", "x.zip");
        // An empty force_upgrade gives no offer either.
        assertFalse(offered(service, "eng.b"));
        config("eng.b", "eng.d", "eng.c", "auto", "x.zip");
        // Compared as strings, '2' sorts before 'e', so this build is below min eng.b.
        assertFalse(offered(service, "20230301"));
        config("eng.b", "eng.d", "eng.d", "auto", "x.zip");
        // The target may equal max: eng.b is at least min, eng.d is at most max, and eng.d sorts
        // after eng.b.
        assertTrue(offered(service, "eng.b"));
        // offered() only peeks, so the UpdateActivity intent is still queued here; its version
        // extra is "current / target".
        assertEquals("eng.b / eng.d", shadowOf(app).getNextStartedActivity().getStringExtra("version"));
    }

    /** A failed download shows the error and OK retries; cancel closes; auto downloads without a tap. */
    @Test
    public void updateDialogModes() throws Exception {
        // Both the local package and the served file are removed, so the first download fails.
        ZIP.delete();
        new File(CloudServer.dir(), "file/rk3568/update.zip").delete();
        // With force_upgrade "false", cancel is visible and a tap is needed to start.
        Activity activity = update("false");
        Dialog dialog = Phone.dialog();
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        // The error text is set asynchronously after the failed request.
        Phone.await(() -> Phone.text(dialog, R.id.dialog_message_error).length() > 0);
        assertEquals("下载失败，请检查网络后重试", Phone.text(dialog, R.id.dialog_message_error));
        // After a failure the progress bar is hidden and the button is reset and enabled for a
        // retry.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.seek_bar).getVisibility());
        assertEquals("立即升级", Phone.text(dialog, R.id.dialog_exit_ok));
        assertTrue(dialog.findViewById(R.id.dialog_exit_ok).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_exit_cancell).getVisibility());
        // The file is served now, so the second OK succeeds.
        serveZip();
        int from = Phone.printed().length();
        dialog.findViewById(R.id.dialog_exit_ok).performClick();
        Phone.await(() -> Phone.printed().substring(from).contains("DAEMON would reboot into recovery"));
        // A retry clears the previous error text.
        assertEquals("", Phone.text(dialog, R.id.dialog_message_error));

        dialog.findViewById(R.id.dialog_exit_cancell).performClick();
        // Cancel finishes the update activity.
        assertTrue(activity.isFinishing());

        // Output offset for the auto case, so the earlier reboot message is not counted.
        int auto = Phone.printed().length();
        update("auto");
        Dialog autoDialog = Phone.dialog();
        // Auto mode hides both buttons and starts downloading with no tap.
        assertEquals(View.GONE, autoDialog.findViewById(R.id.dialog_exit_ok).getVisibility());
        assertEquals(View.GONE, autoDialog.findViewById(R.id.dialog_exit_cancell).getVisibility());
        Phone.await(() -> Phone.printed().substring(auto).contains("DAEMON would reboot into recovery"));
    }

    /** A queued message goes out to the device's address on port 65001; JSON packets with msgType and data are logged. */
    @Test
    public void udp() throws Exception {
        UdpMessageTool udp = UdpMessageTool.getInstance();
        // getInstance returns one shared object.
        assertSame(udp, UdpMessageTool.getInstance());
        udp.sendMessage("{\"msgType\":\"clk\",\"data\":\"2\"}");
        // The app's own socket receives the message it sent and logs the parsed type.
        Phone.await(() -> logged("rescult == type = clk"));
        assertTrue(logged("mRemotePort = 65001"));
        // A separate socket plays the phone and sends to the app's listening port.
        try (DatagramSocket phone = new DatagramSocket()) {
            // A plain "bg:" string, JSON without data, then JSON with data; only the last reaches
            // the data log line.
            for (String s : new String[] {"bg:clock4", "{\"msgType\":\"vol\"}", "{\"msgType\":\"bri\",\"data\":\"50\"}"}) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                phone.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 65001));
            }
        }
        // Data "50" from the third packet is logged.
        Phone.await(() -> logged("rescult == data = 50"));
        // A packet without a data field does not get its type logged.
        assertFalse(logged("rescult == type = vol"));

        String ip = UdpMessageTool.mServerIp;
        UdpMessageTool.mServerIp = "[::1"; // not an address: the send fails
        try {
            udp.sendMessage("lost");
            // mMsgCnt returns to 0 even though the send failed, so the queue does not stall.
            Phone.await(() -> (int) ReflectionHelpers.getField(udp, "mMsgCnt") == 0);
            // Gives the sending thread time to finish the failed attempt before the address is
            // restored.
            Thread.sleep(200);
        } finally {
            UdpMessageTool.mServerIp = ip;
        }
        // Sends from a non-test thread; the five-second get fails the test if sendMessage blocks.
        CompletableFuture.runAsync(() -> udp.sendMessage("{\"msgType\":\"eff\",\"data\":\"3\"}")).get(5, TimeUnit.SECONDS);
        // Delivery still works after a failed send.
        Phone.await(() -> logged("rescult == data = 3"));
    }

    /** The presentation shows "副屏[n] 00" on a second display; setTextShow replaces the text. */
    @Test
    public void presentation() {
        // The qualifier string sets a 480x320 dp second display and returns its id.
        int id = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        // The last argument, 2, is the number shown in the brackets of the text.
        DemoPresentation p = new DemoPresentation(Robolectric.buildActivity(Activity.class).setup().get(),
                app.getSystemService(DisplayManager.class).getDisplay(id), 2);
        p.show();
        Phone.idle();
        assertEquals(id, p.getDisplay().getDisplayId());
        assertEquals("副屏[2] 00", ((TextView) p.findViewById(R.id.present_text)).getText().toString());
        p.setTextShow("07");
        // setTextShow replaces only the part after the bracket, so "00" becomes "07".
        assertEquals("副屏[2] 07", ((TextView) p.findViewById(R.id.present_text)).getText().toString());
    }

    /** The counter text is drawn on a cleared transparent surface from the view's own thread, which ends with the surface. */
    @Test
    public void subSurface() throws Exception {
        SubSurfaceView view = new SubSurfaceView(app);
        // The view asks for a translucent surface so cleared pixels show what is behind.
        assertEquals(PixelFormat.TRANSLUCENT, shadowOf(view).getFakeSurfaceHolder().getRequestedFormat());
        List<String> drawn = new ArrayList<>();
        Holder holder = new Holder(drawn);
        // Replaces the view's holder with the recording Holder, so frames drawn on the view's
        // thread can be inspected.
        ReflectionHelpers.setField(view, "mSurfaceHolder", holder);
        // Starting the surface starts the drawing thread; no further call is needed to get frames.
        view.surfaceCreated(holder);
        Phone.await(() -> holder.frames >= 2);
        // Each frame clears to transparent and then draws the text, with a counter that goes 0, 1,
        // ... per frame, in paint colour 0xfff4ea2a.
        assertEquals("clear 义勇军进行曲[0] " + 0xfff4ea2a, drawn.get(0));
        assertEquals("clear 义勇军进行曲[1] " + 0xfff4ea2a, drawn.get(1));
        // lockCanvas never ran on the main looper, so drawing happens on the view's own thread.
        assertFalse(holder.onMain);
        Thread drawing = ReflectionHelpers.getField(view, "mDrawingThread");
        // Destroying the surface must end the drawing thread; join waits up to five seconds.
        view.surfaceDestroyed(holder);
        drawing.join(5000);
        assertFalse(drawing.isAlive());
    }

    /**
     * SurfaceHolder that records each drawText call as a string and counts posted frames, for the
     * view's drawing thread.
     */
    private static final class Holder implements SurfaceHolder {
        private final List<String> drawn;
        /**
         * Backing bitmap for the Canvas, the same size as getSurfaceFrame.
         */
        private final Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        /**
         * Volatile because the drawing thread writes these fields and the test thread polls them.
         */
        volatile int frames;
        volatile boolean onMain;

        Holder(List<String> drawn) {
            this.drawn = drawn;
        }

        @Override
        public Canvas lockCanvas() {
            // Uses |= so that a single main-looper call keeps the flag true.
            onMain |= Looper.myLooper() == Looper.getMainLooper();
            return new Canvas(bitmap) {
                // Each lockCanvas returns a new Canvas, so the clear marker starts empty for every
                // frame.
                private String cleared = "";

                @Override
                public void drawColor(int color, PorterDuff.Mode mode) {
                    // Only a transparent fill in CLEAR mode sets the marker; any other drawColor
                    // resets it.
                    cleared = color == Color.TRANSPARENT && mode == PorterDuff.Mode.CLEAR ? "clear " : "";
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    // The list is locked because the drawing thread adds to it while the test
                    // thread reads it.
                    synchronized (drawn) {
                        drawn.add(cleared + text + " " + paint.getColor());
                    }
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // A frame counts only once it is posted, not when the canvas is locked.
            frames++;
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * The dirty rectangle is ignored; the whole bitmap is used.
         */
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1280, 800); }
        @Override public Surface getSurface() { return null; }
    }

    private void media(String action, String path) {
        new RalrozaReceiver().onReceive(app, new Intent(action, Uri.parse("file://" + path)));
    }

    private void networkUp() {
        // A connected Wi-Fi NetworkInfo for the shadow ConnectivityManager to report.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name to "WIFI" by reflection on the NetworkInfo field.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The active network must be set before the broadcast, so the service sees it connected
        // when it handles the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
    }

    /** Boot start command and a network change with the report already made; true when UpdateActivity opened. */
    private boolean offered(ServiceController<RalrozaService> service, String version) {
        // A report value of "1" means the report was already made, so the network change goes on
        // to the update check.
        ShadowSystemProperties.override("ro.ralroza.report", "1");
        // The version under test sits in the build-fingerprint position after the build id,
        // between the slash and ":userdebug".
        ShadowSystemProperties.override("ro.build.fingerprint", "rockchip/rk3568/rk3568:12/SQ3A/" + version + ":userdebug/release-keys");
        // Counts the exit log lines now, so the wait below needs one new exit.
        int exits = exits();
        service.withIntent(new Intent().putExtra("boot_first", "true")).startCommand(0, 1);
        networkUp();
        // Waits for a new config-download exit and for mThreadTag to drop back to false, so the
        // check has fully finished.
        Phone.await(() -> exits() > exits && !(boolean) ReflectionHelpers.getStaticField(RalrozaService.class, "mThreadTag"));
        // Peeks without removing, leaving the intent for the caller to inspect.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(UpdateActivity.class.getName());
    }

    private static int exits() {
        // Counts only log lines from the RalrozaService tag whose message equals the exit text
        // exactly.
        return (int) ShadowLog.getLogsForTag("RalrozaService").stream().filter(l -> l.msg.equals("DownloadUpdateConfig Exit")).count();
    }

    private static void config(String min, String max, String target, String force, String zip) throws Exception {
        // The config path the service fetches from CloudServer for the rk3568 board.
        File f = new File(CloudServer.dir(), "file/rk3568/config/update.txt");
        f.getParentFile().mkdirs();
        // Builds the update JSON; file_size 300000 matches serveZip, and file_path is a
        // CloudServer URL under /file/.
        Files.writeString(f.toPath(), "{\"msg_type\":\"update\",\"min_version\":\"" + min + "\",\"max_version\":\"" + max
                + "\",\n\"target_version\":\"" + target + "\",\"file_size\":\"300000\",\"description\":\"修复已知问题\",\"force_upgrade\":\""
                + force + "\",\"file_path\":\"http://127.0.0.1:" + CloudServer.PORT + "/file/" + zip + "\"}");
    }

    private static byte[] serveZip() throws Exception {
        // Random(7) is seeded, so every run serves the same bytes.
        byte[] zip = new byte[300_000];
        new Random(7).nextBytes(zip);
        File f = new File(CloudServer.dir(), "file/rk3568/update.zip");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), zip);
        return zip;
    }

    private Activity update(String force) {
        // Starts UpdateActivity directly with a CloudServer URL and the given force_upgrade,
        // skipping the service's version check.
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("file_path", "http://127.0.0.1:" + CloudServer.PORT
                + "/file/rk3568/update.zip").putExtra("description", "d").putExtra("version", "v").putExtra("force_upgrade", force);
        Activity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // Lets the activity's first main-looper work run, such as showing the dialog and, for
        // "auto", starting the download.
        Phone.idle();
        return activity;
    }

    /** DialogLock's id line, reason and time, and whether its OK button shows. */
    private static void assertLock(Dialog dialog, String id, String message, int okVisibility) {
        assertEquals(id, Phone.text(dialog, R.id.id1));
        assertEquals(message, Phone.text(dialog, R.id.dialog_message_text));
        assertEquals(okVisibility, dialog.findViewById(R.id.dialog_exit_ok).getVisibility());
    }

    private void save(String status, String id, String reason, String time) {
        // commit writes synchronously, so the next start command reads the new values.
        lockData().edit().putString("status", status).putString("id", id).putString("lockReason", reason)
                .putString("lockTime", time).commit();
    }

    private android.content.SharedPreferences lockData() {
        return app.getSharedPreferences("lock_data", Context.MODE_PRIVATE);
    }

    private static boolean logged(String msg) {
        // True when any UdpMessageTool log line exactly equals msg.
        return ShadowLog.getLogsForTag("UdpMessageTool").stream().anyMatch(l -> l.msg.equals(msg));
    }
}
