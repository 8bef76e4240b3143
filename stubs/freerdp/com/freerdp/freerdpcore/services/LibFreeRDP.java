/*
 * 替身(stand-in):FreeRDP Android 库 LibFreeRDP 的最小替代,只含 RemoteActivity 调用的成员。
 * 不讲 RDP 协议:connect 到 host:port 的 TCP 对端,按行收发文本——
 * 发出 "auth U D P"、"cursor X Y FLAGS"、"key VK down|up"、"unicode CODE down|up";
 * 收到 "clipboard TEXT"、"update X Y W H"、"resize W H BPP" 转成 UIEventListener 回调。
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LibFreeRDP {
    public interface EventListener {
        void OnPreConnect(long instance);
        void OnConnectionSuccess(long instance);
        void OnConnectionFailure(long instance);
        void OnDisconnecting(long instance);
        void OnDisconnected(long instance);
    }

    public interface UIEventListener {
        void OnSettingsChanged(int width, int height, int bpp);
        void OnGraphicsUpdate(int x, int y, int width, int height);
        void OnGraphicsResize(int width, int height, int bpp);
        int OnVerifiyCertificateEx(String host, long port, String commonName, String subject, String issuer, String fingerprint, long flags);
        int OnVerifyChangedCertificateEx(String host, long port, String commonName, String subject, String issuer, String fingerprint,
                                         String oldSubject, String oldIssuer, String oldFingerprint, long flags);
        boolean OnAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);
        boolean OnGatewayAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);
        void OnRemoteClipboardChanged(String data);
    }

    public static final int DEFAULT_WIDTH = 1024, DEFAULT_HEIGHT = 768;

    private static class Session {
        String host, user = "", domain = "", password = "", lastError = "";
        int port, bpp = 32;
        UIEventListener ui;
        volatile Socket socket;
        volatile PrintWriter out;
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static volatile EventListener listener;

    public static void setEventListener(EventListener l) { listener = l; }

    public static long newInstance(Context context) {
        long id = NEXT.getAndIncrement();
        SESSIONS.put(id, new Session());
        return id;
    }

    public static void registerUIListener(long inst, UIEventListener l) { Session s = SESSIONS.get(inst); if (s != null) s.ui = l; }
    public static void unregisterUIListener(long inst) { registerUIListener(inst, null); }

    /** 解析 /v: /port: /u: /d: /p: /bpp:,其余参数照收;缺主机或端口非数字返回 false */
    public static boolean setCommandLineArgs(long inst, String[] args) {
        Session s = SESSIONS.get(inst);
        if (s == null) return false;
        try {
            for (String a : args) {
                if (a.startsWith("/v:")) s.host = a.substring(3);
                else if (a.startsWith("/port:")) s.port = Integer.parseInt(a.substring(6));
                else if (a.startsWith("/u:")) s.user = a.substring(3);
                else if (a.startsWith("/d:")) s.domain = a.substring(3);
                else if (a.startsWith("/p:")) s.password = a.substring(3);
                else if (a.startsWith("/bpp:")) s.bpp = Integer.parseInt(a.substring(5));
            }
        } catch (NumberFormatException e) { return false; }
        return s.host != null && !s.host.isEmpty() && s.port > 0;
    }

    /** 阻塞连接;成功后起读线程,返回 true;失败记下原因供 getLastErrorString */
    public static boolean connect(long inst) {
        Session s = SESSIONS.get(inst);
        if (s == null) return false;
        try {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(s.host, s.port), 10000);
            s.socket = sock;
            s.out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8), true);
        } catch (Exception e) {
            s.lastError = s.host + ":" + s.port + " " + e.getMessage();
            return false;
        }
        s.out.println("auth " + s.user + " " + s.domain + " " + s.password);
        EventListener l = listener;
        if (l != null) l.OnPreConnect(inst);
        // The size reported is always the fixed 1024x768, because /w: and /h: arguments are not
        // parsed; FreeRDP reports the desktop size taken from its own settings.
        if (s.ui != null) s.ui.OnSettingsChanged(DEFAULT_WIDTH, DEFAULT_HEIGHT, s.bpp);
        // Unlike FreeRDP, this stub never calls OnAuthenticate, OnGatewayAuthenticate or the
        // certificate-verification callbacks during connect, so nothing those listener methods
        // return has any effect.
        if (l != null) l.OnConnectionSuccess(inst);
        new Thread(() -> read(inst, s), "freerdp-read").start();
        return true;
    }

    private static void read(long inst, Session s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] p = line.split(" ");
                UIEventListener ui = s.ui;
                if (ui == null) continue;
                if (p[0].equals("clipboard")) ui.OnRemoteClipboardChanged(line.substring(Math.min(line.length(), 10)));
                else if (p[0].equals("update") && p.length == 5)
                    ui.OnGraphicsUpdate(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                else if (p[0].equals("resize") && p.length == 4)
                    ui.OnGraphicsResize(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            }
        } catch (Exception ignore) { }
        EventListener l = listener;
        s.out = null;
        if (l != null) { l.OnDisconnecting(inst); l.OnDisconnected(inst); }
    }

    /** 关闭连接;读线程随之结束并回调 OnDisconnecting/OnDisconnected */
    public static boolean disconnect(long inst) {
        Session s = SESSIONS.get(inst);
        if (s == null || s.socket == null) return false;
        try { s.socket.close(); } catch (Exception ignore) { }
        return true;
    }

    public static boolean freeInstance(long inst) { disconnect(inst); return SESSIONS.remove(inst) != null; }

    public static String getLastErrorString(long inst) { Session s = SESSIONS.get(inst); return s == null ? "" : s.lastError; }

    private static boolean send(long inst, String line) {
        Session s = SESSIONS.get(inst);
        PrintWriter out = s == null ? null : s.out;
        if (out == null) return false;
        out.println(line);
        return !out.checkError();
    }

    public static boolean sendCursorEvent(long inst, int x, int y, int flags) { return send(inst, "cursor " + x + " " + y + " " + flags); }
    public static boolean sendKeyEvent(long inst, int keycode, boolean down) { return send(inst, "key " + keycode + (down ? " down" : " up")); }
    public static boolean sendUnicodeKeyEvent(long inst, int keycode, boolean down) { return send(inst, "unicode " + keycode + (down ? " down" : " up")); }

    /** 替身不解码画面:位图保持原样,连接在线即算成功 */
    public static boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height) {
        Session s = SESSIONS.get(inst);
        return s != null && s.out != null && bitmap != null;
    }
}
