/*
 * Reacts to play-state reports from a Connect SDK MediaControl by updating the playback flags and
 * controls on the shared CastieGUI. The toString() text of each report is pushed onto
 * gui.lastPStates, newest first. A "Finished" that arrives within five seconds of the last handled
 * state, while one of the two states before it was "Buffering", is dropped. Every other report is
 * switched on by name: end states call handleFinished or queue an end check or info poll through
 * the small Delayed and Quick runnables, while Paused, Playing and Buffering adjust flags and
 * position polling. On most paths gui.lastPState then records the handled state.
 */
package amo.castie.app;

import android.util.Log;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Iterator;

final class PlayStateChangeListener implements MediaControl.PlayStateListener {
    final CastieGUI gui;

    PlayStateChangeListener(final CastieGUI gui) {
        this.gui = gui;
    }

    /**
     * Failures only reach the log, and only in debug builds with a message; no playback state
     * changes.
     */
    @Override
    public final void onError(final ServiceCommandError err) {
        if (err != null && err.getMessage() != null && this.gui.isDebug) {
            Log.i(CastieGUI.TAG, "PSLErr: " + err.getMessage());
        }
    }
    
    @Override
    public final void onSuccess(final Object result) {
        // The toString() text of this status is what the switch below matches, including
        // ErrorRoku, ErrorUWP and EndUWP.
        final MediaControl.PlayStateStatus state = (MediaControl.PlayStateStatus)result;
        final long now = System.currentTimeMillis();
        if (this.gui.isDebug) {
            Log.i(CastieGUI.TAG, "PSL: " + state.toString() + " " + (now - this.gui.lastPlayStateTime));
        }
        final String stateString = state.toString();
        // Adding at 0 and trimming once the size reaches 10 keeps at most nine entries: nine
        // entries before the add become ten, then the oldest is removed.
        this.gui.lastPStates.add(0, stateString);
        if (this.gui.lastPStates.size() >= 10) {
            this.gui.lastPStates.remove(this.gui.lastPStates.size() - 1);
        }
        // Scans the three newest entries, and the first is this report itself, so a Finished
        // counts as following buffering only when one of the two states before it was Buffering.
        int i = 0;
        boolean hasBuff = false;
        final Iterator<String> it = this.gui.lastPStates.iterator();
        while (it.hasNext()) {
            if (++i > 3) {
                break;
            }
            final String last = it.next();
            if (last.equals("Buffering")) {
                hasBuff = true;
            }
        }
        // A report is handled unless all three hold: under five seconds since the last handled
        // state, the state is Finished, and buffering came just before. lastPlayStateTime moves
        // only for handled reports.
        if (now - this.gui.lastPlayStateTime > 5000L || !stateString.equals("Finished") || !hasBuff) {
            this.gui.lastPlayStateTime = System.currentTimeMillis();
            switch (stateString) {
                case "Finished": {
                    // A Finished with nothing playing or paused is only recorded in lastPState.
                    if (!this.gui.isPlaying && !this.gui.isPaused) {
                        break;
                    }
                    // Past five seconds of position, a Finished on a single item ends it, unless
                    // setBuff is set, in which case the flag is only cleared; either way media
                    // info is polled again 3.5 seconds later.
                    if (this.gui.curTime > 5L) {
                        if (this.gui.isDebug) {
                            Log.i(CastieGUI.TAG, "PSL End...1: " + CastieGUI.lastPathURI);
                        }
                        if (!CastieGUI.lastPathURI.contains("castie.m3u8") && !this.gui.isCastieM3u) {
                            if (!this.gui.setBuff) {
                                this.gui.handleFinished();
                            }
                            else {
                                this.gui.setBuff = false;
                            }
                            this.gui.runOnUiThread(new DelayedInfoPollRunnable(this));
                            break;
                        }
                        // For the castie.m3u8 playlist the Finished is ignored and only an info
                        // poll is queued; the return leaves lastPState unchanged.
                        if (this.gui.isDebug) {
                            Log.i(CastieGUI.TAG, "Ignoring finish, transitioning...");
                        }
                        if (this.gui.isDebug) {
                            Log.i(CastieGUI.TAG, "RMIT: cTime: " + this.gui.curTime + " cDur: " + this.gui.curDur + " sb: " + this.gui.setBuff + " nc: " + this.gui.noCount + " ro: " + this.gui.remOld);
                        }
                        this.gui.runOnUiThread(new DelayedInfoPollRunnable(this));
                        return;
                    }
                    // Here curTime is at most 5, so only setBuff lets this branch in. A ten-second
                    // end check is queued when the position is under 5 or the previous state
                    // starts with Error; otherwise the report is dropped.
                    if ((this.gui.curTime > 7L && this.gui.curDur > 7L) || this.gui.setBuff) {
                        if ((this.gui.setBuff && this.gui.curTime < 5L) || this.gui.lastPState.startsWith("Error")) {
                            if (this.gui.isDebug) {
                                Log.i(CastieGUI.TAG, "PSL End...3");
                            }
                            this.gui.runOnUiThread(new DelayedEndCheckRunnable(this));
                        }
                        break;
                    }
                    if (this.gui.isDebug) {
                        Log.i(CastieGUI.TAG, "PSL End...2");
                    }
                    // For an early Finished without buffering, a device whose name contains
                    // RECEIVER_MARK is left alone and lastPState is not updated; on other devices
                    // an end check runs ten seconds later.
                    if (this.gui.curDevice.contains(CastieGUI.RECEIVER_MARK)) {
                        if (this.gui.isDebug) {
                            Log.i(CastieGUI.TAG, "RMIT: cTime: " + this.gui.curTime + " cDur: " + this.gui.curDur + " sb: " + this.gui.setBuff + " nc: " + this.gui.noCount + " ro: " + this.gui.remOld);
                        }
                        Log.i(CastieGUI.TAG, "Allowing Finished right after Playing...");
                        return;
                    }
                    this.gui.runOnUiThread(new DelayedEndCheckRunnable(this));
                    break;
                }
                case "Paused": {
                    // A pause clears the fast-forward/rewind and buffering flags. The controls,
                    // info timer and notification are set up only when the playback layout is
                    // hidden and playback is not already ending.
                    CastieGUI.isFFRW = false;
                    this.gui.noCount = true;
                    this.gui.isPlaying = false;
                    this.gui.isPaused = true;
                    this.gui.setBuff = false;
                    this.gui.togglePlayback(false);
                    if (this.gui.playbackLayout.getVisibility() == View.GONE && !this.gui.isPBEnding) {
                        this.gui.play.setBackgroundResource(R.drawable.ic_action_play);
                        this.gui.showPlaybackControls(true, "paused");
                        this.gui.runMediaInfoTimer();
                        this.gui.curArtUrl = CastieGUI.curImageUrl;
                        this.gui.sendNewNotification();
                        break;
                    }
                    break;
                }
                case "ErrorRoku":
                case "ErrorUWP": {
                    if (this.gui.isDebug) {
                        Log.i(CastieGUI.TAG, "ErrRoku: " + this.gui.isPlaying + ":" + this.gui.isPaused + ":" + this.gui.setBuff + ":" + this.gui.curTime);
                    }
                    // A receiver error during playback with a position above 0 ends it at once.
                    // Right after buffering at a position under 5, or after a Finished, a 500 ms
                    // end check is queued instead; otherwise nothing happens.
                    if ((this.gui.isPlaying || this.gui.isPaused) && this.gui.curTime > 0L) {
                        this.gui.handleFinished();
                        break;
                    }
                    if ((this.gui.setBuff && this.gui.curTime < 5L) || this.gui.lastPState.equals("Finished")) {
                        this.gui.runOnUiThread(new QuickEndCheckRunnable(this));
                        break;
                    }
                    break;
                }
                case "EndUWP": {
                    if (this.gui.isDebug) {
                        Log.i(CastieGUI.TAG, "EndUWP: " + this.gui.isPlaying + ":" + this.gui.isPaused + ":" + this.gui.setBuff + ":" + this.gui.curTime);
                    }
                    // EndUWP ends playback and queues the 3.5-second info poll whatever the flags
                    // are.
                    this.gui.handleFinished();
                    this.gui.runOnUiThread(new DelayedInfoPollRunnable(this));
                    break;
                }
                case "Playing": {
                    // After setupNewPlaying, when the duration is still under 5, tryPos is cleared
                    // and posRunnable is queued two seconds out.
                    this.gui.setupNewPlaying(0);
                    if (this.gui.curDur < 5L) {
                        this.gui.tryPos = false;
                        this.gui.posHandler.postDelayed(this.gui.posRunnable, 2000L);
                        break;
                    }
                    break;
                }
                case "Buffering": {
                    // setBuff marks a buffering spell that later Finished and error reports check.
                    // The position and sbRunnable checks are queued three seconds out only while
                    // playing with tryPos clear.
                    this.gui.setBuff = true;
                    if (this.gui.isPlaying && !this.gui.tryPos) {
                        this.gui.posHandler.postDelayed(this.gui.posRunnable, 3000L);
                        this.gui.posHandler.postDelayed(this.gui.sbRunnable, 3000L);
                        break;
                    }
                    break;
                }
            }
            // States the switch has no case for still reach this point, so lastPState holds the
            // last handled state except after the early returns above.
            if (!this.gui.lastPState.equals(stateString)) {
                this.gui.lastPState = stateString;
            }
        } else {
            // A "Finished" right after buffering is ignored
            if (this.gui.isDebug) {
                Log.i(CastieGUI.TAG, "PSL_EF: " + (now - this.gui.lastPlayStateTime));
            }
            // Clearing the flag means a later Finished handled by the switch sees setBuff unset.
            this.gui.setBuff = false;
        }
    }
}
