/*
 * Drives the app's activities and SessionService under Robolectric against a local backend that is
 * started fresh for each test. setUp points the first user's first machine at a loopback server
 * socket, so whatever reaches that machine through the backend's tunnel arrives on peer, where a
 * test can read it line by line. Tests follow the app's own path: the login form stores tokens in
 * the "session" preferences, MachinesActivity loads the list and starts SessionService, and
 * runService hands each queued service command to a single service instance. Work done on other
 * threads is awaited with waitFor, which also advances the main looper so broadcasts and UI
 * callbacks posted back run.
 */
package com.solledex.rdpmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freerdp.freerdpcore.presentation.SessionView;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** 各 job 经 app 自己的类跑一遍:后端替身在空闲回环端口,peer 代表目标机的 RDP 端口 */
@RunWith(RobolectricTestRunner.class)
public class RdpManagerTest {
    /**
     * Its shadow records the activities and services the app starts, which tests pop or peek in
     * order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * The live object inside the backend's data, so changing its fields (name, online, rdp)
     * changes what the backend returns on the next request.
     */
    private JSONObject pc;            // 机器 1(在线、可 RDP)
    /**
     * Loopback socket whose port is written into machine 1's rdp field; connections arriving here
     * are what the target machine would receive.
     */
    private ServerSocket peer;
    /**
     * Built on the first runService call and reused, so start and stop commands reach the same
     * SessionService and its current tunnel.
     */
    private ServiceController<SessionService> service;

    @Before public void setUp() throws Exception {
        backend = new Backend(Backend.load(null));
        backend.start(0);
        // A 10-second accept timeout keeps a test from hanging when nothing connects.
        peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(10000);
        // users[0].machines[0] in the backend data, the machine shown as the first row of the
        // list.
        pc = backend.data.getJSONArray("users").getJSONObject(0).getJSONArray("machines").getJSONObject(0);
        pc.put("rdp", "127.0.0.1:" + peer.getLocalPort());
    }

    /**
     * Closing peer releases its port after every test.
     */
    @After public void tearDown() throws Exception { backend.stop(); peer.close(); }

