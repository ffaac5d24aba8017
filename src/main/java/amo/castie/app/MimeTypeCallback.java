/*
 * AndroidQuery callback for a page fetch: when the returned text is longer than 1000 characters it
 * posts a MimeTypeRunnable to the GUI's pslHandler with a 100 ms delay, and that runnable scans
 * the HTML for media types.
 */
package amo.castie.app;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

final class MimeTypeCallback extends AjaxCallback {
    final CastieGUI gui;

    MimeTypeCallback(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void callback(String url, Object result, AjaxStatus status) {
        String html = (String)result;
        if (gui.isDebug) {
            Log.i(CastieGUI.TAG, "< 1000 check...: " + status.getMessage());
        }

        try {
            // Null results and results of 1000 characters or fewer are skipped, so a page of
            // exactly 1000 characters is not scanned.
            if (html != null && html.length() > 1000) {
                gui.pslHandler.postDelayed(new MimeTypeRunnable(this, html), 100L);
            }
        } catch (Exception e){}
    }
}
