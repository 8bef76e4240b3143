/*
 * 启动入口(README 的启动命令):起后端替身,由 Robolectric 按清单打开启动页(CrashApp 为 Application),
 * 打印屏幕上可见的文字。不在默认测试集中(类名不以 Test 结尾)。
 */
package com.solledex.rdpmanager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        // Starts the local backend from its bundled data; it keeps running until the screen has
        // been printed.
        Backend b = new Backend(Backend.load(null));
        b.start(0);
        System.out.println("后端替身: " + b.url() + "(账号见 stubs/backend/backend.json)");
        // The launcher intent from the manifest decides which activity opens, so the printout
        // follows whatever the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solledex.rdpmanager");
        @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume and makes it visible before
        // its views are read.
        Activity a = Robolectric.buildActivity(c, launch).setup().get();
        System.out.println("应用 " + a.getApplication().getClass().getSimpleName() + ",屏幕 " + c.getSimpleName() + ":");
        print(a.getWindow().getDecorView());
        b.stop();
    }

    private static void print(View v) {
        // A hidden view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text comes before hint: an empty field prints its hint in parentheses, and a view
            // with neither prints nothing.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!s.isEmpty()) System.out.println((v instanceof EditText ? "  [输入] " : "  ") + s);
        }
        // Depth-first in child order, so lines appear in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
