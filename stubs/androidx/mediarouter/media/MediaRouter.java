// Stand-in for androidx.mediarouter's MediaRouter (androidx.mediarouter.media): only the RouteInfo type is used.
package androidx.mediarouter.media;

public final class MediaRouter {
    public static final class RouteInfo {
    }
}
