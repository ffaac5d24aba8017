/*
 * Tracks one torrent in a jlibtorrent session and serves its largest file as a stream. The
 * constructor maps that file onto pieces, and startDownload sets priorities and piece deadlines
 * and resumes the handle. alert() runs for piece-finished, torrent-finished and torrent-removed
 * alerts. It passes them to each open TorrentInputStream and reports progress, readiness and
 * completion to the TorrentListener on the UI thread. The streams list is shared between
 * getVideoStream callers and alert(), so both lock it. Readiness is counted over preparePieces: up
 * to five leading pieces of the file plus its last piece.
 */
package amo.castie.torrents;

import amo.castie.torrents.listeners.TorrentListener;
import amo.castie.torrents.utils.ThreadUtils;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One torrent in the session. Its largest file is the video: in stream mode only that file is
 * downloaded, in order, and the stream is ready once its first pieces and its last piece are in.
 */
public class Torrent implements AlertListener {
    private static final int PREPARE_PIECES = 5;

    private final TorrentHandle handle;
    private final TorrentListener listener;
    private final boolean fullDownload;
    private final Sha1Hash hash;
    private final TorrentInfo info;
    private final int selectedFile, lastPiece, pieceLength;
    private final long fileOffset;
    private final File videoFile, saveLocation;
    private final List<Integer> preparePieces = new ArrayList<Integer>();
    private final List<TorrentInputStream> streams = new ArrayList<TorrentInputStream>();
    private boolean ready, finished, removed;

    Torrent(TorrentHandle handle, TorrentListener listener, boolean fullDownload) {
        this.handle = handle;
        this.listener = listener;
        this.fullDownload = fullDownload;
        hash = handle.infoHash();
        info = handle.torrentFile();
        FileStorage files = info.files();
        int largest = 0;
        // The strict > keeps the lowest index among files of equal size; a single-file torrent
        // keeps file 0.
        for (int i = 1; i < files.numFiles(); i++) {
            if (files.fileSize(i) > files.fileSize(largest)) {
                largest = i;
            }
        }
        selectedFile = largest;
        pieceLength = info.pieceLength();
        fileOffset = files.fileOffset(largest);
        // Example: pieceLength 1,048,576, fileOffset 3,000,000 and size 10,000,000 give firstPiece
        // 2 and lastPiece 12,999,999 / 1,048,576 = 12, so preparePieces is 2, 3, 4, 5, 6, 12.
        // max(size, 1) keeps an empty file on one piece.
        int firstPiece = (int) (fileOffset / pieceLength);
        lastPiece = (int) ((fileOffset + Math.max(files.fileSize(largest), 1) - 1) / pieceLength);
        // Stopping before lastPiece means a file within one piece gets that piece only once.
        for (int p = firstPiece; p < firstPiece + PREPARE_PIECES && p < lastPiece; p++) {
            preparePieces.add(p);
        }
        preparePieces.add(lastPiece);
        videoFile = new File(handle.savePath(), files.filePath(largest));
        saveLocation = new File(handle.savePath(), handle.name());
    }

