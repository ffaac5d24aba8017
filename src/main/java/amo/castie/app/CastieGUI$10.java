package amo.castie.app;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Receives media info polls from the device and copies title, art, mime and timing into the GUI
 * state.
 */
final class CastieGUI$10 implements MediaPlayer.MediaInfoListener
{
    final CastieGUI this$0;

    CastieGUI$10(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(Object infoResult) {
        // A null result still clears the error count but leaves all other state untouched.
        final MediaInfo mediaInfo = (MediaInfo) infoResult;
        // Any successful reply resets the consecutive connect-failure counter kept by onError.
        this.this$0.infoErr = 0;
        if (mediaInfo != null) {
            try {
                // Stamps the last good reply; onError sets this back to zero.
                this.this$0.lastCInfo = System.currentTimeMillis();
                if (this.this$0.isDebug && !this.this$0.isCastieInfo) {
                    Log.i(CastieGUI.TAG, "Info complete");
                }
                if (this.this$0.isCastieInfo) {
                    String lcState;
                    if (mediaInfo.getPlaystate() != null) {
                        lcState = mediaInfo.getPlaystate().toLowerCase();
                    } else {
                        lcState = "";
                    }
                    // Position and duration are read only while media is active, because other
                    // states may not report usable numbers.
                    if (lcState.equals("playing") || lcState.equals("buffering") || lcState.equals("paused")) {
                        try {
                            // The device reports whole seconds; for example "42" becomes 42000 ms
                            // in curPosM.
                            final long pd = Long.parseLong(mediaInfo.getPos());
                            this.this$0.curPosM = pd * 1000L;
                            this.this$0.handlePosition(this.this$0.curPosM);
                        }
                        catch (Exception fie2) {
                            if (fie2.getMessage() != null) {
                                Log.i(CastieGUI.TAG, " " + fie2.getMessage());
                            }
                        }
                        try {
                            // Duration is kept in seconds in curDur and in milliseconds in
                            // curDurM; "300" gives 300 and 300000.
                            final long pd = Long.parseLong(mediaInfo.getDur());
                            this.this$0.curDurM = pd * 1000L;
                            this.this$0.curDur = pd;
                            this.this$0.handleDuration(this.this$0.curDurM);
                        }
                        catch (Exception fie2) {
                            if (fie2.getMessage() != null) {
                                Log.i(CastieGUI.TAG, " " + fie2.getMessage());
                            }
                        }
                    }
                    if (mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        String lcMT = mediaInfo.getMimeType().toLowerCase();
                        if (this.this$0.curDevice != null) {
                            // A playlist mime on a matching device switches to m3u handling once;
                            // it is never reset here.
                            if (!this.this$0.isCastieM3u && lcMT.contains("mpegurl") && this.this$0.curDevice.contains(CastieGUI.CDash)) {
                                Log.i(CastieGUI.TAG, "Set m3u to true on info...");
                                this.this$0.isCastieM3u = true;
                            }
                        }
                    }
                }
                // When not playing, the reply describes the item being set up, so the stored media
                // details are refreshed from it.
                if (!this.this$0.isPlaying) {
                    if (mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        String lcMT = mediaInfo.getMimeType().toLowerCase();
                        CastieGUI.curMime = mediaInfo.getMimeType();
                        if (this.this$0.curDevice != null) {
                            if (lcMT.contains("mpegurl") && this.this$0.curDevice.contains(CastieGUI.CDash)) {
                                Log.i(CastieGUI.TAG, "Set m3u to true on info...");
                                this.this$0.isCastieM3u = true;
                            }
                        } else {
                            Log.i(CastieGUI.TAG, "CD is NULL!!!!!");
                        }
                        // Image items are flagged so that later title changes do not send media
                        // notifications.
                        if (mediaInfo.getMimeType().startsWith("image")) {
                            this.this$0.isImage = true;
                        }
                    } else {
                        Log.i(CastieGUI.TAG, "MT is NULL!!!!!");
                    }
                    if (mediaInfo.getPlaystate() != null && !this.this$0.lastPState.equals("")) {
                        this.this$0.lastPState = mediaInfo.getPlaystate();
                    }
                    if (mediaInfo.getArtUrl() == null || mediaInfo.getArtUrl().equals("")) {
                        java.util.Objects.equals(mediaInfo.getTitle(), CastieGUI.curTitle);
                    } else {
                        this.this$0.curAWUrl = mediaInfo.getArtUrl();
                        CastieGUI.curImageUrl = this.this$0.curAWUrl;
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
                    // The first reply seeds lastMI; later it is replaced only when its title
                    // differs from the current title.
                    if (CastieGUI.lastMI == null) {
                        CastieGUI.lastMI = mediaInfo;
                    }
                    if (CastieGUI.lastMI != null && CastieGUI.lastMI.getTitle() != null && !CastieGUI.lastMI.getTitle().equals(CastieGUI.curTitle)) {
                        CastieGUI.lastMI = mediaInfo;
                    }
                    // Fills in a missing mime on the stored item without replacing the item
                    // itself.
                    if (CastieGUI.lastMI != null && (CastieGUI.lastMI.getMimeType() == null || CastieGUI.lastMI.getMimeType().equals("")) && mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals("")) {
                        CastieGUI.lastMI.setMimeType(mediaInfo.getMimeType());
                    }
                    this.this$0.refreshMediaInfo();
                    // The description is cleared after refreshMediaInfo has used it.
                    CastieGUI.curDesc = "";
                    this.this$0.runOnUiThread(new CastieGUI$10$1(this));
                } else {
                    // While playing, a new non-empty title means the device moved to the next
                    // item.
                    final String title = mediaInfo.getTitle();
                    if (title != null && !title.equals("") && !title.equals(CastieGUI.curTitle)) {
                        CastieGUI.curTitle = title;
                        // Counts each item change and updates the shown count before the
                        // notification is sent.
                        this.this$0.cMediaP++;
                        this.this$0.updateMediaCount();
                        Log.i(CastieGUI.TAG, "Sending update notification..." + title);
                        if (!this.this$0.isImage) {
                            if (CastieGUI.lastMI == null) {
                                CastieGUI.lastMI = mediaInfo;
                            }
                            if (CastieGUI.lastMI != null && ((CastieGUI.lastMI.getMimeType() == null || !CastieGUI.lastMI.getMimeType().equals(mediaInfo.getMimeType())) && mediaInfo.getMimeType() != null && !mediaInfo.getMimeType().equals(""))) {
                                Log.i(CastieGUI.TAG, "Changing mimes..." + mediaInfo.getMimeType());
                                CastieGUI.lastMI.setMimeType(mediaInfo.getMimeType());
                            }
                            CastieNotificationService.getInstance().updateNotification(mediaInfo.getTitle(), mediaInfo.getDescription(), mediaInfo.getArtUrl(), this.this$0.curDID, 0, "castie.media.action.update");
                            this.this$0.refreshMediaInfo();
                        }
                    }
                    // A "finished" play state reported through info ends playback the same way the
                    // play-state listener does.
                    if (mediaInfo.getPlaystate() != null && mediaInfo.getPlaystate().equals("finished")) {
                        if (this.this$0.isDebug) {
                            Log.i(CastieGUI.TAG, "EndUWP: " + this.this$0.isPlaying + ":" + this.this$0.isPaused + ":" + this.this$0.setBuff + ":" + this.this$0.curTime);
                        }
                        this.this$0.handleFinished();
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    @Override
    public final void onError(ServiceCommandError error) {
        String lcErr = "";
        if (error != null && error.getMessage() != null) {
            lcErr = error.getMessage();
            if (this.this$0.isDebug) {
                Log.i(CastieGUI.TAG, "InfoErr: " + error.getMessage());
            }
        }
        // Clearing the timestamp marks the last info request as failed.
        this.this$0.lastCInfo = 0L;
        lcErr = lcErr.toLowerCase();
        this.this$0.lastInfoErr = lcErr;
        // Connect failures are counted and "unable to get" errors are ignored; any other error
        // schedules a retry poll.
        if (lcErr.contains("unable to get") || lcErr.contains("failed to connect")) {
            if (lcErr.contains("failed to connect")) {
                this.this$0.infoErr++;
            }
        } else {
            this.this$0.runOnUiThread(new CastieGUI$10$2(this));
        }
    }
}
