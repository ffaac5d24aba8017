package amo.castie.http;

import amo.castie.torrents.Torrent;
import amo.smb.NanoHTTPD;
import amo.smb.SambaProxy;
import amo.utils.Utils;

import android.util.Log;

import com.connectsdk.core.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/*
 * The LAN server on Utils.getLANPort(). Every request carries ?pin=<Utils.getWifiPIN()>, else 403.
 *   /<path>                   the file at that path (percent-encoded, Utils.doEncodeLS) under
 *                             Utils.getFilesDirStringAbsolute(), with single
 *                             byte ranges (200, 206, 416, 404, 403); the torrent being streamed
 *                             (LocalProxyService.getTorrent()) is read as its pieces arrive
 *   /castie/welcome.jpg       LocalProxyService.getWelcomeScreen()
 *   /castie/castie.m3u8       the playlist Utils.generateM3U8 wrote (Utils.getFilesDirString()/Castie/castie.m3u8)
 *   /castie/torrent           the torrent being streamed
 *   /dlna/<host:port>/<path>  relayed from http://<host:port>/<path> (the Range is passed on)
 * Receiver reports: GET or POST /castie/report?pin=<pin>&<name>=<value>..., answered "OK"; each name
 * given is passed on to LocalProxyService:
 *   pos=<seconds>   sendPosition          dur=<seconds>   sendDuration          seek=<seconds>  sendSeek
 *   state=playing|paused|buffering|idle|none|finished|stopped|errorroku|erroruwp|enduwp   sendPlayState
 *   url=<media url>, with optional mime, title, desc, art (and state, pos, dur)           sendMediaInfo
 */
public class LocalProxy extends NanoHTTPD {

    /**
     * An IOException from the server constructor is passed on to the caller.
     */
    public LocalProxy() throws IOException {
        super(Utils.getLANPort(), new File(Utils.getFilesDirStringAbsolute(LocalProxyService.getInstance())));
        Log.i(LocalProxyService.TAG, "LP started");
    }

    @Override
    protected void setRunning(boolean running) {
        // The running state is kept in LocalProxyService, not here.
        LocalProxyService.setRunning(running);
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response r;
        try {
            // Read once per request, so every branch below sees the same torrent even if it
            // changes meanwhile.
            Torrent torrent = LocalProxyService.getTorrent();
            // The PIN is checked before any path, reports included; a request without a pin fails
            // because equals(null) is false.
            if (!Utils.getWifiPIN().equals(parms.getProperty("pin"))) {
                r = new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Wrong PIN.");
            } else if (uri.equals("/castie/report")) {
                report(parms);
                r = new Response(HTTP_OK, MIME_PLAINTEXT, "OK");
            } else if (uri.equals("/castie/welcome.jpg")) {
                InputStream in = LocalProxyService.getInstance().getWelcomeScreen();
                r = in != null ? new Response(HTTP_OK, "image/jpeg", in)
                        : new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
            } else if (uri.startsWith("/dlna/")) {
                r = relay(uri.substring("/dlna/".length()), header);
            } else if (uri.equals("/castie/castie.m3u8")) {
                r = serveFile("castie.m3u8", header,
                        new File(Utils.getFilesDirString(LocalProxyService.getInstance()) + "/Castie"), false);
            } else if (uri.equals("/castie/torrent") && torrent != null) {
                r = serveFile(torrent.getVideoFile().getName(), header, torrent.getVideoFile().getParentFile(), false);
            } else {
                r = serveFile(uri, header,
                        new File(Utils.getFilesDirStringAbsolute(LocalProxyService.getInstance())), false);
            }
        } catch (Exception e) {
            Log.e(LocalProxyService.TAG, "Serving " + uri, e);
            r = new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }

        // Every response, error ones too, goes through addStreamHeaders.
        return SambaProxy.addStreamHeaders(r, uri);
    }

    /** The torrent being streamed is read through its own stream, which waits for the pieces. */
    @Override
    protected InputStream openFile(File f, long start) throws IOException {
        Torrent torrent = LocalProxyService.getTorrent();
        // Other files, and the files of other torrents, are read straight from disk.
        if (torrent == null || !f.equals(torrent.getVideoFile())) return super.openFile(f, start);
        // Deadlines are set before the stream opens, so the pieces at the seek point are asked for
        // first.
        torrent.setInterestedBytes(start);
        InputStream in = torrent.getVideoStream();
        in.skip(start);
        return in;
    }

    // Duration before position, so the time the screen shows with the position has its total.
    private static void report(Properties p) {
        if (p.getProperty("dur") != null) LocalProxyService.sendDuration(p.getProperty("dur"));
        if (p.getProperty("pos") != null) LocalProxyService.sendPosition(p.getProperty("pos"));
        if (p.getProperty("seek") != null) LocalProxyService.sendSeek(p.getProperty("seek"));
        if (p.getProperty("state") != null) LocalProxyService.sendPlayState(p.getProperty("state"));
        // Missing mime, title, desc and art become "", while state, pos and dur stay null when
        // absent.
        if (p.getProperty("url") != null) {
            MediaInfo mi = new MediaInfo.Builder(p.getProperty("url"), p.getProperty("mime", ""))
                    .setTitle(p.getProperty("title", "")).setDescription(p.getProperty("desc", ""))
                    .setArtUrl(p.getProperty("art", "")).build();
            mi.setPlaystate(p.getProperty("state"));
            mi.setPos(p.getProperty("pos"));
            mi.setDur(p.getProperty("dur"));
            LocalProxyService.sendMediaInfo(mi);
        }
    }

    // Relays http://<host:port>/<path> from a media server.
    private Response relay(String hostAndPath, Properties header) throws IOException {
        int slash = hostAndPath.indexOf('/');
        String host = slash < 0 ? hostAndPath : hostAndPath.substring(0, slash);
        String path = slash < 0 ? "" : hostAndPath.substring(slash + 1);
        // The stream goes into the Response, so the connection is left open here.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/" + Utils.doEncodeLS(path)).openConnection();
        // Only Range is passed on; no other client header reaches the media server.
        if (header.getProperty("range") != null) c.setRequestProperty("Range", header.getProperty("range"));
        int code = c.getResponseCode();
        // The media server's status is echoed, e.g. "206 Partial Content".
        Response r = new Response(code + " " + c.getResponseMessage(), c.getContentType(),
                code < 400 ? c.getInputStream() : c.getErrorStream());
        // Length and range are copied so a seeking client sees the size of the partial content.
        for (String h : new String[]{"Content-Length", "Content-Range"})
            if (c.getHeaderField(h) != null) r.addHeader(h, c.getHeaderField(h));
        return r;
    }
}
