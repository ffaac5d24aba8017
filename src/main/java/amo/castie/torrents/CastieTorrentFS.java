/*
 * An IntentService that downloads or streams torrents in the foreground and shows one custom
 * progress notification, with a cancel button, for each torrent. onHandleIntent takes the torrent
 * URL from the intent data, builds a notification and a Torrents entry in the static list, then
 * starts the stream through TorrentStream with this service as its listener. The listener
 * callbacks fill in the entry's handle and name on start, redraw its notification on progress,
 * pass a ready video to the local proxy, and mark completion and leave the foreground when a
 * download finishes. stopBtnListener receives the cancel broadcast, finds the entry by URL and
 * stops that torrent. Entries are found by URL until the stream starts and by handle name after
 * that, so onStreamStarted must run before progress can reach a notification.
 */
package amo.castie.torrents;

import amo.castie.app.CastieGUI;
import amo.castie.app.R;
import amo.castie.http.LocalProxyService;
import amo.castie.torrents.listeners.TorrentListener;
import amo.castie.torrents.utils.ThreadUtils;
import amo.utils.Utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.frostwire.jlibtorrent.TorrentHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CastieTorrentFS extends IntentService implements TorrentListener {
    public static String TAG = "CastieTorrentFS";
    public static boolean isDebug = true;
    /**
     * Set by buildNotification to the existing entry's notification ID when the URL is already
     * tracked, and to 0 otherwise; onHandleIntent then uses it in place of its random ID.
     */
    public int resetNoteID = 0;
    public static stopBtnListener stopListener;
    /**
     * NOTIFY_ID holds the last ID chosen by buildNotification and is the notification that
     * onStreamFinished updates for a torrent not found in the list.
     */
    public static int  NOTIFY_ID = 1337, FORE_ID = 0;
    BroadcastReceiver receiver;
    /**
     * Reassigned from TorrentStream.init on each handled intent; the cancel receiver and the
     * callbacks all act on whichever instance was set last.
     */
    public static TorrentStream torrentStream;
    /**
     * Views of the most recently built notification; onStreamFinished falls back to them, together
     * with mBuilder, for a torrent it cannot find.
     */
    public static RemoteViews contentView;
    protected Notification mNotification;
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager mManager;
    public boolean requestedStream = false;
    public Handler rHandler = new Handler();
    /**
     * curFile is cleared by buildNotification and set once updateNotification has derived a file
     * name, so the title is renamed only once per build. cancelingName holds the torrent being
     * cancelled so that late progress callbacks do not redraw its notification.
     */
    public static String curFile = "", cancelingName = "";
    /**
     * Last size and progress seen by updateNotification, used in the finish message when the
     * torrent is untracked.
     */
    public static long lastLOF = 0;
    public static float lastProgress = 0;
    public static final String CHANNEL_ID = "castie_media_pb_channel";
    public Context tContext;
    /**
     * Registry of active torrents, keyed in practice by URL, notification ID, handle or name.
     * Additions, removals and the find methods' iterations lock on the list itself.
     */
    public static List<Torrents> torrents = new ArrayList<Torrents>();
    /**
     * Action set on every cancel PendingIntent and matched by the filter that stopBtnListener is
     * registered with.
     */
    public static String cancelT = "androidx.multidex.castie.cancel.torrent";

    public CastieTorrentFS() {
        // The name passed to IntentService names its worker thread, on which onHandleIntent runs.
        super("CastieTorrentFS");
    }

    /**
     * Receives the cancel-button broadcast; it is registered at run time in buildNotification and
     * is also the explicit target of the cancel PendingIntent.
     */
    public static class stopBtnListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"cancel pressed...");
            // A null mManager means no notification has been built yet, so there is nothing to
            // cancel.
            if (action != null && action.equals(cancelT) && mManager != null) {
                int nID = 0;
                boolean failed = false;
                String url = "";
                try {
                    nID = intent.getIntExtra("nid",0);
                } catch (Exception err) {}

                try {
                    url = intent.getStringExtra("url");
                } catch (Exception err) {}

                try{
                    if (torrentStream != null) {
                        Log.d(TAG, "Stopping..." + nID);

                        // The URL extra selects the tracked entry; if it is missing or no entry
                        // matches, the else branch stops the current stream and cancels the
                        // notification by the nid extra instead.
                        Torrents t = findTorrentByUrl(url);

                        if (t != null) {
                            // The name is recorded before the stop so that progress callbacks
                            // arriving during the stop skip this notification.
                            cancelingName = t.getTh().name();
                            Log.d(TAG, "Stopping ..." + cancelingName);
                            torrentStream.stopAndCancel(t.getTh());
                            mManager.cancel(t.getNotifyID());
                            synchronized (torrents) {
                                torrents.remove(t);
                            }
                            Log.i(TAG, "TS: " + torrents.size());
                        } else {
                            torrentStream.stopAndCancel();
                            mManager.cancel(nID);
                        }
                    }
                } catch (Exception e) {
                    failed = true;
                }
                // The flag is copied into a final variable so the UI-thread runnable can read it.
                final boolean failbool = failed;
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run () {
                        try{
                            if (!failbool) {
                                Utils.sendToast(null, "Torrent was stopped and deleted.", Toast.LENGTH_LONG);
                            } else {
                                Utils.sendToast(null, "Error deleting torrent, please try from Downloads.", Toast.LENGTH_LONG);
                            }
                            // Runs after either toast; when torrentStream is null the call throws
                            // and the catch swallows it.
                            torrentStream.setFileDelete(false);
                        } catch (Exception err) {}
                    }
                });
            }
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Random, time-seeded notification ID; buildNotification may keep it, change it or swap it
        // for an existing entry's ID.
        int nID = new Random(System.currentTimeMillis()).nextInt();

        if (CastieTorrentFS.FORE_ID == 0) {
            CastieTorrentFS.FORE_ID = new Random(System.currentTimeMillis()).nextInt();
        }
        if (isDebug)
            Log.i(TAG,"oHI: " + nID);

        String title = "";
        String url = "";
        boolean noLaunch = false;
        int type = 0;

        // The intent data is the torrent or magnet URL; an intent without data starts nothing.
        if (intent.getData() != null) {
            url = intent.getData().toString();
            if (url.startsWith("magnet")){
                // A magnet link gets its title from Utils; any other URL uses the whole URL, which
                // buildNotification trims to the part after the last slash.
                title = Utils.getMagnetTitle(url);
            } else {
                title = url;
            }
            CastieTorrentFS.this.createNotificationChannel(CastieTorrentFS.this);
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // type 1 marks a stream that opens the player in onStreamReady; type 0 is
                    // forced to a full download below.
                    if (bundle.getInt("type") == 1) {
                        type = 1;
                    }
                }
            } catch (Exception err) {
            }
        } else {
            noLaunch = true;
        }

        if (!noLaunch) {
            try {
                // For a repeated URL, buildNotification returns the existing entry's ID through
                // resetNoteID, so the foreground notification reuses it.
                Notification note = buildNotification(title, type, url, nID);
                if (resetNoteID != 0) {
                    nID = resetNoteID;
                }
                // mManager is assigned inside buildNotification, so this notify depends on that
                // call having run first.
                CastieTorrentFS.this.startForeground(nID, note);
                Log.i(TAG, "SFS");
                mManager.notify(nID, note);
                Log.i(TAG, "SFSNS");
            } catch (Exception err) {
                err.printStackTrace();
            }

            try {
                // A repeated URL whose handle has already finished is only paused, and no new
                // stream starts; a null or invalid handle falls through and the URL is started
                // again.
                Torrents existing = CastieTorrentFS.findTorrentByUrl(intent.getData().toString());
                if (existing != null) {
                    Log.i(TAG, "TSNN");
                    if (existing.getTh() == null || !existing.getTh().isValid()) {
                        Log.i(TAG, "TSNNR");
                    } else if (existing.getTh().status().isFinished()) {
                        existing.getTh().pause();
                        return;
                    }
                }
                String baseDlDir = Utils.getFilesDirString(this) + "/Castie/Downloads";
                // Files go under the app files directory in Castie/Downloads, upload speed is
                // capped, and downloaded files are kept after the stream stops.
                TorrentOptions options = new TorrentOptions.Builder()
                        .saveLocation(baseDlDir)
                        .maxUploadSpeed(55500)
                        .removeFilesAfterStop(Boolean.FALSE)
                        .build();
                if (type == 0)
                    options.fullDownload = Boolean.TRUE;

                torrentStream = TorrentStream.init(options);
                // Registers this service so that TorrentStream calls the onStream callbacks below.
                torrentStream.addListener(this);
                Log.i(TAG, "Loading: " + intent.getData().toString());
                String torrentUrl = intent.getData().toString();
                // TorrentStream drops a trailing percent sign on a magnet link itself. The tracked
                // entry keeps the untrimmed URL, which onStreamStarted looks up through
                // getCurrentTorrentFullUrl.
                torrentStream.startStream(torrentUrl);
            } catch (Exception err) {
                err.printStackTrace();
                Log.i(TAG, err.getMessage());
            }
        } else
        if (isDebug)
            Log.i(TAG, "NoLaunch data null");
    }

    /**
     * Linear scan that returns the first entry whose stored URL equals the argument; it returns
     * null for an empty list or no match. The size check runs outside the lock.
     */
    public static Torrents findTorrentByUrl(String url) {
        Log.i(TAG, "Checking: " + url);
        if (torrents != null && torrents.size() > 0) {
            synchronized (torrents) {
                for (Torrents t : torrents) {
                    if (t.getTorrentUrl() != null && t.getTorrentUrl().equals(url)) {
                        return t;
                    }
                }
            }
        } else {
            Log.i(TAG, "FTBU null");
        }
        return null;
    }

    /**
     * Returns the first entry with this notification ID, or null.
     */
    public static Torrents findTorrentByNotify(int notifyID) {
        if (torrents != null && torrents.size() > 0) {
            synchronized (torrents) {
                for (Torrents t : torrents) {
                    if (t.getNotifyID() == notifyID) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches by TorrentHandle.equals; entries whose handle is still null, meaning the stream has
     * not started, are skipped.
     */
    public static Torrents findTorrentByTorrentHandle(TorrentHandle th) {
        if (torrents != null && torrents.size() > 0) {
            synchronized (torrents) {
                for (Torrents t : torrents) {
                    if (t.getTh() != null && t.getTh().equals(th)) {
                        Log.i(TAG, "FTH: " + th.name());
                        return t;
                    }
                }
            }
        } else {
            Log.i(TAG, "FTBTH T:null");
        }
        return null;
    }

    /**
     * The name is only filled in by onStreamStarted, so this finds nothing for a torrent whose
     * stream has not started yet.
     */
    public static Torrents findTorrentByName(String name) {
        if (torrents != null && torrents.size() > 0) {
            synchronized (torrents) {
                for (Torrents t : torrents) {
                    if (t.getFileN() != null && t.getFileN().equals(name)){
                        return t;
                    }
                }
            }
        }
        return null;
    }


    private Notification buildNotification(String title, int type, String url, int nID) {
        boolean newEntry = true;
        resetNoteID = 0;
        // If a tracked entry already uses nID, a new ID from 1 to 100 replaces it (nextInt(100)
        // gives 0 to 99, plus one); the new ID is not checked again.
        if (torrents != null && torrents.size() > 0) {
            synchronized (torrents) {
                for(Torrents t : torrents){
                    if (t.getNotifyID() == nID) {
                        Log.i(TAG, "Adjusting NoteID f: " + nID);
                        nID = new Random().nextInt(100) + 1;
                        Log.i(TAG, "Adjusting NoteID t: " + nID);
                        break;
                    }
                }
            }
        }
        // A new entry starts with a null handle; onStreamStarted sets the handle and name later.
        Torrents t = new Torrents(null, nID, url, type);
        if (torrents != null && torrents.size() > 0) {
            // A URL that is already tracked reuses that entry and its notification ID, and the ID
            // is reported back through resetNoteID.
            Torrents existing = findTorrentByUrl(url);
            if (existing != null) {
                newEntry = false;
                nID = existing.getNotifyID();
                resetNoteID = nID;
                t = existing;
            }
        }
        // Recorded as the fallback ID for untracked torrents in onStreamFinished.
        NOTIFY_ID = nID;
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_pbarnote_wcancel);
        contentView.setProgressBar(R.id.progressBar, 100, 0, false);
        contentView.setTextViewText(R.id.totals, Integer.toString(0) +"% - Checking size, peers...");
        // The cancel button carries this notification's ID and URL so the receiver can find the
        // right entry.
        contentView.setOnClickPendingIntent(R.id.cpbCancelBtn, getCancelPendingIntent(contentView, nID, url));
        if (stopListener == null) stopListener = new stopBtnListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(cancelT);
        try {
            // Unregistering first prevents duplicate registrations as each new notification
            // registers stopListener again. The call throws on the first run, which is ignored.
            unregisterReceiver(stopListener);
        } catch (Exception err) {
        }
        registerReceiver(stopListener, filter);
        // For example "dir/movie.mp4" becomes "movie.mp4", and the next line shows it as "movie
        // mp4".
        if (title.contains("/")) {
            int idx = title.lastIndexOf("/");
            if (idx >= 0)
                title = title.substring(idx + 1);
        }
        contentView.setTextViewText(R.id.dlTitle, title.replace(".", " "));
        nBuilder.setCustomContentView(contentView);
        nBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        nBuilder.setLights(Color.BLUE, 750, 30000);
        nBuilder.setAutoCancel(true);
        nBuilder.setSmallIcon(R.drawable.castie_device_48_w);
        nBuilder.setContentTitle("Castie");
        nBuilder.setColor(ContextCompat.getColor(this, R.color.holocyan2));
        // Clearing curFile lets updateNotification set the title from the real file name again.
        curFile = "";
        cancelingName = "";

        // A repeated entry is removed, given the new views and builder, and added again while
        // holding the lock, so it moves to the end of the list.
        if (newEntry) {
            t.setContentView(contentView);
            t.setnBuilder(nBuilder);
            Log.i(TAG, "Added: " + t.getTorrentUrl());
            synchronized (torrents) {
                torrents.add(t);
            }
        } else {
            Log.i(TAG, "Re-Added: " + t.getTorrentUrl());
            synchronized (torrents) {
                torrents.remove(t);
                t.setContentView(contentView);
                t.setnBuilder(nBuilder);
                torrents.add(t);
            }
        }
        // Static copies are what onStreamFinished uses when it cannot find the finished torrent in
        // the list.
        CastieTorrentFS.contentView = contentView;
        mBuilder = nBuilder;
        return nBuilder.build();
    }

    /**
     * The nID request code keeps one PendingIntent per notification; FLAG_UPDATE_CURRENT replaces
     * the extras when the same ID is reused.
     */
    public PendingIntent getCancelPendingIntent(RemoteViews contentView, int nID, String url) {
        Intent cancelIntent = new Intent(getBaseContext(), stopBtnListener.class);
        cancelIntent.setAction(cancelT);
        cancelIntent.putExtra("nid", nID);
        cancelIntent.putExtra("url", url);
        Log.i(TAG, "GCPI SP: " + nID);
        return PendingIntent.getBroadcast(this, nID,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        try {
            // Called for each intent that carries data; recreating a channel with the same ID does
            // not add a second channel. Any exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Castie Media Player & Downloads", importance);
                channel.setDescription("Castie Media Player and download controls");
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                Log.i(TAG, "Lights: " + channel.shouldShowLights());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);

                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
                if (isDebug)
                    Log.i(TAG, "Notification channel created.");
            } else {
                if (isDebug)
                    Log.i(TAG, "Notification channel not needed SDK: " + Build.VERSION.SDK_INT);
            }
        } catch(Exception e) {

        }

    }

    @Override
    public void onStreamError(Torrent torrent, Exception e) {
        // something went wrong
        Log.e(TAG, "OSE",  e);
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        Log.d(TAG, "OSP");
    }

    @Override
    public void onStreamReady(Torrent torrent) {
        // Passes the ready torrent to LocalProxyService so it can be served locally.
        Log.d(TAG, "OSR: " + torrent.getVideoFile().toString());
        // post a event to play the video
        try {
            LocalProxyService.getInstance();
            LocalProxyService.setTorrent(torrent);
        } catch (Exception err) { }
        Torrents t = findTorrentByName(torrent.getTorrentHandle().name());
        // Only entries of type 1 open the player; FLAG_ACTIVITY_NEW_TASK is required because the
        // activity is started from a service context.
        if (t != null && t.gettType() == 1) {
            String video = torrent.getVideoFile().toString();
            Intent intent = new Intent(getApplicationContext(), CastieGUI.class);
            intent.setAction(Intent.ACTION_VIEW);
            String mime = Utils.getMime(video);
            intent.setDataAndType(Uri.parse(video), mime);
            intent.putExtra("type", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void onStreamProgress(Torrent torrent, StreamStatus status) {
        // Progress runs from 0 to 100, as the comparison with 100 in updateNotification shows.
        float progress = status.progress;

        if (torrent != null) {

            Torrents t = null;
            try {
                t = findTorrentByName(torrent.getTorrentHandle().name());
            } catch (Exception err) {

            }
            if (t != null) {
                // A repeated progress value returns early, so the notification is only redrawn
                // when progress changes.
                if (progress == t.getLastProgress())
                    return;
                t.setLastProgress(progress);
                updateNotification(status.progress, status.bufferProgress, torrent, t);
            }
        }
    }

    /**
     * Redraws the entry's own RemoteViews and rebuilds its own builder, then posts the
     * notification under the entry's ID.
     */
    public void updateNotification(float progress, int bufferProgress, Torrent torrent, Torrents t) {
        if (torrent == null)
            return;
        try {
            // Skips the torrent currently being cancelled, so its cancelled notification is not
            // posted again.
            if (torrent.getTorrentHandle().name().equals(cancelingName))
                return; // dont update the dl noti
            if (t == null) {
                Log.i(TAG, "Unable to locate on update...");
                return;
            }
            int nID = t.getNotifyID();
            long curLOF = 0;
            long currentDLed = 0;
            String fileName = "";
            // The size is cached on the first call (the video file length for a stream, the full
            // download size otherwise) and reused after that. Example: a size of 200000000 at
            // progress 25.5 gives 5100000000 / 100 = 51000000 downloaded, which formatSize shows
            // as "51.0 MB".
            if (!torrent.isFullDownload()) {
                if (t.getLastLOF() == 0) {
                    curLOF = torrent.getVideoFile().length();
                    lastLOF = curLOF;
                    t.setLastLOF(curLOF);
                } else {
                    curLOF = t.getLastLOF();
                    lastLOF = curLOF;
                }
                currentDLed = (long) ((curLOF * progress))/100;
            }else {
                if (t.getLastLOF() == 0) {
                    curLOF = torrent.fullDownloadSize();
                    lastLOF = curLOF;
                    t.setLastLOF(lastLOF);
                } else{
                    curLOF = t.getLastLOF();
                    lastLOF = curLOF;
                }
                currentDLed = (long) ((curLOF * progress))/100;
            }

            // The title is only recomputed while curFile is empty: a full download uses the save
            // location's name and a stream uses the video file's name.
            if (curFile.equals("") && torrent.getVideoFile() != null) {

                if (torrent.isFullDownload()) {
                    fileName = torrent.getSaveLocation().getName();
                } else {
                    fileName = torrent.getVideoFile().getName();
                }
            }

            // The new builder is replaced at once by the entry's stored builder.
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID);
            RemoteViews contentView = t.getContentView();
            nBuilder = t.getnBuilder();
            contentView.setProgressBar(R.id.progressBar, 100, Math.round(progress), false);

            if (!fileName.equals("")) {
                curFile = fileName;
                contentView.setTextViewText(R.id.dlTitle, fileName.replace(".", " "));
            }

            String curPercent = "";
            try {
                // Cuts for example "12.345678" to "12.34"; a shorter value such as "5.0" throws
                // and is shown whole.
                curPercent = String.valueOf(progress).substring(0, 5);
            } catch (Exception err) {
                curPercent = String.valueOf(progress);
            }
            // At 100 percent the cancel button and bar are hidden, a "Done" line is shown, the
            // service may leave the foreground and the torrent is paused.
            if (progress == 100) {
                Log.i(TAG, "TS Set: " + nID + ":" + t.getNotifyID());
                contentView = t.getContentView();
                contentView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
                contentView.setViewVisibility(R.id.progressBar, View.GONE);
                contentView.setViewPadding(R.id.totals, 5, 3, 5, 11);
                contentView.setTextViewText(R.id.totals, "Done: " + formatSize(curLOF, true) + " on " + new Date().toLocaleString());
                try {
                    // Leaves the foreground only when fewer than two torrents are tracked. On API
                    // 24 and later DETACH keeps the notification on screen; older APIs remove it,
                    // and the notify below posts it again.
                    if (torrents.size() < 2 && t != null) {
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                stopForeground(Service.STOP_FOREGROUND_DETACH);
                            } else {
                                stopForeground(true);
                            }
                            Log.i(TAG, "Detached: 100%");
                        } catch (Exception err) {

                        }
                    }
                    torrent.pause();
                } catch (Exception err) {

                }

            } else {
                contentView = t.getContentView();
                contentView.setTextViewText(R.id.totals, curPercent + "% - " + formatSize(currentDLed, true) + " / " + formatSize(curLOF, true));
                nBuilder.setCustomContentView(contentView);
            }
            Notification note = nBuilder.build();
            note.flags |= Notification.FLAG_SHOW_LIGHTS;
            mManager.notify(nID, note);
        } catch (Exception err) {
        }
    }

    /**
     * Adds one to the "downloads" preference, which starts at 0, and writes it synchronously with
     * commit; failures are ignored.
     */
    private void incrementDownloadCount() {
        try {
            final SharedPreferences.Editor ed;
            final SharedPreferences db;
            db = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int dl = db.getInt("downloads", 0);
            ed = db.edit();
            ed.putInt("downloads", dl + 1);
            ed.commit();
        } catch(Exception e) {

        }
    }
    /**
     * Uses decimal units. Below 1000 the size is shown in bytes; otherwise exp is the whole number
     * of powers of 1000, for example 1500000 gives exp 2, prefix 'M', and "1.5 MB".
     */
    private static String formatSize(long size, boolean unit) {
        if(size < 1000) {
            return size + " bytes";
        }

        String prefix = "";
        int exp = (int) (Math.log(size) / Math.log(1000));
        prefix += "kMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", size / Math.pow(1000, exp), prefix);
    }

    @Override
    public void onStreamStopped() {

        Log.d(TAG, "OSStop");
    }

    @Override
    public void onStreamStarted(Torrent torrent) {
        // Looks up the entry by the full, untrimmed URL stored by buildNotification, then fills in
        // the handle and name under the lock; from then on the lookups by name and by handle can
        // find it.
        Log.d(TAG, "OSS: " + torrentStream.getCurrentTorrentFullUrl());
        Torrents t = findTorrentByUrl(torrentStream.getCurrentTorrentFullUrl());
        if (t != null) {
            synchronized (torrents) {

                torrents.remove(t);
                t.setTh(torrent.getTorrentHandle());
                t.setFileN(torrent.getTorrentHandle().name());
                Log.i(TAG, "updating...");
                torrents.add(t);
            }
        } else {
            Log.i(TAG, "TS null");
        }
    }

    @Override
    public void onStreamFinished(TorrentHandle handle, boolean removed) {
        Log.d(TAG, "OSF");
        try {
            if (torrentStream == null) {
                return;
            }
            // Acts only when the handle reports complete progress (1) and the torrent was not
            // removed.
            if (torrentStream != null && handle.status().progress() == 1) {
                if (removed){
                    Log.i(TAG, "oops");
                } else {
                    final Torrents torrent = findTorrentByName(handle.name());
                    int nID = NOTIFY_ID;
                    if (torrent != null) {
                        nID = torrent.getNotifyID();

                        Log.d(TAG, "TF Done, winding down: " + torrent.getLastLOF() + " - " + torrent.getLastProgress() + " " + handle.status().isSeeding());
                        Log.i(TAG, "TSM: " + torrent.getFileN());
                        incrementDownloadCount();
                        // For a type 0 entry, Utils.subtractAndSaveDL is called only when more
                        // than 5000 ms have passed since the entry's recorded time.
                        if (torrent.gettType() == 0) {
                            if ((System.currentTimeMillis() - torrent.getTimeMillis()) > 5000)
                                Utils.subtractAndSaveDL();
                        }
                        // The finished view hides the button and bar and shows the cached size;
                        // this branch stops only this handle.
                        torrent.contentView.setProgressBar(R.id.progressBar, 100, Math.round(100), false);
                        RemoteViews contentView = torrent.contentView;

                        contentView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
                        contentView.setViewVisibility(R.id.progressBar, View.GONE);
                        contentView.setViewPadding(R.id.totals, 5, 3, 5, 11);
                        contentView.setTextViewText(R.id.totals, "Done: " + formatSize(torrent.getLastLOF(), true) + " on " + new Date().toLocaleString());
                        NotificationCompat.Builder nBuilder = torrent.getnBuilder();
                        nBuilder.setCustomContentView(contentView);
                        torrentStream.stopStream(handle);
                    } else {
                        Log.i(TAG, "TSNM");

                        // Untracked branch: it uses the static views, builder, size and NOTIFY_ID,
                        // and stops the current stream.
                        Log.d(TAG, "TF Done, winding down: " + lastLOF + " - " + lastProgress + " " + handle.status().isSeeding());
                        incrementDownloadCount();
                        contentView.setProgressBar(R.id.progressBar, 100, Math.round(100), false);
                        contentView.setViewVisibility(R.id.cpbCancelBtn, View.GONE);
                        contentView.setViewVisibility(R.id.progressBar, View.GONE);
                        contentView.setViewPadding(R.id.totals, 5, 3, 5, 11);
                        contentView.setTextViewText(R.id.totals, "Done: " + formatSize(lastLOF, true) + " on " + new Date().toLocaleString());

                        mBuilder.setCustomContentView(contentView);
                        if (torrentStream != null && torrentStream.getOptions().fullDownload) {
                            Utils.subtractAndSaveDL();
                        }
                        torrentStream.stopStream();
                    }

                    // untracked torrents use the shared builder
                    NotificationCompat.Builder noteBuilder = torrent != null ? torrent.getnBuilder() : mBuilder;
                    final Notification curNote = noteBuilder.build();
                    curNote.flags |= Notification.FLAG_SHOW_LIGHTS;

                    final int notifyID = nID;
                    try {

                        if (torrent != null) {
                            // The same notification is posted now and again 500 ms later through
                            // rHandler.
                            mManager.notify(nID, curNote);
                            Log.i(TAG,"nfID1: " + nID);
                            rHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "nfID2: " + notifyID);
                                    mManager.notify(notifyID, curNote);
                                }
                            }, 500);
                        } else {
                            mManager.notify(NOTIFY_ID, curNote);
                            Log.i(TAG, "nID1: " + NOTIFY_ID);
                            rHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "nID2: " + NOTIFY_ID);
                                    mManager.notify(NOTIFY_ID, curNote);
                                }
                            }, 500);
                        }
                    } catch (Exception err) {

                    }
                    if (torrent != null) {
                        // The entry is removed only after 3 s, so lookups still find it in the
                        // meantime.
                        rHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (torrents) {
                                    torrents.remove(torrent);
                                }
                                Log.i(TAG, "TS2: " + torrents.size());
                            }
                        }, 3000);
                        Log.i(TAG, "TS1: " + torrents.size());
                    }
                    // The size is read before the delayed removal, so with one tracked torrent it
                    // is still 1 and the service leaves the foreground 5 s later.
                    if (torrents.size() < 2){
                        rHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        CastieTorrentFS.this.stopForeground(Service.STOP_FOREGROUND_DETACH);
                                    } else {
                                        CastieTorrentFS.this.stopForeground(true);
                                    }
                                    Log.i(TAG, "Detached, w SS");
                                } catch (Exception err) {

                                }
                            }
                        }, 5000);
                    }
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Returns the shared list itself, which other code changes under its lock, so iteration should
     * lock on it as the find methods do.
     */
    public static List<Torrents> getTorrents() {
        return torrents;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the cancel receiver; the catch covers the case where it was never
        // registered.
        if (stopListener != null) {
            try{
                unregisterReceiver(stopListener);
            }catch (Exception err){
            }
        }
        if (receiver != null) {
            try{
                unregisterReceiver(receiver);
            } catch (Exception err) {

            }
        }
    }
}