    /** Selects the files to download, resumes the torrent and reports it prepared and started. */
    void startDownload() {
        // Stream mode ignores every other file; a full download keeps all files at normal
        // priority.
        Priority[] priorities = Priority.array(fullDownload ? Priority.NORMAL : Priority.IGNORE, info.numFiles());
        priorities[selectedFile] = Priority.NORMAL;
        handle.prioritizeFiles(priorities);
        if (!fullDownload) {
            handle.setSequentialDownload(true);
            // Deadlines of 1, 2, 3 and more seconds follow list order, so the last piece, added at
            // the end, gets the latest one.
            for (int i = 0; i < preparePieces.size(); i++) {
                handle.setPieceDeadline(preparePieces.get(i), 1000 * (i + 1));
            }
        }
        handle.resume();
        // Listeners hear prepared, then started, on the UI thread, right after the resume call.
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                listener.onStreamPrepared(Torrent.this);
                listener.onStreamStarted(Torrent.this);
            }
        });
    }

    public TorrentHandle getTorrentHandle() {
        return handle;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getSaveLocation() {
        return saveLocation;
    }

    public boolean isFullDownload() {
        return fullDownload;
    }

    public long fullDownloadSize() {
        return info.totalSize();
    }

    public void pause() {
        handle.pause();
    }

    /** Whether the byte at this offset of the video file is on disk (all of it once removed). */
    public boolean hasBytes(long bytes) {
        // Offsets past the file's end would map beyond lastPiece, so the piece index is clamped to
        // it.
        return removed || handle.havePiece(Math.min((int) ((fileOffset + bytes) / pieceLength), lastPiece));
    }

    /** Asks for the pieces from this offset of the video file first (a seek). */
    public void setInterestedBytes(long bytes) {
        if (removed) {
            return;
        }
        int piece = Math.min((int) ((fileOffset + bytes) / pieceLength), lastPiece);
        // Up to five pieces from the seek point get deadlines of 1 to 5 seconds, never past
        // lastPiece.
        for (int i = 0; i < PREPARE_PIECES && piece + i <= lastPiece; i++) {
            handle.setPieceDeadline(piece + i, 1000 * (i + 1));
        }
    }

    /** The video file, read as it downloads: a read waits until its pieces are in. */
    public InputStream getVideoStream() throws FileNotFoundException {
        // Each call opens a new FileInputStream, which fails if the file is not yet on disk;
        // registering it lets alert() feed and close it.
        TorrentInputStream stream = new TorrentInputStream(this, new FileInputStream(getVideoFile()));
        synchronized (streams) {
            streams.add(stream);
        }
        return stream;
    }

    @Override
    public int[] types() {
        return new int[] { AlertType.PIECE_FINISHED.swig(), AlertType.TORRENT_FINISHED.swig(),
                AlertType.TORRENT_REMOVED.swig() };
    }

    @Override
    public void alert(Alert<?> alert) {
        if (alert.type() == AlertType.TORRENT_REMOVED) {
            // Removal alerts carry the hash directly; one for another torrent is ignored.
            if (!((TorrentRemovedAlert) alert).infoHash().equals(hash)) {
                return;
            }
            TorrentStream.session.removeListener(this);
            removed = true;
            // Open streams are closed on removal only while the download was unfinished, so
            // readers waiting for pieces stop.
            if (!finished) {
                synchronized (streams) {
                    for (TorrentInputStream stream : streams) {
                        try {
                            stream.close();
                        } catch (IOException e) { }
                    }
                }
            }
            return;
        }
        if (!((TorrentAlert<?>) alert).handle().infoHash().equals(hash)) {
            return;
        }
        if (alert.type() == AlertType.TORRENT_FINISHED) {
            finished = true;
        }
        synchronized (streams) {
            for (TorrentInputStream stream : streams) {
                stream.alert(alert);
            }
        }
        int have = 0;
        for (int piece : preparePieces) {
            // Once finished, every prepare piece counts as present without asking the handle.
            if (finished || handle.havePiece(piece)) {
                have++;
            }
        }
        // progress() is a 0 to 1 fraction scaled to percent; bufferProgress uses integer division,
        // so 4 of 6 pieces gives 66.
        final StreamStatus status = new StreamStatus(handle.status(true).progress() * 100, have * 100 / preparePieces.size());
        // ready latches, so onStreamReady fires once, on the first alert where all prepare pieces
        // are in.
        final boolean nowReady = !ready && have == preparePieces.size();
        ready = ready || nowReady;
        final boolean nowFinished = alert.type() == AlertType.TORRENT_FINISHED;
        // The values are computed before posting, so the UI runnable reports the state as of this
        // alert.
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                listener.onStreamProgress(Torrent.this, status);
                if (nowReady) {
                    listener.onStreamReady(Torrent.this);
                }
                if (nowFinished) {
                    listener.onStreamFinished(handle, false);
                }
            }
        });
    }
}
