/*
 * Tests the in-app update flow against a stub cloud server. That server serves app/update.json and
 * app/app.apk from CloudServer.dir(). Each test writes update.json through offer() and then drives
 * MainActivity through the Phone helpers. The first test walks the offer dialog, a failed
 * download, a successful retry, the install intent and cancel. The second checks when no offer
 * appears, when an "already latest" toast shows, and how force_upgrade changes the dialog. Before
 * each test the automatic-check counter is zeroed, and after each test the served files are
 * deleted, so the tests do not depend on each other.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralroza.sansui.common.Cons;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.ui.widget.DownloaderDialog;
import com.ralroza.sansui.ui.widget.VersionUpdateDialog;
import com.ralroza.stubs.CloudServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The update description and package the stub server hands out; they are written per test and
     * deleted in clean().
     */
    private final File json = new File(CloudServer.dir(), "app/update.json");
    private final File apk = new File(CloudServer.dir(), "app/app.apk");

    @Before
    public void freshProcess() {
        // The counter lives in a companion object, so it outlives any one activity; zeroing it
        // makes each test's start-up check behave as in a fresh process.
        Cons.Companion.setAUTO_CHECK_UPDATE_COUNT(0);
        json.getParentFile().mkdirs();
    }

    @After
    public void clean() {
        json.delete();
        apk.delete();
    }

    /** First resume offers a newer vercode; download fails, retry gets app.apk, install via the FileProvider; cancel. */
    @Test
    public void updateDownloadInstall() throws IOException {
        // At this point app.apk has not been written (clean() removed it), so the first download
        // the app attempts fails.
        offer("29", "false");
        MainActivity main = Phone.signedInStart();
        Phone.await(() -> Phone.dialog() instanceof VersionUpdateDialog);
        Dialog offer = Phone.dialog();
        assertEquals("1.0.29", Phone.text(offer, R.id.tv_version_name));
        assertEquals(":2MB", Phone.text(offer, R.id.tv_version_size));
        assertEquals("修复问题", Phone.text(offer, R.id.tv_message));
        offer.findViewById(R.id.positiveButton).performClick();
        Phone.idle();
        assertFalse(offer.isShowing());
        Dialog down = Phone.dialog();
        assertTrue(down instanceof DownloaderDialog);
        TextView install = down.findViewById(R.id.tv_install);
        // The button reappears once the failed download has ended, showing 重试 together with an
        // error toast.
        Phone.await(() -> install.getVisibility() == View.VISIBLE);
        assertEquals("重试", install.getText().toString());
        assertEquals("下载错误，请重试。", Phone.toast());

        // Seed 7 makes the 300,000 bytes the same on every run; they are compared byte for byte
        // with the downloaded copy further down.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        install.performClick();
        // Clicking retry hides the button at once while the new download runs; it shows again as
        // 立即安装 when the download reaches 100%.
        assertEquals(View.GONE, install.getVisibility());
        Phone.await(() -> install.getVisibility() == View.VISIBLE);
        assertEquals("立即安装", install.getText().toString());
        assertEquals("100%", Phone.text(down, R.id.tv_progress_val));
        assertEquals(100, ((SeekBar) down.findViewById(R.id.seek_bar_down)).getProgress());
        File got = new File(main.getFilesDir(), "app.apk");
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));

        install.performClick();
        // The install click starts a VIEW intent whose content URI goes through the app's
        // FileProvider; files/app.apk there is the getFilesDir() copy checked above.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://com.ralroza.sansui.provider/files/app.apk", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Cancel closes the download dialog and removes the downloaded package, so no stale
        // app.apk remains in getFilesDir().
        down.findViewById(R.id.tv_cancel).performClick();
        assertFalse(down.isShowing());
        assertFalse(got.exists());
    }

    /** Update rules: equal (or bad) vercode is silent at start, "已是最新版本" on demand; force_upgrade hides "以后再说". */
    @Test
    public void versionRule() throws IOException {
        offer("28", "false");
        MainActivity main = Phone.signedInStart();
        // Waits until the start-up update reply has been logged; without this, the no-toast and
        // no-dialog checks below could pass before the reply arrives.
        Phone.await(() -> replies() == 1);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(Phone.dialog() instanceof VersionUpdateDialog);
        Phone.tap(main, R.id.ll_more);
        // "28" equals the installed code and "x29" is not a number; each gives the 已是最新版本 toast
        // when the check is run by hand.
        String[] vercodes = {"28", "x29"};
        for (int k = 0; k < 2; k++) {
            offer(vercodes[k], "false");
            AccountJobsTest.pause();
            Phone.tap(main, R.id.rl_software_updates);
            // The lambda needs an effectively final copy; the toast count grows by one per round,
            // giving 1, then 2.
            int n = k + 1;
            Phone.await(() -> ShadowToast.shownToastCount() == n);
            assertEquals("已是最新版本", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
        }
        offer("29", "true");
        AccountJobsTest.pause();
        Phone.tap(main, R.id.rl_software_updates);
        Phone.await(() -> Phone.dialog() instanceof VersionUpdateDialog);
        Dialog forced = Phone.dialog();
        assertEquals(View.GONE, forced.findViewById(R.id.negative_button).getVisibility());
        forced.dismiss();
        offer("29", "false");
        AccountJobsTest.pause();
        Phone.tap(main, R.id.rl_software_updates);
        // The last shown dialog is still the dismissed forced one until the new offer opens, so
        // this waits for a different dialog object.
        Phone.await(() -> Phone.dialog() != forced);
        Dialog optional = Phone.dialog();
        optional.findViewById(R.id.negative_button).performClick();
        Phone.idle();
        assertFalse(optional.isShowing());
        // Phone.dialog() still returns the dismissed dialog, so tapping 以后再说 opened no further
        // dialog.
        assertSame(optional, Phone.dialog());
    }

    /**
     * All fields are JSON strings; file_path points back at this stub server's app/app.apk, so the
     * download goes through the same server.
     */
    private void offer(String vercode, String force) throws IOException {
        Files.writeString(json.toPath(), "{\"vercode\":\"" + vercode + "\",\"version\":\"1.0.29\",\"file_path\":\"http://127.0.0.1:"
                + CloudServer.PORT + "/app/app.apk\",\"file_size\":\"2MB\",\"description\":\"修复问题\",\"force_upgrade\":\"" + force + "\"}",
                StandardCharsets.UTF_8);
    }

    /** Update replies the app has handled so far. */
    private static long replies() {
        // Counts log lines with the app's prefix for received update data, one per reply handled
        // since the log was last cleared.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("更新接口获取到的数据为")).count();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
