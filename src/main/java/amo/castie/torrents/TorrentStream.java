package amo.castie.torrents;

import amo.castie.torrents.exceptions.DirectoryModifyException;
import amo.castie.torrents.listeners.TorrentListener;
import amo.castie.torrents.utils.ThreadUtils;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.StorageMode;
import com.frostwire.jlibtorrent.TcpEndpoint;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.swig.add_torrent_params;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Starts and stops torrents for one request. All requests share one libtorrent session, so a
 * handle from any of them can be stopped through any instance.
 */
public final class TorrentStream implements AlertListener {
    /**
     * Created by the first init and reused; later init calls only apply their settings to it, so
     * the last settings apply to every torrent.
     */
    static SessionManager session;

    private final TorrentOptions options;
    private TorrentListener listener;
    private String currentTorrentUrl;
    private Sha1Hash currentHash;
    private Torrent currentTorrent;
    private boolean fileDelete = false;

    private TorrentStream(TorrentOptions options) {
        this.options = options;
    }

    /**
     * Synchronized so that two first calls cannot start two sessions.
     */
    public static synchronized TorrentStream init(TorrentOptions options) throws IOException {
        if (session == null) {
            // Android loads libjlibtorrent.so from the app. On a plain JVM (Robolectric) it comes from
            // the jlibtorrent-linux jar on the classpath: copied out and named by jlibtorrent.jni.path.
            InputStream so = TorrentStream.class.getResourceAsStream("/lib/"
                    + (System.getProperty("os.arch").equals("aarch64") ? "arm64" : "x86_64") + "/libjlibtorrent.so");
            if (so != null) {
                // The library is loaded from a file path, so the jar resource is copied out to a
                // temp file first.
                File lib = File.createTempFile("jlibtorrent", ".so");
                lib.deleteOnExit();
                Files.copy(so, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
                so.close();
                // Set before the SessionManager is created, so that the session finds this copy.
                System.setProperty("jlibtorrent.jni.path", lib.getAbsolutePath());
            }
            session = new SessionManager();
            session.start(new SessionParams(options.settings()));
        } else {
            session.applySettings(options.settings());
        }
        return new TorrentStream(options);
    }

    public void addListener(TorrentListener listener) {
        this.listener = listener;
    }

    public TorrentOptions getOptions() {
        return options;
    }

    /** The URL given to startStream, untrimmed. */
    public String getCurrentTorrentFullUrl() {
        return currentTorrentUrl;
    }

    public void setFileDelete(boolean fileDelete) {
        this.fileDelete = fileDelete;
    }

    /**
     * Loads the torrent's metadata from a magnet link, an http(s) URL or a file URL in the
     * background, then adds it to the session.
     */
    public void startStream(final String torrentUrl) {
        // Set before the thread starts, so getCurrentTorrentFullUrl reflects this call at once.
        currentTorrentUrl = torrentUrl;
        // Fetching metadata blocks, up to 30 seconds for a magnet, so it runs off the caller's
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    TorrentInfo ti;
                    List<TcpEndpoint> peers = null;
                    if (torrentUrl.startsWith("magnet")) {
                        // A trailing percent sign is no escape; it is dropped.
                        String link = torrentUrl.endsWith("%") ? torrentUrl.substring(0, torrentUrl.length() - 1) : torrentUrl;
                        byte[] data = session.fetchMagnet(link, 30);
                        // Null means no metadata arrived within the 30 seconds.
                        if (data == null) {
                            throw new IOException("No metadata for " + link);
                        }
                        ti = TorrentInfo.bdecode(data);
                        // The metadata carries no trackers or peers; those of the link are kept.
                        AddTorrentParams params = AddTorrentParams.parseMagnetUri(link, new AddTorrentParams());
                        for (String tracker : params.trackers()) {
                            ti.addTracker(tracker);
                        }
                        peers = params.peers();
                    } else if (torrentUrl.startsWith("http")) {
                        HttpURLConnection con = (HttpURLConnection) new URL(torrentUrl).openConnection();
                        // Any status but 200, 206 or a redirect not followed included, is an
                        // error.
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + con.getResponseCode() + " for " + torrentUrl);
                        }
                        InputStream in = con.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        ti = TorrentInfo.bdecode(out.toByteArray());
                    } else {
                        // Anything else must be a file URI; a malformed one throws and ends in
                        // onStreamError.
                        ti = new TorrentInfo(new File(URI.create(torrentUrl)));
                    }
                    File saveDir = new File(options.saveLocation);
                    // An existing directory is used as it is; a failed mkdirs is reported as
                    // DirectoryModifyException.
                    if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
                        throw new DirectoryModifyException();
                    }
                    // alert() matches the added torrent against this hash.
                    currentHash = ti.infoHash();
                    TorrentHandle th = session.find(currentHash);
                    // A torrent already in the shared session is started again rather than added
                    // twice.
                    if (th != null) {
                        start(th);
                    } else {
                        // Registered before the asynchronous add so that its ADD_TORRENT alert is
                        // not missed.
                        session.addListener(TorrentStream.this);
                        // Full allocation: the video file has its whole length on disk from the start.
                        AddTorrentParams p = AddTorrentParams.createInstance();
                        p.torrentInfo(ti);
                        p.savePath(saveDir.getAbsolutePath());
                        p.storageMode(StorageMode.STORAGE_MODE_ALLOCATE);
                        // Only magnet links carry peers; http and file torrents pass none.
                        if (peers != null && !peers.isEmpty()) p.peers(peers);
                        // Auto-managed: the session may queue or pause it.
                        p.flags(p.flags() | add_torrent_params.flags_t.flag_auto_managed.swigValue());
                        session.swig().async_add_torrent(p.swig());
                    }
                } catch (final Exception e) {
                    // Errors reach the listener with no torrent; addListener must have been called
                    // before startStream.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onStreamError(null, e);
                        }
                    });
                }
            }
        }).start();
    }

    private void start(TorrentHandle th) {
        // Each start makes a new Torrent; stopStream() acts on the latest.
        currentTorrent = new Torrent(th, listener, options.fullDownload);
        session.addListener(currentTorrent);
        currentTorrent.startDownload();
    }

    @Override
    public int[] types() {
        return new int[] { AlertType.ADD_TORRENT.swig() };
    }

    @Override
    public void alert(Alert<?> alert) {
        AddTorrentAlert added = (AddTorrentAlert) alert;
        // Failed adds and adds of other torrents are ignored, and this listener stays for its own.
        if (!added.handle().isValid() || !added.handle().infoHash().equals(currentHash)) {
            return;
        }
        // Removed first so a later add alert cannot start the same torrent twice.
        session.removeListener(this);
        // The alert's handle lives only as long as the alert: the session's own copy is kept.
        start(session.find(currentHash));
    }

    /** Removes the torrent from the session, deleting its files if asked to. */
    public void stopStream(TorrentHandle th) {
        // fileDelete stays true after stopAndCancel, so later stops also delete files.
        if (options.removeFiles || fileDelete) {
            session.remove(th, SessionHandle.Options.DELETE_FILES);
        } else {
            session.remove(th);
        }
        // Reported at once; the session finishes the removal later, when TORRENT_REMOVED arrives.
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                listener.onStreamStopped();
            }
        });
    }

    public void stopStream() {
        // Does nothing before a torrent has been started.
        if (currentTorrent != null) {
            stopStream(currentTorrent.getTorrentHandle());
        }
    }

    /** Stops the torrent and deletes its files; setFileDelete(false) ends the deleting. */
    public void stopAndCancel(TorrentHandle th) {
        fileDelete = true;
        stopStream(th);
    }

    public void stopAndCancel() {
        fileDelete = true;
        stopStream();
    }
}
