package com.ralroza.sansui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.TextView;

import com.ralroza.sansui.app.App;
import com.ralroza.sansui.ui.activty.HomePageAct;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.stubs.CloudServer;
import com.ralroza.stubs.HostApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What a person does with the phone in the tests: start the app, tap, wait, read the screen. */
final class Phone {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (OUT) {
                    OUT.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private Phone() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's background work (HTTP, sockets) run until done holds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Opens the activity the app started last, as the system would. */
    static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's start: the launcher, then the screen it routes to after 1 s. */
    static Activity start() {
        Robolectric.buildActivity(HomePageAct.class).setup();
        idleFor(1000);
        return next();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view shown", view != null && view.isShown());
        view.performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a label as it is on screen: fails when the label is not laid out wide enough for it. */
    static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        String text = view.getText().toString();
        assertTrue("label shows " + text, view.isShown() && view.getWidth() >= view.getPaint().measureText(text));
        return text;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String printed() {
        synchronized (OUT) {
            return new String(OUT.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The last code the cloud sent to that phone, read from its output as a person reads the SMS. */
    static String smsCode(String phone) {
        Matcher m = Pattern.compile("SMS " + phone + " (\\d{6})").matcher(printed());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        if (code == null) {
            fail("no SMS to " + phone);
        }
        return code;
    }

    /** A request straight to the cloud, as another phone of the same user would make it. */
    static JSONObject cloud(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.PORT + "/" + path).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The reply that OKHttpUitls hands to the main thread next arrives as body instead, as when a
     * proxy between the phone and the cloud answers with its own page.
     */
    static void nextReplyReads(String body) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            synchronized (queue) {
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                    if (m.what == 1 && m.getTarget() != null && m.getTarget().getClass().getName().endsWith("OKHttpUitls$MyHandler")) {
                        m.obj = body;
                        return;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no reply came");
    }

    /** A number the cloud does not know yet. */
    static String newPhone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000L);
    }

    /** A new account made through the cloud: returns its phone number, password "abc12345". */
    static String account() {
        String phone = newPhone();
        cloud("GET", "auth/sms?messageType=register&phone=" + phone + "&clientId=x", null);
        String code = smsCode(phone);
        cloud("POST", "auth/register", "{\"clientId\":\"x\",\"code\":\"" + code + "\",\"password\":\"abc12345\",\"phoneNumber\":\"" + phone + "\"}");
        return phone;
    }

    /** Signed in as a new account (token stored as LoginAct stores it), then the app's start. */
    static MainActivity signedInStart() {
        String phone = account();
        String token = cloud("POST", "auth/login", "{\"clientId\":\"x\",\"code\":\"\",\"loginMode\":\"password\",\"password\":\"abc12345\",\"phoneNumber\":\"" + phone + "\"}").optString("data");
        App.getSP().put("phone", phone);
        App.getSP().put("token", token);
        return (MainActivity) start();
    }

    /** The connect path: scan, the display answers, tap it, skip the classic-link dialog, connect. */
    static MainActivity connected() {
        MainActivity main = signedInStart();
        tap(main, R.id.bt_scan);
        idleFor(100);
        HostApp.display.advertise();
        idle();
        main.findViewById(R.id.list_item).performClick();
        idle();
        dialog().findViewById(R.id.negative_button).performClick();
        await(() -> main.findViewById(R.id.bt_connect_ble) != null && HostApp.display.isNotifying());
        idleFor(1500);
        return main;
    }
}
