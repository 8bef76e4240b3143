/*
 * Lists the account's machines from /api/machines and drives remote sessions on them. onCreate
 * sends the user back to LoginActivity when not logged in. Otherwise it wires the buttons,
 * registers a receiver for SESSION_STATE broadcasts and loads the list. reload, render and
 * addMachineRow build one row per machine. A row's button opens startSession's credential dialog,
 * which caches the credentials and calls launchSession to start SessionService with action
 * "start". The service's broadcasts then go to onSessionEvent, which on "connected" opens
 * RemoteActivity with the local port and the cached credentials.
 */
package com.solledex.rdpmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备列表:调 /api/machines 列出机器。
 *
 * 连接:前台服务 SessionService 建立会话,通过广播回报进度;
 * 收到 connected(本地端口)后跳 RemoteActivity 显示远程桌面。
 */
public class MachinesActivity extends Activity {
    private LinearLayout list; private ProgressBar bar;
    private Api api;
    private TextView empty;

    /**
     * 当前连接卡:显示"现在干啥 / 出问题原因"的文字面板。
     * connectedHostPort/凭据/上次目标机名 为会话期间的缓存。
     */
    private View connectCard; private TextView connectTitle, connectDetail;
    private Button connectCopy, connectOpen, connectStop;
    private String connectedHostPort = "";
    /**
     * Filled by the dialog or by the debug extras, then read when "connected" arrives; only the
     * username is ever written to preferences.
     */
    private String credUsername = "", credPassword = "";
    /**
     * Remembered by launchSession so that RemoteActivity gets the machine name with the later
     * connected event.
     */
    private String lastConnectName = "";
    /**
     * Kept in a field so onDestroy can unregister it; it stays null when onCreate leaves early for
     * login.
     */
    private BroadcastReceiver receiver;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);
        // When there is no login, this activity finishes before any views or receivers are set up.
        if (!api.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_machines);
        list=findViewById(R.id.list); bar=findViewById(R.id.progress); empty=findViewById(R.id.empty);
        connectCard=findViewById(R.id.connect_card); connectTitle=findViewById(R.id.connect_title);
        connectDetail=findViewById(R.id.connect_detail); connectCopy=findViewById(R.id.connect_copy);
        connectOpen=findViewById(R.id.connect_open); connectStop=findViewById(R.id.connect_stop);
        // Logging out clears api's stored state, returns to the login screen and closes this list.
        findViewById(R.id.logout).setOnClickListener(v->{ api.clear(); startActivity(new Intent(this, LoginActivity.class)); finish(); });
        findViewById(R.id.refresh).setOnClickListener(v->reload());
        // 复制/打开/停止 为兜底路径:复制本地 host:port、拉起外部 RDP 客户端、停止会话
        connectCopy.setOnClickListener(v->{
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("rdp", connectedHostPort));
            Toast.makeText(this, "已复制 " + connectedHostPort, Toast.LENGTH_SHORT).show();
        });
        connectOpen.setOnClickListener(v-> openRdpClient());
        // Stopping uses the same API-level split as launchSession: startForegroundService from API
        // 26, startService below.
        connectStop.setOnClickListener(v->{
            Intent st = new Intent(this, SessionService.class).setAction("stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(st); else startService(st);
        });
        // 会话事件 → 当前连接卡(step/detail 来自 SessionService 广播)
        receiver = new BroadcastReceiver(){ @Override public void onReceive(Context c, Intent i){
            onSessionEvent(i.getStringExtra("step"), i.getStringExtra("detail"));
        }};
        IntentFilter f = new IntentFilter("com.solledex.rdpmanager.SESSION_STATE");
        // On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; older
        // versions require the sender to hold the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, f, getPackageName() + ".SESSION_STATE_PERMISSION", null);
        reload();
        // Debug 自动:传了 e2e_autoconnect + machineId + 凭据 → 稍后自动连
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && getIntent().getBooleanExtra("e2e_autoconnect", false)) {
            long mid = getIntent().getLongExtra("e2e_machineId", -1L);
            String rdpU = getIntent().getStringExtra("e2e_rdpUser");
            String rdpP = getIntent().getStringExtra("e2e_rdpPass");
            // Auto-connect needs a positive id and both credentials; after a 900 ms delay it calls
            // launchSession directly with the name "e2e", skipping the dialog.
            if (mid > 0 && rdpU != null && rdpP != null) {
                credUsername = rdpU; credPassword = rdpP;
                list.postDelayed(()-> launchSession(mid, "e2e"), 900L);
            }
        }
    }

    /**
     * The null check covers the early-return path, where finish() runs before any receiver is
     * registered.
     */
    @Override protected void onDestroy() { if (receiver != null) unregisterReceiver(receiver); super.onDestroy(); }

    private void reload(){
        bar.setVisibility(View.VISIBLE); empty.setVisibility(View.GONE);
        api.get("/api/machines", new Api.Callback(){
            // The spinner is hidden in both callbacks, so a failed load does not leave it
            // spinning.
            @Override public void ok(String resp){ bar.setVisibility(View.GONE); render(resp); }
            @Override public void fail(int code,String msg){ bar.setVisibility(View.GONE); empty.setText("加载失败:"+msg+"\n(下拉刷新重试)"); empty.setVisibility(View.VISIBLE); }
        });
    }
    private void render(String json){
        // Old rows are removed first, so a refresh never shows duplicates; an empty array shows
        // the onboarding hint and returns.
        list.removeAllViews();
        try {
            JSONArray arr=new JSONArray(json);
            if (arr.length()==0){ empty.setText("还没有机器。\n在 Windows 机器上安装 rdp-manager 并登录、点「允许控制本机」,它就会出现在这里。"); empty.setVisibility(View.VISIBLE); return; }
            // A row that throws stops the loop, keeps the rows already added and shows the parse
            // message.
            for (int i=0;i<arr.length();i++) addMachineRow(arr.getJSONObject(i));
        } catch(Exception e){ empty.setText("解析失败:"+e.getMessage()); empty.setVisibility(View.VISIBLE); }
    }
    private void addMachineRow(JSONObject m) throws Exception{
        // "id" is required (getLong throws otherwise); a missing name falls back to "#" plus the
        // id, e.g. "#42".
        final long id=m.getLong("id"); final String name=m.optString("name","#"+id);
        boolean online=m.optBoolean("online",false);
        // Counts as available only when the key is present, not null and true; a missing or null
        // value reads as false.
        boolean rdpAvail=m.has("rdpAvailable") && !m.isNull("rdpAvailable") && m.getBoolean("rdpAvailable");
        String osInfo=m.optString("osInfo",""), agentVer=m.optString("agentVersion","");
        // 行容器
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); int p=dp(14); row.setPadding(p,p,p,p); row.setBackgroundResource(R.drawable.machine_row);
        // 标题行:状态点 + 名称 + (有 RDP 则「RDP」标签)
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView dot=new TextView(this); dot.setText("●"); dot.setTextSize(11); dot.setTextColor(online?0xff35C46A:0xff8B98A5); dot.setPadding(0,0,dp(8),0); head.addView(dot);
        TextView t=new TextView(this); t.setText(name); t.setTextSize(17); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextColor(0xffE6EDF3); head.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if(rdpAvail){ TextView tag=new TextView(this); tag.setText("RDP"); tag.setTextSize(11); tag.setTextColor(0xff35C46A); tag.setBackgroundResource(R.drawable.tag_good); tag.setPadding(dp(8),dp(2),dp(8),dp(2)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.leftMargin=dp(8); head.addView(tag,lp); }
        row.addView(head);
        // 副标题:状态 + OS + agent 版本
        String sub=(online?"在线":"离线"); if(!osInfo.isEmpty()) sub+=" · "+osInfo; if(!agentVer.isEmpty()&&online) sub+=" · v"+agentVer;
        TextView tv=new TextView(this); tv.setText(sub); tv.setTextSize(13); tv.setTextColor(0xff8B98A5); tv.setPadding(dp(19),0,0,dp(8)); row.addView(tv);
        // 连接按钮(不可连则禁用)
        final Button btn=new Button(this,null,android.R.attr.buttonStyle);
        btn.setText((online && rdpAvail)?"连接":"不可连接"); btn.setTextSize(15); btn.setTextColor(0xffffffff);
        btn.setBackgroundResource(R.drawable.btn_connect);
        // The button works only when the machine is both online and RDP-capable; the label shows
        // the same condition.
        btn.setEnabled(online && rdpAvail);
        // The tap opens the credential dialog rather than connecting at once.
        btn.setOnClickListener(v -> startSession(id, name));
        row.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.addView(row);
    }

    /** 会话入口:先让用户填/确认目标机的 Windows 账号+口令。
     *  用户名格式见下方提示;用上次用过的预填,免每次重输。 */
    private void startSession(final long machineId, final String machineName) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20); form.setPadding(p, dp(8), p, 0);
        final EditText user = new EditText(this);
        user.setHint("目标机 Windows 用户名");
        // The username is prefilled from the "creds" preference "u_<machineId>", falling back to
        // the last username used in this activity.
        user.setText(getSharedPreferences("creds", MODE_PRIVATE).getString("u_" + machineId, credUsername));
        user.setTextColor(0xffE6EDF3); user.setHintTextColor(0xff8B98A5);
        final EditText pass = new EditText(this);
        pass.setHint("Windows 口令");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setTextColor(0xffE6EDF3); pass.setHintTextColor(0xff8B98A5);
        form.addView(user); form.addView(pass);
        TextView tip = new TextView(this);
        tip.setText("用户名格式:\n· 本地账户:直接填用户名(如 Alex)\n· Microsoft 账户:填邮箱,或 电脑名\\邮箱\n· 域账户:域\\用户名\n口令即该 Windows 账户的登录密码(PIN 不能用于远程桌面)");
        tip.setTextColor(0xff7F91A0); tip.setTextSize(12); tip.setPadding(0, dp(10), 0, 0);
        form.addView(tip);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("连接 " + machineName + " · 目标机凭据")
            .setView(form)
            .setPositiveButton("连接", (d, w) -> {
                // The username is trimmed; the password is kept exactly as typed.
                String u = user.getText().toString().trim(), pw = pass.getText().toString();
                // Returning from the listener still closes the dialog, so the user has to tap
                // connect again.
                if (u.isEmpty() || pw.isEmpty()) { Toast.makeText(this, "用户名与口令都要填(目标机的 Windows 账户)", Toast.LENGTH_SHORT).show(); return; }
                credUsername = u; credPassword = pw;
                // Only the username is persisted per machine; the password stays in memory fields.
                getSharedPreferences("creds", MODE_PRIVATE).edit().putString("u_" + machineId, u).apply();
                launchSession(machineId, machineName);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 会话入口(凭据已确认):显示当前连接卡 + 启动 SessionService。 */
    private void launchSession(long machineId, String machineName) {
        lastConnectName = machineName;
        // 当前连接卡 = "现在干啥" + 失败告诉我
        connectCard.setVisibility(View.VISIBLE);
        connectTitle.setText("正在连接 " + machineName);
        connectDetail.setText("…");
        // While connecting, only the stop button is visible on the card.
        connectCopy.setVisibility(View.GONE); connectOpen.setVisibility(View.GONE); connectStop.setVisibility(View.VISIBLE);
        Intent i=new Intent(this, SessionService.class).setAction("start")
            .putExtra("machineId", machineId).putExtra("machineName", machineName);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
    }

    /**
     * 前台服务 step 广播 → 更新当前连接卡。
     * connected : detail 为本地端口 → 进 RemoteActivity,本卡隐藏。
     * ended     : 会话结束 → 隐藏卡、刷新设备列表。
     * error     : 原因展示在卡上,按钮全部隐藏。
     * 其余      → 文字进度行,详情填 detail。
     */
    private void onSessionEvent(String step, String detail) {
        switch (step) {
            case "connected": {
                // The host:port text is set before the port is parsed, so it holds whatever detail
                // was sent.
                connectedHostPort = "127.0.0.1:" + detail;
                // A detail of "3390" gives port 3390; "abc" or "0" leaves port at 0 and takes the
                // else branch, which shows "端口异常".
                int port = 0; try { port = Integer.parseInt(detail.trim()); } catch (NumberFormatException ignore) {}
                if (port > 0) {
                    // 进远程桌面页,连接卡隐藏
                    connectCard.setVisibility(View.GONE);
                    startActivity(new Intent(this, RemoteActivity.class)
                        .putExtra("port", port)
                        .putExtra("username", credUsername)
                        .putExtra("password", credPassword)
                        .putExtra("machineName", lastConnectName));
                } else { connectTitle.setText("隧道已就绪"); connectDetail.setText("端口异常:" + detail); }
                break;
            }
            case "ended":
                // When the session ends, the card is hidden and the list reloads so the online
                // state is fresh.
                connectCard.setVisibility(View.GONE);
                connectedHostPort = "";
                reload(); break;
            case "error":
                connectTitle.setText("连接失败");
                connectDetail.setText(detail);
                connectCopy.setVisibility(View.GONE); connectOpen.setVisibility(View.GONE);
                // After an error, all three buttons are hidden, so the card only shows the reason.
                connectStop.setVisibility(View.GONE);
                break;
            default: // 其余进度:文字进度行
                // Any other step updates only the detail line and keeps the title as it was.
                connectDetail.setText(detail); break;
        }
    }

    /** 按包名拉起 Microsoft RDP 官方客户端 */
    private static final String[] RDP_PACKAGES = {
        "com.microsoft.rdc.androidx",
        "com.microsoft.rdc",
    };

    private boolean launchInstalledClient() {
        // Packages are tried in array order; the first one with a launch intent is started, and an
        // exception moves on to the next.
        for (String p : RDP_PACKAGES) {
            try { Intent li = getPackageManager().getLaunchIntentForPackage(p);
                  if (li != null) { startActivity(li); return true; } } catch (Exception ignore) {}
        }
        return false;
    }

    /** 打开已安装的 RDP 客户端,否则引导去应用商店安装。 */
    private void openRdpClient() {
        if (launchInstalledClient()) return;
        // Falls back to a store search; if nothing can open the market: URI, the exception is
        // caught and a toast shows the local host:port to enter by hand.
        try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=remote desktop"))); }
        catch (Exception e) { Toast.makeText(this, "未找到 RDP 客户端,请安装 Microsoft Remote Desktop 后连 " + connectedHostPort, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, 14 dp gives 38.5 + 0.5 = 39 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
}
