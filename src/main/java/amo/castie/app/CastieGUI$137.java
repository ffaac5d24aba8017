package amo.castie.app;

import android.util.Log;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Iterator;

/**
 * Handles play-state events from the device and moves the GUI between playing, paused, buffering
 * and finished.
 */
final class CastieGUI$137 implements MediaControl.PlayStateListener {
    final CastieGUI this$0;

    CastieGUI$137(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onError(final ServiceCommandError err) {
        if (err != null && err.getMessage() != null && this.this$0.isDebug) {
            Log.i(CastieGUI.TAG, "PSLErr: " + err.getMessage());
        }
    }
    
    @Override
    public final void onSuccess(final Object result) {
        final MediaControl.PlayStateStatus state = (MediaControl.PlayStateStatus)result;
        final long now = System.currentTimeMillis();
        if (this.this$0.isDebug) {
            Log.i(CastieGUI.TAG, "PSL: " + state.toString() + " " + (now - this.this$0.lastPSRes));
        }
        final String stateString = state.toString();
        // Keeps the newest states first, trimmed back to nine entries.
        this.this$0.lastPStates.add(0, stateString);
        if (this.this$0.lastPStates.size() >= 10) {
            this.this$0.lastPStates.remove(this.this$0.lastPStates.size() - 1);
        }
        int i = 0;
        boolean hasBuff = false;
        final Iterator<String> it = this.this$0.lastPStates.iterator();
        while (it.hasNext()) {
            // Only the three newest states, including this one, are checked for buffering.
            if (++i > 3) {
                break;
            }
            final String last = it.next();
            if (last.equals("Buffering")) {
                hasBuff = true;
            }
        }
        // A "Finished" that comes within five seconds of the last handled state and right after
        // buffering is dropped as spurious.
        if (now - this.this$0.lastPSRes > 5000L || !stateString.equals("Finished") || !hasBuff) {
            this.this$0.lastPSRes = System.currentTimeMillis();
            final String s;
            switch (s = stateString) {
                case "Finished": {
                    // A finish with nothing playing or paused is ignored.
                    if (!this.this$0.isPlaying && !this.this$0.isPaused) {
                        break;
                    }
                    // After more than five seconds of play, a finish counts as a real end unless
                    // the source is a playlist.
                    if (this.this$0.curTime > 5L) {
                        if (this.this$0.isDebug) {
                            Log.i(CastieGUI.TAG, "PSL End...1: " + CastieGUI.lastPathURI);
                        }
                        if (!CastieGUI.lastPathURI.contains("castie.m3u8") && !this.this$0.isCastieM3u) {
                            // A finish right after buffering only clears the buffering flag and
                            // does not end playback.
                            if (!this.this$0.setBuff) {
                                this.this$0.handleFinished();
                            }
                            else {
                                this.this$0.setBuff = false;
                            }
                            this.this$0.runOnUiThread(new CastieGUI$137$2(this));
                            break;
                        }
                        if (this.this$0.isDebug) {
                            Log.i(CastieGUI.TAG, "Ignoring finish, transitioning...");
                        }
                        if (this.this$0.isDebug) {
                            Log.i(CastieGUI.TAG, "RMIT: cTime: " + this.this$0.curTime + " cDur: " + this.this$0.curDur + " sb: " + this.this$0.setBuff + " nc: " + this.this$0.noCount + " ro: " + this.this$0.remOld);
                        }
                        // Playlists report finish between segments, so only the info poll is
                        // rescheduled and the state is not recorded.
                        this.this$0.runOnUiThread(new CastieGUI$137$1(this));
                        return;
                    }
                    // Short media, or any finish while buffering, skips the end handling below.
                    if ((this.this$0.curTime > 7L && this.this$0.curDur > 7L) || this.this$0.setBuff) {
                        if ((this.this$0.setBuff && this.this$0.curTime < 5L) || this.this$0.lastPState.startsWith("Error")) {
                            if (this.this$0.isDebug) {
                                Log.i(CastieGUI.TAG, "PSL End...3");
                            }
                            this.this$0.runOnUiThread(new CastieGUI$137$4(this));
                        }
                        break;
                    }
                    if (this.this$0.isDebug) {
                        Log.i(CastieGUI.TAG, "PSL End...2");
                    }
                    // On matching devices an early finish is left alone and the state is not
                    // recorded.
                    if (this.this$0.curDevice.contains(CastieGUI.CDash)) {
                        if (this.this$0.isDebug) {
                            Log.i(CastieGUI.TAG, "RMIT: cTime: " + this.this$0.curTime + " cDur: " + this.this$0.curDur + " sb: " + this.this$0.setBuff + " nc: " + this.this$0.noCount + " ro: " + this.this$0.remOld);
                        }
                        Log.i(CastieGUI.TAG, "Allowing Finished right after Playing...");
                        return;
                    }
                    this.this$0.runOnUiThread(new CastieGUI$137$3(this));
                    break;
                }
                case "Paused": {
                    // Pausing clears fast-forward and buffering and shows the play controls and a
                    // notification if they are hidden.
                    CastieGUI.isFFRW = false;
                    this.this$0.noCount = true;
                    this.this$0.isPlaying = false;
                    this.this$0.isPaused = true;
                    this.this$0.setBuff = false;
                    this.this$0.togglePlayback(false);
                    if (this.this$0.playbackLayout.getVisibility() == View.GONE && !this.this$0.isPBEnding) {
                        this.this$0.play.setBackgroundResource(R.drawable.ic_action_play);
                        this.this$0.showPlaybackControls(true, "paused");
                        this.this$0.runMediaInfoTimer();
                        this.this$0.curAWUrl = CastieGUI.curImageUrl;
                        this.this$0.sendNewNotification();
                        break;
                    }
                    break;
                }
                case "ErrorRoku":
                case "ErrorUWP": {
                    if (this.this$0.isDebug) {
                        Log.i(CastieGUI.TAG, "ErrRoku: " + this.this$0.isPlaying + ":" + this.this$0.isPaused + ":" + this.this$0.setBuff + ":" + this.this$0.curTime);
                    }
                    // An error after real progress ends playback normally; an early error only
                    // schedules ecRunnable.
                    if ((this.this$0.isPlaying || this.this$0.isPaused) && this.this$0.curTime > 0L) {
                        this.this$0.handleFinished();
                        break;
                    }
                    if ((this.this$0.setBuff && this.this$0.curTime < 5L) || this.this$0.lastPState.equals("Finished")) {
                        this.this$0.runOnUiThread(new CastieGUI$137$6(this));
                        break;
                    }
                    break;
                }
                case "EndUWP": {
                    if (this.this$0.isDebug) {
                        Log.i(CastieGUI.TAG, "EndUWP: " + this.this$0.isPlaying + ":" + this.this$0.isPaused + ":" + this.this$0.setBuff + ":" + this.this$0.curTime);
                    }
                    this.this$0.handleFinished();
                    this.this$0.runOnUiThread(new CastieGUI$137$5(this));
                    break;
                }
                case "Playing": {
                    // If the duration is still under five seconds, the position is read again
                    // after two seconds.
                    this.this$0.setupNewPlaying(0);
                    if (this.this$0.curDur < 5L) {
                        this.this$0.tryPos = false;
                        this.this$0.posHandler.postDelayed(this.this$0.posRunnable, 2000L);
                        break;
                    }
                    break;
                }
                case "Buffering": {
                    // Buffering during playback checks position and buffer state again after three
                    // seconds, unless a position try is pending.
                    this.this$0.setBuff = true;
                    if (this.this$0.isPlaying && !this.this$0.tryPos) {
                        this.this$0.posHandler.postDelayed(this.this$0.posRunnable, 3000L);
                        this.this$0.posHandler.postDelayed(this.this$0.sbRunnable, 3000L);
                        break;
                    }
                    break;
                }
            }
            // Records the last handled state; the Error and Finished checks above depend on it.
            if (!this.this$0.lastPState.equals(stateString)) {
                this.this$0.lastPState = stateString;
            }
        } else {
            // A "Finished" right after buffering is ignored
            if (this.this$0.isDebug) {
                Log.i(CastieGUI.TAG, "PSL_EF: " + (now - this.this$0.lastPSRes));
            }
            this.this$0.setBuff = false;
        }
    }
}
