/*
 * Drives CastieGUI's web browser under Robolectric against a loopback HttpServer that records
 * every path it is asked for in hits. Each test launches the app, waits for its serial background
 * tasks, and then plays the WebView's part by hand: loaded() turns the last loadUrl into a history
 * entry plus onPageFinished, and follow() asks the app's WebViewClient before loading a link. The
 * tests cover home, featured and support pages with back and history, ad blocking through
 * shouldInterceptRequest and AdBlocker.isAd, media found in a page offered in a dialog and cast,
 * and bookmarks of each kind routed to their screen. The hits list is the tests' only view of what
 * the app fetched on its own.
 */
package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.BookmarkUtil;
import amo.utils.Utils;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    HttpServer server;
    String base;
    /**
     * Synchronized because the server's handler thread appends while the test thread reads; the
     * tests check its size and contents to tell which URLs the app itself fetched.
     */
    final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<CastieGUI> app;
    CastieGUI gui;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port after start,
        // and the handler reads base only when a request arrives, so the M3U body always names the
        // right port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            hits.add(p);
            // A DLNA Browse answer with one container; pages link on, and page.html names media among other
            // quoted strings; any other path gets a one-channel M3U list.
            String body = p.equals("/ctl") ? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Result>&lt;DIDL-Lite xmlns:dc=\"dc\"&gt;"
                    + "&lt;container id=\"7\"&gt;&lt;dc:title&gt;Films&lt;/dc:title&gt;&lt;/container&gt;&lt;/DIDL-Lite&gt;</Result></s:Body></s:Envelope>"
                    : !p.endsWith(".html") ? "#EXTM3U\n#EXTINF:-1,News\n" + base + "/news.m3u8\n"
                    : "<html><a href=\"next.html\">next</a>" + (p.equals("/page.html") ? "<script>var v={\"src\":\"\\/m\\/song.mp3\",t:'text/html'};</script>"
                    + "<video src='clip.mp4'></video><img src=\"/i/x.jpg\"><a href=\"clip.mp4\">again</a>" : "") + "<p>" + "x".repeat(1000) + "</p></html>";
            byte[] b = body.getBytes();
            // The length is fixed up front, so the client reads exactly this body and then sees
            // its end.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared again in tearDown so the value does not carry over into other test classes run
        // in the same JVM.
        System.setProperty("connectsdk.stub.device", "Test TV");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("connectsdk.stub.device");
    }

    void launch() throws Exception {
        // setup() takes the activity through create, start and resume, as the launcher would.
        app = Robolectric.buildActivity(CastieGUI.class).setup();
        gui = app.get();
        // The start's background tasks (the ad-block lists) run in order; this waits for them.
        CountDownLatch done = new CountDownLatch(1);
        // The latch's countdown is queued behind every task already on the serial executor, so it
        // runs only once those have ended; 20 s bounds the wait, and the idle that follows
        // delivers what those tasks posted back to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    void tap(int id) {
        gui.navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    WebViewClient client() {
        // The client the app installed on mScrape, as recorded by the WebView's shadow.
        return shadowOf(gui.mScrape).getWebViewClient();
    }

    static WebResourceRequest request(String url) {
        // The proxy answers getUrl and returns null for any other method; a method with a
        // primitive return type would throw NullPointerException when it unboxes that null, so app
        // code called with this request must stick to getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(BrowserTest.class.getClassLoader(), new Class[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** The WebView's part of loading the page the app asked for: a history entry, then onPageFinished. */
    String loaded() {
        ShadowWebView w = shadowOf(gui.mScrape);
        // Pushing the URL is what lets getUrl, canGoBack and goBack later see this page as loaded.
        w.pushEntryToHistory(w.getLastLoadedUrl());
        client().onPageFinished(gui.mScrape, w.getLastLoadedUrl());
        return w.getLastLoadedUrl();
    }

    /** A tapped link: the WebView loads it unless the app takes it. */
    void follow(String url) {
        // A true answer means the app took the URL itself, such as a media link it casts, so
        // nothing is loaded and history stays as it was.
        if (!client().shouldOverrideUrlLoading(gui.mScrape, request(url))) {
            gui.mScrape.loadUrl(url);
            loaded();
        }
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // At most 200 tries, each sleeping 50 ms and running the main looper's clock 50 ms, so
        // about 10 s of wall time.
        AppStart.await(c, 200, 50);
    }

    @Test
    public void browserHomeFeaturedSupportLinksBackAndHistory() throws Exception {
        // Written with commit() before launch so the app reads these URLs when the drawer items
        // are tapped.
        PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext).edit().putString("webHome", base + "/home.html")
                .putString("webFeatured", base + "/featured.html").putString("webSupport", base + "/support.html").commit();
        launch();
        tap(R.id.ni_wb);
        assertEquals(base + "/home.html", loaded());
        assertEquals(View.VISIBLE, gui.mScrape.getVisibility());
        assertEquals(View.GONE, gui.container.getVisibility());
        follow(base + "/next.html");
        assertEquals(base + "/next.html", gui.mScrape.getUrl());
        // Back walks the WebView's own history before it leaves the browser.
        gui.onBackPressed();
        assertEquals(base + "/home.html", gui.mScrape.getUrl());
        // No page left to go back to: back returns to the library.
        gui.onBackPressed();
        assertEquals(View.VISIBLE, gui.container.getVisibility());
        tap(R.id.ni_fe);
        assertEquals(base + "/featured.html", loaded());
        tap(R.id.ni_help);
        assertEquals(base + "/support.html", loaded());
        // The featured and support pages went into the same history, so back still has somewhere
        // to go.
        assertTrue(gui.mScrape.canGoBack());
        // The web item again: home with no history.
        tap(R.id.ni_wb);
        assertEquals(base + "/home.html", loaded());
        // The web item reloads home and clears the history built so far.
        assertFalse(gui.mScrape.canGoBack());
        // Settings asked for the cache to go: done when the main screen comes back.
        CastieGUI.setClearWVCache(true);
        // The flag is acted on when the activity resumes, so a pause and resume is enough to run
        // it.
        app.pause().resume();
        assertTrue(shadowOf(gui.mScrape).wasClearCacheCalled());
        // Five fetches, one per loaded() call: home, next, featured, support and home again; the
        // back presses call no onPageFinished and add none.
        waitFor(() -> hits.size() == 5);
        // None of these pages holds media, so no offer dialog appears.
        assertEquals(Collections.emptyList(), ShadowAlertDialog.getShownDialogs());
    }

    @Test
    public void adRequestsAreBlockedAndCounted() throws Exception {
        launch();
        // Null tells the WebView to load the request itself, so the page is not blocked.
        assertNull(client().shouldInterceptRequest(gui.mScrape, request(base + "/page.html")));
        WebResourceResponse r = client().shouldInterceptRequest(gui.mScrape, request("https://stats.g.doubleclick.net/r/collect"));
        // A blocked request gets a response whose body is empty: the first read already returns
        // -1.
        assertEquals(-1, r.getData().read());
        // The /pagead/ keyword blocks even on the local test host.
        assertNotNull(client().shouldInterceptRequest(gui.mScrape, request(base + "/pagead/show.js")));
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The two blocked requests above are what the About screen's counter shows.
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("Ad's Blocked: 2"));
        // Interception decides without any network request, so the local server saw none.
        assertTrue(hits.isEmpty());
    }

    /** The assets' lists: allow rules win, then URL keywords, then host rules (*.tld, .middle, parent domains). */
    @Test
    public void adBlockerRules() throws Exception {
        launch();
        // Allow rules win here over both the pagead keyword and the ads subdomain.
        assertFalse(AdBlocker.isAd("https://ads.youtube.com/pagead/x.js"));
        assertFalse(AdBlocker.isAd("https://r4.googlevideo.com/videoplayback?adserver=1"));
        assertFalse(AdBlocker.isAd("https://castie.net/ads/"));
        assertTrue(AdBlocker.isAd("http://example.org/pagead/show.js"));
        assertTrue(AdBlocker.isAd("http://example.org/x?popunder=1"));
        // "ads" alone is no keyword in an upload or video path.
        assertFalse(AdBlocker.isAd("http://example.org/uploads/ads.png"));
        // Blocked by a host rule alone, with no keyword in the path.
        assertTrue(AdBlocker.isAd("http://www.free-films.xyz/"));
        assertTrue(AdBlocker.isAd("http://cdn.popcash.example/a.js"));
        assertTrue(AdBlocker.isAd("http://img.cdn.taboola.com/a.png"));
        // A host rule matches the domain and its subdomains, not a host that merely begins with
        // the same labels.
        assertFalse(AdBlocker.isAd("http://taboola.com.example/a.png"));
        assertFalse(AdBlocker.isAd(base + "/page.html"));
    }

    @Test
    public void mediaInPageIsOfferedAndPlays() throws Exception {
        launch();
        CastieGUI.loadWebUrl(base + "/page.html");
        // onPageFinished for page.html is what starts the app's scan of the page, which fetches it
        // on another thread.
        loaded();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        // Two media from page.html: the escaped "\/m\/song.mp3" in the script resolves against the
        // host root and the video's clip.mp4 against the page; the image, next.html and the second
        // clip.mp4 link are not offered.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(base + "/m/song.mp3", lv.getAdapter().getItem(0));
        assertEquals(base + "/clip.mp4", lv.getAdapter().getItem(1));
        // Choosing the second row casts clip.mp4, which makes the app fetch it from the server.
        shadowOf(d).clickOnItem(1);
        waitFor(() -> hits.contains("/clip.mp4"));
        assertEquals(base + "/clip.mp4", CastieGUI.lastPathURI);
        // A tapped media link is cast, not loaded.
        follow(base + "/m/song.mp3");
        // The last loaded URL is still page.html, so the media link was taken and not loaded.
        assertEquals(base + "/page.html", shadowOf(gui.mScrape).getLastLoadedUrl());
        waitFor(() -> hits.contains("/m/song.mp3"));
    }

    @Test
    public void bookmarksOpenWhereTheyBelong() throws Exception {
        // A URL on the app's own LAN port with its pin, played exactly as stored.
        String lan = "http://127.0.0.1:" + Utils.getLANPort() + "/Movies/clip.mp4?pin=1234";
        String[] urls = {base + "/list.plx", "dlna://" + base + ":::/ctl:::0", base + "/tv.m3u", base + "/live.m3u8", "smb://127.0.0.1/share/film.mkv", lan};
        List<CastieBookmark> bms = new ArrayList<>();
        for (String u : urls) bms.add(new CastieBookmark("b", u, "", "d"));
        BookmarkUtil.setCastieBookMarks(bms);
        launch();
        ListView lv = AppStart.open(gui, R.id.ni_bm, CastieBookmarks.class).getListView();
        // Newest first.
        lv.performItemClick(null, 0, 0);
        assertEquals(lan, CastieGUI.lastPathURI);
        lv.performItemClick(null, 1, 1);
        // An smb bookmark is played through the app's SMB port under /stream.smb, with a pin
        // added.
        assertTrue(CastieGUI.lastPathURI.startsWith("http://127.0.0.1:" + Utils.getSMBPort() + "/stream.smb/127.0.0.1"));
        assertTrue(CastieGUI.lastPathURI.contains("film.mkv?pin="));
        lv.performItemClick(null, 2, 2);
        assertEquals(base + "/live.m3u8", CastieGUI.lastPathURI);
        // The M3U list's one channel, News, is added to the library after the two rows already
        // there, hence 3 rows with News at index 2.
        lv.performItemClick(null, 3, 3);
        MediaFragment mf = gui.mf();
        waitFor(() -> mf.mediaObjects.size() == 3);
        assertEquals("News", mf.mediaObjects.get(2).getTitle());
        // The DLNA bookmark browses the server's /ctl, whose answer holds the single container
        // Films.
        lv.performItemClick(null, 4, 4);
        waitFor(() -> mf.mediaObjects.stream().anyMatch(m -> "Films".equals(m.getTitle())));
        assertEquals(View.VISIBLE, gui.container.getVisibility());
        lv.performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        // The .plx bookmark opens a playlist screen in the main container, then fetches the list.
        assertTrue(gui.getFragmentManager().findFragmentById(R.id.container) instanceof PlaylistResultFragment);
        waitFor(() -> hits.contains("/list.plx"));
    }
}
