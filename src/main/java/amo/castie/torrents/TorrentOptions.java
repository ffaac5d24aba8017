package amo.castie.torrents;

import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.settings_pack;

public final class TorrentOptions {
    /**
     * The directory torrents are saved in; startStream creates it when missing.
     */
    String saveLocation;
    /**
     * In bytes per second; null leaves the session default.
     */
    Integer maxUploadSpeed;
    /**
     * Set through removeFilesAfterStop, whose Boolean must not be null: it is unboxed into this
     * field.
     */
    boolean removeFiles;
    /** TRUE downloads every file of the torrent, otherwise only the largest (the video). */
    Boolean fullDownload = Boolean.FALSE;

    /**
     * The session settings. When the system property castie.torrent.listen is set (e.g. to
     * "127.0.0.1:0" for runs on this machine), the session listens there only, with DHT, LSD, UPnP
     * and NAT-PMP off.
     */
    SettingsPack settings() {
        SettingsPack pack = new SettingsPack();
        if (maxUploadSpeed != null) {
            pack.uploadRateLimit(maxUploadSpeed);
        }
        String listen = System.getProperty("castie.torrent.listen");
        if (listen != null) {
            pack.listenInterfaces(listen).enableDht(false).broadcastLSD(false)
                    .setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), false)
                    .setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                    .setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        }
        return pack;
    }

    public static class Builder {
        private final TorrentOptions options = new TorrentOptions();

        public Builder saveLocation(String saveLocation) {
            options.saveLocation = saveLocation;
            return this;
        }

        public Builder maxUploadSpeed(Integer maxUploadSpeed) {
            options.maxUploadSpeed = maxUploadSpeed;
            return this;
        }

        public Builder removeFilesAfterStop(Boolean removeFiles) {
            options.removeFiles = removeFiles;
            return this;
        }

        /**
         * Always returns the same instance, so builder calls after build() change options already
         * handed out.
         */
        public TorrentOptions build() {
            return options;
        }
    }
}
