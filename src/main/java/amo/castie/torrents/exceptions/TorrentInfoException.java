/*
 * Checked exception that keeps the cause when torrent info can't be found or read.
 */
package amo.castie.torrents.exceptions;

public class TorrentInfoException extends Exception {
    public TorrentInfoException(Throwable e) {
        super("No torrent info could be found or read", e);
    }
}
