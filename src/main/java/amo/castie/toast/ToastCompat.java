package amo.castie.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast whose show() never throws, so a toast for a window that is already gone cannot crash
 * the caller.
 */
public class ToastCompat {
    private final Toast toast;

    private ToastCompat(Toast toast) {
        this.toast = toast;
    }

    /**
     * Only show() is guarded; an exception from makeText still reaches the caller.
     */
    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    /**
     * A failed show() is silent; the caller cannot tell.
     */
    public void show() {
        try {
            toast.show();
        } catch (Exception e) {
        }
    }
}
