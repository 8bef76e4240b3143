/*
 * Foreground service that keeps one remote session. "start" asks the backend for a session on the
 * machine (/api/sessions), listens on a free port of 127.0.0.1, and pipes each local connection
 * through the session's WebSocket tunnel (Bearer token) as binary frames. "stop" closes all of it.
 * Progress goes out as SESSION_STATE broadcasts (step, detail) to MachinesActivity: progress steps,
 * "connected" with the local port, "error" with the reason, "ended".
 */
package com.solledex.rdpmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** 前台会话服务:申请会话 → 本地端口 → WebSocket 隧道转发 */
public class SessionService extends Service {
    /**
     * Action of every state broadcast; broadcast() also limits each intent to this app's package,
     * so only receivers inside the app get the step and detail extras.
     */
    public static final String ACTION_STATE = "com.solledex.rdpmanager.SESSION_STATE";
    private static final String CHANNEL = "session";
    /**
     * The current session, or null; a start command replaces it and any command first closes the
     * old one, so at most one tunnel per service instance is live.
     */
    private Tunnel tunnel;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 之后须尽快 startForeground,stop 也不例外
        goForeground(intent == null ? null : intent.getStringExtra("machineName"));
        if (tunnel != null) tunnel.close();   // 新会话先关旧会话
        // Cleared for stop as well, so onDestroy finds nothing left to close.
        tunnel = null;
        // A null intent or any action other than "start" ends the service at once with an "ended"
        // broadcast and an empty detail.
        if (intent != null && "start".equals(intent.getAction())) {
            // A missing machineId extra becomes -1, which is sent to the backend as is.
            tunnel = new Tunnel(intent.getLongExtra("machineId", -1L));
            // The backend request and the accept loop block, so they run on their own thread and
            // not on the main thread.
            new Thread(tunnel, "session-tunnel").start();
        } else end("ended", "");
        // Not sticky: if the process is killed, the session is not recreated until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Closing the tunnel makes the blocked accept() and the pipe reads fail; fail() then sees
     * closed set and broadcasts nothing.
     */
    @Override public void onDestroy() { if (tunnel != null) tunnel.close(); super.onDestroy(); }

    private void goForeground(String name) {
        Notification.Builder b;
        // Notification channels exist from API 26 on; creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CHANNEL, "远程会话", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else b = new Notification.Builder(this);
        // Notification id 1 is reused, so each command replaces the same notification instead of
        // adding another.
        startForeground(1, b.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("远程会话")
            .setContentText(name == null ? "rdp-manager" : name).build());
    }

    private void broadcast(String step, String detail) {
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("step", step).putExtra("detail", detail));
    }

    /** 回报结束(ended/error),退出前台并停止服务 */
    private void end(String step, String detail) {
        broadcast(step, detail);
        // true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        stopSelf();
    }

    /** 一次会话:本地监听 + 每个连接一条 WebSocket 隧道 */
    private class Tunnel implements Runnable {
        final long machineId;
        /**
         * Every socket and WebSocket this session opens, so close() can release them all;
         * copy-on-write lets close() iterate while pipe threads are still adding entries.
         */
        final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
        /**
         * Set only by close() and read under the Tunnel lock, so run() never opens a listening
         * socket after the session was closed.
         */
        boolean closed;

        Tunnel(long machineId) { this.machineId = machineId; }

        @Override public void run() {
            try {
                broadcast("progress", "申请会话…");
                Api api = new Api(SessionService.this);
                // Synchronous call on the tunnel thread; the reply must hold a "tunnel" URL
                // string, or getString throws and the session ends with an error broadcast.
                JSONObject r = new JSONObject(api.syncPost("/api/sessions", new JSONObject().put("machineId", machineId)));
                URI uri = new URI(r.getString("tunnel"));
                ServerSocket ss;
                // The check and the registration share close()'s lock, so a close that races the
                // backend call either stops run() here or finds the server socket in open and
                // closes it.
                synchronized (this) {
                    if (closed) return;
                    ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                    open.add(ss);
                }
                // The detail is the chosen port as decimal text, for example "3390".
                broadcast("connected", String.valueOf(ss.getLocalPort()));
                // The loop ends only by exception: when close() closes the server socket, accept()
                // throws and fail() returns quietly because closed is already set.
                while (true) {
                    Socket s = ss.accept();
                    open.add(s);
                    // Each local connection gets its own thread and its own WebSocket; the token
                    // is read from api when the connection arrives.
                    new Thread(() -> pipe(s, uri, api.token()), "session-pipe").start();
                }
            } catch (Exception e) { fail(e); }
        }

        /** 本地连接 ⇄ 隧道:本地读到的字节发二进制帧,收到的帧写回本地 */
        private void pipe(Socket s, URI uri, String token) {
            WebSocketClient ws = new WebSocketClient(uri, Collections.singletonMap("Authorization", "Bearer " + token)) {
                @Override public void onOpen(ServerHandshake h) { }
                @Override public void onMessage(String m) { }
                // Only binary frames are relayed and text messages are dropped; the frame's
                // remaining bytes are written from its backing array, and a local write error
                // closes the WebSocket, whose onClose then closes the socket.
                @Override public void onMessage(ByteBuffer b) {
                    try { s.getOutputStream().write(b.array(), b.arrayOffset() + b.position(), b.remaining()); }
                    catch (IOException e) { close(); }
                }
                // Closing the local socket also ends the blocked read loop below.
                @Override public void onClose(int code, String reason, boolean remote) { try { s.close(); } catch (IOException ignore) { } }
                @Override public void onError(Exception e) { }
            };
            // Registered before connecting, so close() can also abort a connect still in progress.
            open.add(ws::close);
            // A tunnel that does not open within 10 seconds fails the whole session, not just this
            // connection.
            try { if (!ws.connectBlocking(10, TimeUnit.SECONDS)) throw new IOException("隧道连接失败"); }
            catch (Exception e) { fail(e); return; }
            try {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[16384];
                // Stops at end of stream (-1); each chunk of at most 16384 bytes is copied so the
                // frame holds exactly n bytes while buf is refilled.
                for (int n; (n = in.read(buf)) > 0; ) ws.send(Arrays.copyOf(buf, n));
            } catch (Exception ignore) { }   // 本地或隧道一端关闭
            // Once the local side ends, closing the WebSocket fires onClose, which closes the
            // local socket too.
            ws.close();
        }

        private void fail(Exception e) {
            // After close(), failures in accept or the pipes are side effects of closing and are
            // not reported.
            synchronized (this) { if (closed) return; }
            close();
            // The message, or toString() when the exception has none, becomes the error detail;
            // end() then stops the whole service.
            end("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }

        synchronized void close() {
            // Set before closing resources, so the failures that closing causes are ignored by
            // fail().
            closed = true;
            for (AutoCloseable c : open) try { c.close(); } catch (Exception ignore) { }
        }
    }
}
