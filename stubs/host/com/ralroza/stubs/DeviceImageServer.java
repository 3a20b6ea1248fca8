/*
 * Stand-in for the display's image server on its own address 127.0.0.2, the peer of the app's
 * DevicesReqHelper and of the thumbnails CustomTheme points Glide at:
 * - TCP 127.0.0.2:65002, one request line per connection, answered with lines and a close:
 *   "file:<name>:<size>\n" + <size> bytes -> stored as <md5 of the bytes>.jpeg, "OK";
 *   "img_list:" -> {"img_list":[names, newest first]}; "img_delete:<name>" -> "OK" when it existed;
 *   "img_wallpaper:<name>" -> "OK" when it exists (it becomes the wallpaper); else "ERROR <why>".
 * - HTTP 127.0.0.2:8080: GET /upload/<name> -> the stored image (image/jpeg), 404 when missing.
 * Images are kept in memory.
 */
package com.ralroza.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceImageServer {
    public static final String HOST = "127.0.0.2";
    public static final int TCP_PORT = 65002;
    public static final int HTTP_PORT = 8080;
    private static final int MAX_SIZE = 32 << 20;
    /** Stored images by name, in upload order. */
    private static final Map<String, byte[]> images = new LinkedHashMap<>();
    private static String wallpaper;
    private static boolean started;

    private DeviceImageServer() { }

    public static synchronized void start() {
        if (started) return;
        ExecutorService pool = Executors.newFixedThreadPool(3, r -> daemon(r, "image-server"));
        try {
            ServerSocket tcp = new ServerSocket();
            try {
                tcp.bind(new InetSocketAddress(HOST, TCP_PORT));
            } catch (IOException e) {
                tcp.close();
                throw e;
            }
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = tcp.accept();
                        pool.execute(() -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "image-server-accept").start();
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            http.createContext("/upload/", DeviceImageServer::thumbnail);
            http.setExecutor(pool);
            http.start();
        } catch (BindException e) {
            pool.shutdown(); // already up in this JVM
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    /** A copy of the stored images, name -> bytes, newest first. */
    public static synchronized Map<String, byte[]> images() {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (String name : names()) copy.put(name, images.get(name).clone());
        return copy;
    }

    /** The name of the image set as wallpaper, or null. */
    public static synchronized String wallpaper() {
        return wallpaper;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static synchronized List<String> names() {
        List<String> names = new ArrayList<>(images.keySet());
        Collections.reverse(names);
        return names;
    }

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            int colon = line.indexOf(':');
            String op = colon < 0 ? line : line.substring(0, colon), arg = colon < 0 ? "" : line.substring(colon + 1);
            String reply = switch (op) {
                case "file" -> store(arg, in);
                case "img_list" -> new Gson().toJson(Map.of("img_list", names()));
                case "img_delete" -> delete(arg);
                case "img_wallpaper" -> setWallpaper(arg);
                default -> "ERROR unknown request " + op;
            };
            OutputStream out = s.getOutputStream();
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the sender went away
        }
    }

    /** Reads "<name>:<size>" bytes of the upload; the name the device keeps is the MD5 of the bytes. */
    private static String store(String arg, InputStream in) throws IOException {
        String size = arg.substring(arg.lastIndexOf(':') + 1);
        if (!size.matches("\\d{1,9}") || Integer.parseInt(size) > MAX_SIZE) return "ERROR bad size " + size;
        byte[] data = in.readNBytes(Integer.parseInt(size));
        if (data.length < Integer.parseInt(size)) return "ERROR short file " + data.length + "/" + size;
        try {
            String name = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + ".jpeg";
            synchronized (DeviceImageServer.class) {
                images.remove(name);
                images.put(name, data);
            }
            return "OK";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String delete(String name) {
        if (images.remove(name) == null) return "ERROR no such image " + name;
        if (name.equals(wallpaper)) wallpaper = null;
        return "OK";
    }

    private static synchronized String setWallpaper(String name) {
        if (!images.containsKey(name)) return "ERROR no such image " + name;
        wallpaper = name;
        return "OK";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n' && line.size() < 4096; c = in.read()) line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void thumbnail(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] data;
            synchronized (DeviceImageServer.class) {
                data = images.get(ex.getRequestURI().getPath().substring("/upload/".length()));
            }
            if (!ex.getRequestMethod().equals("GET") || data == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
        }
    }
}
