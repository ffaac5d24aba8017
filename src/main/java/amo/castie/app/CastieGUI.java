/*
 * Runs the main Android screen: it hosts the media library fragment, opened playlists and a
 * WebView browser, and casts media to a device found by Connect SDK discovery. Links from intents,
 * bookmarks, the browser, the library and the play queue all reach playMedia, which turns local
 * paths into LAN server URLs, picks a device, subscribes to its play state and starts playback.
 * Play state, media info, position and duration reports arrive through shared listener objects,
 * from the device and from LocalProxyService alike. Main-thread handler runnables poll the device
 * once a second while media plays or is paused. Static fields (gui, playQueue, queuePos and the
 * current item) let other screens drive this activity.
 */
package amo.castie.app;

import amo.castie.http.LocalProxyService;
import amo.castie.http.MyScrape;
import amo.castie.torrents.CastieTorrentFS;
import amo.smb.SambaServers;
import amo.utils.DownloadFileTask;
import amo.utils.Utils;
import amo.utils.YouTubeUtility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.androidquery.AQuery;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Main screen: the media library (MediaFragment, tag "4") and online playlists, the web browser,
 * and playback on a discovered device with its controls, queue and notification.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener {

    static final String TAG = "CastieGUI";
    // Device names of the app's own receivers contain this marker.
    static final String RECEIVER_MARK = "Castie-";
    /**
     * Describe the item being cast; playMedia sets all of them for each new item, and setMetaData
     * can later replace the title, description and image.
     */
    static String curMime = "", curTitle = "", curDesc = "", curImageUrl = "", lastPathURI = "";
    static MediaInfo lastMI;
    /**
     * Set by jump() while a seek it asked for is pending; cleared when a position answer arrives
     * or when playback finishes.
     */
    static boolean isFFRW;
    // The live screen, reached by the static calls of the other screens.
    static CastieGUI gui;
    /**
     * Read in onResume, which clears the WebView cache once and then resets the flag.
     */
    static boolean clearWVCache;
    /**
     * Synchronized because OnPlaylistAdd fills it from a worker thread while the UI thread reads
     * it.
     */
    static final List<MediaObject> playQueue = Collections.synchronizedList(new ArrayList<MediaObject>());
    // -1 while the playing item is not from the queue.
    static int queuePos = -1;

    boolean isDebug = Constants.isDebug;
    /**
     * noCount is true once the current item has been counted; tryPos is true while a position
     * request is pending; isPBEnding stops the media info poll after playback has ended.
     */
    boolean isPlaying, isPaused, setBuff, isCastieInfo, isCastieM3u, isImage, noCount, tryPos, isPBEnding, remOld;
    boolean hasRewarded, userEarned, isRewardedAdShowing, needsReward, ispbLReward, ispbReward, backNeeded, dlnaLoad;
    /**
     * curTime and curDur hold seconds for the seek bar and time text, while curPosM and curDurM
     * keep the same values in milliseconds.
     */
    long curTime, curDur, curDurM, curPosM, lastPlayStateTime, lastInfoTime, lastIShow, lastRShow;
    /**
     * cMediaP counts the items started in this activity instance and is shown as the toolbar
     * subtitle.
     */
    int infoErrCount, cMediaP;
    /**
     * curDID is the id of the device used last, which getDevice() prefers; pslRun names the kind
     * of poll and only shows in the debug log.
     */
    String curDevice = "", curDID, curArtUrl = "", lastPState = "", lastInfoErr = "", pslRun = "info";
    List<String> lastPStates = new ArrayList<String>();
    RewardedAd rewardedAd;
    Activity activity;

    /**
     * All three handlers post to the main looper, so their runnables can touch views; onDestroy
     * drops everything still pending on them.
     */
    Handler pslHandler = new Handler(Looper.getMainLooper());
    Handler delayHandler = new Handler(Looper.getMainLooper());
    Handler posHandler = new Handler(Looper.getMainLooper());
    Runnable pslRunnable, infoRunnable, ecRunnable, posRunnable, sbRunnable;

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    View container, playbackLayout, play, infoPanel;
    Animation popupHideAnim;
    AdView adView;
    MyScrape mScrape;
    SeekBar seekBar;
    TextView pbTime, mediaTitle;
    ProgressDialog progressDialog;
    AQuery aq;

    ConnectableDevice mDevice;
    MediaControl mediaControl;
    MediaPlayer mediaPlayer;
    ServiceSubscription<MediaControl.PlayStateListener> pslSub;
    /**
     * Subscribed to the current device in playMedia and removed when the device changes or the
     * activity is destroyed.
     */
    MediaControl.PlayStateListener psListener = new PlayStateChangeListener(this);
    MediaPlayer.MediaInfoListener miListener = new MediaInfoPollListener(this);
    /**
     * Also serves as the seek listener, so a seek answer moves the seek bar the same way a polled
     * position does.
     */
    MediaControl.PositionListener posListener = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long pos) {
            // Both flags are cleared before the position is shown, so the next poll may ask again
            // and a pending fast-forward or rewind counts as done.
            tryPos = false;
            isFFRW = false;
            handlePosition(pos);
        }

        @Override
        public void onError(ServiceCommandError error) {
            tryPos = false;
        }
    };
    /**
     * A successful launch needs nothing here; an error closes the connecting dialog and shows the
     * device's message.
     */
    MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onError(ServiceCommandError error) {
            dialogShow(false);
            Utils.sendToast(CastieGUI.this, String.valueOf(error.getMessage()), 1);
        }
    };
    /**
     * On error the seek bar keeps the maximum it already had.
     */
    MediaControl.DurationListener durListener = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long dur) {
            handleDuration(dur);
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that static calls from other screens reach this instance as soon as it
        // exists.
        gui = this;
        activity = this;
        setContentView(R.layout.castie_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        NavigationDrawerToggle toggle = new NavigationDrawerToggle(this, this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(new NavigationListener(this));
        container = findViewById(R.id.container);
        mScrape = findViewById(R.id.browser);
        playbackLayout = findViewById(R.id.playbackLayout);
        play = findViewById(R.id.play);
        infoPanel = findViewById(R.id.infoPanel);
        adView = findViewById(R.id.adView);
        seekBar = findViewById(R.id.seekBar);
        pbTime = findViewById(R.id.pbTime);
        mediaTitle = findViewById(R.id.mediaTitle);
        popupHideAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Tapping the info panel hides it again.
        infoPanel.setOnClickListener(new InfoPanelHideListener(this));
        // A search from the main screen; an open playlist sets its own listener on the same box.
        ((TextView) findViewById(R.id.customsearch)).setOnEditorActionListener((v, action, event) -> {
            onSearchSelected(v.getText().toString());
            return true;
        });
        aq = new AQuery(this);
        // Both setup steps rely on the views looked up above.
        setupBrowser();
        setupControls();

        // After the activity is recreated the fragment manager restores the tagged fragment, so a
        // second copy is added only when none is found.
        if (getFragmentManager().findFragmentByTag("4") == null) {
            getFragmentManager().beginTransaction().add(R.id.container, MediaFragment.newInstance(null), "4").commit();
        }
        CastieLoader.initServices();

        // Polls media info according to pslRun; nothing is asked once playback has ended.
        pslRunnable = () -> {
            // Drops a delayed post of itself first, so a direct run() (as infoRunnable does)
            // replaces the pending request instead of adding a second one.
            pslHandler.removeCallbacks(pslRunnable);
            if (isDebug) Log.i(TAG, "PSLR: " + pslRun);
            if (mediaPlayer != null && !isPBEnding) mediaPlayer.getMediaInfo(miListener);
        };
        // The info poll with position and duration, repeated every second while media is active.
        infoRunnable = () -> {
            // Removing itself before reposting keeps runMediaInfoTimer and this repost from
            // stacking two loops on the handler.
            pslHandler.removeCallbacks(infoRunnable);
            pslRun = "info";
            pslRunnable.run();
            posRunnable.run();
            // The loop stops by itself: handleFinished clears both flags, so the next run asks
            // once more and posts nothing further.
            if (isPlaying || isPaused) pslHandler.postDelayed(infoRunnable, 1000L);
        };
        // End check after an early finish or error: still finished or failed means playback ended.
        ecRunnable = () -> {
            // Runs handleFinished only if lastPState still holds "Finished" or an "Error…" state
            // when it fires; any later state such as playing skips it.
            if (lastPState.equals("Finished") || lastPState.startsWith("Error")) handleFinished();
        };
        posRunnable = () -> {
            if (mediaControl == null) return;
            // Both position and duration are asked on every tick; tryPos stays true until
            // posListener answers.
            tryPos = true;
            mediaControl.getPosition(posListener);
            mediaControl.getDuration(durListener);
        };
        // Buffering is over once a later state has replaced it.
        sbRunnable = () -> {
            if (!lastPState.equals("Buffering")) setBuff = false;
        };
        // Receiver reports relayed by the LAN server reach the same handlers.
        LocalProxyService.setPlayStateListener(psListener);
        LocalProxyService.setMediaInfoListener(miListener);
        LocalProxyService.setPositionListener(posListener);
        LocalProxyService.setDurationListener(durListener);
        LocalProxyService.setSeekListener(posListener);

        // Ads are set up after the views exist, and the launching intent is handled last, once the
        // player state and listeners are ready.
        setupADs();
        tryLoadRewardAd();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later VIEW intent sent to the running activity goes through the same handling as the
        // one it was started with.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clearWVCache) {
            // Clears once per request; the flag is reset so later resumes keep the cache.
            mScrape.clearCache(true);
            clearWVCache = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the static reference alone if another instance has already replaced it.
        if (gui == this) gui = null;
        if (pslSub != null) pslSub.removeListener(psListener);
        LocalProxyService.resetAllListeners();
        // Stops the polling loops from running against a destroyed screen.
        pslHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        posHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order: the drawer, the info panel, one browser page (or the browser
        // itself), an opened playlist, one library folder level; only then does the activity
        // itself go back.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
        } else if (mScrape.getVisibility() == View.VISIBLE) {
            if (mScrape.canGoBack()) mScrape.goBack(); else showHideFragment(true);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (backNeeded && mf() != null) {
            mf().upOneLevel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ACTION_VIEW: a magnet or .torrent link is streamed, a ready torrent (extra "type" 1), a file
     * or a URL is played.
     */
    void handleIntent(Intent intent) {
        // Intents that are not VIEW, or that carry no data, are ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri d = intent.getData();
        String u = "file".equals(d.getScheme()) ? d.getPath() : d.toString();
        // Torrents go to the torrent service in streaming mode; everything else is played
        // directly.
        if (isTorrent(u)) startTorrent(u, 1);
        else getReadyToPlay(u, new File(u).getName());
    }

    MediaFragment mf() {
        // Null when the library fragment is not attached, so callers check it.
        return (MediaFragment) getFragmentManager().findFragmentByTag("4");
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    // ---- static calls from the other screens ----

    public static void loadWebUrl(String url) {
        // Each static entry point does nothing while no live screen exists.
        if (gui == null) return;
        gui.showHideFragment(false);
        gui.doLoadUrl(url);
    }

    public static void setClearWVCache(boolean b) {
        clearWVCache = b;
    }

    public static void loadBookmark(CastieBookmark cb) {
        if (gui != null) gui.openBookmark(cb);
    }

    /** Plays a local file (or a URL) on the device. */
    public static void getReadyToPlay(String path, String fname) {
        // localUrl already yields an http URL, so the lanUrl call inside OnPlaybackURI returns it
        // unchanged.
        if (gui != null) gui.OnPlaybackURI(gui.localUrl(path), fname, "", "", "");
    }

    public static void browseTo(String path) {
        if (gui == null || gui.mf() == null) return;
        gui.showHideFragment(true);
        gui.mf().browseTo(path);
    }

    public static int getPlaylistSize() {
        return playQueue.size();
    }

    /** No subtitle search service is part of the app, so the library hides its menu item. */
    public static boolean hasSubtitles() {
        return false;
    }

    void openBookmark(CastieBookmark cb) {
        String u = cb.getUrl();
        // The checks run in order and the first match wins: "/music/list.m3u" is browsed as live
        // TV before the local-file checks are reached, while ".m3u8" is excluded so HLS links fall
        // through to playback.
        String lu = u.toLowerCase();
        if (u.startsWith("dlna://")) {
            String[] p = u.substring(7).split(":::");
            showHideFragment(true);
            mf().browseToDLNA(p[0], p[1], p[2]);
        } else if (isTorrent(u)) {
            startTorrent(u, 1);
        } else if ((lu.contains(".m3u") && !lu.contains(".m3u8")) || lu.endsWith("channels.json")) {
            showHideFragment(true);
            mf().browseToLiveTV(u);
        } else if (u.startsWith("smb://")) {
            // Samba files are streamed through the app's SMB port, with the share path encoded
            // without its scheme and the Wi-Fi PIN appended.
            OnPlaybackURI("http://" + Utils.getLocalIpAddress() + ":" + Utils.getSMBPort() + "/stream.smb/" + Utils.doEncode(u.replace("smb://", "")) + "?pin=" + Utils.getWifiPIN(), cb.getTitle(), "", cb.getArtUrl(), "");
        } else if (u.startsWith("/") && new File(u).isDirectory()) {
            browseTo(u);
        } else if (u.startsWith("/") || Utils.validateMime(u)) {
            getReadyToPlay(u, cb.getTitle());
        } else if (lu.endsWith(".plx") || lu.contains("rss")) {
            OnPLRYouTubeURI(u);
        } else {
            showHideFragment(false);
            doLoadUrl(u);
        }
    }

    // ---- browser ----

    void setupBrowser() {
        // Web pages get JavaScript and DOM storage.
        mScrape.getSettings().setJavaScriptEnabled(true);
        mScrape.getSettings().setDomStorageEnabled(true);
        mScrape.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests that AdBlocker flags get an empty response instead, and each one adds 1
                // to the "adsBlocked" preference counter.
                if (AdBlocker.isAd(request.getUrl().toString())) {
                    SharedPreferences p = prefs();
                    p.edit().putLong("adsBlocked", p.getLong("adsBlocked", 0L) + 1).apply();
                    return AdBlocker.createEmptyResource();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Torrent links bring up the stream-or-download choice, and castable media links
                // are cast at once; returning false lets the WebView load any other link itself.
                if (isTorrent(url)) {
                    askTorrent(url);
                    return true;
                }
                if (isCastable(url)) {
                    OnPlaybackURI(url, Uri.parse(url).getLastPathSegment(), "", "", "");
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page is fetched again as text and scanned for media.
                if (url.startsWith("http")) aq.ajax(url, String.class, new MimeTypeCallback(CastieGUI.this));
            }
        });
    }

    void doLoadUrl(String url) {
        if (isDebug) Log.i(TAG, "Loading " + url);
        mScrape.loadUrl(url);
    }

    String getWebHome() {
        return prefs().getString("webHome", "http://streamhub.example/castie/main.html");
    }

    /** Offers the audio, video and playlist links found in the page for casting. */
    void findMimeTypesFromHtml(String html) {
        final List<String> found = new ArrayList<String>();
        // Matches every quoted token that has no whitespace and no angle brackets, such as src,
        // href or JSON string values.
        Matcher m = Pattern.compile("[\"']([^\"'\\s<>]+)[\"']").matcher(html);
        while (m.find()) {
            try {
                String u = URI.create(mScrape.getUrl()).resolve(m.group(1).replace("\\/", "/")).toString();
                // Keeps only absolute http(s) links with a castable MIME type, each one once, in
                // page order.
                if (u.startsWith("http") && isCastable(u) && !found.contains(u)) found.add(u);
            } catch (Exception e) {
            }
        }
        if (isDebug) Log.i(TAG, "Media in page: " + found.size());
        if (found.isEmpty()) return;
        // Tapping an entry casts that link, titled by its last path segment.
        new AlertDialog.Builder(this).setTitle(R.string.gui_media_found)
                .setItems(found.toArray(new String[0]), (d, w) -> OnPlaybackURI(found.get(w), Uri.parse(found.get(w)).getLastPathSegment(), "", "", ""))
                .show();
    }

    static boolean isCastable(String url) {
        // Decided only from the MIME type Utils.getMime derives from the URL; audio, video and any
        // "mpegurl" playlist type count.
        String mt = Utils.getMime(url);
        return mt.startsWith("video") || mt.startsWith("audio") || mt.contains("mpegurl");
    }

    static boolean isTorrent(String url) {
        // "magnet:" must be lowercase at the start, while ".torrent" matches anywhere in any case,
        // query strings included.
        return url.startsWith("magnet:") || url.toLowerCase().contains(".torrent");
    }

    void askTorrent(final String url) {
        // The positive button streams the torrent (type 1) and the negative one downloads it (type
        // 0).
        new AlertDialog.Builder(this).setTitle(R.string.gui_torrent).setMessage(url)
                .setPositiveButton(R.string.gui_torrent_play, (d, w) -> startTorrent(url, 1))
                .setNegativeButton(R.string.gui_torrent_down, (d, w) -> startTorrent(url, 0))
                .show();
    }

    /** Type 1 streams and plays the torrent, type 0 downloads it whole. */
    void startTorrent(String url, int type) {
        // The torrent service receives the link as the intent data and the mode as the "type"
        // extra.
        Intent t = new Intent(this, CastieTorrentFS.class);
        t.setData(Uri.parse(url));
        t.putExtra("type", type);
        startService(t);
    }

    /** True shows the fragments (library and playlists), false the browser. */
    void showHideFragment(boolean show) {
        // The two views swap, so exactly one of them shows.
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        mScrape.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    void castLocalScreen() {
        try {
            // Opens the system cast settings for screen mirroring; where no such screen exists the
            // start throws and a toast explains it.
            startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (Exception e) {
            Utils.sendToast(this, getString(R.string.gui_nomirror), 1);
        }
    }

    // ---- MediaFragment.OnPathChangedListener ----

    @Override
    public void OnPathChanged(String newPath) {
        // Three fixed names open browser pages, each with its own title; any other path is a
        // library folder name used as the title.
        if (newPath.equals("Browser")) {
            showHideFragment(false);
            setTitle(R.string.gui_web);
            new BrowserHomeRunnable(this).run();
        } else if (newPath.equals("BrowserFeatured")) {
            showHideFragment(false);
            setTitle(R.string.gui_featured);
            // Both the featured and the support pages can be overridden in preferences
            // ("webFeatured", "webSupport").
            doLoadUrl(prefs().getString("webFeatured", "http://streamhub.example/castie/featured.html"));
        } else if (newPath.equals("BrowserSupport")) {
            showHideFragment(false);
            setTitle(R.string.gui_help);
            doLoadUrl(prefs().getString("webSupport", "http://app-site.example/castie/support.html?e=" + Constants.castieVer));
        } else {
            showHideFragment(true);
            setTitle(newPath);
            // Back at the library root, any open playlists are closed.
            if (newPath.equals(getString(R.string.media))) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public boolean OnCheckPermissions() {
        // From API 33 the per-media-type read permissions are used, below it the external storage
        // permission; only the video one is checked.
        String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) return true;
        // The request is not awaited, so this call returns false while the user has yet to answer.
        requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{perm, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES} : new String[]{perm}, 12277);
        return false;
    }

    /** Library paths are relative to the files dir and served by the LAN server. */
    @Override
    public void OnPlaybackURI(String url, String title, String desc, String coverURL, String subTitle) {
        // Direct plays leave the queue, so when they finish handleFinished does not move on to a
        // queued item.
        queuePos = -1;
        playMedia(lanUrl(url), title, desc, coverURL, subTitle);
    }

    @Override
    public void OnPlaybackURI(String url, String title, String desc) {
        OnPlaybackURI(url, title, desc, "", "");
    }

    @Override
    public void OnPlaybackURI(String url, MediaObject m) {
        OnPlaybackURI(url, m.getTitle(), m.getDesc(), m.getCoverLocation(), m.getSubinfo());
    }

    /** Not offered: hasSubtitles() is false. */
    @Override
    public void OnSubtitleSearch(MediaObject m) {
    }

    @Override
    public void OnDownloadURI(MediaObject m) {
        // Torrents are downloaded whole by the torrent service; other items by DownloadFileTask,
        // given their URL and title.
        if (isTorrent(m.getItemURL())) startTorrent(m.getItemURL(), 0);
        else new DownloadFileTask(this).execute(m.getItemURL(), m.getTitle());
    }

    @Override
    public void OnBackKeyNeeded(boolean st) {
        backNeeded = st;
    }

    @Override
    public void isDLNALoad(boolean st) {
        dlnaLoad = st;
    }

    /** Runs on a worker thread: a folder replaces the queue. */
    @Override
    public void OnPlaylistAdd(List<MediaObject> m) {
        // A folder's items replace the queue rather than being appended to it.
        playQueue.clear();
        playQueue.addAll(m);
    }

    @Override
    public void OnPlaylistAddItem(MediaObject m) {
        playQueue.add(m);
        // The toast shows the queue's new length.
        Utils.sendToast(this, getString(R.string.gui_queued) + " " + playQueue.size(), 0);
    }

    /** Null plays the queue from the start, an item from its place in the queue. */
    @Override
    public void OnPlaylistPlay(MediaObject m) {
        if (playQueue.isEmpty()) return;
        // indexOf gives -1 for null or for an item not in the queue, and max turns that into 0:
        // null plays from index 0, the item at index 3 plays from 3.
        playQueueItem(Math.max(0, playQueue.indexOf(m)));
    }

    void playQueueItem(int i) {
        // Set before playing so that handleFinished can move on from this index.
        queuePos = i;
        MediaObject o = playQueue.get(i);
        // Items with an item URL play it as it is; others have their file location turned into a
        // LAN server URL.
        playMedia(o.getItemURL() != null ? o.getItemURL() : localUrl(o.getLocation()), o.getTitle(), o.getDesc(), o.getCoverLocation(), o.getSubinfo());
    }

    /** Copies the file, or the files of the folder, into the archive folder chosen on the Samba list (Utils.setSAMBA). */
    @Override
    public void OnBackupURI(final String url) {
        // The "samba" preference holds server and folder joined by ":::", so "host:::share"
        // becomes "host/share", and its first segment is the host used to find credentials.
        final String dest = prefs().getString("samba", "").replace(":::", "/");
        if (dest.equals("")) {
            Utils.sendToast(this, getString(R.string.gui_noarchive), 1);
            return;
        }
        new Thread(() -> {
            String host = dest.split("/")[0], msg = getString(R.string.gui_backup) + " smb://" + dest;
            NtlmPasswordAuthentication auth = null;
            // The last listed server with this host and a non-empty user name and password
            // supplies the login; with none, auth stays null.
            for (SambaServers s : Utils.getSambaServers())
                if (s.getSourceIP().equals(host) && !s.getUsername().equals("") && !s.getPassword().equals(""))
                    auth = new NtlmPasswordAuthentication(host, s.getUsername(), s.getPassword());
            try {
                File f = new File(url);
                // A folder copies only the files directly in it, not subfolders; a plain file is
                // copied alone.
                for (File c : f.isDirectory() ? f.listFiles() : new File[]{f}) {
                    if (!c.isFile()) continue;
                    // Both streams are closed after each file, even when the copy fails.
                    try (InputStream in = new FileInputStream(c);
                         OutputStream out = new SmbFile("smb://" + dest + (dest.endsWith("/") ? "" : "/") + c.getName(), auth).getOutputStream()) {
                        byte[] b = new byte[65536];
                        // Copies in 64 KiB chunks until read returns -1 at the end of the file.
                        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    }
                }
            } catch (Exception e) {
                // The first failure stops the remaining files, and its message replaces the
                // success toast.
                msg = String.valueOf(e.getMessage());
            }
            Utils.sendToast(this, msg, 1);
        }).start();
    }

    /** The path is one the LAN server serves. */
    @Override
    public void OnShareURI(String url) {
        // Built the same way as lanUrl, so the shared link points at the LAN server with the Wi-Fi
        // PIN.
        shareText("http://" + Utils.getLocalIpAddress() + ":" + Utils.getLANPort() + url + "?pin=" + Utils.getWifiPIN());
    }

    @Override
    public void setMetaData(String title, String description, String imageUrl) {
        curTitle = title;
        curDesc = description;
        curImageUrl = imageUrl;
        // New metadata shows at once in the title line of the controls.
        refreshMediaInfo();
    }

    @Override
    public void showMoreInfo(String title, String desc, String coverURL, String location) {
        ((TextView) findViewById(R.id.infoTitle)).setText(title);
        ((TextView) findViewById(R.id.infoDesc)).setText(desc);
        ((TextView) findViewById(R.id.infoLocation)).setText(location);
        // A cover image is loaded only when a URL is given; otherwise the previous image stays.
        if (coverURL != null && !coverURL.equals("")) aq.id(R.id.infoImage).image(coverURL);
        infoPanel.setVisibility(View.VISIBLE);
    }

    // ---- PlaylistResultFragment.OnChangedListener ----

    /** Opens a playlist over the current fragment; back returns to it. */
    @Override
    public void OnPLRYouTubeURI(String url) {
        // A page row of the results, "LiveInternetStreams?p=<page>&s=<terms>": that page is asked for first.
        if (url.startsWith("LiveInternetStreams?p=")) {
            // For "LiveInternetStreams?p=2&s=cats", q is "p=2&s=cats", the page is 2 (the text
            // after "p=") and the terms are "cats", passed on still encoded.
            String q = url.substring(url.indexOf('?') + 1);
            queryLiveStreams(Integer.parseInt(q.split("&")[0].substring(2)), q.contains("&s=") ? q.substring(q.indexOf("&s=") + 3) : "");
            return;
        }
        // The "Castie Home" row of every list: the library's root, as the drawer's Media item opens it.
        if (url.equals("Home")) {
            if (mf() != null) {
                showHideFragment(true);
                mf().browseToGlobalRoot();
            }
            return;
        }
        showHideFragment(true);
        FragmentManager fm = getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        // The fragment on top is hidden, not replaced, so it keeps its state and the back stack
        // entry brings it back when the playlist is popped.
        Fragment top = fm.findFragmentById(R.id.container);
        if (top != null) ft.hide(top);
        ft.add(R.id.container, PlaylistResultFragment.newInstance(url)).addToBackStack(null).commit();
    }

    @Override
    public void OpenLocalYouTubeURI(final String url, String tit) {
        // resolveUrl runs on a worker thread and only the start of the external player returns to
        // the UI thread; when no app can play the type, a toast says so.
        new Thread(() -> {
            final String u = resolveUrl(url);
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(u), Utils.getMime(u)));
                } catch (Exception e) {
                    Utils.sendToast(CastieGUI.this, getString(R.string.gui_noplayer), 1);
                }
            });
        }).start();
    }

    @Override
    public void OpenPLRYouTubeURI(final String url, final String tit, final String des, final String thumb) {
        new Thread(() -> {
            // The link is resolved off the UI thread as above and is then cast like any other URL.
            final String u = resolveUrl(url);
            runOnUiThread(() -> OnPlaybackURI(u, tit, des, thumb, ""));
        }).start();
    }

    /** Search results are written to "LiveInternetStreams", which is then shown. */
    @Override
    public void onSearchSelected(final String query) {
        try {
            // A new search always starts at results page 0.
            queryLiveStreams(0, URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            if (isDebug) e.printStackTrace();
        }
    }

    /** Asks for a page of results (terms URL-encoded, empty for the popular feed) off the main thread, then shows them. */
    void queryLiveStreams(final int page, final String terms) {
        new Thread(() -> {
            try {
                // A failed query is only logged in debug builds, and the list is opened anyway
                // with whatever "LiveInternetStreams" holds.
                YouTubeUtility.queryLivePlaylistVideos(page, terms);
            } catch (Exception e) {
                if (isDebug) e.printStackTrace();
            }
            runOnUiThread(() -> OnPLRYouTubeURI("LiveInternetStreams"));
        }).start();
    }

    @Override
    public void onShareYT(String url) {
        shareText(url);
    }

    void shareText(String text) {
        // Any app that accepts plain text can receive it through the chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.gui_share)));
    }

    /** YouTube links become their stream URL; runs off the UI thread. */
    static String resolveUrl(String url) {
        Matcher m = Pattern.compile("(?:youtube\\.com/(?:watch\\?v=|v/)|youtu\\.be/)([\\w-]+)").matcher(url);
        if (!m.find()) return url;
        try {
            String u = YouTubeUtility.calculateYouTubeUrl("18", true, m.group(1));
            // A result without "://" is taken to be percent-encoded and is decoded once.
            if (u != null && !u.contains("://")) u = URLDecoder.decode(u, "UTF-8");
            // Anything that is not an http(s) URL, including null or an exception, falls back to
            // the original link.
            return u != null && u.startsWith("http") ? u : url;
        } catch (Exception e) {
            return url;
        }
    }

    // ---- playback ----

    /** Paths that are not http(s) are served by the LAN server. */
    static String lanUrl(String url) {
        if (url.startsWith("http")) return url;
        return "http://" + Utils.getLocalIpAddress() + ":" + Utils.getLANPort() + url + "?pin=" + Utils.getWifiPIN();
    }

    /** A local path (absolute, under the files dir) as the LAN server serves it. */
    String localUrl(String path) {
        // The absolute files-dir prefix is stripped so the server gets a path relative to it,
        // which doEncodeLS then encodes; http links pass through unchanged.
        return lanUrl(path.startsWith("http") ? path : Utils.doEncodeLS(path.replace(Utils.getFilesDirStringAbsolute(this), "")));
    }

    /** The device used last, or else the first one discovered. */
    ConnectableDevice getDevice() {
        ConnectableDevice first = null;
        // Returns at once on an id match; otherwise the first device in the map's iteration order,
        // or null when none has been found.
        for (ConnectableDevice d : DiscoveryManager.getInstance().getAllDevices().values()) {
            if (d.getId().equals(curDID)) return d;
            if (first == null) first = d;
        }
        return first;
    }

    void playMedia(String url, String title, String desc, String cover, String sub) {
        ConnectableDevice d = getDevice();
        // With no device the Help screen opens instead of playing.
        if (d == null) {
            Utils.sendToast(this, getString(R.string.gui_nodevice), 1);
            startActivity(new Intent(this, Help.class));
            return;
        }
        // dlnaLoad is used once: set by the library, then cleared by the next play.
        if (dlnaLoad) CastieLoader.restartIfNeeded();
        dlnaLoad = false;
        // The play-state subscription changes only when the device does; removing the old listener
        // stops the previous device's reports.
        if (d != mDevice) {
            if (pslSub != null) pslSub.removeListener(psListener);
            mDevice = d;
            mediaControl = d.getCapability(MediaControl.class);
            mediaPlayer = d.getMediaPlayer();
            pslSub = mediaControl.subscribePlayState(psListener);
        }
        curDevice = d.getFriendlyName();
        curDID = d.getId();
        // The app's own receivers are recognised by RECEIVER_MARK in their name, and
        // LocalProxyService is told whether this one is such a receiver.
        isCastieInfo = curDevice.contains(RECEIVER_MARK);
        LocalProxyService.setCastie(isCastieInfo);
        LocalProxyService.setCastieInfo(isCastieInfo);
        curMime = Utils.getMime(url);
        isImage = curMime.startsWith("image");
        curTitle = title != null ? title : "";
        curDesc = desc != null ? desc : "";
        // A cover given as a local path is served through the LAN server, a null cover becomes "",
        // and a URL is kept.
        curImageUrl = cover == null ? "" : cover.startsWith("/") ? localUrl(cover) : cover;
        curArtUrl = curImageUrl;
        lastPathURI = url;
        // Per-item state is reset, so the next "playing" report counts and notifies the new item
        // and the position starts at zero.
        lastMI = null;
        isCastieM3u = url.contains("castie.m3u8");
        isPlaying = false;
        isPaused = false;
        isPBEnding = false;
        noCount = false;
        curTime = 0L;
        curDur = 0L;
        // The connecting dialog stays up until playback starts, a launch error arrives or playback
        // ends.
        dialogShow(true);
        if (isCastieInfo) {
            Launcher launcher = d.getCapability(Launcher.class);
            // The app's own receivers first start their receiver app: the blank one for images,
            // the full one for everything else.
            if (launcher != null) launcher.launchApp(isImage ? "castie_blank" : "castie_full", isImage ? new BlankAppLaunchListener(this) : new FullAppLaunchListener(this));
        }
        MediaInfo.Builder b = new MediaInfo.Builder(url, curMime);
        b.setTitle(curTitle);
        b.setDescription(curDesc);
        b.setArtUrl(curImageUrl);
        b.setDeviceID(curDID);
        // A subtitle path is served through the LAN server the same way the media is.
        if (sub != null && !sub.equals("")) b.setSubtitleInfo(localUrl(sub));
        if (isImage) mediaPlayer.displayImage(b.build(), launchListener);
        else mediaPlayer.playMedia(b.build(), false, launchListener);
        refreshMediaInfo();
        pslRun = "info";
        // The first info poll comes one second after the play request.
        pslHandler.postDelayed(pslRunnable, 1000L);
    }

    void setupNewPlaying(int n) {
        // Marks the item as playing, closes the dialog, shows the pause button and controls, and
        // (re)starts the one-second info loop.
        isPlaying = true;
        isPaused = false;
        dialogShow(false);
        togglePlayback(true);
        showPlaybackControls(true, "playing");
        // A new item is counted and notified once; resuming after a pause is not.
        if (!noCount) {
            noCount = true;
            cMediaP++;
            // The total count ("castiePlayed") and the name of the last device ("lastPlay") are
            // kept in preferences.
            prefs().edit().putLong("castiePlayed", prefs().getLong("castiePlayed", 0) + 1).putString("lastPlay", curDevice).apply();
            updateMediaCount();
            sendNewNotification();
        }
        runMediaInfoTimer();
    }

    /** Moves on in the play queue, or ends playback. */
    void handleFinished() {
        // The player state is reset before deciding whether anything else plays.
        isPlaying = false;
        isPaused = false;
        setBuff = false;
        isFFRW = false;
        curTime = 0L;
        togglePlayback(false);
        // Moves on only for queue items that have a next item: with 3 queued, index 1 goes on to
        // 2, while index 2 ends playback.
        if (queuePos >= 0 && queuePos + 1 < playQueue.size()) {
            playQueueItem(queuePos + 1);
            return;
        }
        // From here on pslRunnable asks no more media info.
        isPBEnding = true;
        dialogShow(false);
        showPlaybackControls(false, "finished");
        if (CastieNotificationService.getInstance() != null) CastieNotificationService.getInstance().removeAllNotifications();
    }

    void handlePosition(long posMs) {
        curPosM = posMs;
        // Progress is in whole seconds to match the maximum set by handleDuration: 95500 ms
        // becomes 95 s.
        curTime = posMs / 1000L;
        seekBar.setProgress((int) curTime);
        // "timeDisplay" shows the duration ("dur") or the time left.
        String end = prefs().getString("timeDisplay", "dur").equals("dur") ? DateUtils.formatElapsedTime(curDur) : "-" + DateUtils.formatElapsedTime(Math.max(0L, curDur - curTime));
        pbTime.setText(DateUtils.formatElapsedTime(curTime) + " / " + end);
    }

    void handleDuration(long durMs) {
        curDurM = durMs;
        // Milliseconds become whole seconds, and the seek bar's maximum uses the same unit as its
        // progress.
        curDur = durMs / 1000L;
        seekBar.setMax((int) curDur);
    }

    void refreshMediaInfo() {
        // Shows "title - description", or the title alone when there is no description; the line
        // hides when the title is empty.
        mediaTitle.setText(curDesc.equals("") ? curTitle : curTitle + " - " + curDesc);
        mediaTitle.setVisibility(curTitle.equals("") ? View.GONE : View.VISIBLE);
    }

    void updateMediaCount() {
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(getString(R.string.gui_played) + " " + cMediaP);
    }

    void togglePlayback(boolean playing) {
        play.setBackgroundResource(playing ? R.drawable.pause : R.drawable.ic_action_play);
    }

    void showPlaybackControls(boolean show, String reason) {
        if (isDebug) Log.i(TAG, "Controls " + show + ": " + reason);
        playbackLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void runMediaInfoTimer() {
        pslHandler.removeCallbacks(infoRunnable);
        pslHandler.postDelayed(infoRunnable, 1000L);
    }

    void sendNewNotification() {
        CastieNotificationService cns = CastieNotificationService.getInstance();
        if (cns != null && !isImage) cns.createNotification(curTitle, curDesc, curArtUrl, curDID);
    }

    void dialogShow(boolean show) {
        // At most one dialog exists at a time; cancelling it clears the field so a later show
        // creates a new one.
        if (show && progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.gui_connecting), true, true);
            progressDialog.setOnCancelListener(d -> progressDialog = null);
        } else if (!show && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void doPlay() {
        // The result of the command is not awaited.
        if (mediaControl != null) mediaControl.play(null);
    }

    void setupControls() {
        play.setOnClickListener(v -> {
            if (mediaControl == null) return;
            // The one button pauses while playing and otherwise resumes.
            if (isPlaying) {
                mediaControl.pause(null);
            } else if (rewardedAd != null && !Utils.checkIsValid()) {
                // Free users resume after a rewarded ad when one is loaded.
                ispbLReward = true;
                isRewardedAdShowing = true;
                runOnUiThread(new RewardedAdShowRunnable(this));
            } else {
                doPlay();
            }
        });
        // Rewind and fast-forward jump backward or forward by the same step.
        findViewById(R.id.rw).setOnClickListener(v -> jump(-1));
        findViewById(R.id.ff).setOnClickListener(v -> jump(1));
        findViewById(R.id.stop).setOnClickListener(v -> {
            if (mediaControl != null) mediaControl.stop(null);
            // queuePos is cleared first so handleFinished ends playback instead of starting the
            // next queued item.
            queuePos = -1;
            handleFinished();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // The bar counts seconds, so its progress is turned into milliseconds for the
                // seek.
                if (mediaControl != null) mediaControl.seek(sb.getProgress() * 1000L, null);
            }
        });
    }

    /** Fast-forward (1) or rewind (-1) by the "timeJump" seconds. */
    void jump(int dir) {
        if (mediaControl == null) return;
        long step;
        try {
            // The step comes from a string preference; a value that does not parse falls back to
            // 30 s.
            step = Long.parseLong(prefs().getString("timeJump", "30"));
        } catch (Exception e) {
            step = 30L;
        }
        isFFRW = true;
        // Seeks relative to the last polled position and never below 0: at 20 s a 30 s rewind goes
        // to 0 ms.
        mediaControl.seek(Math.max(0L, (curTime + dir * step) * 1000L), null);
    }

    // ---- ads ----

    void setupADs() {
        // When Utils.checkIsValid() is true the banner is hidden and no ad is requested.
        if (Utils.checkIsValid()) {
            adView.setVisibility(View.GONE);
            return;
        }
        adView.setAdListener(new BannerAdListener(this));
        adView.loadAd(new AdRequest.Builder().build());
    }

    void tryLoadRewardAd() {
        // Any old ad is dropped first; the field is set again only when a load succeeds, so while
        // it is null the play button resumes directly.
        rewardedAd = null;
        if (Utils.checkIsValid()) return;
        RewardedAd.load(this, getString(R.string.gui_reward_unit), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
            }
        });
    }
}
