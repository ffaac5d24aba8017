package amo.castie.torrents;

/**
 * Progress of a torrent: progress is the percentage (0-100) of the wanted bytes, bufferProgress the
 * percentage of the pieces needed before the stream is ready.
 */
public final class StreamStatus {
    /**
     * The library's 0 to 1 fraction times 100.
     */
    public final float progress;
    /**
     * Integer division: 2 of 6 prepare pieces gives 33.
     */
    public final int bufferProgress;

    StreamStatus(float progress, int bufferProgress) {
        this.progress = progress;
        this.bufferProgress = bufferProgress;
    }
}
