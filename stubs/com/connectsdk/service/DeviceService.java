// Stand-in for a ConnectSDK device service: the renderer behind the stand-in ConnectableDevice.
// Media sent to it is fetched over HTTP and read to the end on a background thread, as a renderer would.
// States go Buffering (fetch started), Playing (first bytes in), Paused, and Finished once the play clock
// reaches the duration, or on stop. The duration is the MediaInfo's getDur() seconds when set, else
// defaultDur seconds; images have none and stay shown. Listeners are called on the main thread.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService implements MediaPlayer, MediaControl, Launcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> listeners = new CopyOnWriteArrayList<>();
    private final long defaultDur;
    private MediaInfo media;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long posMs, durMs, startedAt;
    private boolean loop;
    private int fetchId;
    private final Runnable finish = new Runnable() {
        public void run() {
            synchronized (DeviceService.this) {
                if (loop) {
                    posMs = 0;
                    clock();
                } else {
                    setState(PlayStateStatus.Finished);
                }
            }
        }
    };

    public DeviceService(long defaultDurSeconds) {
        defaultDur = defaultDurSeconds;
    }

    private long position() {
        return state == PlayStateStatus.Playing ? Math.min(durMs, posMs + SystemClock.uptimeMillis() - startedAt) : posMs;
    }

    // Restarts the play clock from posMs.
    private void clock() {
        handler.removeCallbacks(finish);
        startedAt = SystemClock.uptimeMillis();
        if (durMs > 0) handler.postDelayed(finish, durMs - posMs);
    }

    private void setState(PlayStateStatus s) {
        if (state == PlayStateStatus.Playing) posMs = position();
        handler.removeCallbacks(finish);
        if (s == PlayStateStatus.Playing) clock();
        state = s;
        for (PlayStateListener l : listeners) Util.postSuccess(l, s);
    }

    private synchronized void start(final MediaInfo mi, long dur, boolean shouldLoop, final LaunchListener listener) {
        final int id = ++fetchId;
        setState(PlayStateStatus.Buffering);
        media = mi;
        durMs = dur;
        loop = shouldLoop;
        posMs = 0;
        new Thread(() -> fetch(mi.getUrl(), id, listener)).start();
    }

    private void fetch(String url, int id, LaunchListener listener) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            InputStream in = c.getInputStream();
            Util.postSuccess(listener, this);
            byte[] buf = new byte[8192];
            int n = in.read(buf);
            playing(id);
            while (n != -1 && id == fetchId) n = in.read(buf);
            in.close();
        } catch (Exception e) {
            synchronized (this) {
                if (id == fetchId) setState(PlayStateStatus.Idle);
            }
            Util.postError(listener, new ServiceCommandError("Failed to fetch " + url + ": " + e.getMessage()));
        }
    }

    private synchronized void playing(int id) {
        if (id == fetchId && state == PlayStateStatus.Buffering) setState(PlayStateStatus.Playing);
    }

    public MediaPlayer getMediaPlayer() { return this; }

    public MediaControl getMediaControl() { return this; }

    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        long dur = defaultDur;
        try {
            dur = Long.parseLong(mediaInfo.getDur());
        } catch (Exception e) {}
        start(mediaInfo, dur * 1000, shouldLoop, listener);
    }

    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        start(mediaInfo, 0, false, listener);
    }

    public synchronized void getMediaInfo(MediaInfoListener listener) {
        if (media == null) {
            Util.postError(listener, new ServiceCommandError("Unable to get media info"));
            return;
        }
        media.setPlaystate(state.toString().toLowerCase());
        media.setPos(String.valueOf(position() / 1000));
        media.setDur(String.valueOf(durMs / 1000));
        Util.postSuccess(listener, media);
    }

    public synchronized void play(ResponseListener<Object> listener) {
        if (media == null) {
            Util.postError(listener, new ServiceCommandError("No media"));
            return;
        }
        if (state == PlayStateStatus.Finished) posMs = 0;
        if (state == PlayStateStatus.Paused || state == PlayStateStatus.Finished) setState(PlayStateStatus.Playing);
        Util.postSuccess(listener, null);
    }

    public synchronized void pause(ResponseListener<Object> listener) {
        if (state == PlayStateStatus.Playing) setState(PlayStateStatus.Paused);
        Util.postSuccess(listener, null);
    }

    public synchronized void stop(ResponseListener<Object> listener) {
        fetchId++;
        if (media != null) setState(PlayStateStatus.Finished);
        posMs = 0;
        Util.postSuccess(listener, null);
    }

    public synchronized void seek(long position, ResponseListener<Object> listener) {
        posMs = Math.max(0, Math.min(durMs, position));
        if (state == PlayStateStatus.Playing) clock();
        Util.postSuccess(listener, position);
    }

    public synchronized void getPosition(PositionListener listener) {
        Util.postSuccess(listener, position());
    }

    public synchronized void getDuration(DurationListener listener) {
        Util.postSuccess(listener, durMs);
    }

    // As with UPnP eventing, a new subscriber first hears the current state.
    public synchronized ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        listeners.add(listener);
        Util.postSuccess(listener, state);
        return l -> listeners.remove(l);
    }

    public void launchApp(String appId, AppLaunchListener listener) {
        Util.postSuccess(listener, appId);
    }
}
