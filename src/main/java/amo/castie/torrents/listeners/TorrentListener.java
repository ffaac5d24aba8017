package amo.castie.torrents.listeners;

import amo.castie.torrents.StreamStatus;
import amo.castie.torrents.Torrent;

import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * Provides callbacks for stream events.
 */
public interface TorrentListener {

    /**
     * Called just before the stream starts.
     */
    public void onStreamPrepared(Torrent torrentStream);

    /**
     * Called right after the stream started.
     */
    public void onStreamStarted(Torrent torrentStream);

    /**
     * Stream download update.
     */
    public void onStreamProgress(Torrent stream, StreamStatus status);

    /**
     * Called when enough pieces downloaded from the beginning to the end offset.
     */
    public void onStreamReady(Torrent torrentStream);

    /**
     * When stream finished (either because of an error or because the playback ended).
     */
    public void onStreamFinished(TorrentHandle torrent, boolean error);

    /**
     * When stream stopped.
     */
    public void onStreamStopped();

    /**
     * In case there was an error preparing the stream.
     */
    public void onStreamError(Torrent stream, Exception e);

}
