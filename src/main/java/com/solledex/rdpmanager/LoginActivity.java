/*
 * Signs a user in to a self-hosted backend and then opens the machine list. onCreate goes straight
 * to MachinesActivity when api reports a login. In debuggable builds, srv/usr/pwd extras trigger a
 * login with no form. Otherwise it builds the form, checks the input, may warn about plain http,
 * and then calls beginLogin and doLogin. Both login paths save the server with empty tokens, post
 * to /api/auth/login, and save again with the token and refreshToken from the response. On
 * failure, showError puts the form back into its editable state.
 */
package com.solledex.rdpmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * 登录页:输入服务端地址(自部署的后端地址)+ 账号口令。
 * 成功后保存 token/refreshToken 并跳转 MachinesActivity。
 * 已登录则直接跳过。
 */
public class LoginActivity extends Activity {
    /**
     * Created once in onCreate and shared by the form path, the debug path and every callback,
     * which call its save, post and loggedIn.
     */
    private Api api;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);
        // debug 自动化入口:adb 启动时带 --es srv/--es usr/--es pwd --ez autoconnect true,
        // 跳过人手操作全程自动连接。仅 debuggable 构建(isDebuggable)可用。
        final boolean dbg = isDebuggable();
        // Each extra is read only when dbg is true, so in release builds all three stay null and
        // the auto-login branch below cannot run.
        final String asrv = dbg ? getIntent().getStringExtra("srv") : null;
        final String ausr = dbg ? getIntent().getStringExtra("usr") : null;
        final String apwd = dbg ? getIntent().getStringExtra("pwd") : null;
        // The && short-circuits, so a release build ignores the autoconnect extra even when it is
        // present.
        final boolean autoConnect = dbg && getIntent().getBooleanExtra("autoconnect", false);
        // 已登录 → 直接进设备列表
        if (api.loggedIn()) { gotoMachines(autoConnect); return; }

        // Debug 自动登录:传了 srv/usr/pwd → 直接调 /api/auth/login 拿 token,免去在表单里输入
        if (asrv != null && ausr != null && apwd != null) {
            // Same order as doLogin: store the server with empty tokens first, then post the
            // relative path /api/auth/login.
            api.save(asrv, "", "");
            try {
                JSONObject o = new JSONObject().put("username", ausr).put("password", apwd);
                api.post("/api/auth/login", o, new Api.Callback() {
                    @Override public void ok(String body) {
                        // getString throws if token or refreshToken is missing; that is only
                        // logged, and this path never inflates the form.
                        try { JSONObject r = new JSONObject(body); api.save(asrv, r.getString("token"), r.getString("refreshToken")); gotoMachines(autoConnect); }
                        catch (Exception e) { Log.e("e2e", "parse failed: " + e); }
                    }
                    // Failures on this path are only logged under the e2e tag; nothing is shown to
                    // the user.
                    @Override public void fail(int c, String m) { Log.e("e2e", "login failed " + c + " " + m); }
                });
            } catch (Exception e) { Log.e("e2e", "build failed: " + e); }
            // Returning here keeps the login form from being inflated on the debug path.
            return;
        }
        setContentView(R.layout.activity_login);

        final EditText server=findViewById(R.id.server), username=findViewById(R.id.username), password=findViewById(R.id.password);
        final Button login=findViewById(R.id.login); final ProgressBar bar=findViewById(R.id.progress); final TextView error=findViewById(R.id.error);
        server.setText("https://"); // 引导自部署:默认给协议头,用户只填域名/IP
        // 上次异常退出的日志提示(见 CrashApp):让用户知道在哪反馈
        File crash = CrashApp.latestCrash(this);
        // 每份记录只提示一次:已提示的文件名记在 CRASH_PREF
        android.content.SharedPreferences cp = getSharedPreferences("crash", MODE_PRIVATE);
        if (crash != null && !crash.getName().equals(cp.getString(CrashApp.CRASH_PREF, ""))) {
            cp.edit().putString(CrashApp.CRASH_PREF, crash.getName()).apply();
            error.setText("上次异常退出,日志: " + crash.getName() + "\n(文件在应用私有目录,可通过「设置 → 应用 → rdp-manager」反馈)");
            error.setTextColor(0xffD9A13B);
        }
        // The keyboard's Done action on the password field runs the same click handler as the
        // button.
        password.setOnEditorActionListener((v,id,ev)-> { if (id==EditorInfo.IME_ACTION_DONE){ login.performClick(); return true;} return false; });

        login.setOnClickListener(v -> {
            final String s = server.getText().toString().trim();
            final String u = username.getText().toString().trim();
            final String pw = password.getText().toString();
            if (!s.startsWith("https://") && !s.startsWith("http://")) { error.setText("服务端地址需以 https:// 开头"); return; }
            String baseUrl = s.endsWith("/") ? s.substring(0, s.length()-1) : s; // 去尾斜杠
            // The password is not trimmed, so leading and trailing spaces are sent as typed.
            if (u.isEmpty() || pw.isEmpty()) { error.setText("账号与口令不能为空"); return; }
            // 公网明文提醒:http:// 且非回环/模拟器才提示(自部署在可信内网可继续)
            if (baseUrl.startsWith("http://") && !isLoopbackHost(baseUrl)) {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("明文连接提醒")
                    .setMessage("该地址使用 http://,登录口令将以明文经过网络。\n\n自部署在可信内网可继续;公网建议改用 https://(隧道内的 RDP 流量仍加密,不受影响)。")
                    .setPositiveButton("仍然继续", (d,w)-> beginLogin(baseUrl, u, pw, login, bar, error))
                    .setNegativeButton("返回修改", null)
                    .show();
                // The return makes the login wait for the dialog; only "仍然继续" calls beginLogin.
                return;
            }
            beginLogin(baseUrl, u, pw, login, bar, error);
        });
    }

    private static boolean isLoopbackHost(String s) {
        return s.contains("://127.") || s.contains("://localhost") || s.contains("://10.0.2.2") || s.contains("://[::1]");
    }

    private void beginLogin(String baseUrl, String u, String pw, Button login, ProgressBar bar, TextView error) {
        // Disables the button and shows the spinner; showError undoes both on every failure
        // branch.
        error.setText(""); login.setEnabled(false); bar.setVisibility(View.VISIBLE);
        doLogin(baseUrl, u, pw, login, bar, error);
    }

    private void doLogin(final String server, String u, String pw, final Button login, final ProgressBar bar, final TextView error) {
        api.save(server, "", "");
        try {
            JSONObject body = new JSONObject().put("username",u).put("password",pw);
            api.post("/api/auth/login", body, new Api.Callback() {
                @Override public void ok(String resp){
                    // On success, MachinesActivity starts without the debug extras, and finish()
                    // takes the login screen out of the back stack.
                    try { JSONObject r=new JSONObject(resp); api.save(server, r.getString("token"), r.getString("refreshToken")); startActivity(new Intent(LoginActivity.this, MachinesActivity.class)); finish(); }
                    catch (Exception e){ showError("响应解析失败", login, bar, error); }
                }
                @Override public void fail(int code, String msg){
                    // 401 means wrong account or password, code 0 means the server could not be
                    // reached (msg is appended), and anything else shows the code, e.g. 500 gives
                    // "登录失败(HTTP 500)".
                    String m = code==401 ? "账号或口令错误" : code==0 ? "无法连接服务端:"+msg : "登录失败(HTTP "+code+")";
                    showError(m, login, bar, error);
                }
            });
        } catch (Exception e){ showError("请求构造失败:"+e.getMessage(), login, bar, error); }
    }

    /** 是否构建开启了 debuggable(ApplicationInfo.FLAG_DEBUGGABLE = 2)。release 构建为 false,自动化入口随之失效。 */
    private boolean isDebuggable(){
        try { return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
        catch(Exception e){ return false; }
    }

    /**
     * Passes the debug extras on with an e2e_ prefix; machineId defaults to -1 when absent, and
     * MachinesActivity acts on these extras only in a debuggable build with e2e_autoconnect true.
     */
    private void gotoMachines(boolean autoConnect) {
        Intent i = new Intent(this, MachinesActivity.class);
        i.putExtra("e2e_autoconnect", autoConnect);
        i.putExtra("e2e_machineId", getIntent().getLongExtra("machineId", -1L));
        i.putExtra("e2e_rdpUser", getIntent().getStringExtra("rdpUser"));
        i.putExtra("e2e_rdpPass", getIntent().getStringExtra("rdpPass"));
        startActivity(i); finish();
    }
    /**
     * Shows the message both inline and as a toast, and makes the form usable again.
     */
    private void showError(final String m,Button login,ProgressBar bar,TextView error){
        error.setText(m); login.setEnabled(true); bar.setVisibility(View.GONE); Toast.makeText(this,m,Toast.LENGTH_SHORT).show();
    }
}
