/*
 * Sends JSON requests over HTTP to a server whose address and access and refresh tokens are kept
 * in the "session" preferences file, returning each response body as a raw string. The get and
 * post calls run on a shared four-thread pool and hand results to a Callback on the main thread,
 * while syncPost blocks its caller. Both paths, on a 401, call tryRefresh, which posts the refresh
 * token without an Authorization header, saves the new pair through save, and lets the original
 * request be replayed once. The base, token and refresh fields are read by every request, and save
 * or a stored session must supply the server before any call.
 */
package com.solledex.rdpmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** HTTP + JWT(含 refreshToken 自动续期),返回响应原始字符串 */
public class Api {
    /**
     * The ok method gets the body of a 2xx response; fail gets the HTTP status and error body, or
     * code 0 and the exception message when the request threw.
     */
    public interface Callback { void ok(String json); void fail(int code, String msg); }

    /** 后台线程池 + 主线程回调 */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * This Handler is bound to the main looper, so callbacks run on the UI thread whichever pool
     * thread finished the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context ctx;
    private String base, token, refresh;

    public Api(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        // Missing keys fall back to empty strings, so with no stored session loggedIn() is false
        // and base is empty.
        SharedPreferences sp = this.ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
        base = sp.getString("server", "");
        token = sp.getString("token", "");
        refresh = sp.getString("refreshToken", "");
    }

    /**
     * The refresh token is not checked here, only the access token and the server.
     */
    public boolean loggedIn() { return !token.isEmpty() && !base.isEmpty(); }
    public String server() { return base; }

    public void save(String server, String accessToken, String refreshToken) {
        // The fields are set before apply(), so requests made right after see the new values even
        // while the asynchronous disk write is pending.
        base = server; token = accessToken; refresh = refreshToken;
        ctx.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("token", accessToken)
                .putString("refreshToken", refreshToken).apply();
    }

    public void clear() {
        token = ""; refresh = "";
        // This wipes the whole file, server included, but the base field stays in memory, so
        // server() still returns it while loggedIn() turns false.
        ctx.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void get(String path, Callback cb) { req("GET", path, null, cb); }
    public void post(String path, JSONObject body, Callback cb) { req("POST", path, body, cb); }

    /** 拿当前 access token */
    public String token() { return token; }

    /** 同步 POST(带 401 自动刷新),返回响应原始字符串 */
    public String syncPost(String path, JSONObject body) throws IOException {
        // This is a blocking network call; on Android it has to run off the main thread.
        Resp r = doReq("POST", path, body, true);
        if (r.code == 401 && refresh != null && !refresh.isEmpty() && tryRefresh())
            r = doReq("POST", path, body, true);
        // Dividing by 100 keeps the status class: 204 gives 2 and passes, while a 401 whose
        // refresh failed gives 4 and throws with the error body.
        if (r.code / 100 != 2) throw new IOException("HTTP " + r.code + ": " + r.body);
        return r.body;
    }

    private void req(String method, String path, JSONObject body, Callback cb) {
        POOL.execute(() -> {
            Resp r;
            Exception err = null;
            try {
                r = doReq(method, path, body, true);
                // token 过期 → 用 refresh token 续期,成功则重放一次原请求
                if (r.code == 401 && refresh != null && !refresh.isEmpty() && tryRefresh()) {
                    r = doReq(method, path, body, true);
                }
            } catch (Exception e) { err = e; r = new Resp(0, ""); }
            final Resp fr = r; final Exception fe = err;
            MAIN.post(() -> {
                if (fe != null) cb.fail(0, fe.getMessage() == null ? "网络错误" : fe.getMessage());
                else if (fr.code / 100 == 2) cb.ok(fr.body);
                else cb.fail(fr.code, fr.body);
            });
        });
    }

    private Resp doReq(String method, String path, JSONObject body, boolean auth) throws IOException {
        // The path is appended to the server string as it is, so the slash between them must come
        // from one of the two.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            // Only tryRefresh passes auth as false, so the expired access token is left off the
            // refresh call.
            if (auth && token != null && !token.isEmpty())
                c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null;
            // readAll turns null into "".
            String s = readAll(code < 400 ? c.getInputStream() : c.getErrorStream());
            return new Resp(code, s);
        } finally { c.disconnect(); }
    }

    /** POST /api/auth/refresh 续期;成功返回 true 并更新已存 token */
    private boolean tryRefresh() {
        try {
            Resp r = doReq("POST", "/api/auth/refresh",
                    new JSONObject().put("refreshToken", refresh), false);
            // Returning false makes the caller keep and report the original 401 response.
            if (r.code / 100 != 2) return false;
            JSONObject d = new JSONObject(r.body);
            String t = d.optString("token", "");
            if (t.isEmpty()) return false;
            String rt = d.optString("refreshToken", "");
            // If the server leaves out a new refresh token, the old one is kept.
            save(base, t, rt.isEmpty() ? refresh : rt);
            return true;
        } catch (Exception e) { return false; }
    }

    private static class Resp { final int code; final String body;
        Resp(int c, String b) { code = c; body = b; } }

    private static String readAll(InputStream is) {
        if (is == null) return "";
        // The "\\A" delimiter matches only the start of input, so next() returns the whole stream,
        // and an empty stream gives "".
        try (Scanner sc = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next() : "";
        }
    }
}
