/*
 * Stand-in for the device's root-command daemon on TCP 127.0.0.1:65002, the peer of
 * com.ralroza.sdk.Api.sendCmdSocketWithResult: a request is one length byte followed by
 * "funset:<cmd>[,args]" (UTF-8); the daemon answers one JSON object and closes. Clock and network
 * answers come from this machine; every other command is only printed as what the device would do
 * ("DAEMON would reboot") and answered with result "success": nothing is commanded.
 */
package com.ralroza.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RootDaemon {
    public static final int PORT = 65002;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Commands that only act on the device: what the device would do, %s being the first argument. */
    private static final Map<String, String> ACTIONS = Map.of(
            "poweroff_machine", "power off",
            "reboot_machine", "reboot",
            "enter_recovery", "reboot into recovery",
            "apk_install", "install %s",
            "apk_uninstall", "uninstall %s",
            "takeshotscreen", "save a screenshot to %s",
            "set_otg_mode", "switch USB to %s mode");
    private static boolean started;
    /** Watchdog timeout in seconds, 0 while stopped. */
    private static volatile int watchDog;

    private RootDaemon() { }

    public static synchronized void start() {
        if (started) return;
        try {
            ServerSocket server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress("127.0.0.1", PORT));
            } catch (IOException e) {
                server.close();
                throw e;
            }
            ExecutorService pool = Executors.newFixedThreadPool(2, r -> daemon(r, "root-daemon"));
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        pool.execute(() -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "root-daemon-accept").start();
        } catch (BindException e) {
            // already up in this JVM
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            InputStream in = s.getInputStream();
            int len = in.read(); // one byte: how many UTF-8 bytes of command follow
            if (len < 0) return;
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            while (cmd.size() < len) {
                int n = in.read(buf, 0, len - cmd.size());
                if (n < 0) break;
                cmd.write(buf, 0, n);
            }
            // the sender takes a single read of at most 2048 bytes: one write
            s.getOutputStream().write(GSON.toJson(answer(cmd.toString(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        } catch (IOException e) {
            // the sender went away
        }
    }

    static Map<String, Object> answer(String request) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (!request.startsWith("funset:")) {
            r.put("msgType", request);
            return result(r, false, "unsupported request");
        }
        String[] a = request.substring("funset:".length()).split(",", -1);
        String cmd = a[0], arg = a.length > 1 ? a[1] : "";
        r.put("msgType", cmd);
        switch (cmd) {
            case "cpu_clock_time" -> r.put("value", String.valueOf(uptimeMs()));
            case "last_run_time" -> r.put("value", String.valueOf(System.currentTimeMillis() - uptimeMs()));
            case "net_device_info" -> netInfo(arg, r);
            case "ota_upgrade" -> {
                if (!new File(arg).isFile()) return result(r, false, "升级文件不存在: " + arg);
                System.out.println("DAEMON would install the OTA package " + arg + " (" + (a.length > 2 ? a[2] : "") + ") in recovery");
                return result(r, true, null);
            }
            case "watch_dog_start" -> {
                if (!arg.matches("[1-9]\\d{0,5}")) return result(r, false, "bad timeout: " + arg);
                // The watchdog here is only this stored timeout: no timer runs, so when feeds stop
                // nothing happens and the stub goes on answering "success", while a real watchdog
                // acts once the timeout passes without a feed.
                watchDog = Integer.parseInt(arg);
                System.out.println("DAEMON would start the watchdog, " + watchDog + " s");
                return result(r, true, null);
            }
            case "watch_dog_stop", "watch_dog_feed" -> {
                if (watchDog == 0) return result(r, false, "watchdog not started");
                if (cmd.equals("watch_dog_stop")) watchDog = 0;
                System.out.println("DAEMON would " + (watchDog == 0 ? "stop" : "feed") + " the watchdog");
                return result(r, true, null);
            }
            case "watch_dog_status" -> {
                r.put("status", watchDog > 0 ? "start" : "stop");
                r.put("value", String.valueOf(watchDog));
                return result(r, true, null);
            }
            default -> {
                if (!ACTIONS.containsKey(cmd)) return result(r, false, "unknown command");
                String what = cmd.equals("set_otg_mode") ? ("1".equals(arg) ? "otg" : "host") : arg;
                System.out.println("DAEMON would " + String.format(ACTIONS.get(cmd), what));
                return result(r, true, null);
            }
        }
        return r;
    }

    private static Map<String, Object> result(Map<String, Object> r, boolean ok, String msg) {
        r.put("result", ok ? "success" : "failure");
        if (msg != null) r.put("msg", msg);
        return r;
    }

    /** Milliseconds since this machine booted. */
    private static long uptimeMs() {
        try {
            return (long) (Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]) * 1000);
        } catch (IOException | RuntimeException e) {
            return System.nanoTime() / 1_000_000;
        }
    }

    /** The named interface, else the first one up with a MAC, else loopback. */
    private static void netInfo(String name, Map<String, Object> r) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni == null && i.isUp() && !i.isLoopback() && i.getHardwareAddress() != null) ni = i;
            }
            if (ni == null) ni = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            String ip = "";
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (ip.isEmpty() && address instanceof Inet4Address) ip = address.getHostAddress();
            }
            byte[] hw = ni.getHardwareAddress();
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                mac.append(i == 0 ? "" : ":").append(String.format("%02X", hw != null && i < hw.length ? hw[i] : 0));
            }
            r.put("name", ni.getName());
            r.put("status", ni.isUp() ? "up" : "down");
            r.put("ip", ip);
            r.put("mac", mac.toString());
        } catch (SocketException e) {
            result(r, false, e.getMessage());
        }
    }
}
