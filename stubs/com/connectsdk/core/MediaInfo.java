// Stand-in for ConnectSDK's MediaInfo (com.connectsdk.core), in the app's fork shape: besides the media details it
// carries the art URL and device id, and the renderer's play state, position and duration (whole seconds, as text).
package com.connectsdk.core;

import java.util.Collections;
import java.util.List;

public class MediaInfo {
    private String url, mimeType, title, description, artUrl = "", deviceID, subtitleInfo;
    private String playstate, pos, dur;

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getArtUrl() { return artUrl; }
    public String getDeviceID() { return deviceID; }
    public String getSubtitleInfo() { return subtitleInfo; }
    public String getPlaystate() { return playstate; }
    public void setPlaystate(String playstate) { this.playstate = playstate; }
    public String getPos() { return pos; }
    public void setPos(String pos) { this.pos = pos; }
    public String getDur() { return dur; }
    public void setDur(String dur) { this.dur = dur; }

    public List<String> getImages() {
        return artUrl.equals("") ? Collections.<String>emptyList() : Collections.singletonList(artUrl);
    }

    public static class Builder {
        private final MediaInfo mi = new MediaInfo();

        public Builder(String url, String mimeType) {
            mi.url = url;
            mi.mimeType = mimeType;
        }

        public Builder setTitle(String title) { mi.title = title; return this; }
        public Builder setDescription(String description) { mi.description = description; return this; }
        public Builder setArtUrl(String artUrl) { mi.artUrl = artUrl; return this; }
        public Builder setDeviceID(String deviceID) { mi.deviceID = deviceID; return this; }
        public Builder setSubtitleInfo(String subtitleUrl) { mi.subtitleInfo = subtitleUrl; return this; }

        public MediaInfo build() { return mi; }
    }
}
