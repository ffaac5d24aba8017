package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 21 and 22: "download" on a library item, and the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final byte[] DATA = new byte[300000];
    HttpServer server;
    String base;
    final AtomicInteger hits = new AtomicInteger();
    volatile boolean ranges = true;
    CastieGUI gui;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(DATA);
        System.setProperty("connectsdk.stub.device", "Download TV");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            byte[] body = p.equals("/list.m3u") ? ("#EXTM3U\n#EXTINF:-1,Movie Clip\n" + base + "/movie_clip.mp4\n"
                    + "#EXTINF:-1,Gone\n" + base + "/gone_file.mp4\n#EXTINF:-1,Locked\n" + base + "/locked_file.mp4\n").getBytes() : DATA;
            int code = p.equals("/gone_file.mp4") ? 404 : p.equals("/locked_file.mp4") ? 403 : 200;
            if (!p.equals("/list.m3u")) hits.incrementAndGet();
            if (code == 200 && range != null && ranges) {
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(DATA, from, DATA.length);
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                code = 206;
            }
            x.sendResponseHeaders(code, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        gui = AppStart.launch();
    }

    @After
    public void stop() {
        AppStart.stopServices();
        server.stop(0);
        System.clearProperty("connectsdk.stub.device");
    }

    static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(c.getAsBoolean());
    }

    /** Opens the channel list, picks "download" on the item with this title and waits for the task. */
    void download(String title) throws InterruptedException {
        MediaFragment mf = gui.mf();
        if (mf.mediaObjects.size() != 5) CastieGUI.loadBookmark(new CastieBookmark("TV", base + "/list.m3u", "", ""));
        await(() -> mf.mediaObjects.size() == 5);
        int pos = 0;
        while (!mf.mediaObjects.get(pos).getTitle().equals(title)) pos++;
        final int p = pos;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = pool.getCompletedTaskCount();
        mf.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, p, p);
            }
        }.setTitle(gui.getString(R.string.media_options_download)));
        await(() -> pool.getCompletedTaskCount() > before);
    }

    String totals() {
        for (Notification n : shadowOf((NotificationManager) gui.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.contentView != null && n.contentView.getLayoutId() == R.layout.custom_pbarnote)
                return ((TextView) n.contentView.apply(gui, new FrameLayout(gui)).findViewById(R.id.totals)).getText().toString();
        return "";
    }

    @Test
    public void downloadSavesTheWholeFileWithItsNotification() throws Exception {
        download("Movie Clip");
        File f = new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/movie clip.mp4");
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        assertTrue(totals(), totals().startsWith("Done: 300.0 kB"));
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(gui).getInt("downloads", 0));
    }

    @Test
    public void resumeAppendsOnlyARangeAnswer() throws Exception {
        File f = new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/movie clip.mp4");
        for (boolean honoured : new boolean[]{false, true}) {
            ranges = honoured;
            f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(DATA, 0, 1000);
            }
            download("Movie Clip");
            assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void notFoundAndForbiddenEndInTheErrorToastWithoutRetry() throws Exception {
        download("Gone");
        assertEquals(1, hits.get());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: 404 - File Not Found"));
        download("Locked");
        assertEquals(2, hits.get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: 403"));
    }

    @Test
    public void downloadsScreenListsPlaysOpensFolderAndDeletes() throws Exception {
        String dl = Utils.getFilesDirString(gui) + "/Castie/Downloads";
        new File(dl + "/Show").mkdirs();
        Files.write(new File(dl, "Show/ep1.mp4").toPath(), new byte[1000]);
        Files.write(new File(dl, "Show/ep2.mkv").toPath(), new byte[3000]);
        Files.write(new File(dl, "clip.mp4").toPath(), new byte[2000]);
        new File(dl, "Show").setLastModified(System.currentTimeMillis() - 60000);
        gui.navigationView.getMenu().performIdentifierAction(R.id.ni_down, 0);
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(gui).getNextStartedActivity();
        file_activity fa = Robolectric.buildActivity(file_activity.class, i).setup().get();
        ListView lv = fa.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(((TextView) fa.findViewById(R.id.path)).getText().toString().endsWith("Total Downloads: 2"));

        lv.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CastieGUI.lastPathURI, CastieGUI.lastPathURI.contains("/Castie/Downloads/clip.mp4?pin="));

        lv.performItemClick(null, 1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith("ep2.mkv"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dl + "/Show", gui.getTitle().toString());

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !new File(dl, "Show").exists() && fa.getListView().getAdapter().getCount() == 1);
    }
}
