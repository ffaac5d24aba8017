/*
 * Receives the result of a media info poll and copies it into CastieGUI's shared fields. A
 * successful reply resets infoErrCount and stamps lastInfoTime. When isCastieInfo is set, it feeds
 * position and duration to the GUI and may turn on isCastieM3u. While not playing, it caches mime,
 * art, title, URL and description, refreshes the display and queues NextInfoPollRunnable. While
 * playing, it tracks title changes and the finished state. Errors zero lastInfoTime and then
 * either count connect failures or queue InfoErrorRetryRunnable.
 */
package amo.castie.app;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

final class MediaInfoPollListener implements MediaPlayer.MediaInfoListener
{
    final CastieGUI gui;

    MediaInfoPollListener(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onSuccess(Object infoResult) {
        final MediaInfo mediaInfo = (MediaInfo) infoResult;
        // The error counter resets on any successful reply, even one whose MediaInfo is null,
        // which is otherwise ignored.
        this.gui.infoErrCount = 0;
        if (mediaInfo != null) {
            try {
                this.gui.lastInfoTime = System.currentTimeMillis();
                if (this.gui.isDebug && !this.gui.isCastieInfo) {
                    Log.i(CastieGUI.TAG, "Info complete");
                }
                if (this.gui.isCastieInfo) {
                    String lcState;
                    if (mediaInfo.getPlaystate() != null) {
                        lcState = mediaInfo.getPlaystate().toLowerCase();
                    } else {
                        lcState = "";
                    }
                    // Position and duration are read only in the playing, buffering or paused
                    // states. A null playstate is mapped to an empty string so that it skips this
                    // step.
                    if (lcState.equals("playing") || lcState.equals("buffering") || lcState.equals("paused")) {
                        try {
                            // getPos is parsed as whole seconds and scaled to milliseconds, so
                            // "75" gives curPosM 75000. A null or non-numeric value throws, is
                            // logged, and leaves curPosM unchanged without stopping the duration
                            // step.
                            final long seconds = Long.parseLong(mediaInfo.getPos());
                            this.gui.curPosM = seconds * 1000L;
                            this.gui.handlePosition(this.gui.curPosM);
                        }
                        catch (Exception e) {
                            if (e.getMessage() != null) {
                                Log.i(CastieGUI.TAG, " " + e.getMessage());
                            }
                        }
                        try {
                            // Duration is kept in both units: "300" sets curDur to 300 and curDurM
                            // to 300000 before handleDuration runs.
                            final long seconds = Long.parseLong(mediaInfo.getDur());
                            this.gui.curDurM = seconds * 1000L;
                            this.gui.curDur = seconds;
                            this.gui.handleDuration(this.gui.curDurM);
                        }
                        catch (Exception e) {
                            if (e.getMessage() != null) {
                                Log.i(CastieGUI.TAG, " " + e.getMessage());
                            }
                        }
                    }
                    if (mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        String lcMT = mediaInfo.getMimeType().toLowerCase();
                        if (this.gui.curDevice != null) {
                            // isCastieM3u is only ever switched on in this listener, for an
                            // mpegurl mime on a curDevice containing RECEIVER_MARK. Nothing here
                            // clears it.
                            if (!this.gui.isCastieM3u && lcMT.contains("mpegurl") && this.gui.curDevice.contains(CastieGUI.RECEIVER_MARK)) {
                                Log.i(CastieGUI.TAG, "Set m3u to true on info...");
                                this.gui.isCastieM3u = true;
                            }
                        }
                    }
                }
                // This branch and the playing branch below exclude each other, so metadata caching
                // and the next poll happen only while not playing.
                if (!this.gui.isPlaying) {
                    if (mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        String lcMT = mediaInfo.getMimeType().toLowerCase();
                        // curMime keeps the original case. Only the mpegurl test uses the
                        // lowercased copy.
                        CastieGUI.curMime = mediaInfo.getMimeType();
                        if (this.gui.curDevice != null) {
                            if (lcMT.contains("mpegurl") && this.gui.curDevice.contains(CastieGUI.RECEIVER_MARK)) {
                                Log.i(CastieGUI.TAG, "Set m3u to true on info...");
                                this.gui.isCastieM3u = true;
                            }
                        } else {
                            Log.i(CastieGUI.TAG, "CD is NULL!!!!!");
                        }
                        // isImage is set for any mime starting with "image" and is never cleared
                        // here. Once it is set, later title changes in the playing branch skip the
                        // notification update.
                        if (mediaInfo.getMimeType().startsWith("image")) {
                            this.gui.isImage = true;
                        }
                    } else {
                        Log.i(CastieGUI.TAG, "MT is NULL!!!!!");
                    }
                    if (mediaInfo.getPlaystate() != null && !this.gui.lastPState.equals("")) {
                        this.gui.lastPState = mediaInfo.getPlaystate();
                    }
                    if (mediaInfo.getArtUrl() == null || mediaInfo.getArtUrl().equals("")) {
                        java.util.Objects.equals(mediaInfo.getTitle(), CastieGUI.curTitle);
                    } else {
                        this.gui.curArtUrl = mediaInfo.getArtUrl();
                        CastieGUI.curImageUrl = this.gui.curArtUrl;
                    }
                    if (mediaInfo.getTitle() != null && !mediaInfo.getTitle().equals("")) {
                        CastieGUI.curTitle.equals(mediaInfo.getTitle());
                        CastieGUI.curTitle = mediaInfo.getTitle();
                    }
                    if (mediaInfo.getUrl() != null) {
                        CastieGUI.lastPathURI = mediaInfo.getUrl();
                    }
                    if (mediaInfo.getDescription() != null) {
                        CastieGUI.curDesc = mediaInfo.getDescription();
                    }
                    // lastMI is seeded with the first reply. It is replaced when its title differs
                    // from the just-updated curTitle, and it takes this reply's mime only if it
                    // had none.
                    if (CastieGUI.lastMI == null) {
                        CastieGUI.lastMI = mediaInfo;
                    }
                    if (CastieGUI.lastMI != null && CastieGUI.lastMI.getTitle() != null && !CastieGUI.lastMI.getTitle().equals(CastieGUI.curTitle)) {
                        CastieGUI.lastMI = mediaInfo;
                    }
                    if (CastieGUI.lastMI != null && (CastieGUI.lastMI.getMimeType() == null || CastieGUI.lastMI.getMimeType().equals("")) && mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        CastieGUI.lastMI.setMimeType(mediaInfo.getMimeType());
                    }
                    // refreshMediaInfo runs before curDesc is blanked, so the description from
                    // this reply reaches only this one refresh.
                    this.gui.refreshMediaInfo();
                    CastieGUI.curDesc = "";
                    // The next poll is queued only on this path. The playing branch and the two
                    // ignored error cases in onError schedule nothing from this listener.
                    this.gui.runOnUiThread(new NextInfoPollRunnable(this));
                } else {
                    final String title = mediaInfo.getTitle();
                    // While playing, a new non-empty title counts as a new item: cMediaP is
                    // incremented and updateMediaCount runs once per change.
                    if (title != null && !title.equals("") && !title.equals(CastieGUI.curTitle)) {
                        CastieGUI.curTitle = title;
                        this.gui.cMediaP++;
                        this.gui.updateMediaCount();
                        Log.i(CastieGUI.TAG, "Sending update notification..." + title);
                        if (!this.gui.isImage) {
                            if (CastieGUI.lastMI == null) {
                                CastieGUI.lastMI = mediaInfo;
                            }
                            // Unlike the idle path, lastMI's mime is replaced whenever it differs
                            // from a non-empty new mime, not only when it is missing.
                            if (CastieGUI.lastMI != null && ((CastieGUI.lastMI.getMimeType() == null || !CastieGUI.lastMI.getMimeType().equals(mediaInfo.getMimeType())) && mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals(""))) {
                                Log.i(CastieGUI.TAG, "Changing mimes..." + mediaInfo.getMimeType());
                                CastieGUI.lastMI.setMimeType(mediaInfo.getMimeType());
                            }
                            // The notification uses this reply's own title, description and art
                            // URL together with curDID, not the cached static fields.
                            CastieNotificationService.getInstance().updateNotification(mediaInfo.getTitle(), mediaInfo.getDescription(), mediaInfo.getArtUrl(), this.gui.curDID, 0, CastieNotificationService.ACTION_UPDATE);
                            this.gui.refreshMediaInfo();
                        }
                    }
                    // Only an exact "finished" playstate triggers handleFinished. It is checked on
                    // every playing poll, whether or not the title changed.
                    if (mediaInfo.getPlaystate() != null && mediaInfo.getPlaystate().equals("finished")) {
                        if (this.gui.isDebug) {
                            Log.i(CastieGUI.TAG, "EndUWP: " + this.gui.isPlaying + ":" + this.gui.isPaused + ":" + this.gui.setBuff + ":" + this.gui.curTime);
                        }
                        this.gui.handleFinished();
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
    
    @Override
    public final void onError(ServiceCommandError error) {
        // lcErr stays empty for a null error or a null message, and an empty lcErr falls through
        // to the retry branch below.
        String lcErr = "";
        if (error != null && error.getMessage() != null) {
            lcErr = error.getMessage();
            if (this.gui.isDebug) {
                Log.i(CastieGUI.TAG, "InfoErr: " + error.getMessage());
            }
        }
        // lastInfoTime is zeroed on every error, so it holds a timestamp only after a successful
        // reply.
        this.gui.lastInfoTime = 0L;
        lcErr = lcErr.toLowerCase();
        this.gui.lastInfoErr = lcErr;
        // Messages containing "unable to get" are dropped without a retry, and "failed to connect"
        // is dropped too but increments infoErrCount. Any other error, including an empty message,
        // queues InfoErrorRetryRunnable on the UI thread.
        if (lcErr.contains("unable to get") || lcErr.contains("failed to connect")) {
            if (lcErr.contains("failed to connect")) {
                this.gui.infoErrCount++;
            }
        } else {
            this.gui.runOnUiThread(new InfoErrorRetryRunnable(this));
        }
    }
}
