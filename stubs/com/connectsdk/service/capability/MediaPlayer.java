// Stand-in for ConnectSDK's MediaPlayer capability (com.connectsdk.service.capability), written from its callers.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaPlayer extends CapabilityMethods {
    // A launch succeeds with the MediaControl that drives the media just sent.
    interface LaunchListener extends ResponseListener<Object> {}

    interface MediaInfoListener extends ResponseListener<Object> {}

    MediaPlayer getMediaPlayer();

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void getMediaInfo(MediaInfoListener listener);
}
