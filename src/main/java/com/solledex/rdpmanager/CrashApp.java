/*
 * Installs a process-wide handler for uncaught exceptions when the application starts. It writes
 * the thread, OS level, device and stack trace to a timestamped file under the app's "crash"
 * directory, then passes the exception to the handler that was there before, so the usual crash
 * handling still happens. latestCrash reads that directory back and returns its newest file.
 */
package com.solledex.rdpmanager;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 未捕获异常写入崩溃记录文件,再交给原处理器 */
public class CrashApp extends Application {
    public static final String CRASH_PREF = "crash_reported";
    public static final String CRASH_DIR = "crash";

    @Override public void onCreate() {
        super.onCreate();
        // The previous handler is captured before it is replaced so that it can still be chained
        // to.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Any failure while writing is swallowed so that the previous handler is still
            // reached.
            try { writeCrash(t, e); } catch (Throwable ignore) { }
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    private void writeCrash(Thread t, Throwable e) {
        File dir = new File(getFilesDir(), CRASH_DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Names have one-second resolution, so two crashes in the same second share a file, and
        // the second write truncates the first.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File f = new File(dir, "crash-" + ts + ".txt");
        try (PrintWriter w = new PrintWriter(new FileOutputStream(f))) {
            w.println("time: " + new Date());
            w.println("thread: " + t);
            w.println("android: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
            w.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
            w.println();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            w.print(sw);
        } catch (Exception ignore) { }
    }

    /** 最新一份崩溃记录,无则 null */
    public static File latestCrash(Context ctx) {
        File dir = new File(ctx.getFilesDir(), CRASH_DIR);
        // listFiles returns null when the directory does not exist yet, which happens when no
        // crash has been recorded.
        File[] fs = dir.listFiles();
        if (fs == null || fs.length == 0) return null;
        File best = null;
        // Strict greater-than keeps the file listed first when two modification times are equal.
        for (File f : fs) if (best == null || f.lastModified() > best.lastModified()) best = f;
        return best;
    }
}
