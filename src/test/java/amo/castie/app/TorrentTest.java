/*
 * Robolectric tests of torrent download, streaming and cancel, run against a second jlibtorrent
 * session on loopback. seed() writes a random 16-piece movie, builds a .torrent that announces to
 * a local HttpServer and starts a session seeding it, whole or with its last eight pieces spoilt.
 * It then serves tracker replies, a playlist and the torrent, and launches the app. After each
 * test, stop() shuts down the app's services, the server and the seeder.
 */
package amo.castie.app;

import static amo.castie.app.DownloadTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.torrents.*;
import amo.utils.Utils;

import android.content.Intent;

import com.frostwire.jlibtorrent.*;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** Job 23: a .torrent served here, seeded on loopback by a second session found through a tracker served here. */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    /**
     * SIZE is 16 × 16384 = 262144 bytes, which the notification shows as 262.1 kB.
     */
    static final int PIECE = 16384, SIZE = 16 * PIECE;
    final byte[] content = new byte[SIZE];
    HttpServer server;
    String base;
    SessionManager seeder;
    TorrentHandle seed;
    CastieGUI gui;

    /** Seeds a new movie; with holes the seeder's copy of pieces 8 to 15 (the last) is spoilt, so it lacks them. */
    void seed(boolean holes) throws Exception {
        System.setProperty("castie.torrent.listen", "127.0.0.1:0");
        System.setProperty("connectsdk.stub.device", "Torrent TV");
        TorrentStream.init(new TorrentOptions.Builder().build()); // loads the native library
        new Random().nextBytes(content);
        File dir = Files.createTempDirectory("seed").toFile(), movie = new File(dir, "movie.mp4");
        // The true content is written first so that the .torrent's piece hashes are taken from it.
        Files.write(movie.toPath(), content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] t = new TorrentBuilder().path(movie).pieceSize(PIECE).generate().entry().bencode();
        ByteArrayOutputStream torrent = new ByteArrayOutputStream();
        torrent.write(("d8:announce" + (base.length() + 9) + ":" + base + "/announce").getBytes());
        torrent.write(t, 1, t.length - 1);
        byte[] copy = content.clone();
        // With holes, bytes 131072 to 262144 (pieces 8 to 15) are zeroed, so the seeder's check
        // finds those pieces missing and stays DOWNLOADING.
        if (holes) Arrays.fill(copy, 8 * PIECE, SIZE, (byte) 0);
        Files.write(movie.toPath(), copy);
        seeder = new SessionManager();
        // With DHT, local discovery, UPnP and NAT-PMP off, the tracker served here is how the app
        // learns the seeder's address.
        seeder.start(new SessionParams(new SettingsPack().listenInterfaces("127.0.0.1:0").enableDht(false).broadcastLSD(false)
                .setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                .setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)));
        TorrentInfo ti = TorrentInfo.bdecode(torrent.toByteArray());
        seeder.download(ti, dir);
        await(() -> (seed = seeder.find(ti.infoHash())) != null);
        seed.resume();
        await(() -> seed.status().state() == (holes ? TorrentStatus.State.DOWNLOADING : TorrentStatus.State.SEEDING));
        server.createContext("/", x -> {
            // The port is read on each request because the seeder listened on port 0 and was given
            // its port by the system.
            int port = new SessionHandle(seeder.swig()).getListenPort();
            String p = x.getRequestURI().getPath();
            // A compact peer entry is 4 address bytes and then the port, high byte first, so port
            // 40000 (0x9C40) goes out as 156, 64. ISO-8859-1 keeps each char from 0 to 255 as one
            // byte.
            byte[] b = p.equals("/announce") ? ("d8:intervali30e5:peers6:" + new String(new char[]{127, 0, 0, 1, (char) (port >> 8), (char) (port & 255)}) + "e").getBytes("ISO-8859-1")
                    : p.endsWith(".m3u") ? ("#EXTINF:-1,Film\n" + base + "/movie.torrent\n").getBytes() : torrent.toByteArray();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // Clearing the static list makes torrents.get(0) and notifyId() refer to this test's
        // torrent.
        CastieTorrentFS.torrents.clear();
        await(() -> !amo.castie.http.LocalProxyService.getRunning()); // an earlier test's LAN server has let its port go
        gui = AppStart.launch();
    }

    @After
    public void stop() {
        AppStart.stopServices();
        server.stop(0);
        seeder.stop();
        System.clearProperty("connectsdk.stub.device");
    }

    File saved() {
        return new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/movie.mp4");
    }

    int notifyId() {
        // Before the app has added a torrent, the shared NOTIFY_ID is used.
        return CastieTorrentFS.torrents.isEmpty() ? CastieTorrentFS.NOTIFY_ID : CastieTorrentFS.torrents.get(0).getNotifyID();
    }

    @Test
    public void downloadOfATorrentItemSavesItWholeWithItsNotificationDone() throws Exception {
        seed(false);
        DownloadTest.download(gui, base + "/torrents.m3u", 3, "Film");
        AppStart.startServices();
        // Done: 262.1 kB means all 262144 bytes arrived, and the saved file must then match the
        // seeded content byte for byte.
        await(() -> DownloadTest.totals(shadowOf(CastieTorrentFS.mManager).getNotification(notifyId())).startsWith("Done: 262.1 kB"));
        assertArrayEquals(content, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void streamPlaysThroughLocalProxyAsItsPiecesArrive() throws Exception {
        seed(true);
        CastieGUI.loadBookmark(new CastieBookmark("Film", base + "/movie.torrent", "", ""));
        AppStart.startServices();
        // While the file's end is still missing, the notification measures the stream against its whole size.
        String[] totals = new String[1];
        await(() -> CastieTorrentFS.mManager != null
                && (totals[0] = DownloadTest.totals(shadowOf(CastieTorrentFS.mManager).getNotification(notifyId()))).contains(" kB"));
        assertTrue(totals[0], totals[0].endsWith("/ 262.1 kB"));
        // Piece 15 holds the file's end; it is supplied first while pieces 8 to 14 stay missing.
        seed.addPiece(15, Arrays.copyOfRange(content, 15 * PIECE, SIZE));
        Intent[] view = new Intent[1];
        // Keeps the first started activity once it is found, since getNextStartedActivity removes
        // it; that intent then goes to onNewIntent.
        await(() -> view[0] != null || (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        gui.onNewIntent(view[0]);
        String url = CastieGUI.lastPathURI;
        CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
            try {
                URLConnection c = new URL(url).openConnection();
                c.setRequestProperty("Range", "bytes=1000-");
                return c.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A second later the read of bytes 1000 onward must still be waiting, because the proxy
        // cannot yet serve pieces 8 to 14.
        Thread.sleep(1000);
        assertFalse(got.isDone());
        for (int p = 8; p < 15; p++) seed.addPiece(p, Arrays.copyOfRange(content, p * PIECE, (p + 1) * PIECE));
        // Once those pieces are added, the read must finish within 20 seconds with exactly bytes
        // 1000 to 262144.
        assertArrayEquals(Arrays.copyOfRange(content, 1000, SIZE), got.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void cancelStopsTheTorrentDeletesItAndRemovesItsNotification() throws Exception {
        seed(true);
        CastieGUI.loadBookmark(new CastieBookmark("Film", base + "/movie.torrent", "", ""));
        AppStart.startServices();
        await(() -> !CastieTorrentFS.torrents.isEmpty() && CastieTorrentFS.torrents.get(0).getTh() != null && saved().exists());
        int id = notifyId();
        // The notification's RemoteViews are inflated into a spare FrameLayout so that its cancel
        // button can be clicked.
        shadowOf(CastieTorrentFS.mManager).getNotification(id).contentView.apply(gui, new android.widget.FrameLayout(gui))
                .findViewById(R.id.cpbCancelBtn).performClick();
        // Cancel must drop the torrent from the list and delete the saved file; its notification
        // must then be gone.
        await(() -> CastieTorrentFS.torrents.isEmpty() && !saved().exists());
        assertNull(shadowOf(CastieTorrentFS.mManager).getNotification(id));
        assertEquals("Torrent was stopped and deleted.", ShadowToast.getTextOfLatestToast());
    }
}
