/*
 * Holds the state of one torrent started from an intent together with its notification: the
 * libtorrent handle, the notification id, builder and custom view, the source URL and type, and
 * the last recorded progress values. It is a plain holder with no logic of its own; the id, URL,
 * type and creation time have no setters and stay as set at construction, while the other values
 * are replaced through setters, and contentView can also be written directly within the package.
 */
package amo.castie.torrents;

import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * One entry of CastieTorrentFS's registry: a torrent started from an intent, with its notification.
 */
public class Torrents {
    private TorrentHandle th;
    private int notifyID;
    private String torrentUrl;
    private int tType;
    private String fileN;
    private float lastProgress = 0;
    private long lastLOF = 0;
    RemoteViews contentView;
    private NotificationCompat.Builder nBuilder;
    /**
     * Stamped once when the object is built and never changed, so it gives the entry's creation
     * time in epoch milliseconds.
     */
    private long timeMillis = System.currentTimeMillis();

    /**
     * th can be replaced later through setTh; the other three arguments have no setters.
     */
    public Torrents(TorrentHandle th, int notifyID, String torrentUrl, int tType) {
        this.th = th;
        this.notifyID = notifyID;
        this.torrentUrl = torrentUrl;
        this.tType = tType;
    }

    public TorrentHandle getTh() { return th; }
    public void setTh(TorrentHandle th) { this.th = th; }
    public int getNotifyID() { return notifyID; }
    public String getTorrentUrl() { return torrentUrl; }
    public String getFileN() { return fileN; }
    public void setFileN(String fileN) { this.fileN = fileN; }
    public int gettType() { return tType; }
    public float getLastProgress() { return lastProgress; }
    public void setLastProgress(float lastProgress) { this.lastProgress = lastProgress; }
    public long getLastLOF() { return lastLOF; }
    public void setLastLOF(long lastLOF) { this.lastLOF = lastLOF; }
    public RemoteViews getContentView() { return contentView; }
    public void setContentView(RemoteViews contentView) { this.contentView = contentView; }
    public NotificationCompat.Builder getnBuilder() { return nBuilder; }
    public void setnBuilder(NotificationCompat.Builder nBuilder) { this.nBuilder = nBuilder; }
    public long getTimeMillis() { return timeMillis; }
}
