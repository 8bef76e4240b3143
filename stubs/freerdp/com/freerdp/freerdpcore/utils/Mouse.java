/*
 * 替身(stand-in):FreeRDP Android 库 Mouse 的最小替代。
 * 返回 RDP 指针事件(TS_POINTER_EVENT)的标志位:移动、按键 1/2、按下、滚轮及其方向。
 */
package com.freerdp.freerdpcore.utils;

import android.content.Context;

public class Mouse {
    public static final int PTR_FLAGS_WHEEL = 0x0200, PTR_FLAGS_WHEEL_NEGATIVE = 0x0100, PTR_FLAGS_MOVE = 0x0800,
            PTR_FLAGS_DOWN = 0x8000, PTR_FLAGS_BUTTON1 = 0x1000, PTR_FLAGS_BUTTON2 = 0x2000;
    /** 一格滚轮 120;向下为负值,取 9 位补码的低 8 位 */
    private static final int WHEEL_UP = 0x0078, WHEEL_DOWN = 0x0088;

    public static int getMoveEvent() { return PTR_FLAGS_MOVE; }
    /**
     * Context is ignored here, whereas FreeRDP's Mouse reads its swap-buttons and invert-scrolling
     * settings from it.
     */
    public static int getLeftButtonEvent(Context context, boolean down) { return PTR_FLAGS_BUTTON1 | (down ? PTR_FLAGS_DOWN : 0); }
    public static int getRightButtonEvent(Context context, boolean down) { return PTR_FLAGS_BUTTON2 | (down ? PTR_FLAGS_DOWN : 0); }
    public static int getScrollEvent(Context context, boolean down) {
        return PTR_FLAGS_WHEEL | (down ? PTR_FLAGS_WHEEL_NEGATIVE | WHEEL_DOWN : WHEEL_UP);
    }
}
