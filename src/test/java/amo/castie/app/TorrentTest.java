package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.torrents.CastieTorrentFS;
import amo.castie.torrents.TorrentOptions;
import amo.castie.torrents.TorrentStream;
import amo.utils.Utils;

import android.app.Notification;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Job 23: torrents from a .torrent URL on loopback, seeded by a second session here. */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    static final int PIECE = 16384, SIZE = 16 * PIECE;
    final byte[] content = new byte[SIZE];
    HttpServer server;
    String base;
    SessionManager seeder;
    TorrentHandle seed;
    File seedFile;
    CastieGUI gui;

    /** Seeds a fresh movie; with holes, pieces 8 to 14 of the seeder's copy are spoilt, so it lacks them. */
    void seed(boolean holes) throws Exception {
        System.setProperty("castie.torrent.listen", "127.0.0.1:0");
        System.setProperty("connectsdk.stub.device", "Torrent TV");
        TorrentStream.init(new TorrentOptions.Builder().build()); // loads the native library for the seeder
        new Random().nextBytes(content);
        File dir = Files.createTempDirectory("seed").toFile();
        seedFile = new File(dir, "movie.mp4");
        Files.write(seedFile.toPath(), content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String announce = base + "/announce";
        byte[] t = new TorrentBuilder().path(seedFile).pieceSize(PIECE).generate().entry().bencode();
        ByteArrayOutputStream torrent = new ByteArrayOutputStream();
        torrent.write(("d8:announce" + announce.length() + ":" + announce).getBytes());
        torrent.write(t, 1, t.length - 1);
        seeder = new SessionManager();
        seeder.start(new SessionParams(new SettingsPack().listenInterfaces("127.0.0.1:0").enableDht(false).broadcastLSD(false)
                .setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                .setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)));
        if (holes) spoil(true);
        TorrentInfo ti = TorrentInfo.bdecode(torrent.toByteArray());
        seeder.download(ti, dir);
        await(() -> seeder.find(ti.infoHash()) != null && new SessionHandle(seeder.swig()).getListenPort() > 0);
        seed = seeder.find(ti.infoHash());
        seed.resume();
        await(() -> seed.status().state() == (holes ? TorrentStatus.State.DOWNLOADING : TorrentStatus.State.SEEDING));
        CastieTorrentFS.torrents.clear();
        server.createContext("/", x -> {
            int port = new SessionHandle(seeder.swig()).getListenPort();
            byte[] b = x.getRequestURI().getPath().equals("/announce")
                    ? ("d8:intervali30e5:peers6:" + new String(new char[]{127, 0, 0, 1, (char) (port >> 8), (char) (port & 255)}) + "e").getBytes("ISO-8859-1")
                    : x.getRequestURI().getPath().endsWith(".m3u") ? ("#EXTINF:-1,Film\n" + base + "/movie.torrent\n").getBytes() : torrent.toByteArray();
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        gui = AppStart.launch();
    }

    /** Spoils pieces 8 to 14 of the seeder's copy before it starts, or hands them to the running seeder. */
    void spoil(boolean on) throws Exception {
        if (on) {
            try (RandomAccessFile f = new RandomAccessFile(seedFile, "rw")) {
                f.seek(8 * PIECE);
                f.write(new byte[7 * PIECE]);
            }
        } else {
            for (int p = 8; p < 15; p++) seed.addPiece(p, Arrays.copyOfRange(content, p * PIECE, (p + 1) * PIECE));
        }
    }

    @After
    public void stop() {
        AppStart.stopServices();
        if (server != null) server.stop(0);
        if (seeder != null) seeder.stop();
        System.clearProperty("connectsdk.stub.device");
    }

    static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(c.getAsBoolean());
    }

    String totals() {
        Notification n = shadowOf(CastieTorrentFS.mManager).getNotification(CastieTorrentFS.torrents.isEmpty() ? CastieTorrentFS.NOTIFY_ID : CastieTorrentFS.torrents.get(0).getNotifyID());
        if (n == null) return "";
        return ((TextView) n.contentView.apply(gui, new FrameLayout(gui)).findViewById(R.id.totals)).getText().toString();
    }

    File saved() {
        return new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/movie.mp4");
    }

    @Test
    public void downloadOfATorrentItemSavesItWholeWithItsNotificationDone() throws Exception {
        seed(false);
        MediaFragment mf = gui.mf();
        CastieGUI.loadBookmark(new CastieBookmark("TV", base + "/list.m3u", "", ""));
        await(() -> mf.mediaObjects.size() == 3);
        mf.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
            }
        }.setTitle(gui.getString(R.string.media_options_download)));
        AppStart.startServices();
        await(() -> totals().startsWith("Done: 262.1 kB"));
        assertArrayEquals(content, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void streamPlaysThroughLocalProxyAsItsPiecesArrive() throws Exception {
        seed(true);
        CastieGUI.loadBookmark(new CastieBookmark("Film", base + "/movie.torrent", "", ""));
        AppStart.startServices();
        Intent[] view = new Intent[1];
        await(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        gui.onNewIntent(view[0]);
        String url = CastieGUI.lastPathURI;
        assertTrue(url, url.contains("/Castie/Downloads/movie.mp4?pin="));
        CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Range", "bytes=1000-");
                try (InputStream in = c.getInputStream()) {
                    return in.readAllBytes();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(1000);
        assertFalse(got.isDone());
        spoil(false);
        assertArrayEquals(Arrays.copyOfRange(content, 1000, SIZE), got.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void cancelStopsTheTorrentDeletesItAndRemovesItsNotification() throws Exception {
        seed(true);
        CastieGUI.loadBookmark(new CastieBookmark("Film", base + "/movie.torrent", "", ""));
        AppStart.startServices();
        await(() -> !CastieTorrentFS.torrents.isEmpty() && CastieTorrentFS.torrents.get(0).getTh() != null && saved().exists());
        int id = CastieTorrentFS.torrents.get(0).getNotifyID();
        Notification n = shadowOf(CastieTorrentFS.mManager).getNotification(id);
        n.contentView.apply(gui, new FrameLayout(gui)).findViewById(R.id.cpbCancelBtn).performClick();
        await(() -> CastieTorrentFS.torrents.isEmpty());
        assertNull(shadowOf(CastieTorrentFS.mManager).getNotification(id));
        assertEquals("Torrent was stopped and deleted.", ShadowToast.getTextOfLatestToast());
        await(() -> !saved().exists());
    }
}
