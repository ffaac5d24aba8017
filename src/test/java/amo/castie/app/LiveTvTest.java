package amo.castie.app;

import static amo.castie.app.DlnaTest.await;
import static amo.castie.app.DlnaTest.titles;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import amo.utils.BookmarkUtil;
import amo.utils.PlaylistItem;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Live TV channel lists and online playlists, served on loopback. The names the code fixes (Pluto's channel
 * list, the playlist mirror, the search feed) resolve to 127.0.0.1 through a hosts file.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveTvTest {
    static final String B = "http://127.0.0.1";
    static final Map<String, String> pages = new HashMap<String, String>();
    static HttpServer http, https;

    @BeforeClass
    public static void startServers() throws Exception {
        File dir = Files.createTempDirectory("livetv").toFile();
        File hosts = new File(dir, "hosts");
        Files.write(hosts.toPath(), "127.0.0.1 localhost media.example gdata.youtube.com api.pluto.tv\n".getBytes());
        System.setProperty("jdk.net.hosts.file", hosts.getPath());
        System.setProperty("connectsdk.stub.device", "Loopback TV");
        pages.put("/tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-logo=\"\" group-title=\"News\",Loopback News\n" + B + "/news.m3u8\n#EXTINF:-1,Sport\n" + B + "/sport.m3u8\n");
        pages.put("/v2/channels.json", "[{\"name\":\"Pluto One\",\"summary\":\"s\",\"logo\":{\"path\":\"\"},\"stitched\":{\"urls\":[{\"url\":\"" + B + "/p1.m3u8\"}]}}]");
        pages.put("/list.plx", "version=7\ntitle=Loopback\ntype=video\nname=Clip One\nURL=" + B + "/one.mp4\ndescription=First\nclip/description\n"
                + "type=playlist\nname=Feed\nURL=" + B + "/feed.xml\n");
        // A short link and a link wrapped over two lines.
        pages.put("/feed.xml", "<?xml version=\"1.0\"?><rss><channel><item><title>Short</title><link>http://tv</link></item>\n"
                + "<item><title>Wrapped</title><link>" + B + "/\ntwo.mp4</link><description>d</description></item></channel></rss>");
        pages.put("/feeds/api/videos", "{\"feed\":{\"openSearch$totalResults\":{\"$t\":1},\"entry\":[{\"media$group\":{"
                + "\"media$content\":[{\"url\":\"" + B + "/v/cat.mp4?f=1\",\"duration\":65,\"type\":\"video/mp4\"}],"
                + "\"media$thumbnail\":[{\"url\":\"\"}],\"media$title\":{\"$t\":\"Cat Video\"},\"media$description\":{\"$t\":\"c\"}}}]}}");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Pluto's channel list is fetched over https: a certificate made here for its name, trusted by this JVM.
        String ks = dir + "/ks.p12";
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keystore", ks, "-storepass", "secret",
                "-dname", "CN=api.pluto.tv", "-ext", "SAN=dns:api.pluto.tv", "-alias", "p").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = tls;
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ex -> {
                String body = pages.getOrDefault(ex.getRequestURI().getPath(), ex.getRequestURI().getPath().matches(".*\\.(m3u8|mp4)") ? "#EXTM3U" : null);
                byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
                ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(b);
                }
            });
            s.start();
        }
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
        await(() -> {
            Fragment f = gui.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof PlaylistResultFragment && f.getView() != null && items((GridView) f.getView().findViewById(R.id.list)).contains(shows);
        });
        return (GridView) gui.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
    }

    static List<String> items(GridView g) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; g.getAdapter() != null && i < g.getCount(); i++) t.add(((PlaylistItem) g.getAdapter().getItem(i)).getTitle());
        return t;
    }

    static void tap(GridView g, String title) {
        int i = items(g).indexOf(title);
        g.performItemClick(null, i, i);
    }

    @Test
    public void channelListsPlayAndBookmarkPicker() throws Exception {
        assertTrue(InetAddress.getByName("api.pluto.tv").isLoopbackAddress());
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = gui.mf();
        CastieGUI.loadBookmark(new CastieBookmark("TV", B + "/gone.m3u", "", ""));
        await(() -> gui.getString(R.string.stUKE).equals(ShadowToast.getTextOfLatestToast()));

        CastieGUI.loadBookmark(new CastieBookmark("TV", B + "/tv.m3u", "", ""));
        await(() -> titles(mf).contains("Sport"));
        assertEquals(gui.getString(R.string.bookmarks), titles(mf).get(1));
        DlnaTest.tap(mf, "Loopback News");
        assertEquals(B + "/news.m3u8", CastieGUI.lastPathURI);

        // The picker offers the channel-list bookmarks; a stream plays, Pluto's list is browsed.
        BookmarkUtil.addBookMark(new CastieBookmark("Pluto", "https://api.pluto.tv/v2/channels.json", "", ""));
        BookmarkUtil.addBookMark(new CastieBookmark("Web", B + "/page.html", "", ""));
        BookmarkUtil.addBookMark(new CastieBookmark("Sport", B + "/sport.m3u8", "", ""));
        DlnaTest.tap(mf, gui.getString(R.string.bookmarks));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(B + "/sport.m3u8", CastieGUI.lastPathURI);
        DlnaTest.tap(mf, gui.getString(R.string.bookmarks));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Thread.sleep(3000); ShadowLooper.idleMainLooper(); System.err.println("DBG " + titles(mf) + " " + ShadowToast.getTextOfLatestToast());
        try { amo.castie.http.HttpConnection c = amo.castie.http.HttpConnection.newInstance(java.net.URI.create("https://api.pluto.tv/v2/channels.json"), 3000, 3000); c.execute(); System.err.println("DBG2 " + c.getResponseCode() + c.getResponseString()); } catch (Exception e) { e.printStackTrace(); }
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("AsyncTask")) { System.err.println("DBG3 " + t.getName()); for (StackTraceElement el : t.getStackTrace()) System.err.println("   " + el); }
        await(() -> titles(mf).contains("Pluto One"));
        DlnaTest.tap(mf, "Pluto One");
        assertEquals(B + "/p1.m3u8", CastieGUI.lastPathURI);
    }

    @Test
    public void playlistsNestPlayAndGoBack() throws Exception {
        CastieGUI gui = AppStart.launch();
        CastieGUI.loadBookmark(new CastieBookmark("PL", B + "/list.plx", "", ""));
        GridView list = grid(gui, "Clip One");
        tap(list, "Clip One");
        await(() -> CastieGUI.lastPathURI.equals(B + "/one.mp4"));
        final int clip = items(list).indexOf("Clip One");
        MenuItem info = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, clip, clip);
            }
        }.setTitle(gui.getString(R.string.media_options_moreinfo));
        gui.getFragmentManager().findFragmentById(R.id.container).onContextItemSelected(info);
        assertEquals(View.VISIBLE, gui.infoPanel.getVisibility());
        assertEquals("Firstclip", ((TextView) gui.findViewById(R.id.infoDesc)).getText().toString());
        gui.onBackPressed();

        tap(list, "Feed");
        GridView feed = grid(gui, "Wrapped");
        assertTrue(items(feed).contains("Short"));
        tap(feed, "Wrapped");
        await(() -> CastieGUI.lastPathURI.equals(B + "/two.mp4"));
        gui.onBackPressed();
        assertSame(list, grid(gui, "Clip One"));
    }

    @Test
    public void searchShowsResultsAndBrokenPlaylistShowsError() throws Exception {
        CastieGUI gui = AppStart.launch();
        CastieGUI.loadBookmark(new CastieBookmark("PL", B + "/missing.plx", "", ""));
        await(() -> {
            Fragment f = gui.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof PlaylistResultFragment && f.getView().findViewById(R.id.warning).getVisibility() == View.VISIBLE;
        });
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, gui.findViewById(R.id.warning).getVisibility());

        TextView search = (TextView) gui.findViewById(R.id.customsearch);
        search.setText("cats");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(grid(gui, "Cat Video"), "Cat Video");
        await(() -> CastieGUI.lastPathURI.equals(B + "/v/cat.mp4?f=1"));
    }
}
