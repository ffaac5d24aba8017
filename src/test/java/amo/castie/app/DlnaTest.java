package amo.castie.app;

import static org.junit.Assert.*;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.connectsdk.discovery.DiscoveryManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** DLNA browsing against Debian's minidlna on loopback, over a folder of two small WAV files. */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    static Process minidlna;
    static File dir;
    static String base;

    @BeforeClass
    public static void startMinidlna() throws Exception {
        dir = Files.createTempDirectory("dlna").toFile();
        File shows = new File(dir, "media/Shows");
        shows.mkdirs();
        for (String n : new String[]{"a.wav", "b.wav"})
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), new AudioFormat(8000, 16, 1, true, false), 800),
                    AudioFileFormat.Type.WAVE, new File(shows, n));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        File conf = new File(dir, "minidlna.conf");
        Files.write(conf.toPath(), ("media_dir=A," + dir + "/media\ndb_dir=" + dir + "\nlog_dir=" + dir + "\nport=" + port
                + "\nnetwork_interface=lo\nfriendly_name=Loopback DLNA\ninotify=no\nnotify_interval=86400\n").getBytes());
        minidlna = new ProcessBuilder("minidlnad", "-S", "-f", conf.getPath(), "-P", dir + "/pid")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        File log = new File(dir, "minidlna.log");
        for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("finished")); i++) Thread.sleep(100);
        System.setProperty("connectsdk.stub.device", "Loopback TV");
    }

    @AfterClass
    public static void stopMinidlna() throws Exception {
        minidlna.destroy();
        minidlna.waitFor();
    }

    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(c.getAsBoolean());
    }

    static List<String> titles(MediaFragment mf) {
        List<String> t = new ArrayList<String>();
        for (MediaObject m : new ArrayList<MediaObject>(mf.mediaObjects)) t.add(m.getTitle());
        return t;
    }

    static void tap(MediaFragment mf, String title) {
        int i = titles(mf).indexOf(title);
        mf.gridView.performItemClick(null, i, i);
    }

    static MediaFragment open(String title, String next) throws InterruptedException {
        MediaFragment mf = (MediaFragment) CastieGUI.gui.getFragmentManager().findFragmentByTag("4");
        tap(mf, title);
        await(() -> titles(mf).contains(next));
        return mf;
    }

    @Test
    public void serversAreListedBrowsedAndPlayed() throws Exception {
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        String dlna = titles(mf).get(1);
        // Before discovery has found a server the root says so and stays.
        tap(mf, dlna);
        ShadowLooper.idleMainLooper();
        assertEquals(gui.getString(R.string.stNODLNA), ShadowToast.getTextOfLatestToast());
        assertEquals(dlna, titles(mf).get(1));

        System.setProperty("connectsdk.stub.servers", base + "/rootDesc.xml");
        for (int i = 0; i < 100 && DiscoveryManager.getInstance().getAllCDs().isEmpty(); i++) Thread.sleep(100);
        open(dlna, "Loopback DLNA");
        open("Loopback DLNA", "Browse Folders");
        open("Browse Folders", "Shows");
        open("Shows", "a");
        MediaObject a = mf.mediaObjects.get(titles(mf).indexOf("a"));
        assertTrue(a.getItemURL(), a.getItemURL().startsWith(base + "/MediaItems/") && a.getItemURL().endsWith(".wav"));
        tap(mf, "a");
        assertEquals(a.getItemURL(), CastieGUI.lastPathURI);

        // ".." re-browses the parent container.
        open(gui.getString(R.string.media_up), "Shows");
        assertFalse(titles(mf).contains("a"));

        // "play folder" on a container queues its items and plays the first.
        final int pos = titles(mf).indexOf("Shows");
        MenuItem play = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        }.setTitle(gui.getString(R.string.media_options_folderplay));
        mf.onContextItemSelected(play);
        await(() -> CastieGUI.playQueue.size() == 2 && CastieGUI.lastPathURI.equals(CastieGUI.playQueue.get(0).getItemURL()));
    }

    @Test
    public void dlnaBookmarkOpensItsContainer() throws Exception {
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        CastieGUI.loadBookmark(new CastieBookmark("Folders", "dlna://" + base + ":::/ctl/ContentDir:::64", "", ""));
        await(() -> titles(mf).contains("Shows"));
        open("Shows", "b");

        // A server that does not answer leaves only the home row.
        CastieGUI.loadBookmark(new CastieBookmark("Gone", "dlna://http://127.0.0.1:9:::/ctl/ContentDir:::0", "", ""));
        await(() -> titles(mf).size() == 1);
        assertEquals(".", mf.mediaObjects.get(0).getLocation());
    }
}
