/*
 * WebView subclass that stops text-editor checks from throwing out of the view.
 */
package amo.castie.http;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyScrape extends WebView {

    public MyScrape(Context context) {
        super(context);
    }

    public MyScrape(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Any Throwable from WebView's own check is caught and reported as true, so the view still
        // counts as a text editor.
        try {
            return super.onCheckIsTextEditor();
        } catch (Throwable e) {
            return true;
        }
    }
}
