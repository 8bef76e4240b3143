/*
 * 替身(stand-in):FreeRDP Android 库 KeyboardMapper 的最小替代。
 * 带字符的键在按下时转 unicode 键;回车、退格、Tab、Esc、方向键转 Windows 虚拟键码(按下与抬起);其余不处理。
 */
package com.freerdp.freerdpcore.utils;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;

public class KeyboardMapper {
    public interface KeyProcessingListener {
        void processVirtualKey(int virtualKeyCode, boolean down);
        void processUnicodeKey(int unicodeKey);
        void modifiersChanged();
        void switchKeyboard(int keyboardType);
    }

    private final SparseIntArray virtualKeys = new SparseIntArray();
    private KeyProcessingListener listener;

    public void init(Context context) {
        virtualKeys.put(KeyEvent.KEYCODE_ENTER, 0x0D);
        virtualKeys.put(KeyEvent.KEYCODE_DEL, 0x08);
        virtualKeys.put(KeyEvent.KEYCODE_TAB, 0x09);
        virtualKeys.put(KeyEvent.KEYCODE_ESCAPE, 0x1B);
        virtualKeys.put(KeyEvent.KEYCODE_DPAD_LEFT, 0x25);
        virtualKeys.put(KeyEvent.KEYCODE_DPAD_UP, 0x26);
        virtualKeys.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0x27);
        virtualKeys.put(KeyEvent.KEYCODE_DPAD_DOWN, 0x28);
    }

    public void reset(KeyProcessingListener l) { listener = l; }

    /**
     * Modifier keys never reach modifiersChanged here, while the library reports them through it.
     */
    public boolean processAndroidKeyEvent(KeyEvent event) {
        if (listener == null) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int vk = virtualKeys.get(event.getKeyCode());
        if (vk != 0) {
            if (down || event.getAction() == KeyEvent.ACTION_UP) listener.processVirtualKey(vk, down);
            return true;
        }
        int ch = event.getUnicodeChar();
        if (ch == 0) return false;
        if (down) listener.processUnicodeKey(ch);
        return true;
    }
}
