// Stand-in for Amazon whisperlink's Util (com.amazon.whisperlink.devicepicker.android): runs work on the main Looper.
package com.amazon.whisperlink.devicepicker.android;

import android.os.Handler;
import android.os.Looper;

public class Util {
    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
