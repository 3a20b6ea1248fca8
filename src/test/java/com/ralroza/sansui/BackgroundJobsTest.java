/*
 * Tests the theme (background) screen of MainActivity against stubs for the display host and its
 * image server. The 14 preset pages each send a bg: command through HostApp.display, and after a
 * reconnect the device's th: report selects the matching preset. Custom images are seeded over the
 * server's TCP port and listed and fetched over HTTP. Adding one goes through a gallery pick, a
 * real UCropActivity run and an upload named by the MD5 of the cropped bytes. Helpers pick(),
 * crop() and drain() work on the activity's queue of started intents, so they must run in the
 * order the app starts its screens.
 */
package com.ralroza.sansui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.ui.widget.AdapterThemeImg;
import com.ralroza.sansui.ui.widget.CustomTheme;
import com.ralroza.stubs.DeviceImageServer;
import com.ralroza.stubs.HostApp;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {
    /**
     * The device serves each uploaded image at this base URL plus its name, which is the file's
     * MD5 hex plus ".jpeg".
     */
    private static final String URL = "http://" + DeviceImageServer.HOST + ":" + DeviceImageServer.HTTP_PORT + "/upload/";

    /** The 14 presets send bg:...; after a new link the device's th: report marks its preset. */
    @Test
    public void presets() {
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.contol_id2);
        // Waits 200 ms of looper time so the theme page has filled its name and button state
        // before they are read.
        Phone.idleFor(200);
        assertEquals("David", Phone.shown(main, R.id.tv_bg_name));
        assertEquals("使用中", Phone.text(main, R.id.btn_use));
        ViewPager2 pager = main.findViewById(R.id.v_pager2);
        // Page 0 (David) starts in use, so every tap below changes the preset. Starting with 2
        // then 1 shows that commands follow tap order, not page order: page 2 sends bg:cd2 first.
        for (int page : new int[]{2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}) {
            pager.setCurrentItem(page, false);
            Phone.idle();
            assertEquals("使用", Phone.text(main, R.id.btn_use));
            Phone.tap(main, R.id.btn_use);
            assertEquals("使用中", Phone.text(main, R.id.btn_use));
        }
        List<String> bg = HostApp.display.received().stream().filter(c -> c.startsWith("bg:")).collect(Collectors.toList());
        // Pages 1 to 6 map to cd1 to cd6, 7 to 13 to dynamic1 to dynamic7, and 14 to static5.
        assertEquals(Arrays.asList("bg:cd2", "bg:cd1", "bg:cd3", "bg:cd4", "bg:cd5", "bg:cd6", "bg:dynamic1", "bg:dynamic2",
                "bg:dynamic3", "bg:dynamic4", "bg:dynamic5", "bg:dynamic6", "bg:dynamic7", "bg:static5"), bg);
        // After the last tap, on page 14, the device holds theme 13.
        assertEquals(13, HostApp.display.getTheme());

        main.onBackPressed();
        HostApp.display.dropLink();
        Phone.idleFor(2000);
        // Waits until th:13 has been sent twice, so a report made after the dropped link came back
        // has gone out.
        Phone.await(() -> Collections.frequency(HostApp.display.sent(), "th:13") == 2);
        Phone.tap(main, R.id.contol_id2);
        Phone.idleFor(200);
        // The name and button now come from the device's report rather than from a local tap.
        assertEquals("黑暗探索", Phone.text(main, R.id.tv_bg_name));
        assertEquals("使用中", Phone.text(main, R.id.btn_use));
    }

    /** Custom images: list and thumbnail URLs, add = pick, crop, upload, highlighted; tap = img_wallpaper; long press, delete = img_delete. */
    @Test
    public void customImages() throws Exception {
        // Seeded before connecting, so the image is already on the device when the custom list
        // first loads.
        String other = seed();
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.contol_id2);
        assertEquals("IP:127.0.0.2", Phone.text(main, R.id.upload_tip));
        Phone.await(() -> names(main).contains(other));
        assertTrue(main.findViewById(R.id.layout_custom_bg).isShown());
        assertEquals(URL + other, themes(main).get(names(main).indexOf(other)).getImgUrl());

        pick(main, image(main, "photo.jpg", 2000, 1000));
        Intent result = crop(main);
        File out = new File(UCrop.getOutput(result).getPath());
        String name = md5(Files.readAllBytes(out.toPath())) + ".jpeg";
        // A fresh upload is inserted at the head of the list, so its index becomes 0 once the
        // upload has finished.
        Phone.await(() -> names(main).indexOf(name) == 0);
        assertEquals(URL + name, themes(main).get(0).getImgUrl());
        assertTrue(selected(main, 0));
        byte[] stored = fetch(name);
        assertArrayEquals(Files.readAllBytes(out.toPath()), stored);
        BitmapFactory.Options size = bounds();
        BitmapFactory.decodeByteArray(stored, 0, stored.length, size);
        // The 2000x1000 photo, 2:1, comes back as 1280x800: an 8:5 cut of it that is scaled down.
        assertEquals("image/jpeg 1280x800", size.outMimeType + " " + size.outWidth + "x" + size.outHeight);

        int pos = names(main).indexOf(other);
        holder(main, pos).itemView.performClick();
        Phone.await(() -> selected(main, pos));
        assertFalse(selected(main, 0));
        // The other image is now in use, so deleting it must be refused with a toast and leave it
        // listed.
        holder(main, pos).itemView.performLongClick();
        holder(main, pos).itemView.findViewById(R.id.v_delete).performClick();
        TextView refused = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("不可删除正在使用的主题", refused.getText().toString());

        // Item 0, the upload, is no longer in use after the tap above, so its delete goes through
        // and the server then answers 404.
        holder(main, 0).itemView.performLongClick();
        View delete = holder(main, 0).itemView.findViewById(R.id.v_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        Phone.await(() -> !names(main).contains(name));
        assertNull(fetch(name));
        assertTrue(names(main).contains(other));
    }

    /** Same-LAN check: no device IP -> dialog without settings button; phone on another subnet -> dialog with it. */
    @Test
    public void sameLanCheck() throws Exception {
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.contol_id2);
        // Clears intents left from earlier taps, so the null check further down sees only what the
        // add tap started.
        drain(main);
        // An empty network name stands for a device without Wi-Fi: the dialog then has no settings
        // button and no picker starts.
        HostApp.display.setNetwork("");
        Phone.idle();
        assertEquals("设备未连接网络", Phone.text(main, R.id.upload_tip));
        Phone.tap(main, R.id.bg_add_img_id);
        Dialog d = Phone.dialog();
        assertEquals("请先让设备连接wifi", msg(d));
        assertFalse(d.findViewById(R.id.positive_button).isShown());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        d.findViewById(R.id.negative_button).performClick();

        HostApp.display.setNetwork("HomeNet");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.5"));
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Phone.idle();
        assertEquals("IP:127.0.0.2", Phone.text(main, R.id.upload_tip));
        Phone.tap(main, R.id.bg_add_img_id);
        d = Phone.dialog();
        assertEquals("查看主题需要设备和手机在同一网络，请将手机网络切换至HomeNet后使用", msg(d));
        d.findViewById(R.id.positive_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.intent.getAction());
        // The settings screen is the only one started; the picker stays closed.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Pick and crop: a .gif is refused, an unreadable .jpg fails the crop, a small tall .png is cut to 8:5 without scaling up and uploaded. */
    @Test
    public void pickAndCrop() throws Exception {
        MainActivity main = Phone.connected();
        Phone.tap(main, R.id.contol_id2);
        drain(main);
        // Only the GIF header bytes are written; the app refuses the pick with a toast and starts
        // no crop.
        File gif = new File(main.getCacheDir(), "a.gif");
        Files.write(gif.toPath(), "GIF89a".getBytes(StandardCharsets.US_ASCII));
        pick(main, gif);
        assertEquals("不支持的图片格式，请选择jpg或png图片", Phone.toast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        File bad = new File(main.getCacheDir(), "bad.jpg");
        Files.write(bad.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        pick(main, bad);
        // This file passes the pick, but the crop screen cannot read it, so the app shows a toast
        // starting with 错误:.
        crop(main);
        assertTrue(Phone.toast(), Phone.toast().startsWith("错误:"));

        pick(main, image(main, "tall.png", 500, 900));
        byte[] out = Files.readAllBytes(new File(UCrop.getOutput(crop(main)).getPath()).toPath());
        BitmapFactory.Options size = bounds();
        BitmapFactory.decodeByteArray(out, 0, out.length, size);
        // A width of 500 at 8:5 gives 500 × 5 / 8 = 312.5, rounded to 313; the width stays 500, so
        // the image is not scaled up to a larger size.
        assertEquals("500x313", size.outWidth + "x" + size.outHeight);
        String name = md5(out) + ".jpeg";
        Phone.await(() -> names(main).contains(name));
    }

    private static String msg(Dialog d) {
        return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
    }

    private static BitmapFactory.Options bounds() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size and MIME type are decoded, with no pixels, which is enough for the size
        // checks.
        o.inJustDecodeBounds = true;
        return o;
    }

    /** Forgets the screens started so far, so the next one read is the app's next. */
    private static void drain(MainActivity main) {
        // Each call removes one recorded intent; the loop ends only when both queues are empty,
        // idling in between so that starts posted later are caught too.
        while (shadowOf(main).getNextStartedActivityForResult() != null || shadowOf(main).getNextStartedActivity() != null) {
            Phone.idle();
        }
    }

    /** Taps "add" and answers the gallery pick with that file. */
    private static void pick(MainActivity main, File file) {
        Phone.tap(main, R.id.bg_add_img_id);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The app's gallery pick uses request code 2; the result below is delivered under the same
        // intent.
        assertEquals(2, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.idle();
    }

    /** Runs the crop screen the app started and hands its result back; returns that result. */
    private static Intent crop(MainActivity main) {
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // setup() runs the crop screen in full, so its result code and intent are already set, as
        // an error for an unreadable file.
        Activity ucrop = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        Intent result = shadowOf(ucrop).getResultIntent();
        shadowOf(main).receiveResult(crop.intent, shadowOf(ucrop).getResultCode(), result);
        Phone.idle();
        return result;
    }

    private static File image(Context context, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The alpha is forced to opaque and the colour varies with the clock, so images made one
        // after another usually have different bytes and different MD5 names.
        bitmap.eraseColor(0xFF000000 | (int) System.nanoTime());
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The format follows the extension: .png is written as PNG and anything else as JPEG
            // at quality 90.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An image put on the device before the test, as another phone would; returns its name there. */
    private static String seed() throws Exception {
        File file = image(RuntimeEnvironment.getApplication(), "seed.jpg", 160, 100);
        byte[] data = Files.readAllBytes(file.toPath());
        try (Socket s = new Socket(DeviceImageServer.HOST, DeviceImageServer.TCP_PORT)) {
            // Header line "file:<name>:<length>", then exactly that many bytes; the server answers
            // "OK" and closes, which ends readAllBytes.
            s.getOutputStream().write(("file:seed.jpg:" + data.length + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(data);
            assertEquals("OK\n", new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        // The device names the stored image by the MD5 of the bytes sent, whatever name was in the
        // header.
        return md5(data) + ".jpeg";
    }

    /** The image the device serves under that name, or null when it has none. */
    private static byte[] fetch(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + name).openConnection();
        // A 404 means the device no longer has the image, which the delete check uses.
        if (c.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String md5(byte[] data) throws Exception {
        // Lower-case hex, 32 characters, which matches the names the device lists.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static RecyclerView custom(MainActivity main) {
        return main.findViewById(R.id.recycler_view_bg_custom);
    }

    private static List<CustomTheme> themes(MainActivity main) {
        return ((AdapterThemeImg) custom(main).getAdapter()).getList();
    }

    private static List<String> names(MainActivity main) {
        return themes(main).stream().map(CustomTheme::getImgName).collect(Collectors.toList());
    }

    private static RecyclerView.ViewHolder holder(MainActivity main, int position) {
        // Scrolls to the item and lets the RecyclerView lay out, since
        // findViewHolderForAdapterPosition returns null for an item that is not bound.
        custom(main).scrollToPosition(position);
        Phone.idleFor(500);
        return custom(main).findViewHolderForAdapterPosition(position);
    }

    private static boolean selected(MainActivity main, int position) {
        // A selected item is drawn with a card stroke, so a width above 0 means that theme is in
        // use.
        return ((MaterialCardView) holder(main, position).itemView.findViewById(R.id.card_view_img)).getStrokeWidth() > 0;
    }
}
