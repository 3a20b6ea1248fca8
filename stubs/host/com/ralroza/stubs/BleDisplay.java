/*
 * Stand-in of the display device's Bluetooth LE side ("SANSUI-S1", A4:C1:38:5E:20:01), run inside
 * Robolectric's Bluetooth shadows. It advertises to LE scans, accepts GATT connections with one
 * service (notify characteristic b95c49d2-..., write characteristic ba5c49d2-...), decodes the
 * framed commands MainActivity.writeData sends, keeps the device state in memory and answers with
 * type 11 notification packets built from that state.
 */
package com.ralroza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleDisplay {
    public static final String NAME = "SANSUI-S1";
    public static final String MAC = "A4:C1:38:5E:20:01";
    public static final String IP = "127.0.0.2";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("ba5c49d2-04a3-4071-a0b5-35853eb08307");
    public static final UUID NOTIFY_UUID = UUID.fromString("b95c49d2-04a3-4071-a0b5-35853eb08307");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A direct connect to a device out of range fails after this long, with status 133. */
    public static final long CONNECT_TIMEOUT_MS = 30_000;
    private static final int GATT_ERROR = 133;
    private static final int MAX_REPORT = 15;
    /** Preset backgrounds; th:N reports the index of the last one set. */
    private static final List<String> THEMES = Arrays.asList("cd1", "cd2", "cd3", "cd4", "cd5", "cd6",
            "dynamic1", "dynamic2", "dynamic3", "dynamic4", "dynamic5", "dynamic6", "dynamic7", "static5");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> received = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private int rejectedFrames = 0;
    private int rssi = -55;
    private boolean inRange = true;
    private Link link = null;

    private String playState = "stop";
    private int effect = 0;
    private int theme = 0;
    private int lyricFont = 0;
    private int voice = 0;
    private int color = 1;
    private int clock = 4;
    private int brightness = 80;
    private int volume = 30;
    private String network = "Ethernet";
    private int testFont = 0;
    private int testStyle = 0;
    private long clockMillis = 0;

    /**
     * Puts the display next to the phone for one test: the phone gets the BLE feature and an
     * enabled adapter, and the device answers scans and connections to its MAC.
     */
    public static BleDisplay install(Context app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return new BleDisplay(adapter);
    }

    private BleDisplay(BluetoothAdapter adapter) {
        this.adapter = adapter;
        // getRemoteDevice caches per address, so the app's lookup returns this same device.
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Sends one advertisement to every running LE scan; returns how many scans got it. Nothing
     * goes out while out of range or with the phone's Bluetooth off.
     */
    public int advertise() {
        if (!inRange || !adapter.isEnabled()) {
            return 0;
        }
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, rssi, record);
        }
        return scans.size();
    }

    /** Ends the current link from the device side, as a lost connection; false without one. */
    public boolean dropLink() {
        Link l = link;
        if (l == null || !l.alive()) {
            return false;
        }
        shadowOf(l.gatt).notifyDisconnection(MAC);
        return true;
    }

    /** Out of range the link drops, nothing is advertised and connects time out. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** Sets the device's network as if changed on the device ("" = none) and reports it. */
    public void setNetwork(String name) {
        network = name;
        report(fit("n:", network));
        report("i:" + ipHex());
    }

    public BluetoothDevice device() { return device; }
    public boolean isConnected() { return link != null && link.alive(); }
    public boolean isNotifying() { return isConnected() && link.notifying; }
    /** Commands decoded from valid frames, in order. */
    public List<String> received() { return Collections.unmodifiableList(new ArrayList<>(received)); }
    /** Reports delivered as notifications, in order. */
    public List<String> sent() { return Collections.unmodifiableList(new ArrayList<>(sent)); }
    public int rejectedFrames() { return rejectedFrames; }
    public int getEffect() { return effect; }
    public int getTheme() { return theme; }
    public int getLyricFont() { return lyricFont; }
    public int getVoice() { return voice; }
    public int getColor() { return color; }
    public int getClock() { return clock; }
    public int getBrightness() { return brightness; }
    public int getVolume() { return volume; }
    public int getTestFont() { return testFont; }
    public int getTestStyle() { return testStyle; }
    public long getClockMillis() { return clockMillis; }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        shadow.addDiscoverableService(l.service);
        shadow.allowCharacteristicNotification(l.notify);
        shadow.setRssi(rssi);
        main.post(l::establish);
    }

    private String ipHex() {
        if (network.isEmpty()) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (String part : IP.split("\\.")) {
            hex.append(String.format("%02X", Integer.parseInt(part)));
        }
        return hex.toString();
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF}, 0, 7);
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    /** Cuts value so prefix + value fits one report (at most 15 UTF-8 bytes). */
    private static String fit(String prefix, String value) {
        String text = prefix + value;
        while (text.getBytes(StandardCharsets.UTF_8).length > MAX_REPORT) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        }
        return text;
    }

    private void onFrame(byte[] v) {
        int sum = 0;
        for (int i = 1; v != null && i < v.length - 1; i++) {
            sum += v[i];
        }
        if (v == null || v.length < 5 || (v[0] & 0xFF) != 0xEB || v[1] != 10 || v[2] != 0
                || (v[3] & 0xFF) != ((v.length - 5) & 0xFF) || (byte) sum != v[v.length - 1]) {
            rejectedFrames++;
            return;
        }
        String cmd = new String(v, 4, v.length - 5, StandardCharsets.UTF_8);
        received.add(cmd);
        try {
            apply(cmd);
        } catch (NumberFormatException e) {
            // 参数不是数字：忽略该命令
        }
    }

    private void apply(String cmd) {
        int colon = cmd.indexOf(':');
        String key = colon < 0 ? cmd : cmd.substring(0, colon);
        String arg = colon < 0 ? "" : cmd.substring(colon + 1);
        if (cmd.equals("hostinfo")) {
            report("i:" + ipHex());
            report(fit("n:", network));
            report("m:" + MAC.replace(":", ""));
            report("p:" + playState);
        } else if (cmd.equals("effect_mode")) {
            report("eff:" + effect);
            report("th:" + theme);
            report("lf:" + lyricFont);
            report("v:" + voice);
            report("c:" + color);
            report("clk:" + clock);
            report("bri:" + brightness);
            report("vol:" + volume);
        } else if (cmd.equals("previous") || cmd.equals("next")) {
            playState = "play";
            report("p:" + playState);
        } else if (cmd.equals("pause/play")) {
            playState = playState.equals("play") ? "pause" : "play";
            report("p:" + playState);
        } else if (cmd.equals("stop")) {
            playState = "stop";
            voice = 0;
            report("p:" + playState);
            report("v:" + voice);
        } else if (cmd.matches("effect[1-4]")) {
            effect = cmd.charAt(6) - '1';
            report("eff:" + effect);
        } else if (key.equals("volume1") && within(arg, 0, 100)) {
            volume = Integer.parseInt(arg);
            report("vol:" + volume);
        } else if (key.equals("bllight") && within(arg, 0, 100)) {
            brightness = Integer.parseInt(arg);
            report("bri:" + brightness);
        } else if (key.equals("style") && within(arg, 1, 9)) {
            lyricFont = Integer.parseInt(arg) - 1;
            report("lf:" + lyricFont);
        } else if (key.equals("color") && within(arg, 1, 2)) {
            color = Integer.parseInt(arg);
            report("c:" + color);
        } else if (key.equals("whilevoice") && within(arg, 0, 4)) {
            voice = Integer.parseInt(arg);
            report("v:" + voice);
        } else if (key.equals("bg") && arg.matches("clock[4-7]")) {
            clock = arg.charAt(5) - '0';
            report("clk:" + clock);
        } else if (key.equals("bg") && THEMES.contains(arg)) {
            theme = THEMES.indexOf(arg);
            report("th:" + theme);
        } else if (key.equals("wifi")) {
            // wifi:SSID\nPWD\nMAC
            String[] parts = arg.split("\n", -1);
            if (parts.length >= 2 && !parts[0].isEmpty()) {
                setNetwork(parts[0]);
            }
        } else if (key.equals("font")) {
            testFont = Integer.parseInt(arg);
        } else if (key.equals("teststyle")) {
            testStyle = Integer.parseInt(arg);
        } else if (key.equals("initial")) {
            // initial:<epoch ms>:<arg>
            clockMillis = Long.parseLong(arg.split(":", 2)[0]);
        } else if (key.equals("time")) {
            clockMillis = Long.parseLong(arg);
        }
    }

    private static boolean within(String arg, int min, int max) {
        int n = Integer.parseInt(arg);
        return n >= min && n <= max;
    }

    /** Queues one type 11 packet on the main looper for the current link. */
    private void report(String text) {
        final Link l = link;
        if (l == null) {
            return;
        }
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        final byte[] packet = new byte[payload.length + 5];
        packet[0] = (byte) 0xEB;
        packet[1] = 11;
        packet[3] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        int sum = 0;
        for (int i = 1; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) sum;
        main.post(() -> l.notifyApp(text, packet));
    }

    /** One GATT connection: wraps the app's callback to see its writes and the link state. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        boolean up = false;
        boolean notifying = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }

        boolean alive() {
            return up && !shadowOf(gatt).isClosed();
        }

        void establish() {
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            if (!inRange) {
                main.postDelayed(() -> {
                    if (!shadowOf(gatt).isClosed()) {
                        onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }, CONNECT_TIMEOUT_MS);
                return;
            }
            // One central at a time: a newer connection replaces the old one.
            if (link != null && link != this) {
                link.up = false;
            }
            link = this;
            shadowOf(gatt).notifyConnection(MAC);
        }

        void notifyApp(String text, byte[] packet) {
            if (link != this || !alive() || !notifying) {
                return;
            }
            sent.add(text);
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify, packet);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            notifying = false;
            if (!up && link == this) {
                link = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            boolean ok = alive() && WRITE_UUID.equals(c.getUuid());
            if (ok) {
                onFrame(c.getValue());
            }
            app.onCharacteristicWrite(g, c, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean ok = alive();
            if (ok && CCCD_UUID.equals(d.getUuid()) && NOTIFY_UUID.equals(d.getCharacteristic().getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, alive() ? status : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
