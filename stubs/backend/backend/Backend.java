/*
 * 替身(stand-in):代替 rdp-manager 的自部署后端,只实现 app 调用的接口,跑在 127.0.0.1。
 * HTTP:/api/auth/login、/api/auth/refresh、/api/machines、/api/sessions;
 * 隧道:WebSocket ws://127.0.0.1:<另一空闲端口>/tunnel/<会话 id>,校验 Bearer token 与会话,
 * 连到该机器的 RDP 地址(数据文件里的 "rdp",代表 Windows 端 agent)双向转发字节。
 * 账号、机器与 token 有效期(tokenSeconds)读自 backend.json。
 * 用法:Backend [端口] [数据文件];端口 0 取空闲端口,启动后打印地址。
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    public final JSONObject data;
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();      // access token → 过期时刻
    private final Map<String, JSONObject> owners = new ConcurrentHashMap<>(); // access token → 用户
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>(); // refresh token → 用户
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();  // 会话 id → 机器
    private HttpServer http;
    private WebSocketServer tunnel;

    public Backend(JSONObject data) { this.data = data; }

    public static JSONObject load(String file) throws Exception {
        byte[] b = file != null ? Files.readAllBytes(Paths.get(file)) : Backend.class.getResourceAsStream("/backend.json").readAllBytes();
        return new JSONObject(new String(b, StandardCharsets.UTF_8));
    }

    public static void main(String[] a) throws Exception {
        JSONObject d = load(a.length > 1 ? a[1] : null);
        Backend b = new Backend(d);
        b.start(a.length > 0 ? Integer.parseInt(a[0]) : d.optInt("port", 8080));
        System.out.println("后端替身: " + b.url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void start(int port) throws Exception {
        tunnel = new Tunnel();
        tunnel.setReuseAddr(true);
        tunnel.start();
        synchronized (tunnel) { while (tunnel.getPort() == 0) tunnel.wait(); }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public void stop() throws Exception { http.stop(0); tunnel.stop(); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200; String out;
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            JSONObject body = post ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            JSONObject user;
            if (post && path.equals("/api/auth/login")) {
                user = find(data.getJSONArray("users"), "username", body.optString("username"));
                if (user == null || !user.getString("password").equals(body.optString("password"))) { code = 401; out = "账号或口令错误"; }
                else out = issue(user);
            } else if (post && path.equals("/api/auth/refresh")) {
                user = refreshTokens.remove(body.optString("refreshToken"));   // 旧 refresh token 作废
                if (user == null) { code = 401; out = "refreshToken 无效"; }
                else out = issue(user);
            } else if ((user = bearer(ex.getRequestHeaders().getFirst("Authorization"))) == null) {
                code = 401; out = "未登录或 token 已过期";
            } else if (!post && path.equals("/api/machines")) {
                JSONArray list = new JSONArray();
                JSONArray ms = user.getJSONArray("machines");
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject m = new JSONObject(ms.getJSONObject(i).toString());
                    m.remove("rdp");
                    list.put(m);
                }
                out = list.toString();
            } else if (post && path.equals("/api/sessions")) {
                JSONObject m = find(user.getJSONArray("machines"), "id", body.opt("machineId"));
                if (m == null) { code = 404; out = "没有这台机器"; }
                else if (!m.optBoolean("online") || !m.optBoolean("rdpAvailable")) { code = 409; out = "机器离线或未开启远程桌面"; }
                else {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, m);
                    out = new JSONObject().put("id", id).put("tunnel", "ws://127.0.0.1:" + tunnel.getPort() + "/tunnel/" + id).toString();
                }
            } else { code = 404; out = "未知接口"; }
        } catch (Exception e) { code = 400; out = String.valueOf(e.getMessage()); }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static JSONObject find(JSONArray a, String key, Object value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(value))) return a.getJSONObject(i);
        return null;
    }

    /** 发一对新 token;access token 的有效期取自 tokenSeconds */
    private String issue(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString(), rt = UUID.randomUUID().toString();
        expiry.put(token, System.currentTimeMillis() + data.optLong("tokenSeconds", 900) * 1000);
        owners.put(token, user); refreshTokens.put(rt, user);
        return new JSONObject().put("token", token).put("refreshToken", rt).toString();
    }

    private JSONObject bearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        Long exp = expiry.get(header.substring(7));
        return exp == null || exp < System.currentTimeMillis() ? null : owners.get(header.substring(7));
    }

    /** 隧道中继:握手时校验 token 与会话,打开后接到机器的 RDP 地址 */
    private class Tunnel extends WebSocketServer {
        Tunnel() { super(new InetSocketAddress("127.0.0.1", 0)); }

        /** 握手时校验 token 与会话并连上机器的 RDP 地址,任何一步不成则拒绝握手 */
        @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake req) throws InvalidDataException {
            JSONObject m = sessions.get(req.getResourceDescriptor().replaceFirst("^/tunnel/", ""));
            if (bearer(req.getFieldValue("Authorization")) == null || m == null) throw new InvalidDataException(403, "token 或会话无效");
            try {
                String[] rdp = m.getString("rdp").split(":");
                conn.setAttachment(new Socket(rdp[0], Integer.parseInt(rdp[1])));
            } catch (Exception e) { throw new InvalidDataException(502, "连不上机器: " + e.getMessage()); }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, req);
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake req) {
            Socket s = conn.getAttachment();
            new Thread(() -> {
                try (InputStream in = s.getInputStream()) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) conn.send(Arrays.copyOf(buf, n));
                } catch (Exception ignore) { }
                conn.close();
            }, "tunnel-relay").start();
        }

        @Override public void onMessage(WebSocket conn, ByteBuffer b) {
            try { conn.<Socket>getAttachment().getOutputStream().write(b.array(), b.arrayOffset() + b.position(), b.remaining()); }
            catch (Exception e) { conn.close(); }
        }

        @Override public void onMessage(WebSocket conn, String m) { }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Socket s = conn.getAttachment();
            try { if (s != null) s.close(); } catch (IOException ignore) { }
        }

        @Override public void onError(WebSocket conn, Exception e) { }

        @Override public void onStart() { synchronized (this) { notifyAll(); } }
    }
}
