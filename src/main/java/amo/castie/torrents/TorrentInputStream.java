package amo.castie.torrents;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link FilterInputStream} that listens to {@link AlertType#PIECE_FINISHED}
 * signals before reading the available bytes in the underlying
 * {@link InputStream}.
 */
final class TorrentInputStream extends FilterInputStream implements
        AlertListener {

    private boolean closed;
    private long position;
    private Torrent torrent;

    TorrentInputStream(final Torrent torrent, final InputStream in) {
        super(in);
        this.torrent = torrent;
    }

    @Override protected final void finalize() throws Throwable {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        super.finalize();
    }

    /**
     * Blocks until the torrent holds the byte at end, the stream is closed or the thread is
     * interrupted. It returns false in the last two cases so reads report end of stream. The
     * one-second wait re-checks even if no piece alert arrives.
     */
    private synchronized boolean waitForBytes(final long end) {
        // wait for the requested bytes to be in the stream on disk or a failure, checking again each second
        while (!Thread.currentThread().isInterrupted() && !closed) {
            try {
                if (torrent.hasBytes(end)) {
                    return true;
                }
                wait(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop exits and callers still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    @Override public final synchronized int read() throws IOException {
        if (!waitForBytes(position)) return -1;
        int read = super.read();
        if (read >= 0) position += 1;
        return read;
    }

    @Override
    public final synchronized int read(byte[] b, int off, int len) throws IOException {
        final int blockSize = torrent.getTorrentHandle().torrentFile().pieceLength();
        // Stepping by piece length checks each piece the range touches. With piece length 16384,
        // position 10000 and len 40000, it checks 10000, 26384 and 42384, then 49999 below.
        for (int i = 0; i < len; i += blockSize) {
            if (!waitForBytes(position + i)) return -1;
        }
        // the piece holding the last byte asked for, when the range crosses a piece boundary
        if (len > 0 && !waitForBytes(position + len - 1)) return -1;
        int read = super.read(b, off, len);
        if (read > 0) position += read;
        return read;
    }

    @Override public final void close() throws IOException {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        super.close();
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    /**
     * Keeps position in step so later waits check the right offset. Skipping itself waits for no
     * pieces.
     */
    @Override public final synchronized long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    /**
     * Called on the alert thread. notifyAll needs this monitor, so the method is synchronized.
     */
    private synchronized void signalPieceFinished() {
        // wake up the input stream if the needed bytes are in
        notifyAll();
    }

    @Override public final int[] types() {
        return new int[] {
            AlertType.PIECE_FINISHED.swig()
        };
    }

    @Override public final void alert(Alert<?> a) {
        switch (a.type()) {
            case PIECE_FINISHED:
                signalPieceFinished();
                break;
            default:
                break;
        }
    }
}
