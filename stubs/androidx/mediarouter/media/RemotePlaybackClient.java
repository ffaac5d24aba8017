// Stand-in for androidx.mediarouter's RemotePlaybackClient (androidx.mediarouter.media): a client bound to a
// route and a session id, written from its callers.
package androidx.mediarouter.media;

import android.content.Context;

public class RemotePlaybackClient {
    private String sessionId;

    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void release() {
        sessionId = null;
    }
}
