/*
 * Stand-in for the cloud the app and the device talk to, on http://127.0.0.1:18090 (Http.baseUrl,
 * string_get_url, string_post_url, ConstData.mServerAddress as the runs set it):
 * - the account service: SMS codes (printed as "SMS <phone> <code>", the only way to read them),
 *   code check, register, forgot password, login, change password and device binding, all kept in
 *   memory and answered as {"code":"200"|"401"|"500","msg":...,"data":...} with "code" a string;
 * - app and firmware update files: GET /app/** and /file/** are served from a folder the run fills
 *   (System property "stubs.cloud.dir", default target/cloud), with Content-Length;
 * - the server time: {"code":"200","data":"<now in ms>"};
 * - the device report, i.e. the licence check: this stand-in licenses no device, so it always
 *   answers status "lock" for the reporting MAC and signs nothing.
 */
package com.ralroza.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class CloudServer {
    public static final int PORT = 18090;
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PWD = Pattern.compile("^[A-Za-z0-9]{6,12}$");
    private static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{12}$");
    private static final long CODE_TTL = 5 * 60 * 1000L;
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private record Code(String value, long expires) { }

    private static final Map<String, String> passwords = new ConcurrentHashMap<>(); // phone -> password
    private static final Map<String, Code> codes = new ConcurrentHashMap<>();       // type:phone -> code
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();    // token -> phone
    private static final Map<String, String> bindings = new ConcurrentHashMap<>();  // MAC -> phone
    private static final Map<String, Long> locks = new ConcurrentHashMap<>();       // MAC -> locked since
    private static File dir;
    private static boolean started;

    private CloudServer() { }

    public static void start() {
        start(null);
    }

    /** Starts the cloud once per JVM, serving update files from filesDir (null: the default folder). */
    public static synchronized void start(File filesDir) {
        if (started) return;
        dir = (filesDir != null ? filesDir : new File(System.getProperty("stubs.cloud.dir", "target/cloud"))).getAbsoluteFile();
        dir.mkdirs();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", CloudServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "cloud-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (BindException e) {
            // already up in this JVM
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    /** The folder the update files are served from. */
    public static synchronized File dir() {
        return dir;
    }

    /** The bound devices: MAC (upper case, no colons) -> account phone. */
    public static Map<String, String> bindings() {
        return Map.copyOf(bindings);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("GET") && (path.startsWith("/app/") || path.startsWith("/file/"))) {
                serveFile(ex, path);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, String> b;
            try {
                b = body(ex);
            } catch (RuntimeException e) {
                send(ex, 400, reply("400", "请求格式错误", null));
                return;
            }
            String phone = tokens.get(token(ex));
            Map<String, Object> r = switch (method + " " + (path.startsWith("/device/bind/") ? "/device/bind/" : path)) {
                case "GET /auth/sms" -> sms(q.get("messageType"), q.get("phone"), q.get("clientId"));
                case "GET /auth/code/check" -> codeCheck(q.get("type"), q.get("phoneNumber"), q.get("code"));
                case "POST /auth/register" -> register(b);
                case "POST /auth/forgot" -> forgot(b);
                case "POST /auth/login" -> login(b);
                case "PUT /user/password" -> phone == null ? expired() : changePassword(phone, b);
                case "POST /device/bind/" -> phone == null ? expired() : bind(phone, path.substring("/device/bind/".length()));
                case "GET /time", "POST /time" -> reply("200", null, String.valueOf(System.currentTimeMillis()));
                case "POST /device/report" -> report(b);
                default -> null;
            };
            if (r == null) send(ex, 404, reply("404", "接口不存在", null));
            else send(ex, 200, r);
        }
    }

    private static Map<String, Object> sms(String type, String phone, String clientId) {
        if (isBlank(clientId)) return fail("缺少客户端标识");
        if (phone == null || !PHONE.matcher(phone).matches()) return fail("手机号格式不正确");
        boolean known = passwords.containsKey(phone);
        switch (type == null ? "" : type) {
            case "register":
                if (known) return fail("该手机号已注册");
                break;
            case "forgot":
            case "login":
                if (!known) return fail("该手机号未注册");
                break;
            default:
                return fail("验证码类型错误");
        }
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(type + ":" + phone, new Code(code, System.currentTimeMillis() + CODE_TTL));
        System.out.println("SMS " + phone + " " + code);
        return reply("200", "验证码已发送", null);
    }

    private static boolean codeMatches(String type, String phone, String code) {
        Code c = codes.get(type + ":" + phone);
        return c != null && c.value().equals(code) && c.expires() > System.currentTimeMillis();
    }

    /** A matching code is used up. */
    private static boolean takeCode(String type, String phone, String code) {
        return codeMatches(type, phone, code) && codes.remove(type + ":" + phone) != null;
    }

    private static Map<String, Object> codeCheck(String type, String phone, String code) {
        return codeMatches(type, phone, code) ? reply("200", "验证码正确", null) : fail("验证码错误或已过期");
    }

    private static Map<String, Object> register(Map<String, String> b) {
        String phone = b.get("phoneNumber"), pwd = b.get("password");
        if (isBlank(b.get("clientId"))) return fail("缺少客户端标识");
        if (phone == null || !PHONE.matcher(phone).matches()) return fail("手机号格式不正确");
        if (passwords.containsKey(phone)) return fail("该手机号已注册");
        if (pwd == null || !PWD.matcher(pwd).matches()) return fail("密码必须是6到12位的字母或数字");
        if (!takeCode("register", phone, b.get("code"))) return fail("验证码错误或已过期");
        passwords.put(phone, pwd);
        return reply("200", "注册成功", null);
    }

    private static Map<String, Object> forgot(Map<String, String> b) {
        String phone = b.get("phoneNumber"), pwd = b.get("password");
        if (isBlank(b.get("clientId"))) return fail("缺少客户端标识");
        if (phone == null || !passwords.containsKey(phone)) return fail("该手机号未注册");
        if (pwd == null || !PWD.matcher(pwd).matches()) return fail("密码必须是6到12位的字母或数字");
        if (!takeCode("forgot", phone, b.get("code"))) return fail("验证码错误或已过期");
        passwords.put(phone, pwd);
        return reply("200", "密码已重置", null);
    }

    private static Map<String, Object> login(Map<String, String> b) {
        String phone = b.get("phoneNumber"), mode = b.get("loginMode");
        if (isBlank(b.get("clientId"))) return fail("缺少客户端标识");
        if (phone == null || !passwords.containsKey(phone)) return fail("账号不存在");
        if ("password".equals(mode)) {
            if (!passwords.get(phone).equals(b.get("password"))) return fail("账号或密码错误");
        } else if ("code".equals(mode)) {
            if (!takeCode("login", phone, b.get("code"))) return fail("验证码错误或已过期");
        } else {
            return fail("不支持的登录方式");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return reply("200", "登录成功", token);
    }

    private static Map<String, Object> changePassword(String phone, Map<String, String> b) {
        String pwd = b.get("password");
        if (!passwords.get(phone).equals(b.get("oldPassword"))) return fail("原密码错误");
        if (pwd == null || !PWD.matcher(pwd).matches()) return fail("密码必须是6到12位的字母或数字");
        passwords.put(phone, pwd);
        return reply("200", "修改成功", null);
    }

    private static Map<String, Object> bind(String phone, String mac) {
        if (!MAC.matcher(mac).matches()) return fail("设备MAC地址错误");
        String owner = bindings.putIfAbsent(mac.toUpperCase(), phone);
        if (owner != null && !owner.equals(phone)) return fail("该设备已被其他账号绑定");
        return reply("200", "绑定成功", null);
    }

    /** The licence check: no device is licensed here, so every report is answered with a lock. */
    private static Map<String, Object> report(Map<String, String> b) {
        String mac = b.getOrDefault("mac", "");
        long now = System.currentTimeMillis(), since = locks.computeIfAbsent(mac, k -> now);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msgType", b.getOrDefault("msgType", "report"));
        data.put("mac", mac);
        data.put("status", "lock");
        data.put("lockReason", "设备未授权");
        data.put("lockTime", "锁定时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(since)));
        data.put("timestamp", String.valueOf(now));
        data.put("sign", "");
        return reply("200", null, data);
    }

    private static Map<String, Object> expired() {
        return reply("401", "登录已过期，请重新登录", null);
    }

    private static Map<String, Object> fail(String msg) {
        return reply("500", msg, null);
    }

    private static Map<String, Object> reply(String code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        if (msg != null) r.put("msg", msg);
        if (data != null) r.put("data", data);
        return r;
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        File f = new File(dir, path).getCanonicalFile();
        if (!f.toPath().startsWith(dir.getCanonicalFile().toPath()) || !f.isFile()) {
            send(ex, 404, reply("404", "文件不存在", null));
            return;
        }
        String name = f.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json;charset=utf-8"
                : name.endsWith(".txt") ? "text/plain;charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static void send(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The token of an "Authorization: Bearer <token>" header, or "". */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A JSON object body (as OKHttpUitls and the report send it) as a flat map of strings. */
    private static Map<String, String> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> b = new HashMap<>();
        if (text.isBlank()) return b;
        for (Map.Entry<String, JsonElement> e : GSON.fromJson(text, JsonObject.class).entrySet()) {
            if (e.getValue().isJsonPrimitive()) b.put(e.getKey(), e.getValue().getAsString());
        }
        return b;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
