/*
 * Runs the app's DLNA browsing against a real minidlnad process that serves two generated WAV
 * files on loopback, started once per class on a free port. Discovery is pointed at it through the
 * connectsdk.stub.servers property; the tests then walk its tree in MediaFragment by tapping rows
 * by title and waiting for the next title to appear, play an item, play a folder, and open DLNA
 * bookmarks, one of them to a port with no server. After each test the services are stopped so the
 * next launch starts them again.
 */
package amo.castie.app;

import static amo.castie.app.AppStart.titles;
import static org.junit.Assert.*;

import android.view.*;
import android.widget.AdapterView;
import com.connectsdk.discovery.DiscoveryManager;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** DLNA against Debian's minidlna on loopback, serving two small WAV files. */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    static Process minidlna;
    static String base;

    @BeforeClass
    public static void startMinidlna() throws Exception {
        File dir = Files.createTempDirectory("dlna").toFile(), shows = new File(dir, "media/Shows");
        shows.mkdirs();
        // Each file holds 1600 zero bytes of 8 kHz 16-bit mono audio, i.e. 800 frames, 0.1 s.
        for (String n : new String[]{"a.wav", "b.wav"})
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), new AudioFormat(8000, 16, 1, true, false), 800),
                    AudioFileFormat.Type.WAVE, new File(shows, n));
        int port;
        // Binding port 0 and closing the socket gives a port number free at that moment for
        // minidlna to use.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        File conf = new File(dir, "minidlna.conf"), log = new File(dir, "minidlna.log");
        // network_interface=lo keeps the server on loopback, where the app's discovery is pointed.
        Files.write(conf.toPath(), ("media_dir=A," + dir + "/media\ndb_dir=" + dir + "\nlog_dir=" + dir + "\nport=" + port
                + "\nnetwork_interface=lo\nfriendly_name=Loopback DLNA\ninotify=no\nnotify_interval=86400\n").getBytes());
        minidlna = new ProcessBuilder("/usr/sbin/minidlnad", "-S", "-f", conf.getPath(), "-P", dir + "/pid").redirectErrorStream(true)
                .redirectOutput(new File(dir, "out")).start();
        // Waits up to 100 × 100 ms = 10 s for the log to report the scan finished, then goes on
        // either way.
        for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("finished")); i++) Thread.sleep(100);
        System.setProperty("connectsdk.stub.device", "Loopback TV");
    }

    @AfterClass
    public static void stopMinidlna() throws Exception {
        minidlna.destroy();
        // waitFor makes sure the process has ended before the next class starts.
        minidlna.waitFor();
    }

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 200 tries of 50 ms with the clock running 50 ms each time, so about 10 s.
        AppStart.await(c, 200, 50);
    }

    static void tap(MediaFragment mf, String title) {
        // Tapping works by title, since row order depends on the server's answer.
        int i = titles(mf).indexOf(title);
        mf.gridView.performItemClick(null, i, i);
    }

    static void open(MediaFragment mf, String title, String next) throws InterruptedException {
        tap(mf, title);
        await(() -> titles(mf).contains(next));
    }

    static MenuItem menuItem(String title, int pos) {
        return new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        }.setTitle(title);
    }

    @Test
    public void serversAreListedBrowsedAndPlayed() throws Exception {
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = gui.mf();
        // Row 1 of the library's root is the DLNA entry; its title is read instead of hard-coded.
        String dlna = titles(mf).get(1);
        // Before discovery has found a server the root says so and stays.
        tap(mf, dlna);
        ShadowLooper.idleMainLooper();
        assertEquals(gui.getString(R.string.stNODLNA), ShadowToast.getTextOfLatestToast());
        assertEquals(dlna, titles(mf).get(1));

        // Set only now, so the first tap above saw no server.
        System.setProperty("connectsdk.stub.servers", base + "/rootDesc.xml");
        // Waits up to 10 s for discovery to report a device before browsing.
        for (int i = 0; i < 100 && DiscoveryManager.getInstance().getAllCDs().isEmpty(); i++) Thread.sleep(100);
        open(mf, dlna, "Loopback DLNA");
        open(mf, "Loopback DLNA", "Browse Folders");
        open(mf, "Browse Folders", "Shows");
        open(mf, "Shows", "a");
        String a = mf.mediaObjects.get(titles(mf).indexOf("a")).getItemURL();
        // Items are played from the server's /MediaItems/ URLs, which keep the .wav extension.
        assertTrue(a, a.startsWith(base + "/MediaItems/") && a.endsWith(".wav"));
        tap(mf, "a");
        assertEquals(a, CastieGUI.lastPathURI);

        // The up row goes back to the folder above, where Shows is a row again and its items are
        // gone.
        open(mf, gui.getString(R.string.media_up), "Shows");
        assertFalse(titles(mf).contains("a"));
        // "play folder" on a container queues its items and plays the first.
        mf.onContextItemSelected(menuItem(gui.getString(R.string.media_options_folderplay), titles(mf).indexOf("Shows")));
        // Two WAV files are queued and the first is cast.
        await(() -> CastieGUI.playQueue.size() == 2 && CastieGUI.lastPathURI.equals(CastieGUI.playQueue.get(0).getItemURL()));
    }

    @Test
    public void dlnaBookmarkOpensItsContainer() throws Exception {
        MediaFragment mf = AppStart.launch().mf();
        // The rows reach the grid's list on the main thread, which reads it, not on the worker.
        AppStart.joined(() -> CastieGUI.loadBookmark(new CastieBookmark("Folders", "dlna://" + base + ":::/ctl/ContentDir:::64", "", "")));
        // joined has let the background part end, but its rows are still queued on the main
        // looper, so the list reads empty until the await idles it.
        assertEquals(Collections.emptyList(), titles(mf));
        await(() -> titles(mf).contains("Shows"));
        open(mf, "Shows", "b");
        // A server that does not answer leaves only the home row.
        CastieGUI.loadBookmark(new CastieBookmark("Gone", "dlna://http://127.0.0.1:9:::/ctl/ContentDir:::0", "", ""));
        // Left with only the home row, whose location is ".".
        await(() -> titles(mf).size() == 1 && mf.mediaObjects.get(0).getLocation().equals("."));
    }
}
