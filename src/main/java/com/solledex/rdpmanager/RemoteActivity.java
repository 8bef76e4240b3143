/*
 * Hosts a FreeRDP session to a local port and builds all of its views in code. onCreate reads the
 * intent extras, builds the UI, creates a native instance, sets the command-line arguments and
 * starts a blocking connect on a worker thread. Native callbacks then drive the overlay, the
 * bitmap surface and dirty-region redraws, moving to the main thread through runOnUiThread or
 * uiHandler. Input goes the other way: touches become cursor events (moves are throttled through
 * uiHandler), soft-keyboard text is diffed from a hidden EditText into Unicode keys, and hardware
 * keys pass through KeyboardMapper. The connected flag holds back graphics and keyboard input
 * until OnConnectionSuccess.
 */
package com.solledex.rdpmanager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.freerdp.freerdpcore.presentation.SessionView;
import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.freerdp.freerdpcore.utils.KeyboardMapper;
import com.freerdp.freerdpcore.utils.Mouse;

import java.util.ArrayList;

/**
 * 远程桌面会话页:SessionService 维持隧道,本页托管 FreeRDPCore,纯原生 View 构建。
 */
public class RemoteActivity extends Activity
        implements LibFreeRDP.EventListener, LibFreeRDP.UIEventListener, SessionView.SessionViewListener {

    private static final String TAG = "RemoteActivity";

    /**
     * Intent extra keys read in onCreate; a missing or zero port makes the activity finish at
     * once.
     */
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_DOMAIN = "domain";
    public static final String EXTRA_MACHINE_NAME = "machineName";

    private static final int REFRESH_SESSIONVIEW = 1;
    private static final int SEND_MOVE_EVENT = 2;
    private static final int GRAPHICS_CHANGED = 3;
    /**
     * Delay in milliseconds before a pending move is sent; each newer move inside this window
     * replaces the pending one.
     */
    private static final int SEND_MOVE_EVENT_TIMEOUT = 150;
    /**
     * Once more than this many moves in a row have replaced a pending one, the next move is sent
     * directly. Traced: the first move queues with the counter at 0, moves two to four replace it
     * (counter 1 to 3), and the fifth (counter 4) goes out immediately with nothing queued.
     */
    private static final int MAX_DISCARDED_MOVE_EVENTS = 3;

    /**
     * Windows virtual-key codes passed to sendKeyEvent for keys that the soft-keyboard path
     * synthesizes itself.
     */
    private static final int VK_BACK = 0x08;
    private static final int VK_TAB = 0x09;
    private static final int VK_RETURN = 0x0D;

    /**
     * Native session handle, where 0 means none; onDestroy resets it to 0 so a move message still
     * in the queue sends nothing.
     */
    private long rdpInstance = 0;
    private SessionView sessionView;
    /**
     * Bitmap that backs the remote screen; it is replaced on settings change or resize, and read
     * by OnGraphicsUpdate on the native callback thread.
     */
    private BitmapDrawable surface;
    /**
     * Credentials from the intent with null turned into empty, so OnAuthenticate can always append
     * them.
     */
    private String pendingUsername = "", pendingDomain = "", pendingPassword = "";
    /**
     * Set on the main thread in OnConnectionSuccess and cleared in OnDisconnected; while false,
     * graphics updates are dropped and typed or hardware keys are not forwarded.
     */
    private boolean connected = false;
    private View overlay;                 // 连接进度/错误层
    private TextView statusText;          // 覆盖层状态/错误文本
    private ProgressBar progress;
    private LinearLayout toolbar;
    // 软键盘捕获:隐形 EditText 用 IME 收字符
    private EditText keyboardCapture;
    private String lastText = "";         // 上次同步快照,用于差量发送
    private boolean suppressWatcher = false; // 程序化 setText 时屏蔽 watcher

    /**
     * Number of pending moves replaced in a row by sendDelayedMoveEvent; reset whenever a move
     * arrives with nothing pending.
     */
    private int discardedMoveEvents = 0;
    private ScaleGestureDetector scaleGestureDetector;
    private KeyboardMapper keyboardMapper;

    /**
     * Main-thread handler: REFRESH_SESSIONVIEW redraws only when dirty regions exist,
     * GRAPHICS_CHANGED hands the current surface to the view, and SEND_MOVE_EVENT sends a delayed
     * move whose x and y travel in arg1 and arg2.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case REFRESH_SESSIONVIEW:
                    // 仅在有脏区时刷新
                    if (sessionView != null && sessionView.hasInvalidRegions()) sessionView.invalidateRegion();
                    break;
                case GRAPHICS_CHANGED:
                    if (sessionView != null && surface != null) sessionView.onSurfaceChange(surface);
                    break;
                case SEND_MOVE_EVENT:
                    // After onDestroy the handle is 0, so a late move is dropped rather than sent
                    // to a released instance.
                    if (rdpInstance != 0) {
                        LibFreeRDP.sendCursorEvent(rdpInstance, msg.arg1, msg.arg2, Mouse.getMoveEvent());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of 0 doubles as "no port given".
        int port = getIntent().getIntExtra(EXTRA_PORT, 0);
        String username = getIntent().getStringExtra(EXTRA_USERNAME);
        String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        String domain = getIntent().getStringExtra(EXTRA_DOMAIN);
        String machineName = getIntent().getStringExtra(EXTRA_MACHINE_NAME);
        this.pendingPassword = password == null ? "" : password;
        this.pendingUsername = username == null ? "" : username;
        this.pendingDomain = domain == null ? "" : domain;

        // Runs before any view or native instance exists, so onDestroy finds rdpInstance still 0
        // and only sends the service stop.
        if (port == 0) {
            finish();
            return;
        }

        // 构建原生 UI(全屏 + 覆盖连接状态 + 顶部工具栏 + 隐形软键盘捕获 EditText)
        buildUI(machineName == null ? "远程桌面" : machineName);
        registerBackCallback();

        // The event listener is set globally before the instance exists; the UI listener is per
        // instance and is removed again in onDestroy.
        LibFreeRDP.setEventListener(this);
        rdpInstance = LibFreeRDP.newInstance(this);
        LibFreeRDP.registerUIListener(rdpInstance, this);

        keyboardMapper = new KeyboardMapper();
        keyboardMapper.init(this);
        // KeyboardMapper turns hardware key events into these callbacks: virtual keys pass
        // straight through, each Unicode key is sent as a down/up pair, and modifier or layout
        // changes are ignored.
        keyboardMapper.reset(new KeyboardMapper.KeyProcessingListener() {
            @Override
            public void processVirtualKey(int vkey, boolean down) {
                LibFreeRDP.sendKeyEvent(rdpInstance, vkey, down);
            }

            @Override
            public void processUnicodeKey(int unicodeKey) {
                LibFreeRDP.sendUnicodeKeyEvent(rdpInstance, unicodeKey, true);
                LibFreeRDP.sendUnicodeKeyEvent(rdpInstance, unicodeKey, false);
            }

            @Override
            public void modifiersChanged() {
            }

            @Override
            public void switchKeyboard(int layout) {
            }
        });

        sessionView.setRdpInstance(rdpInstance);

        // Arguments use FreeRDP command-line form, so the first entry fills the program-name slot.
        // The host is always loopback and only the port varies. Credential flags are added only
        // when non-empty; for example, an empty domain adds no /d: entry.
        ArrayList<String> args = new ArrayList<>();
        args.add("rdp-manager");
        args.add("/v:127.0.0.1");
        args.add("/port:" + port);
        args.add("/gdi:sw");
        args.add("/bpp:32");
        if (username != null && !username.isEmpty()) args.add("/u:" + username);
        if (domain != null && !domain.isEmpty()) args.add("/d:" + domain);
        if (password != null && !password.isEmpty()) args.add("/p:" + password);
        args.add("/clipboard");
        args.add("/cert:ignore");
        args.add("/kbd:unicode:on");
        args.add("/log-level:INFO");

        // This text stays on the overlay until OnConnectionSuccess hides it or fail replaces it.
        statusText.setText("正在连接 127.0.0.1:" + port + "…");
        // A parse failure returns before the connect thread starts, so the service stop here comes
        // only from onDestroy.
        if (!LibFreeRDP.setCommandLineArgs(rdpInstance, args.toArray(new String[0]))) {
            fail("参数解析失败(端口 " + port + ")");
            return;
        }

        // connect() 是阻塞长调用,放工作线程,避免阻塞主线程
        new Thread(() -> {
            // A false result means the session never came up. Reading the error string is wrapped
            // so that a native exception becomes the message text instead of killing the thread,
            // and null or empty text is replaced with a fixed phrase.
            if (!LibFreeRDP.connect(rdpInstance)) {
                String why;
                try { why = LibFreeRDP.getLastErrorString(rdpInstance); }
                catch (Exception e) { why = "(" + e + ")"; }
                if (why == null || why.isEmpty()) why = "未提供错误详情";
                Log.e(TAG, "connect() 返回 false: " + why);
                writeDiag("connect 失败: " + why);
                // The tunnel stop is requested from the worker thread before the failure UI is
                // posted to the main thread.
                stopTunnelNow();
                final String w = why;
                runOnUiThread(() -> fail("连接失败:" + w));
            }
        }, "freerdp-connect").start();
    }

    /**
     * 诊断落盘:连接失败原因追加写到 app 私有目录 files/diag/last-error.txt。
     */
    private void writeDiag(final String line) {
        try {
            java.io.File dir = new java.io.File(getFilesDir(), "diag");
            // If the directory cannot be created the entry is skipped; any I/O error is caught and
            // only logged, so diagnostics never interrupt the failure path.
            if (!dir.exists() && !dir.mkdirs()) return;
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date());
            String entry = ts + "  " + line + "\n";
            // The file is opened in append mode, so each failure adds one timestamped line and the
            // file keeps growing across sessions.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
                    new java.io.File(dir, "last-error.txt"), /*append*/ true)) {
                fos.write(entry.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            Log.i(TAG, "诊断已写入 " + new java.io.File(dir, "last-error.txt").getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "writeDiag: " + e);
        }
    }

    /** 以编程方式构建页面视图(全屏 + 覆盖连接状态 + 顶部工具栏 + 隐形键盘捕获 EditText)。 */
    private void buildUI(String machineName) {
        // Views are added in z-order: the session view at the bottom, then the 1x1 capture field,
        // the toolbar, and the overlay on top, which covers everything until it is hidden.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1117);

        sessionView = new SessionView(this);
        sessionView.setSessionViewListener(this);
        sessionView.setBackKeyListener(this::handleBack);
        sessionView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Pinch gestures on the session view reach ScaleListener, which zooms around the gesture
        // focus.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        sessionView.setScaleGestureDetector(scaleGestureDetector);

        // 顶部半透明工具栏(键盘 + 缩放 + 断开)
        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundColor(0xE610141A);
        toolbar.setPadding(dp(8), dp(6), dp(8), dp(6));
        TextView title = new TextView(this);
        title.setText(machineName);
        title.setTextColor(0xFFE6EDF3);
        title.setTextSize(14);
        // Zero width with weight 1 gives the title all the leftover width and pushes the buttons
        // to the right edge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        toolbar.addView(title, tlp);
        // Only the disconnect button passes an icon; the other three render as text buttons.
        addToolbarButton(0, "键盘", v -> toggleKeyboard());
        addToolbarButton(0, "−", v -> sessionView.zoomOut(0.3f));
        addToolbarButton(0, "+", v -> sessionView.zoomIn(0.3f));
        addToolbarButton(android.R.drawable.ic_menu_close_clear_cancel, "断开", v -> disconnectAndFinish());

        // 隐形软键盘捕获 EditText(1px,alpha 0):用软键盘输入,内容差量转成 RDP unicode 键
        keyboardCapture = new EditText(this);
        // At 1x1 pixel and alpha 0, the field can still hold focus and receive IME input without
        // being seen.
        keyboardCapture.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        keyboardCapture.setAlpha(0f);
        keyboardCapture.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each committed edit is sent as a diff against lastText, and then the field is
            // cleared. lastText is therefore normally empty and a diff is just the new text; for
            // example, typing "a" sends one Unicode 'a' down/up.
            @Override public void afterTextChanged(Editable s) {
                // The setText("") further down re-enters this callback; the flag makes that pass
                // only record the empty text.
                if (suppressWatcher) { lastText = s.toString(); return; }
                // Text typed before the session is up becomes the baseline and is not sent;
                // OnConnectionSuccess clears it later.
                if (!connected) { lastText = s.toString(); return; }
                // Nothing is sent while a composing span exists; the committed string goes out in
                // one diff once composition ends.
                if (isComposing(s)) return;            // 输入法组字中,等提交
                sendTextDiff(lastText, s.toString());
                suppressWatcher = true;
                keyboardCapture.setText("");           // 发完清空;setText("") 触发跳过
                suppressWatcher = false;
                lastText = "";
            }
        });
        // Enter can arrive as a key-down event or as an IME action with no event. Both send
        // VK_RETURN and return true to consume it, while IME_NULL without an event falls through
        // to default handling.
        keyboardCapture.setOnEditorActionListener((v, actionId, ev) -> {
            if (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    ev.getAction() == KeyEvent.ACTION_DOWN) {
                sendEnter();
                return true;
            }
            if (ev == null && actionId != EditorInfo.IME_NULL) {
                sendEnter();
                return true;
            }
            return false;
        });

        // 覆盖层(连接中 + 失败)
        LinearLayout overlayBox = new LinearLayout(this);
        overlayBox.setOrientation(LinearLayout.VERTICAL);
        overlayBox.setGravity(Gravity.CENTER);
        overlayBox.setBackgroundColor(0xFF0D1117);
        progress = new ProgressBar(this);
        statusText = new TextView(this);
        statusText.setTextColor(0xFF8B98A5);
        statusText.setTextSize(14);
        statusText.setPadding(0, dp(16), 0, 0);
        overlayBox.addView(progress);
        overlayBox.addView(statusText);
        overlayBox.setId(0x1001);

        root.addView(sessionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(keyboardCapture, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
        FrameLayout.LayoutParams tbParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        root.addView(toolbar, tbParams);
        root.addView(overlayBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept so that fail can append its button row and OnConnectionSuccess can hide the layer.
        overlay = overlayBox;
        setContentView(root);
    }

    /**
     * An iconRes of 0 selects a text button using fallbackText; a non-zero value makes an
     * ImageButton and ignores the text.
     */
    private void addToolbarButton(int iconRes, String fallbackText, View.OnClickListener l) {
        if (iconRes != 0) {
            android.widget.ImageButton b = new android.widget.ImageButton(this, null, android.R.attr.buttonStyleSmall);
            b.setImageResource(iconRes);
            b.setOnClickListener(l);
            b.setPadding(dp(10), dp(8), dp(10), dp(8));
            toolbar.addView(b);
        } else {
            Button b = new Button(this, null, android.R.attr.buttonStyleSmall);
            b.setText(fallbackText);
            b.setTextColor(0xFFE6EDF3);
            b.setOnClickListener(l);
            b.setPadding(dp(14), dp(4), dp(14), dp(4));
            toolbar.addView(b);
        }
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard counts as shown only when the capture field has focus and the IME is bound
        // to it. Otherwise focus is requested first, because showSoftInput acts on a focused view.
        boolean visible = keyboardCapture.hasFocus() && imm.isActive(keyboardCapture);
        if (visible) {
            imm.hideSoftInputFromWindow(keyboardCapture.getWindowToken(), 0);
            keyboardCapture.clearFocus();
        } else {
            keyboardCapture.requestFocus();
            imm.showSoftInput(keyboardCapture, InputMethodManager.SHOW_FORCED);
        }
    }

    private void sendEnter() {
        LibFreeRDP.sendKeyEvent(rdpInstance, VK_RETURN, true);
        LibFreeRDP.sendKeyEvent(rdpInstance, VK_RETURN, false);
    }

    /** 输入法组字中的内容带有 composing span。 */
    private boolean isComposing(Editable s) {
        // Any span carrying the SPAN_COMPOSING flag counts, whatever its type.
        for (Object span : s.getSpans(0, s.length(), Object.class)) {
            if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) return true;
        }
        return false;
    }

    /**
     * 把 oldStr→newStr 的差量发给 RDP。
     * 用公共前缀定位差异:旧串多出的部分每个字符发一次 BACK,新增字符逐字发 Unicode 键。
     */
    private void sendTextDiff(String oldStr, String newStr) {
        // Traced: old "abc" and new "abx" give prefix 2 and delCount 1, so one BACK is sent and
        // then 'x'. Old "" and new "hi" send no BACK, then 'h' and 'i'. Each UTF-16 char is sent
        // separately, so a character outside the BMP goes out as two surrogate units.
        if (newStr.equals(oldStr)) return;
        int prefix = 0;
        int maxPrefix = Math.min(oldStr.length(), newStr.length());
        while (prefix < maxPrefix && oldStr.charAt(prefix) == newStr.charAt(prefix)) prefix++;
        int delCount = oldStr.length() - prefix;
        for (int i = 0; i < delCount; i++) {
            LibFreeRDP.sendKeyEvent(rdpInstance, VK_BACK, true);
            LibFreeRDP.sendKeyEvent(rdpInstance, VK_BACK, false);
        }
        for (int i = prefix; i < newStr.length(); i++) {
            char c = newStr.charAt(i);
            LibFreeRDP.sendUnicodeKeyEvent(rdpInstance, c, true);
            LibFreeRDP.sendUnicodeKeyEvent(rdpInstance, c, false);
        }
    }

    /**
     * Runs on the main thread. The message goes to a toast and to the overlay, where it is made
     * selectable, and the spinner is hidden so the overlay reads as a final error state.
     */
    private void fail(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        statusText.setText(msg);
        statusText.setTextIsSelectable(true);   // 长按可手选复制原因
        progress.setVisibility(View.GONE);
        // 复制按钮:一键把失败原因存到剪贴板
        try {
            LinearLayout btns = new LinearLayout(this);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            btns.setGravity(Gravity.CENTER);
            Button copy = new Button(this);
            copy.setText("复制原因");
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    // The clip holds the full message passed in, including its prefix.
                    cm.setPrimaryClip(ClipData.newPlainText("rdp-error", msg));
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                }
            });
            Button close = new Button(this);
            close.setText("关闭");
            close.setOnClickListener(v -> disconnectAndFinish());
            btns.addView(copy);
            btns.addView(close);
            if (overlay instanceof LinearLayout) ((LinearLayout) overlay).addView(btns);
        } catch (Exception e) { Log.w(TAG, "fail ui: " + e); }
    }

    /**
     * Disconnect runs on its own thread with a copy of the handle and is not awaited, so finish
     * proceeds at once. onDestroy then runs its own disconnect and free on another thread.
     */
    private void disconnectAndFinish() {
        // 取消挂起的延迟移动事件
        cancelDelayedMoveEvent();
        // disconnect 阻塞:切线程
        final long inst = rdpInstance;
        new Thread(() -> {
            try { LibFreeRDP.disconnect(inst); } catch (Exception ignored) {}
        }, "freerdp-disconnect").start();
        finish();
    }

    // ---------------- EventListener ----------------
    @Override public void OnPreConnect(final long instance) {}

    @Override public void OnConnectionSuccess(final long instance) {
        Log.i(TAG, "会话已建立,图形更新开始");
        runOnUiThread(() -> {
            // The flag is set before the field is cleared, and the clear runs under
            // suppressWatcher, so anything typed while connecting is discarded and only later
            // edits are forwarded.
            connected = true;
            suppressWatcher = true;
            keyboardCapture.setText("");      // 程序化清空(不触发 watcher)
            suppressWatcher = false;
            lastText = "";
            overlay.setVisibility(View.GONE);
            toolbar.setBackgroundColor(0x6610141A); // 连接成功后工具栏更透明
        });
    }

    /**
     * Called on the native callback thread; it collects and records the error the same way as the
     * connect-thread failure path.
     */
    @Override public void OnConnectionFailure(final long instance) {
        cancelDelayedMoveEvent();  // 连接失败,取消挂起的延迟移动事件
        String why;
        try { why = LibFreeRDP.getLastErrorString(instance); }
        catch (Exception e) { why = "(" + e + ")"; }
        if (why == null || why.isEmpty()) why = "未提供错误详情";
        Log.e(TAG, "OnConnectionFailure: " + why);
        writeDiag("连接失败: " + why);
        stopTunnelNow();   // 立刻关隧道
        final String w = why;
        runOnUiThread(() -> fail("连接失败:" + w));
    }

    private void stopTunnelNow() {
        try {
            // Sends a "stop" action to SessionService; from API 26 the call goes through
            // startForegroundService. Failures are only logged.
            Intent intent = new Intent(this, SessionService.class).setAction("stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Exception e) { Log.w(TAG, "stopTunnelNow: " + e); }
    }

    @Override public void OnDisconnecting(final long instance) {}

    /**
     * finish runs on the main thread; native release then happens in onDestroy.
     */
    @Override public void OnDisconnected(final long instance) {
        cancelDelayedMoveEvent();  // 会话断开,取消所有挂起的延迟移动事件
        runOnUiThread(() -> {
            connected = false;
            Toast.makeText(this, "远程会话已断开", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Non-positive sizes are ignored. A bpp above 16 selects ARGB_8888 and anything else RGB_565;
     * for example, the /bpp:32 argument gives ARGB_8888. The bitmap is built on the callback
     * thread, but the swap into surface happens on the main thread.
     */
    @Override public void OnSettingsChanged(final int width, final int height, final int bpp) {
        Log.i(TAG, "OnSettingsChanged " + width + "x" + height + " bpp=" + bpp);
        if (width <= 0 || height <= 0) return;
        // 总是新建 surface
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                bpp > 16 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bitmap);
        uiHandler.post(() -> {
            surface = bmpDraw;       // 在主线程替换
            if (sessionView != null) sessionView.onSurfaceChange(bmpDraw);
        });
    }

    /**
     * Used only to sample logging: updates #1, #51, #101 and so on are logged.
     */
    private volatile int gfxUpdates = 0;
    @Override public void OnGraphicsUpdate(final int x, final int y, final int width, final int height) {
        gfxUpdates++;
        if (gfxUpdates % 50 == 1) {
            Log.i(TAG, "gfx#" + gfxUpdates + " " + x + "," + y + " " + width + "x" + height
                    + " surface=" + (surface != null) + " connected=" + connected);
        }
        // Reading surface once into a local means a concurrent swap cannot change it between the
        // null check and use.
        final BitmapDrawable current = surface;
        if (current == null || !connected) return;
        // 在回调线程内拷贝 bitmap,主线程只负责刷新脏区
        LibFreeRDP.updateGraphics(rdpInstance, current.getBitmap(), x, y, width, height);
        sessionView.addInvalidRegion(new Rect(x, y, x + width, y + height));
        uiHandler.sendEmptyMessage(REFRESH_SESSIONVIEW);
    }

    /**
     * Unlike OnSettingsChanged, the bitmap here is always ARGB_8888 whatever bpp is, and it is
     * assigned on the callback thread; GRAPHICS_CHANGED then passes it to the view on the main
     * thread.
     */
    @Override public void OnGraphicsResize(final int width, final int height, final int bpp) {
        Log.i(TAG, "OnGraphicsResize " + width + "x" + height + " bpp=" + bpp);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        surface = new BitmapDrawable(getResources(), bitmap);
        uiHandler.sendEmptyMessage(GRAPHICS_CHANGED);
    }

    @Override
    public int OnVerifiyCertificateEx(final String host, final long port, final String common_name,
                                      final String subject, final String issuer, final String fingerprint,
                                      final long flags) {
        return 1;
    }

    @Override
    public int OnVerifyChangedCertificateEx(final String host, final long port, final String common_name,
                                            final String subject, final String issuer, final String fingerprint,
                                            final String old_subject, final String old_issuer,
                                            final String old_fingerprint, final long flags) {
        return 1;
    }

    /**
     * Whatever the native side filled in is cleared and replaced with the intent credentials; only
     * lengths are logged, and returning true lets authentication continue.
     */
    @Override
    public boolean OnAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password) {
        Log.i(TAG, "OnAuthenticate: 用连接参数回填凭据(现有长度 u=" + username.length()
                + " d=" + domain.length() + " p=" + password.length() + ")");
        username.setLength(0);
        domain.setLength(0);
        password.setLength(0);
        username.append(pendingUsername);
        domain.append(pendingDomain);
        password.append(pendingPassword);
        return true;
    }

    @Override
    public boolean OnGatewayAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password) {
        return false;
    }

    /**
     * Remote clipboard text is copied to the local clipboard on the main thread; null or empty
     * text is ignored.
     */
    @Override public void OnRemoteClipboardChanged(final String data) {
        if (data == null || data.isEmpty()) return;
        runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("rdp", data));
            } catch (Exception e) { Log.w(TAG, "clipboard: " + e); }
        });
    }

    // ---------------- SessionViewListener ----------------
    @Override public void onSessionViewBeginTouch() {}
    @Override public void onSessionViewEndTouch() { }

    @Override
    public void onSessionViewLeftTouch(int x, int y, boolean down) {
        if (!down) cancelDelayedMoveEvent();
        Log.i(TAG, "左键 " + (down ? "按下" : "抬起") + " @(" + x + "," + y + ")");
        LibFreeRDP.sendCursorEvent(rdpInstance, x, y, Mouse.getLeftButtonEvent(this, down));
    }

    @Override
    public void onSessionViewRightTouch(int x, int y, boolean down) {
        if (!down) cancelDelayedMoveEvent();
        Log.i(TAG, "右键 " + (down ? "按下" : "抬起") + " @(" + x + "," + y + ")");
        LibFreeRDP.sendCursorEvent(rdpInstance, x, y, Mouse.getRightButtonEvent(this, down));
    }

    @Override
    public void onSessionViewMove(int x, int y) { sendDelayedMoveEvent(x, y); }

    @Override
    public void onSessionViewScroll(boolean down) {
        // Scroll events carry no position here; only the direction in down varies.
        LibFreeRDP.sendCursorEvent(rdpInstance, 0, 0, Mouse.getScrollEvent(this, down));
    }

    /**
     * Coalesces moves: a pending move is replaced by the newest position and the counter grows,
     * but after more than MAX_DISCARDED_MOVE_EVENTS replacements the move is sent directly.
     */
    private void sendDelayedMoveEvent(final int x, final int y) {
        // 已有挂起事件则丢弃它,只保留最新位置
        if (uiHandler.hasMessages(SEND_MOVE_EVENT)) {
            uiHandler.removeMessages(SEND_MOVE_EVENT);
            discardedMoveEvents++;
        } else {
            discardedMoveEvents = 0;
        }
        if (discardedMoveEvents > MAX_DISCARDED_MOVE_EVENTS) {
            LibFreeRDP.sendCursorEvent(rdpInstance, x, y, Mouse.getMoveEvent());
        } else {
            uiHandler.sendMessageDelayed(Message.obtain(null, SEND_MOVE_EVENT, x, y), SEND_MOVE_EVENT_TIMEOUT);
        }
    }

    private void cancelDelayedMoveEvent() {
        uiHandler.removeMessages(SEND_MOVE_EVENT);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true tells the detector the event was handled, so each scale factor is
            // relative to the previous callback and zoomBy applies it step by step.
            sessionView.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    // ---------------- 生命周期 ----------------
    /**
     * 释放放到后台线程:主线程仅摘监听防回调、停隧道服务;后台 disconnect → freeInstance。
     */
    @Override
    protected void onDestroy() {
        // The handle is copied and then zeroed first, so the move handler sees no instance. The
        // removeCallbacksAndMessages call also drops posted surface swaps and queued refreshes.
        final long inst = rdpInstance;
        rdpInstance = 0;
        uiHandler.removeCallbacksAndMessages(null);
        // 取消所有挂起的移动事件,防止在 freeInstance 后访问实例
        cancelDelayedMoveEvent();
        if (inst != 0) {
            // The UI listener is removed on the main thread before the background release, so no
            // further UI callbacks target this activity.
            LibFreeRDP.unregisterUIListener(inst);
            new Thread(() -> {
                try {
                    LibFreeRDP.disconnect(inst);
                    LibFreeRDP.freeInstance(inst);
                } catch (Exception e) { Log.w(TAG, "freeInstance: " + e); }
            }, "freerdp-free").start();
            // 不 join:freeInstance 在后台自行完成
        }
        // A stop is requested on every destroy, even when a failure path already asked for one,
        // here through plain startService.
        startService(new Intent(this, SessionService.class).setAction("stop"));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { handleBack(); }

    /** Android 13+:通过 OnBackInvokedDispatcher 注册返回回调。 */
    private void registerBackCallback() {
        // Before TIRAMISU there is no OnBackInvokedDispatcher, and onBackPressed covers Back
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        } catch (Exception e) { Log.w(TAG, "registerBackCallback: " + e); }
    }

    /** 软键盘显示时优先收起键盘,否则断开返回。 */
    private void handleBack() {
        // The first Back only hides a visible soft keyboard; a second Back then disconnects and
        // finishes.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean kbdVisible = keyboardCapture != null && keyboardCapture.hasFocus()
                && imm != null && imm.isActive(keyboardCapture);
        if (kbdVisible) {
            imm.hideSoftInputFromWindow(keyboardCapture.getWindowToken(), 0);
            keyboardCapture.clearFocus();
        } else {
            disconnectAndFinish();
        }
    }

    // 外接键盘(蓝牙键盘)原始按键 → KeyboardMapper 转 RDP,与软键盘互为补充
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to KeyboardMapper only once connected, and its return value decides whether the
        // event is consumed; before that, default handling applies.
        if (connected && keyboardMapper != null) return keyboardMapper.processAndroidKeyEvent(event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (connected && keyboardMapper != null) return keyboardMapper.processAndroidKeyEvent(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (connected && keyboardMapper != null) return keyboardMapper.processAndroidKeyEvent(event);
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are forwarded to the session view's own handler.
        return sessionView.onTouchEvent(event);
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 2.625 is 15.75, plus 0.5 is 16.25, which
     * truncates to 16.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
