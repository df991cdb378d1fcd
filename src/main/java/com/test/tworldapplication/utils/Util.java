/*
 * Static helpers: a tap throttle that keeps one static accept time shared by every caller, and a
 * short toast.
 */
package com.test.tworldapplication.utils;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

public class Util {
    private static final long DOUBLE_CLICK_MS = 800;
    /**
     * Starts at minus the window so the first tap passes: uptime is at least 0, so now minus this
     * value is at least 800, which is not below 800. Only accepted taps move it, so blocked taps
     * never lengthen the block.
     */
    private static long lastClickTime = -DOUBLE_CLICK_MS;

    /**
     * True for a tap within DOUBLE_CLICK_MS of the last one that went through.
     */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < DOUBLE_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void createToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
