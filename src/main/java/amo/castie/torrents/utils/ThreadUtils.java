package amo.castie.torrents.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    /**
     * Runs the task at once on the main thread, or posts it to the main looper from any other thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the task has finished when this returns; from any other thread it
        // runs later, so callers must not count on its effects right away.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
