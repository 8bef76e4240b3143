/*
 * 替身(stand-in):FreeRDP Android 库 SessionView 的最小替代,只含 RemoteActivity 调用的成员。
 * 按缩放绘制当前位图;单指 = 左键(按下/移动/抬起),第二指轻点 = 右键,双指上下拖动 = 滚轮。
 */
package com.freerdp.freerdpcore.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SessionView extends View {
    public interface SessionViewListener {
        void onSessionViewBeginTouch();
        void onSessionViewEndTouch();
        void onSessionViewLeftTouch(int x, int y, boolean down);
        void onSessionViewRightTouch(int x, int y, boolean down);
        void onSessionViewMove(int x, int y);
        void onSessionViewScroll(boolean down);
    }

    private static final float MIN_ZOOM = 0.25f;
    private static final float SCROLL_STEP = 20f;

    private final List<Rect> invalidRegions = new ArrayList<>();
    private SessionViewListener listener;
    private Runnable backKeyListener;
    private ScaleGestureDetector scaleDetector;
    private BitmapDrawable surface;
    private float zoom = 1f, lastScrollY;
    private long rdpInstance;
    private boolean scrolled;

    public SessionView(Context context) { super(context); setFocusable(true); }

    public void setSessionViewListener(SessionViewListener l) { listener = l; }
    public void setBackKeyListener(Runnable l) { backKeyListener = l; }
    public void setScaleGestureDetector(ScaleGestureDetector d) { scaleDetector = d; }
    public void setRdpInstance(long inst) { rdpInstance = inst; }

    public void onSurfaceChange(BitmapDrawable d) {
        surface = d;
        d.setBounds(0, 0, d.getBitmap().getWidth(), d.getBitmap().getHeight());
        invalidate();
    }

    public void zoomIn(float step) { setZoom(zoom + step); }
    public void zoomOut(float step) { setZoom(zoom - step); }
    public void zoomBy(float factor, float focusX, float focusY) { setZoom(zoom * factor); }
    private void setZoom(float z) { zoom = Math.max(MIN_ZOOM, z); invalidate(); }

    public void addInvalidRegion(Rect r) { synchronized (invalidRegions) { invalidRegions.add(r); } }
    public boolean hasInvalidRegions() { synchronized (invalidRegions) { return !invalidRegions.isEmpty(); } }

    /** 清空积累的脏区并重绘 */
    public void invalidateRegion() {
        // FreeRDP's view invalidates only the stored dirty rectangle, scaled by the zoom; here
        // every stored rectangle is dropped and the whole view is redrawn.
        synchronized (invalidRegions) { invalidRegions.clear(); }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (surface == null) return;
        canvas.save();
        canvas.scale(zoom, zoom);
        surface.draw(canvas);
        canvas.restore();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backKeyListener != null) { backKeyListener.run(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (scaleDetector != null) scaleDetector.onTouchEvent(e);
        if (listener == null) return true;
        int x = (int) (e.getX() / zoom), y = (int) (e.getY() / zoom);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onSessionViewBeginTouch();
                listener.onSessionViewLeftTouch(x, y, true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                scrolled = false; lastScrollY = e.getY(1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1) { listener.onSessionViewMove(x, y); break; }
                float dy = e.getY(1) - lastScrollY;
                if (Math.abs(dy) >= SCROLL_STEP) { listener.onSessionViewScroll(dy < 0); lastScrollY = e.getY(1); scrolled = true; }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!scrolled) { listener.onSessionViewRightTouch(x, y, true); listener.onSessionViewRightTouch(x, y, false); }
                scrolled = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onSessionViewLeftTouch(x, y, false);
                listener.onSessionViewEndTouch();
                break;
        }
        return true;
    }
}
