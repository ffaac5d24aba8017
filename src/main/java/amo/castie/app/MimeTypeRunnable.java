/*
 * Runnable posted by MimeTypeCallback that passes its captured HTML to findMimeTypesFromHtml on
 * the GUI reached through the callback's gui field.
 */
package amo.castie.app;

final class MimeTypeRunnable implements Runnable {
    final MimeTypeCallback callback;
    final String html;

    MimeTypeRunnable(MimeTypeCallback callback, String html) {
        this.callback = callback;
        this.html = html;
    }

    @Override
    public final void run() {
        this.callback.gui.findMimeTypesFromHtml(this.html);
    }
}
