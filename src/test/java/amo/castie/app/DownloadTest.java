/*
 * Exercises the download action on channel-list rows and the downloads screen against a loopback
 * HttpServer whose handler picks the status code from the request path. Each test launches the app
 * through AppStart, opens a generated .m3u list as a bookmark, and triggers "download" through the
 * media fragment's context-menu handler. It then waits for the AsyncTask pool to finish one more
 * task before checking the saved bytes, notifications, toasts and request counts. The shared
 * fields link the handler to the tests: ranges switches on partial answers, and hits counts
 * requests for media files.
 */
package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;

import android.app.*;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Jobs 21 and 22: "download" on a channel list item served here (200, 206, 404, 403), and the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Payload served for every media path, refilled from a fixed seed before each test so every
     * run serves the same bytes. At 300000 bytes it gives the notification's "300.0 kB" total.
     */
    static final byte[] DATA = new byte[300000];
    HttpServer server;
    String base;
    /**
     * Counts requests for anything other than the .m3u list, so tests can prove a failed download
     * was not retried.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * When true, media requests get a 206 answer starting at the Range header's offset. It is
     * volatile because the server's threads read it.
     */
    volatile boolean ranges;
    CastieGUI gui;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(DATA);
        System.setProperty("connectsdk.stub.device", "Download TV");
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            byte[] b = DATA;
            // A path containing "gone" gets 404, one containing "locked" gets 403, and any other
            // path gets 200.
            int code = p.contains("gone") ? 404 : p.contains("locked") ? 403 : 200;
            // The list names five entries, and each points back at this server: a normal file, the
            // two error paths, a query URL with no extension, and a chunked file.
            if (p.endsWith(".m3u")) b = ("#EXTINF:-1,Movie Clip\n" + base + "/movie_clip.mp4\n#EXTINF:-1,Gone\n" + base
                    + "/gone_file.mp4\n#EXTINF:-1,Locked\n" + base + "/locked_file.mp4\n#EXTINF:-1,Stream\n" + base
                    + "/stream?id=7\n#EXTINF:-1,Chunked\n" + base + "/chunked_file.mp4\n").getBytes();
            else if (hits.incrementAndGet() > 0 && ranges) {
                // Removing every non-digit from a header such as "bytes=1000-" leaves "1000". The
                // answer is then bytes 1000..299999 with the Content-Range "bytes
                // 1000-299999/300000".
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                b = Arrays.copyOfRange(DATA, from, DATA.length);
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                code = 206;
            }
            // With HttpServer, a length of 0 selects chunked transfer encoding, so the client gets
            // no Content-Length for "chunked" paths.
            x.sendResponseHeaders(code, p.contains("chunked") ? 0 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        gui = AppStart.launch();
    }

    @After
    public void stop() {
        // Services and the server stop after each test, so the next test gets a fresh port and an
        // empty hit count.
        AppStart.stopServices();
        server.stop(0);
        System.clearProperty("connectsdk.stub.device");
    }

    /**
     * Delegates to AppStart.await with a budget of 400 and 0 as its third argument.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        AppStart.await(c, 400, 0);
    }

    /** Opens the channel list at url as a bookmark, unless shown, and picks "download" on the row with this title. */
    static void download(CastieGUI gui, String url, int rows, String title) throws InterruptedException {
        MediaFragment mf = gui.mf();
        // The bookmark is reloaded only if the grid does not already hold the expected row count,
        // so repeated downloads in one test reuse the list already shown.
        if (mf.mediaObjects.size() != rows) CastieGUI.loadBookmark(new CastieBookmark("TV", url, "", ""));
        await(() -> mf.mediaObjects.size() == rows);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool's completed-task count is recorded before the menu action, so the wait below
        // ends only when a task started after this point has finished.
        long before = pool.getCompletedTaskCount();
        int pos = 0;
        while (!mf.mediaObjects.get(pos).getTitle().equals(title)) pos++;
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
        // The anonymous subclass hands the row position to onContextItemSelected through
        // getMenuInfo, and the item's title selects the download option.
        mf.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }.setTitle(gui.getString(R.string.media_options_download)));
        if (!url.contains("torrent")) await(() -> pool.getCompletedTaskCount() > before); // the download task's end
    }

    void download(String title) throws InterruptedException {
        download(gui, base + "/list.m3u", 7, title);
    }

    static String totals(Notification n) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout and reads the
        // totals TextView. A missing notification yields "", so the startsWith check fails rather
        // than throwing.
        return n == null ? "" : ((TextView) n.contentView.apply(CastieGUI.gui, new FrameLayout(CastieGUI.gui)).findViewById(R.id.totals)).getText().toString();
    }

    File saved(String name) {
        // Downloads land in Castie/Downloads under the app's files directory.
        return new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/" + name);
    }

    @Test
    public void downloadSavesTheWholeFileWithItsNotificationAndResumesOnlyFromARangeAnswer() throws Exception {
        File f = saved("movie clip.mp4");
        download("Movie Clip");
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        Notification n = null;
        // Keeps the last notification built from the progress-bar layout and ignores the others.
        for (Notification x : shadowOf(gui.getSystemService(NotificationManager.class)).getAllNotifications())
            if (x.contentView != null && x.contentView.getLayoutId() == R.layout.custom_pbarnote) n = x;
        assertTrue(totals(n).startsWith("Done: 300.0 kB"));
        // The "downloads" preference counts completed downloads; one download gives 1.
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(gui).getInt("downloads", 0));
        // A 1000-byte partial file is left in place twice. Without range support the server sends
        // all 300000 bytes with 200 and the file must end up exact. With range support it sends
        // bytes 1000 onward with 206, and appending them also gives exactly DATA.
        for (boolean honoured : new boolean[]{false, true}) {
            ranges = honoured;
            Files.write(f.toPath(), Arrays.copyOf(DATA, 1000));
            download("Movie Clip");
            assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void aChunkedAnswerAndANameWithoutExtensionAreSavedWhole() throws Exception {
        download("Chunked");
        // The underscore in the URL's file name becomes a space in the saved name.
        assertArrayEquals(DATA, Files.readAllBytes(saved("chunked file.mp4").toPath()));
        download("Stream");
        // A URL such as "/stream?id=7" has no extension, so the saved name is only known to
        // contain "stream id=7"; exactly one such file must exist.
        File[] named = saved("").listFiles((d, n) -> n.contains("stream id=7"));
        assertEquals(1, named.length);
        assertArrayEquals(DATA, Files.readAllBytes(named[0].toPath()));
    }

    @Test
    public void notFoundAndForbiddenEndInTheErrorToastWithoutRetry() throws Exception {
        download("Gone");
        // One hit after the 404 shows the download was attempted once and not retried; the 403
        // then raises the count to exactly 2.
        assertEquals(1, hits.get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: 404 - File Not Found"));
        download("Locked");
        assertEquals(2, hits.get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: 403"));
    }

    @Test
    public void downloadsScreenListsPlaysOpensFolderAndDeletes() throws Exception {
        // Prepares a "Show" folder holding two files before one real download, so the screen has a
        // folder row and a file row.
        saved("Show").mkdirs();
        Files.write(saved("Show/ep1.mp4").toPath(), new byte[1000]);
        Files.write(saved("Show/ep2.mkv").toPath(), new byte[3000]);
        download("Movie Clip");
        // Dating the folder a minute back puts the fresh download in row 0, which the clicks below
        // rely on.
        saved("Show").setLastModified(System.currentTimeMillis() - 60000);
        file_activity fa = AppStart.open(gui, R.id.ni_down, file_activity.class);
        ListView lv = fa.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        // Casting needs the local LAN server, so the test waits for it before choosing to play.
        await(amo.castie.http.LocalProxyService::getRunning);
        // "Open with" hands the viewer a content URI of the file.
        lv.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("content", shadowOf(fa).getNextStartedActivity().getData().getScheme());
        lv.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The device plays what the LAN server gives for the cast URL: the downloaded file.
        await(() -> gui.isPlaying);
        try (InputStream in = new java.net.URL(CastieGUI.lastPathURI).openStream()) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        // Row 1 is the folder, and its dialog names the last file in it. The neutral button opens
        // the folder, whose path becomes the window title.
        lv.performItemClick(null, 1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith("ep2.mkv"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(saved("Show").getPath(), gui.getTitle().toString());
        // A long press followed by the positive button deletes the whole folder. The wait ends
        // only when the folder is gone and the list has shrunk to one row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !saved("Show").exists() && fa.getListView().getAdapter().getCount() == 1);
    }
}
