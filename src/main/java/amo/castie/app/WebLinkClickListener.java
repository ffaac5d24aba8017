/*
 * Click handler for the Help screen link. It reads the uwp_url string resource on each click and
 * starts an ACTION_VIEW intent for it, so the system opens an app that handles that URI.
 */
package amo.castie.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class WebLinkClickListener implements View.OnClickListener {
    final Help activity;

    WebLinkClickListener(final Help activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final String url = this.activity.getResources().getString(R.string.uwp_url);
        // Any exception while starting the intent, such as no app able to handle the URI, is
        // caught and ignored, so the click has no effect.
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            this.activity.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
