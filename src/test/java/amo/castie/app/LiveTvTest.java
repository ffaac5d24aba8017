/*
 * Tests channel lists, bookmark picking, nested playlists and feed search against two loopback
 * servers on ports 80 and 443. A hosts file given through jdk.net.hosts.file maps the host names
 * the app contacts to 127.0.0.1. A self-signed keystore serves TLS, and the same keystore is
 * installed as the default trust for HttpsURLConnection. Both servers answer from the shared pages
 * map and log each request in asked, which tests read to prove which URLs were fetched. Helpers
 * wait for a PlaylistResultFragment to show a title and tap its rows by name.
 */
package amo.castie.app;

import static amo.castie.app.DlnaTest.*;
import static amo.castie.app.AppStart.titles;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import amo.utils.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.*;

/** Live TV and online playlists on loopback; the hosts the code names resolve to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveTvTest {
    static final String B = "http://127.0.0.1";
    /**
     * Maps a request path, optionally with one of two known queries appended, to a response body.
     */
    static final Map<String, String> pages = new HashMap<String, String>();
    /**
     * Synchronized because server threads add to it while test threads read it.
     */
    static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    static HttpServer http, https;

    @BeforeClass
    public static void startServers() throws Exception {
        File dir = Files.createTempDirectory("livetv").toFile();
        // Every name the app contacts resolves to loopback, so the fixed ports 80 and 443 must be
        // bound here.
        Files.write(new File(dir, "hosts").toPath(), "127.0.0.1 localhost media.example gdata.youtube.com api.pluto.tv\n".getBytes());
        System.setProperty("jdk.net.hosts.file", dir + "/hosts");
        System.setProperty("connectsdk.stub.device", "Loopback TV");
        String[] pg = {"/tv.m3u", "#EXTM3U\n#EXTINF:-1 group-title='N',Loopback News\n" + B + "/news.m3u8\n#EXTINF:-1,Sport\n" + B + "/sport.m3u8\n",
            "/v2/channels.json", "[{'name':'Pluto One','summary':'s','stitched':{'urls':[{'url':'" + B + "/p1.m3u8'}]}}]",
            "/list.plx", "version=7\ntype=video\nname=Clip One\nURL=" + B + "/one.mp4\ndescription=First\nclip/description\ntype=playlist\nname=Feed\nURL=" + B + "/feed.xml\n",
            // A short link, and a link wrapped over two lines.
            "/feed.xml", "<?xml version='1.0'?><rss><item><title>Short</title><link>http://tv</link></item>\n<item><title>Wrapped</title><link>" + B + "/\ntwo.mp4</link></item></rss>",
            "/feeds/api/videos", feed("Boat Video", "boat"), "/feeds/api/videos?start-index=50", feed("Boat Video 2", "boat2"),
            "/feeds/api/videos?q=lake", feed("Lake Video", "lake").replace("'openSearch$totalResults':{'$t':120},", "")};
        for (int i = 0; i < pg.length; i += 2) pages.put(pg[i], pg[i + 1].replace('\'', '"'));
        // Ports 80 and 443 are fixed by the code's URLs; another run may hold them a while.
        for (int i = 0; http == null; i++) {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException e) {
                if (i > 600) throw e;
                Thread.sleep(200);
            }
        }
        // Pluto's list comes over https: a certificate for its name, trusted by this JVM.
        char[] pw = "secret".toCharArray();
        // keytool writes a key pair whose name and SAN match the https host, so hostname checks
        // pass.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keystore", dir + "/ks",
                "-storepass", "secret", "-dname", "CN=api.pluto.tv", "-ext", "SAN=dns:api.pluto.tv").start().waitFor();
        // One keystore serves both as the key source and as the trust store, so clients using the
        // default socket factory accept the server's self-signed certificate.
        KeyStore store = KeyStore.getInstance(new File(dir, "ks"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath(), q = String.valueOf(ex.getRequestURI().getRawQuery());
                // The body key adds "?start-index=50" or "?q=lake" when the query asks for them
                // and is the bare path otherwise. Unknown .m3u8 or .mp4 paths get a minimal
                // "#EXTM3U" body, and any other unknown path gets 404 with no body.
                String body = pages.getOrDefault(q.contains("start-index=50") ? p + "?start-index=50" : q.endsWith("q=lake") ? p + "?q=lake" : p, p.matches(".*\\.(m3u8|mp4)") ? "#EXTM3U" : null);
                asked.add(ex.getRequestURI().getRawPath() + "?" + q);
                // The character count serves as the byte length, which matches only because every
                // page is ASCII.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
                if (body != null) ex.getResponseBody().write(body.getBytes());
                ex.close();
            });
            s.start();
        }
    }

    /** A search feed page of 120 results that lists one video. */
    static String feed(String title, String file) {
        // With 120 results at 50 per page the app shows three pages, which gives the "Page 2 of 3"
        // row.
        return "{'feed':{'openSearch$totalResults':{'$t':120},'entry':[{'media$group':{'media$content':[{'url':'" + B + "/v/" + file
                + ".mp4','duration':65,'t':0}],'media$thumbnail':[{'url':''},{'url':''}],'media$title':{'$t':'" + title + "'}}}]}}";
    }

    @AfterClass
    public static void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    static GridView grid(CastieGUI gui, String shows) throws InterruptedException {
        // A one-element array carries the GridView out of the lambda that finds it.
        GridView[] g = new GridView[1];
        await(() -> {
            Fragment f = gui.getFragmentManager().findFragmentById(R.id.container);
            // Waits until the container holds a playlist result fragment whose grid lists the
            // given title.
            return f instanceof PlaylistResultFragment && items(g[0] = f.getView().findViewById(R.id.list)).contains(shows);
        });
        return g[0];
    }

    static List<String> items(GridView g) {
        List<String> t = new ArrayList<String>();
        // Yields an empty list until the grid has an adapter.
        for (int i = 0; g.getAdapter() != null && i < g.getCount(); i++) t.add(((PlaylistItem) g.getAdapter().getItem(i)).getTitle());
        return t;
    }

    static void tap(GridView g, String title) {
        int i = items(g).indexOf(title);
        g.performItemClick(null, i, i);
    }

    @Test
    public void channelListsPlayAndBookmarkPicker() throws Exception {
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = gui.mf();
        CastieGUI.loadBookmark(new CastieBookmark("TV", B + "/gone.m3u", "", ""));
        // A 404 list produces the stUKE toast.
        await(() -> gui.getString(R.string.stUKE).equals(ShadowToast.getTextOfLatestToast()));
        // The channels replace the grid's list on the main thread, which reads it, not on the worker.
        AppStart.joined(() -> CastieGUI.loadBookmark(new CastieBookmark("TV", B + "/tv.m3u", "", "")));
        assertTrue(titles(mf).contains("Local Files"));
        await(() -> titles(mf).contains("Sport"));
        DlnaTest.tap(mf, "Loopback News");
        assertEquals(B + "/news.m3u8", CastieGUI.lastPathURI);

        // The picker offers channel-list bookmarks, newest first: a stream plays, Pluto's list is browsed.
        BookmarkUtil.addBookMark(new CastieBookmark("Pluto", "https://api.pluto.tv/v2/channels.json", "", ""));
        // The page.html bookmark is stored but not offered: the picker counts only the two
        // channel-list bookmarks.
        BookmarkUtil.addBookMark(new CastieBookmark("Web", B + "/page.html", "", ""));
        BookmarkUtil.addBookMark(new CastieBookmark("Sport", B + "/sport.m3u8", "", ""));
        // Newest first puts Sport at 0 and the https channel list at 1. Pick 0 plays the stream,
        // and pick 1 opens the list whose channel is tapped below.
        for (int pick = 0; pick < 2; pick++) {
            DlnaTest.tap(mf, gui.getString(R.string.bookmarks));
            ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
            assertEquals(2, picker.getCount());
            picker.performItemClick(null, pick, pick);
        }
        assertEquals(B + "/sport.m3u8", CastieGUI.lastPathURI);
        await(() -> titles(mf).contains("Pluto One"));
        DlnaTest.tap(mf, "Pluto One");
        assertEquals(B + "/p1.m3u8", CastieGUI.lastPathURI);
    }

    @Test
    public void playlistsNestPlaySearchAndFail() throws Exception {
        CastieGUI gui = AppStart.launch();
        CastieGUI.loadBookmark(new CastieBookmark("PL", B + "/list.plx", "", ""));
        GridView list = grid(gui, "Clip One");
        tap(list, "Clip One");
        await(() -> CastieGUI.lastPathURI.equals(B + "/one.mp4"));
        gui.getFragmentManager().findFragmentById(R.id.container)
                .onContextItemSelected(menuItem(gui.getString(R.string.media_options_moreinfo), items(list).indexOf("Clip One")));
        // The info panel shows the entry's description lines run together, "First" followed by
        // "clip".
        assertEquals("Firstclip", ((TextView) gui.findViewById(R.id.infoDesc)).getText().toString());
        gui.onBackPressed();

        tap(list, "Feed");
        // The Wrapped link spans a line break in the feed, and tapping it must still play
        // /two.mp4.
        GridView feed = grid(gui, "Wrapped");
        assertTrue(items(feed).contains("Short"));
        tap(feed, "Wrapped");
        await(() -> CastieGUI.lastPathURI.equals(B + "/two.mp4"));
        gui.onBackPressed();
        // Back returns to the same GridView instance, not a rebuilt one.
        assertSame(list, grid(gui, "Clip One"));
        // "Castie Home" in a nested playlist shows the library's root and closes both playlists.
        tap(list, "Feed");
        tap(grid(gui, "Wrapped"), "Castie Home");
        ShadowLooper.idleMainLooper();
        assertEquals(0, gui.getFragmentManager().getBackStackEntryCount());
        assertSame(gui.mf(), gui.getFragmentManager().findFragmentById(R.id.container));
        assertTrue(gui.mf().isVisible() && titles(gui.mf()).containsAll(Arrays.asList("Web Browser", "DLNA Servers", "Local Files")));
        assertEquals(gui.getString(R.string.media), gui.getTitle().toString());

        // The missing list gets 404, after which the app asks a /h5/mirror/ path. The half-second
        // pause lets that second failure settle before the warning is checked.
        CastieGUI.loadBookmark(new CastieBookmark("PL", B + "/missing.plx", "", ""));
        // The warning stays once the mirror copy is missing too.
        await(() -> asked.stream().anyMatch(p -> p.startsWith("/h5/mirror/")));
        Thread.sleep(500);
        await(() -> gui.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.warning).isShown());

        // Closed playlists leave the search box to the main screen; both words reach the server, and the next-page row asks for page 2.
        gui.onBackPressed();
        ShadowLooper.idleMainLooper();
        TextView search = gui.findViewById(R.id.customsearch);
        search.setText("sunset boats");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both words reach the server joined by "+", and the next-page row asks for
        // start-index=50.
        tap(grid(gui, "Boat Video"), "Page 2 of 3");
        tap(grid(gui, "Boat Video 2"), "Boat Video 2");
        await(() -> CastieGUI.lastPathURI.equals(B + "/v/boat2.mp4"));
        assertTrue(asked.toString(), asked.contains("/feeds/api/videos?max-results=50&alt=json&q=sunset+boats")
                && asked.contains("/feeds/api/videos?max-results=50&start-index=50&alt=json&q=sunset+boats"));
        // A feed without its total is listed too.
        search.setText("lake");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        grid(gui, "Lake Video");
    }
}