    // ---------- 工具 ----------
    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds, each also advancing the main looper's clock
        // by 25 ms so posted callbacks run; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Collects depth-first into out in layout order, so index 0 is the first match from the top,
     * such as the first button of a row or the first field of a dialog.
     */
    private static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Each TextView's text followed by '|', so assertions can match neighbouring texts in
        // order.
        for (TextView t : views(v, TextView.class, new ArrayList<>())) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    /**
     * Pops the oldest started activity, so each call consumes one; tests that only wait use
     * peekNextStartedActivity instead.
     */
    private Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Returns without clicking, so callers choose between the button and the keyboard Done action.
     */
    private LoginActivity fillLogin(String server, String user, String pw) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.server)).setText(server);
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pw);
        return a;
    }

    private String loginError(String server, String user, String pw) throws InterruptedException {
        LoginActivity a = fillLogin(server, user, pw);
        a.findViewById(R.id.login).performClick();
        TextView err = a.findViewById(R.id.error);
        // A re-enabled button together with non-empty error text marks the end of one attempt.
        waitFor(() -> a.findViewById(R.id.login).isEnabled() && err.length() > 0);
        return err.getText().toString();
    }

    /** 表单登录,返回打开的设备列表 */
    private MachinesActivity signIn() throws InterruptedException {
        // No trailing slash here, unlike the first login test.
        fillLogin(backend.url(), "alex", "secret").findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MachinesActivity m = Robolectric.buildActivity(MachinesActivity.class, nextActivity()).setup().get();
        // The backend data is expected to hold three machines for this account.
        waitFor(() -> ((ViewGroup) m.findViewById(R.id.list)).getChildCount() == 3);
        return m;
    }

    /**
     * Reads the preference file the app writes; a missing key reads as "".
     */
    private String pref(String key) { return app.getSharedPreferences("session", Context.MODE_PRIVATE).getString(key, ""); }

    /** 把 app 发给 SessionService 的下一条命令交给同一个服务实例(系统的做法) */
    private Intent runService() {
        // Pops the next started service intent and checks that it targets SessionService; if
        // nothing was started, i is null and the test fails here.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SessionService.class), i.getComponent());
        if (service == null) service = Robolectric.buildService(SessionService.class, i).create();
        // Calls onStartCommand with flags 0 and startId 1, which is where SessionService acts on
        // start or stop.
        service.withIntent(i).startCommand(0, 1);
        return i;
    }

    private AlertDialog connectDialog(MachinesActivity m, int row, String user, String pw) {
        // The first Button of a row is its connect button, and clicking it opens the credentials
        // dialog.
        views(((ViewGroup) m.findViewById(R.id.list)).getChildAt(row), Button.class, new ArrayList<>()).get(0).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In dialog layout order, the first field takes the user name and the second the password.
        List<EditText> f = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        f.get(0).setText(user);
        f.get(1).setText(pw);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the positive button before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Answers every path with a fixed status and body; the content length is body.length(), which
     * matches getBytes() for the ASCII bodies passed here.
     */
    private static HttpServer replying(int code, String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> { ex.sendResponseHeaders(code, body.length()); ex.getResponseBody().write(body.getBytes()); ex.close(); });
        s.start();
        return s;
    }

    // ---------- 1. 登录 ----------
    @Test public void signInSavesTokensAndOpensMachines() throws Exception {
        // The trailing slash must be dropped: the stored server is expected to equal
        // backend.url().
        LoginActivity a = fillLogin(backend.url() + "/", "alex", "secret");
        a.findViewById(R.id.login).performClick();
        // Finishing the login activity marks that tokens were stored and the list was opened.
        waitFor(a::isFinishing);
        assertEquals(MachinesActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(backend.url(), pref("server"));
        assertFalse(pref("token").isEmpty() || pref("refreshToken").isEmpty());
    }

    @Test public void signInChecksAndErrors() throws Exception {
        assertEquals("服务端地址需以 https:// 开头", loginError("example.com", "alex", "secret"));
        assertEquals("账号与口令不能为空", loginError(backend.url(), " ", "secret"));
        assertEquals("登录失败(HTTP 404)", loginError(backend.url() + "/nope", "alex", "secret"));
        // A port freed by closing its socket refuses connections, which must produce the "cannot
        // connect" prefix followed by the system's message.
        ServerSocket closed = new ServerSocket(0); closed.close();
        assertTrue(loginError("http://127.0.0.1:" + closed.getLocalPort(), "alex", "secret").startsWith("无法连接服务端:"));
        // Status 200 with a body that is not JSON gives the parse-failure message.
        HttpServer junk = replying(200, "<html>");
        assertEquals("响应解析失败", loginError("http://127.0.0.1:" + junk.getAddress().getPort(), "alex", "secret"));
        junk.stop(0);
        // Done 键同样登录;口令错误 → 401
        LoginActivity a = fillLogin(backend.url(), "alex", "wrong");
        ((EditText) a.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ((TextView) a.findViewById(R.id.error)).length() > 0);
        assertEquals("账号或口令错误", ((TextView) a.findViewById(R.id.error)).getText().toString());
        // The same error also appears as a toast.
        assertEquals("账号或口令错误", ShadowToast.getTextOfLatestToast());
        // 非回环的 http:// 先确认,返回修改则不发请求
        LoginActivity b = fillLogin("http://rdp.example.org", "alex", "secret");
        b.findViewById(R.id.login).performClick();
        // A plain http URL to a host other than loopback asks first; the negative button must
        // leave the button enabled and progress hidden.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(b.findViewById(R.id.login).isEnabled());
        assertEquals(View.GONE, b.findViewById(R.id.progress).getVisibility());
    }

    // ---------- 2. 保持登录 / 11. 退出 ----------
    @Test public void storedSessionSkipsForm() throws Exception {
        signIn();
        // With tokens stored by signIn, a fresh LoginActivity finishes at once and forwards to the
        // list.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MachinesActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test public void logoutReturnsToForm() throws Exception {
        MachinesActivity m = signIn();
        m.findViewById(R.id.logout).performClick();
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Logout clears the stored token.
        assertEquals("", pref("token"));
        // A fresh LoginActivity shows the form again once the token is gone.
        assertNotNull(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login));
    }

    // ---------- 3. debug 自动化 ----------
    @Test public void debugExtrasSignInAndAutoconnect() throws Exception {
        Intent extras = new Intent(app, LoginActivity.class).putExtra("srv", backend.url()).putExtra("usr", "alex")
            .putExtra("pwd", "secret").putExtra("autoconnect", true).putExtra("machineId", 1L)
            .putExtra("rdpUser", "alex").putExtra("rdpPass", "pw");
        // release 构建:忽略 extras,显示表单
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, extras).setup().get().findViewById(R.id.login));
        // Changes the shared ApplicationInfo; the finally clears the flag so later tests run as a
        // release build.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            Robolectric.buildActivity(LoginActivity.class, extras).setup();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            // The list opened from the login intent is expected to start the session by itself,
            // without the dialog.
            Robolectric.buildActivity(MachinesActivity.class, nextActivity()).setup();
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent i = runService();
            assertEquals(1L, i.getLongExtra("machineId", 0));
            // The service's "connected" broadcast opens the remote activity, which must carry the
            // RDP credentials from the extras.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent remote = nextActivity();
            assertEquals("alex", remote.getStringExtra("username"));
            assertEquals("pw", remote.getStringExtra("password"));
        } finally { app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE; }
    }

    // ---------- 4. 崩溃记录 ----------
    @Test public void crashIsRecordedPassedOnAndNamed() throws Exception {
        List<Throwable> passed = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records whatever reaches the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            app.onCreate();   // 重装处理器,使"原处理器"为上面的记录器
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
            // join() waits until the thread's uncaught exception has gone through the app's
            // handler and on to the recorder.
            t.start(); t.join();
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
        // The exception must reach the previous handler as well as being recorded.
        assertEquals("boom", passed.get(0).getMessage());
        // The newest crash file is expected to be named with a "crash-" prefix and to hold the
        // exception text.
        File f = CrashApp.latestCrash(app);
        assertTrue(f.getName().startsWith("crash-"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("IllegalStateException: boom"));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The next login screen names that crash file in its error text.
        assertTrue(((TextView) a.findViewById(R.id.error)).getText().toString().contains(f.getName()));
    }

    // ---------- 5. token 续期 ----------
    @Test public void expiredTokenIsRenewedOnceForGetAndSyncPost() throws Exception {
        signIn();
        String rt = pref("refreshToken");
        Api api = new Api(app);
        // An access token the backend does not accept, with the valid refresh token beside it.
        api.save(backend.url(), "expired", rt);
        MachinesActivity m = Robolectric.buildActivity(MachinesActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) m.findViewById(R.id.list)).getChildCount() == 3);
        // Renewal during the list GET replaces both tokens, so the refresh token changes as well.
        assertNotEquals("expired", pref("token"));
        assertNotEquals(rt, pref("refreshToken"));
        api = new Api(app);
        // The same check for syncPost, using the refresh token that the renewal just stored.
        api.save(backend.url(), "expired", pref("refreshToken"));
        assertTrue(new JSONObject(api.syncPost("/api/sessions", new JSONObject().put("machineId", 1))).getString("tunnel").startsWith("ws://"));
        // refresh token 已作废 → 仍是 401
        api.save(backend.url(), "expired", rt);
        try { api.syncPost("/api/sessions", new JSONObject().put("machineId", 1)); fail(); }
        catch (java.io.IOException e) { assertTrue(e.getMessage().startsWith("HTTP 401")); }
    }

    // ---------- 6. 设备列表 ----------
    @Test public void machineListRowsRefreshAndFailures() throws Exception {
        MachinesActivity m = signIn();
        ViewGroup list = m.findViewById(R.id.list);
        String row = texts(list.getChildAt(0));
        // Row text order: machine name, RDP tag, status line with system and version, then the
        // button label.
        assertTrue(row, row.contains("办公室台式机|RDP|在线 · Windows 11 Pro · v1.4.2|连接|"));
        assertTrue(texts(list.getChildAt(1)).contains("离线 · Windows 10 Home|不可连接|"));
        assertFalse(texts(list.getChildAt(2)).contains("RDP|"));
        boolean[] enabled = new boolean[3];
        for (int i = 0; i < 3; i++) enabled[i] = views(list.getChildAt(i), Button.class, new ArrayList<>()).get(0).isEnabled();
        // Only the first machine, online and RDP-capable, gets an enabled connect button.
        assertArrayEquals(new boolean[] {true, false, false}, enabled);
        // 刷新:空列表提示
        backend.data.getJSONArray("users").getJSONObject(0).put("machines", new org.json.JSONArray());
        m.findViewById(R.id.refresh).performClick();
        TextView empty = m.findViewById(R.id.empty);
        waitFor(() -> list.getChildCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().toString().startsWith("还没有机器。"));
        // 加载失败
        backend.stop();
        m.findViewById(R.id.refresh).performClick();
        waitFor(() -> empty.getText().toString().startsWith("加载失败:"));
        // 解析失败
        HttpServer junk = replying(200, "<html>");
        // Points the saved server at the junk server, so a new list activity receives a body that
        // is not JSON.
        new Api(app).save("http://127.0.0.1:" + junk.getAddress().getPort(), "t", "r");
        MachinesActivity bad = Robolectric.buildActivity(MachinesActivity.class).setup().get();
        waitFor(() -> ((TextView) bad.findViewById(R.id.empty)).getText().toString().startsWith("解析失败:"));
        junk.stop(0);
        // Restarts the backend so tearDown has a running server to stop.
        backend.start(0);
    }

    // ---------- 7. 连接(经隧道到目标机)/ 8. 停止 ----------
    @Test public void connectTunnelsToMachineAndStopEnds() throws Exception {
        MachinesActivity m = signIn();
        // An empty password shows a toast and sends no service command.
        connectDialog(m, 0, "alex", "");   // 口令必填
        assertEquals("用户名与口令都要填(目标机的 Windows 账户)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        connectDialog(m, 0, "alex", "pw");
        // The connect card appears with the machine name while the session starts.
        assertEquals(View.VISIBLE, m.findViewById(R.id.connect_card).getVisibility());
        assertEquals("正在连接 办公室台式机", ((TextView) m.findViewById(R.id.connect_title)).getText().toString());
        assertEquals("start", runService().getAction());
        // The "connected" broadcast makes MachinesActivity start RemoteActivity and hide the card.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent remote = nextActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("办公室台式机", remote.getStringExtra("machineName"));
        assertEquals(View.GONE, m.findViewById(R.id.connect_card).getVisibility());
        // 远程桌面连到本地端口,字节经后端隧道到达目标机
        ActivityController<RemoteActivity> rc = Robolectric.buildActivity(RemoteActivity.class, remote).setup();
        try (Socket s = peer.accept()) {
            s.setSoTimeout(10000);
            // The first line peer reads carries the user name and password exactly as entered in
            // the dialog.
            assertEquals("auth alex  pw", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            // The view with id 0x1001 is expected to be hidden once the remote session is up.
            waitFor(() -> rc.get().findViewById(0x1001).getVisibility() == View.GONE);
        }
        // 用户名按机器预填
        views(((ViewGroup) m.findViewById(R.id.list)).getChildAt(0), Button.class, new ArrayList<>()).get(0).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("alex", views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        d.dismiss();
        // 停止:ended → 卡片隐藏、列表重新加载
        pc.put("name", "改名后的台式机");
        m.findViewById(R.id.connect_stop).performClick();
        // The stop command makes the service broadcast "ended", which hides the card and reloads
        // the list.
        assertEquals("stop", runService().getAction());
        waitFor(() -> texts(m.findViewById(R.id.list)).contains("改名后的台式机"));
        assertEquals(View.GONE, m.findViewById(R.id.connect_card).getVisibility());
    }

    @Test public void connectErrorsShowTheReason() throws Exception {
        MachinesActivity m = signIn();
        // The machine goes offline after the list loaded, so the button stays enabled but the
        // backend refuses the session request.
        pc.put("online", false);   // 列表加载后机器离线
        connectDialog(m, 0, "alex", "pw");
        runService();
        TextView detail = m.findViewById(R.id.connect_detail);
        waitFor(() -> "连接失败".contentEquals(((TextView) m.findViewById(R.id.connect_title)).getText()));
        // The detail is fail()'s message unchanged: "HTTP 409: " plus the backend's reason.
        assertEquals("HTTP 409: 机器离线或未开启远程桌面", detail.getText().toString());
        // The stop button is hidden once the session has failed.
        assertEquals(View.GONE, m.findViewById(R.id.connect_stop).getVisibility());
        // 目标机 RDP 端口不通:隧道打不开
        ServerSocket unused = new ServerSocket(0); unused.close();
        // Back online but with a closed RDP port: the session request succeeds and a local port is
        // still reported.
        pc.put("online", true).put("rdp", "127.0.0.1:" + unused.getLocalPort());
        connectDialog(m, 0, "alex", "pw");
        runService();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Connecting to the reported port makes the service open a tunnel; the tunnel fails, and
        // fail() ends the session with an error.
        int port = nextActivity().getIntExtra("port", 0);
        new Socket("127.0.0.1", port).close();
        waitFor(() -> "连接失败".contentEquals(((TextView) m.findViewById(R.id.connect_title)).getText()));
    }

    // ---------- 9. 卡片兜底 ----------
    @Test public void fallbackCopiesAndOpensClient() throws Exception {
        MachinesActivity m = signIn();
        // A port that is not numeric is shown as a port error instead of opening the remote
        // activity.
        m.sendBroadcast(new Intent(SessionService.ACTION_STATE).setPackage(app.getPackageName()).putExtra("step", "connected").putExtra("detail", "abc"));
        waitFor(() -> "端口异常:abc".contentEquals(((TextView) m.findViewById(R.id.connect_detail)).getText()));
        m.sendBroadcast(new Intent(SessionService.ACTION_STATE).setPackage(app.getPackageName()).putExtra("step", "connected").putExtra("detail", "3390"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Pops the activity started for port 3390, so later nextActivity calls see only what the
        // card buttons start.
        nextActivity();
        m.findViewById(R.id.connect_copy).performClick();
        assertEquals("127.0.0.1:3390", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        m.findViewById(R.id.connect_open).performClick();   // 没装客户端 → 商店搜索
        assertEquals("market://search?q=remote desktop", nextActivity().getData().toString());
        shadowOf(app).checkActivities(true);   // 也没有商店 → 提示地址
        m.findViewById(R.id.connect_open).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("127.0.0.1:3390"));
        // Once a package with a launcher activity is installed, open starts that activity
        // directly.
        PackageInfo p = new PackageInfo(); p.packageName = "com.microsoft.rdc";
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName c = new ComponentName("com.microsoft.rdc", "com.microsoft.rdc.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        m.findViewById(R.id.connect_open).performClick();
        assertEquals(c, nextActivity().getComponent());
    }

    // ---------- 10. 远程桌面 ----------
    private ActivityController<RemoteActivity> remote(int port) {
        // Opens RemoteActivity directly on a port, without SessionService.
        return Robolectric.buildActivity(RemoteActivity.class, new Intent(app, RemoteActivity.class)
            .putExtra("port", port).putExtra("username", "alex").putExtra("password", "pw").putExtra("machineName", "pc")).setup();
    }

    @Test public void remoteDesktopSendsInputAndReceivesClipboardAndGraphics() throws Exception {
        // Pointing at peer directly tests the remote-desktop line protocol without the tunnel.
        ActivityController<RemoteActivity> rc = remote(peer.getLocalPort());
        RemoteActivity a = rc.get();
        try (Socket s = peer.accept()) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            assertEquals("auth alex  pw", in.readLine());
            waitFor(() -> a.findViewById(0x1001).getVisibility() == View.GONE);
            // 软键盘:键入文字 → unicode 键;回车 → VK_RETURN
            EditText kbd = views(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
            kbd.setText("hi");
            // Done sends each typed character as a unicode down and up pair (h is 104, i is 105),
            // then Return as key 13, and clears the field.
            kbd.onEditorAction(EditorInfo.IME_ACTION_DONE);
            for (String l : new String[] {"unicode 104 down", "unicode 104 up", "unicode 105 down", "unicode 105 up", "key 13 down", "key 13 up"})
                assertEquals(l, in.readLine());
            assertEquals("", kbd.getText().toString());
            // 外接键盘
            a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            a.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            // A is sent as unicode 97; Delete maps to key 8, and only its down line is read
            // because only onKeyDown was called.
            assertEquals("unicode 97 down", in.readLine());
            assertEquals("unicode 97 up", in.readLine());
            assertEquals("key 8 down", in.readLine());
            // 放大后点按:坐标按缩放换回远端
            SessionView sv = views(a.getWindow().getDecorView(), SessionView.class, new ArrayList<>()).get(0);
            // Clicks every "+" to zoom in; the touch at 13,26 is expected back as 10,20 and the
            // move to 26,26 as 20,20, converted through the zoom.
            for (Button b : views(a.getWindow().getDecorView(), Button.class, new ArrayList<>())) if ("+".contentEquals(b.getText())) b.performClick();
            long t = SystemClock.uptimeMillis();
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 13, 26, 0));
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 26, 26, 0));
            // 200 ms of looper time pass between the move and the release.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 26, 26, 0));
            // One cursor line each for down, move and up; the third field is compared exactly as
            // given.
            assertEquals("cursor 10 20 36864", in.readLine());
            assertEquals("cursor 20 20 2048", in.readLine());
            assertEquals("cursor 20 20 4096", in.readLine());
            // 远端剪贴板、图形更新
            shadowOf(sv).clearWasInvalidated();
            out.println("clipboard 远端文字");
            out.println("update 0 0 10 10");
            waitFor(() -> ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip() && shadowOf(sv).wasInvalidated());
            assertEquals("远端文字", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
            // 断开按钮:结束页面,连接关闭,关页时停隧道
            views(a.getWindow().getDecorView(), android.widget.ImageButton.class, new ArrayList<>()).get(0).performClick();
            assertTrue(a.isFinishing());
            // null means the activity closed its connection to peer.
            assertNull(in.readLine());
            rc.destroy();
            // Destroying the remote activity sends stop to SessionService.
            assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test public void remoteDesktopFailureShowsReasonWritesDiagAndStopsTunnel() throws Exception {
        // A freed port, so the remote activity's connection is refused.
        ServerSocket unused = new ServerSocket(0); unused.close();
        RemoteActivity a = remote(unused.getLocalPort()).get();
        // Waits until the view with id 0x1001 offers the copy-reason button.
        waitFor(() -> texts(a.findViewById(0x1001)).contains("复制原因"));
        assertTrue(texts(a.findViewById(0x1001)).startsWith("连接失败:127.0.0.1:" + unused.getLocalPort()));
        // The failure is also written to diag/last-error.txt under the app's files directory.
        assertTrue(new File(a.getFilesDir(), "diag/last-error.txt").exists());
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        // Clicks every button in the failure view; together they copy the reason to the clipboard
        // and finish the activity.
        for (Button b : views(a.findViewById(0x1001), Button.class, new ArrayList<>())) b.performClick();
        assertTrue(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().startsWith("连接失败:"));
        assertTrue(a.isFinishing());
    }
}
