/*
 * Casts media from CastieGUI to a device reached through connectsdk under Robolectric, with a
 * loopback HttpServer serving 30000 zero bytes for most paths, a get_video_info answer and a .plx
 * playlist, and answering 404 for paths containing "gone". System properties name the device, give
 * it a 40 s duration and point castie.youtube at the server. Each test launches the app afresh
 * through AppStart.launch after clearing the playback queue and CastieLoader's intents; stop()
 * halts the device, drops listeners and stops the services so the next test begins with none
 * running. The tests drive playback through the panel, the notification's actions, the LAN
 * server's report URL and the playlist screen, and time advances only through play().
 */
package amo.castie.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.LocalProxyService;
import amo.utils.PlaylistItem;
import amo.utils.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.ads.MobileAds;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    HttpServer server;
    String base;
    /**
     * Copy-on-write because the server thread appends while the test reads; it keeps the whole
     * request URI with its query, which the YouTube test checks.
     */
    final List<String> fetched = new CopyOnWriteArrayList<>();
    /**
     * Written by the play-state subscription that watchDevice sets up; empty until the first
     * callback.
     */
    String devState = "";
    CastieGUI gui;

    @Before
    public void start() throws Exception {
        System.setProperty("connectsdk.stub.device", "Cast TV");
        System.setProperty("connectsdk.stub.duration", "40");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            fetched.add(x.getRequestURI().toString());
            String p = x.getRequestURI().getPath();
            // The video-info body lists formats 22 (1280x720) and 18 (640x360), and a stream map
            // of two url/sig entries split by a comma; the YouTube test expects the 18 entry with
            // its signature B= appended.
            byte[] b = p.endsWith("get_video_info")
                    ? ("status=ok&fmt_list=" + enc("22/1280x720/9/0/115,18/640x360/9/0/115") + "&url_encoded_fmt_stream_map="
                    + enc("url=" + enc(base + "/v22.mp4?itag=22") + "&sig=A,url=" + enc(base + "/v18.mp4?itag=18") + "&sig=B=")).getBytes(UTF_8)
                    : p.endsWith(".plx") ? ("type=video\nname=Tube\nURL=http://www.youtube.com/v/abc123?f=1\n").getBytes(UTF_8)
                    : new byte[30000];
            // A path containing "gone" still gets the zero-byte body, but with status 404.
            x.sendResponseHeaders(p.contains("gone") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The YouTube lookup goes to this server, as the fetched get_video_info request in the
        // YouTube test shows.
        System.setProperty("castie.youtube", base);
        // The queue is static and would otherwise carry items from the previous test.
        CastieGUI.playQueue.clear();
        // Each test is a fresh start of the app, which starts its services again.
        CastieLoader.sambaProxyIntent = CastieLoader.localProxyIntent = CastieLoader.routerIntent = CastieLoader.notificationIntent = null;
        gui = AppStart.launch();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        // Test fill is static, so it is switched off for the tests that follow.
        MobileAds.setTestFill(false);
        // The device and the app's listeners outlive the test.
        if (gui.mediaControl != null) gui.mediaControl.stop(null);
        if (gui.pslSub != null) gui.pslSub.removeListener(gui.psListener);
        // The server's listeners are static and would otherwise still point at this test's
        // activity.
        LocalProxyService.resetAllListeners();
        AppStart.stopServices();
        LocalProxyService.stopServer();
        // stopServices waits up to 5 s; this waits again and fails the test if the server is still
        // running after about 12 s.
        await(() -> !LocalProxyService.getRunning());
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    /** Runs the main looper's due tasks until c holds (the device fetches on its own thread). */
    static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 240 tries of 50 ms, so about 12 s; clock 0 runs only tasks already due, so
        // playback time does not move on here, only in play().
        AppStart.await(c, 240, 0);
    }

    /** Lets the app's and the device's clocks run for the given seconds. */
    static void play(int seconds) {
        // Four 250 ms steps per second keep the app's and the device's timers firing in order;
        // play(3) moves the clock 3000 ms.
        for (int i = 0; i < seconds * 4; i++) ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    /** Follows the device's own play state. */
    void watchDevice() {
        gui.mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(Object s) {
                devState = s.toString();
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
    }

    long devPos() {
        // An array so the listener can write the value; -1 stays if the callback has not run after
        // the idle.
        final long[] p = {-1};
        gui.mediaControl.getPosition(new MediaControl.PositionListener() {
            @Override
            public void onSuccess(Long pos) {
                p[0] = pos;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        // The position answer is delivered through the main looper, so it is idled before the
        // value is read.
        ShadowLooper.idleMainLooper();
        return p[0];
    }

    Notification notification() {
        List<Notification> all = shadowOf(gui.getSystemService(NotificationManager.class)).getAllNotifications();
        // The latest posted notification, or null once the app has cancelled them all.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * The fragment picks the action by the item's title, so the title must be the app's own
     * string; pos is given as both the row's position and id.
     */
    void menu(MediaFragment mf, int title, final int pos) {
        mf.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        }.setTitle(gui.getString(title)));
    }

    static void report(String q) throws Exception {
        // The LAN server takes the report only with the app's current Wi-Fi PIN in the query.
        URL u = new URL("http://127.0.0.1:" + Utils.getLANPort() + "/castie/report?pin=" + Utils.getWifiPIN() + "&" + q);
        assertEquals(200, ((HttpURLConnection) u.openConnection()).getResponseCode());
    }

    static int tube(AdapterView<?> list) {
        // -1 when no row is titled "Tube", which keeps the caller's await waiting.
        for (int i = 0; i < list.getCount(); i++) if (((PlaylistItem) list.getItemAtPosition(i)).getTitle().equals("Tube")) return i;
        return -1;
    }

    static int row(MediaFragment mf, String end) {
        // Matches by the end of the location; -1 while the folder listing has not arrived yet.
        for (int i = 0; i < mf.mediaObjects.size(); i++) if (mf.mediaObjects.get(i).getLocation().endsWith(end)) return i;
        return -1;
    }

    @Test
    public void queuedFilesPlayOnTheDeviceWithControlsAndMoveOnAtTheEnd() throws Exception {
        // AppStart.launch places external storage where the LAN server serves from, so files
        // written here can be played over it.
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String f : new String[]{"one.mp4", "two.mp4"}) {
            new File(ext, "Movies").mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(ext, "Movies/" + f))) {
                out.write(new byte[30000]);
            }
        }
        await(LocalProxyService::getRunning);
        CastieGUI.browseTo(ext + "/Movies");
        MediaFragment mf = gui.mf();
        await(() -> row(mf, "two.mp4") >= 0);
        // one.mp4 is queued before two.mp4, which sets the order they play in.
        menu(mf, R.string.media_options_add, row(mf, "one.mp4"));
        menu(mf, R.string.media_options_add, row(mf, "two.mp4"));
        menu(mf, R.string.media_options_play, 0);
        await(() -> gui.isPlaying);
        watchDevice();
        assertEquals("one", CastieGUI.curTitle);
        // Local files are cast as URLs on the LAN server's port, carrying the Wi-Fi PIN.
        assertEquals("http://127.0.0.1:" + Utils.getLANPort() + "/Movies/one.mp4?pin=" + Utils.getWifiPIN(), CastieGUI.lastPathURI);
        assertEquals(View.VISIBLE, gui.playbackLayout.getVisibility());
        Notification n = notification();
        assertEquals("one", n.extras.getString(Notification.EXTRA_TITLE));
        // Three actions; the web URL test uses index 0 to go back 30 s, 1 to pause or resume and 2
        // to go forward 30 s.
        assertEquals(3, n.actions.length);

        play(3);
        assertEquals(3, gui.curTime);
        // Three seconds of clock give curTime 3 against the 40 s duration set in start().
        assertEquals("00:03 / 00:40", gui.pbTime.getText().toString());
        gui.play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Paused", devState);
        assertTrue(gui.isPaused && !gui.isPlaying);
        gui.play.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(gui.isPlaying && devState.equals("Playing"));
        gui.findViewById(R.id.ff).performClick();
        // Forward adds 30 s to the 3 s reached: 3000 + 30000 = 33000 ms.
        assertEquals(33000, devPos());
        play(1);
        assertEquals(34, gui.curTime);
        gui.findViewById(R.id.rw).performClick();
        // After one more second at 34 s, rewind takes off 30 s: 34000 - 30000 = 4000 ms.
        assertEquals(4000, devPos());
        gui.seekBar.setProgress(30);
        shadowOf(gui.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(gui.seekBar);
        // The seek bar's progress counts seconds here: 30 becomes 30000 ms on the device.
        assertEquals(30000, devPos());

        // At the end the next queued file plays, and after the last one the panel and notification go.
        play(12);
        // From 30 s, 12 s of clock passes one.mp4's 40 s end, so the queue moves to two.mp4.
        await(() -> "two".equals(CastieGUI.curTitle) && gui.isPlaying);
        assertTrue(CastieGUI.lastPathURI.contains("/Movies/two.mp4"));
        assertEquals("two", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, gui.cMediaP);
        // 45 s passes two.mp4's end with nothing queued after it.
        play(45);
        assertFalse(gui.isPlaying);
        assertEquals(View.GONE, gui.playbackLayout.getVisibility());
        assertNull(notification());
    }

    @Test
    public void webUrlPlaysAndTheNotificationAndReceiverReportsActOnIt() throws Exception {
        // The String form of shouldOverrideUrlLoading; a media URL is cast rather than loaded.
        shadowOf(gui.mScrape).getWebViewClient().shouldOverrideUrlLoading(gui.mScrape, base + "/clip.mp4");
        await(() -> gui.isPlaying);
        watchDevice();
        assertEquals("/clip.mp4", fetched.get(0));
        assertEquals("clip.mp4", CastieGUI.curTitle);
        Notification n = notification();
        assertEquals("clip.mp4", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens CastieGUI.
        assertEquals(CastieGUI.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        play(5);
        n.actions[1].actionIntent.send();
        await(() -> gui.isPaused);
        assertEquals("Paused", devState);
        n.actions[1].actionIntent.send();
        await(() -> gui.isPlaying);
        assertEquals("Playing", devState);
        long p = devPos();
        n.actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Action 2 moves the device 30 s forward from p, and action 0 below brings it back to p.
        assertEquals(p + 30000, devPos());
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(p, devPos());

        // A receiver's reports through the LAN server reach the same handlers: a finish right
        // after buffering is dropped, its end of playback ends it.
        await(LocalProxyService::getRunning);
        report("state=buffering");
        report("state=finished");
        // Index 0 holds the newest state; the finish reported right after buffering is recorded
        // but does not end playback.
        await(() -> gui.lastPStates.get(0).equals("Finished"));
        assertTrue(gui.isPlaying && !gui.setBuff);
        report("state=enduwp");
        await(() -> !gui.isPlaying && gui.playbackLayout.getVisibility() == View.GONE);
    }

    @Test
    public void aFailedFetchIsReportedAndARewardResumesPausedMedia() throws Exception {
        shadowOf(gui.mScrape).getWebViewClient().shouldOverrideUrlLoading(gui.mScrape, base + "/gone.mp4");
        // After the 404 the app shows a toast naming the file.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("gone.mp4"));
        // The progress dialog is gone and its field cleared, and nothing plays.
        assertNull(gui.progressDialog);
        assertFalse(gui.isPlaying);

        // A free user resumes paused media after a rewarded ad, once one has loaded.
        MobileAds.setTestFill(true);
        // With test fill on, this load yields a rewarded ad, which the await below waits for.
        gui.tryLoadRewardAd();
        shadowOf(gui.mScrape).getWebViewClient().shouldOverrideUrlLoading(gui.mScrape, base + "/clip.mp4");
        await(() -> gui.isPlaying && gui.rewardedAd != null);
        gui.play.performClick();
        await(() -> gui.isPaused);
        gui.play.performClick();
        await(() -> gui.isPlaying);
        // The pause and resume went through the rewarded-ad path, which sets both flags.
        assertTrue(gui.ispbReward && gui.hasRewarded);
    }

    @Test
    public void youTubeItemIsResolvedToItsStreamBeforeCasting() throws Exception {
        // The .plx bookmark opens the playlist screen and fetches /tube.plx from the server.
        CastieGUI.loadBookmark(new CastieBookmark("Tubes", base + "/tube.plx", "", ""));
        // The row list reaches the fragment's view later than the fragment itself, so both are
        // awaited.
        await(() -> gui.getFragmentManager().findFragmentById(R.id.container) instanceof PlaylistResultFragment
                && tube(gui.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list)) >= 0);
        AdapterView<?> list = gui.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        list.performItemClick(null, tube(list), 0);
        await(() -> gui.isPlaying);
        // The video id comes from the item's /v/abc123 path, without its ?f=1 query.
        assertTrue(fetched.contains("/get_video_info?&video_id=abc123"));
        // Format 18's URL is played with its sig B= appended as the signature parameter.
        assertEquals(base + "/v18.mp4?itag=18&signature=B=", CastieGUI.lastPathURI);
        assertEquals("Tube", CastieGUI.curTitle);
    }
}
