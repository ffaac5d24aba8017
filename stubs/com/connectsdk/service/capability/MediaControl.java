// Stand-in for ConnectSDK's MediaControl capability (com.connectsdk.service.capability), written from its callers.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl extends CapabilityMethods {
    // The app implements this listener either with onSuccess(PlayStateStatus) or with onSuccess(Object);
    // each default hands on to the other, so whichever one is overridden receives the state.
    interface PlayStateListener extends ResponseListener<Object> {
        default void onSuccess(Object state) { onSuccess((PlayStateStatus) state); }
        default void onSuccess(PlayStateStatus state) { onSuccess((Object) state); }
    }

    interface DurationListener extends ResponseListener<Long> {}

    interface PositionListener extends ResponseListener<Long> {}

    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished, ErrorRoku, ErrorUWP, EndUWP }

    MediaControl getMediaControl();

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void getPosition(PositionListener listener);

    void getDuration(DurationListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);
}
