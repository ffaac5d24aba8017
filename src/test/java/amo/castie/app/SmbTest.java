/*
 * Runs the app's SMB browsing, proxy streaming, server editor and share wizard against a real smbd
 * process started once per class on loopback. startSmbd picks a free port and writes a share
 * holding a random 200000-byte film, a subtitle and a picture. It writes a minimal smb.conf that
 * keeps smbd's state inside a temp folder, adds the current user with the password secret and
 * waits until both ports accept connections. Each test stores a server list in the form
 * SambaConfig keeps, opens the media grid's Samba Shares entry and taps through folders, waiting
 * for listings that load in the background. stopSmbd ends the process and both proxy services.
 */
package amo.castie.app;

import static amo.castie.app.AppStart.titles;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;
import amo.smb.SambaServers;
import amo.utils.Utils;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** SMB against Debian's smbd on loopback (SMB1 for jcifs 1.3.17): a free port for the servers, 445 for the scan. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    /**
     * smbd checks logins against its own password database, so the current OS user is added there
     * and used as the SMB user.
     */
    static final String USER = System.getProperty("user.name");
    /**
     * Address in host:port form, as the app stores a server.
     */
    static String host;
    /**
     * Filled from seed 7 below, so the content is the same on every run and can be compared byte
     * for byte.
     */
    static final byte[] film = new byte[200000];
    static Process smbd;

    @BeforeClass
    public static void startSmbd() throws Exception {
        int port;
        // Binding port 0 and closing the socket only finds a free number; smbd binds it
        // afterwards, so a process taking it in between would break setup.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host = "127.0.0.1:" + port;
        File dir = Files.createTempDirectory("smb").toFile(), movies = new File(dir, "share/Movies");
        movies.mkdirs();
        new Random(7).nextBytes(film);
        Files.write(new File(movies, "film.mp4").toPath(), film);
        Files.write(new File(movies, "film.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
        Files.write(new File(movies, "film.jpg").toPath(), new byte[10]);
        // NT1 allows SMB1 and ntlm auth lets the old client log in. Binding only the loopback
        // interface keeps the server local. Both the free port and 445 are served, and map to
        // guest = bad user turns unknown users into guests.
        String conf = "[global]\nserver min protocol = NT1\nntlm auth = yes\ninterfaces = lo\nbind interfaces only = yes\n"
                + "smb ports = " + port + " 445\nmap to guest = bad user\nrpc start on demand helpers = no\nload printers = no\n"
                + "disable spoolss = yes\nprintcap name = /dev/null\nlog file = " + dir + "/log\npassdb backend = tdbsam:" + dir + "/passdb.tdb\n";
        // Each directory setting gets its own subfolder, with spaces turned into underscores, so
        // smbd writes nothing outside the temp folder.
        for (String d : new String[]{"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            File f = new File(dir, d.replace(' ', '_'));
            f.mkdir();
            conf += d + " = " + f + "\n";
        }
        // Names the share media and lets only USER open it.
        conf += "[media]\npath = " + dir + "/share\nvalid users = " + USER + "\n";
        Files.write(new File(dir, "smb.conf").toPath(), conf.getBytes());
        // With -s, smbpasswd reads the new password twice from stdin; exit code 0 means USER was
        // added.
        Process p = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", USER).start();
        p.getOutputStream().write("secret\nsecret\n".getBytes());
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        // Output goes to a file so a full pipe cannot stall the server.
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", dir + "/smb.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        // Tries up to 100 times, 100 ms apart (10 s), until both ports accept. If they never do,
        // the loop just ends and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 445); Socket t = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        System.setProperty("connectsdk.stub.device", "Loopback TV");
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        smbd.destroy();
        smbd.waitFor();
        SambaProxyService.stopServer();
        LocalProxyService.stopServer();
    }

    /**
     * Uses a longer limit than the other classes because listings wait on real SMB round trips.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        AppStart.await(c, 600, 0);
    }

    /**
     * Taps the titled item and waits until next is listed and the latest dialog is no longer
     * showing.
     */
    static void open(MediaFragment mf, String title, String next) throws InterruptedException {
        DlnaTest.tap(mf, title);
        await(() -> titles(mf).contains(next) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The server list SambaConfig would have stored. */
    static void servers(String pass) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sambaservers",
                new Gson().toJson(Arrays.asList(new SambaServers("Loopback", host, USER, pass, "")))).commit();
    }

    /**
     * Asserts the status before reading, since getInputStream throws for error codes; only success
     * codes can be passed here.
     */
    static byte[] get(String url, String range, int code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(code, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Fragment tag "4" is the media grid, and item 3 opens Samba Shares; idling runs the click.
     */
    static MediaFragment smbRoot() throws InterruptedException {
        CastieGUI gui = AppStart.launch();
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        mf.gridView.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        return mf;
    }

    @Test
    public void sharesFoldersAndFilesShowAndPlayThroughTheProxy() throws Exception {
        servers("secret");
        MediaFragment mf = smbRoot();
        open(mf, "Loopback", "media");
        // The IPC$ share is left out of the listing.
        assertFalse(titles(mf).contains("IPC$"));
        open(mf, "media", "Movies");
        // Folder locations are smb URLs that end in a slash.
        assertEquals("smb://" + host + "/media/Movies/", mf.mediaObjects.get(titles(mf).indexOf("Movies")).getLocation());
        open(mf, "Movies", "film");
        // The folder's subtitle goes with the video, and the same-named picture is its cover.
        String proxy = "http://127.0.0.1:" + Utils.getSMBPort() + "/stream.smb/" + host + "/media/Movies/film.", pin = "?pin=" + Utils.getWifiPIN();
        int f = 0;
        while (!mf.mediaObjects.get(f).getLocation().endsWith(".mp4")) f++;
        MediaObject mo = mf.mediaObjects.get(f);
        assertEquals("smb://" + host + "/media/Movies/film.srt", mo.getSubinfo());
        assertEquals(proxy + "jpg" + pin, mo.getCoverLocation());

        await(SambaProxyService::getRunning);
        mf.gridView.performItemClick(null, f, f);
        // Tapping the video sets lastPathURI to the proxy URL with the PIN.
        assertEquals(proxy + "mp4" + pin, CastieGUI.lastPathURI);
        assertArrayEquals(film, get(proxy + "mp4" + pin, null, 200));
        // 1000-1999 returns 1000 bytes, and 199000- runs to the end of the 200000-byte file.
        // rangeCode starts at 200000, past the last byte, so it gets 416. The missing .avi gets
        // 404, and the URL without the PIN gets 403.
        assertArrayEquals(Arrays.copyOfRange(film, 1000, 2000), get(proxy + "mp4" + pin, "bytes=1000-1999", 206));
        assertArrayEquals(Arrays.copyOfRange(film, 199000, 200000), get(proxy + "mp4" + pin, "bytes=199000-", 206));
        assertEquals(416, rangeCode(proxy + "mp4" + pin));
        assertEquals(404, rangeCode(proxy + "avi" + pin));
        assertEquals(403, rangeCode(proxy + "mp4"));

        // ".." goes back up; "play folder" queues the playable files and plays the first through the proxy.
        open(mf, RuntimeEnvironment.getApplication().getString(R.string.media_up), "Movies");
        int pos = titles(mf).indexOf("Movies");
        // The overridden menu item gives the context-menu handler the folder's row, and its title
        // selects play folder.
        mf.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        }.setTitle(RuntimeEnvironment.getApplication().getString(R.string.media_options_folderplay)));
        // Only the mp4 is queued, and the URI being played is the queue's first item.
        await(() -> CastieGUI.playQueue.size() == 1 && CastieGUI.lastPathURI.equals(CastieGUI.playQueue.get(0).getItemURL()));
        assertArrayEquals(film, get(CastieGUI.lastPathURI, null, 200));
    }

    /**
     * Requests bytes from 200000 onward and returns only the status code, without reading a body.
     */
    static int rangeCode(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=200000-");
        return c.getResponseCode();
    }

    @Test
    public void wrongPasswordShowsAccessDenied() throws Exception {
        servers("wrong");
        MediaFragment mf = smbRoot();
        // With the wrong password, opening the server shows the access-denied toast and the list
        // keeps only Home.
        open(mf, "Loopback", "Home");
        await(() -> "Access Denied.  Please provide Authentication from Settings.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Home"), titles(mf));
    }

    @Test
    public void settingsOpenTheEditorWhichStoresOnlyServersThatValidate() throws Exception {
        CastieGUI gui = AppStart.launch();
        EditSettings es = AppStart.open(gui, R.id.ni_set, EditSettings.class);
        ScreensTest.click(es, "sambaConfig");
        SambaConfig sc = AppStart.started(es, SambaConfig.class);
        // Three tries: an unreachable address, a wrong password and the right password. Only the
        // last one is stored, so the count becomes 1 only after it.
        String[][] tries = {{"127.0.0.2:1445", "secret", "Samba Address was not reachable"},
                {host, "wrong", "Samba Authentication Exception"}, {host, "secret", "Samba Address Validated"}};
        for (String[] t : tries) {
            ((android.widget.EditText) sc.findViewById(R.id.nameTxt)).setText("Box");
            ((android.widget.EditText) sc.findViewById(R.id.ipTxt)).setText(t[0]);
            ((android.widget.EditText) sc.findViewById(R.id.usernameTxt)).setText(USER);
            ((android.widget.EditText) sc.findViewById(R.id.passwordTxt)).setText(t[1]);
            sc.findViewById(R.id.saveBtn).performClick();
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(t[2]));
            // The identity check t == tries[2] spots the last try.
            assertEquals(t == tries[2] ? 1 : 0, Utils.getSambaServers().size());
        }
        // Edit the stored entry: it is validated again and saved under its new name.
        ListView list = sc.findViewById(R.id.listviewconfig);
        // Row 0 loads the stored server into the fields; only the name is changed.
        list.performItemClick(null, 0, 0);
        ((android.widget.EditText) sc.findViewById(R.id.nameTxt)).setText("Box 2");
        // Resetting first makes the wait need a new toast rather than the earlier Validated one.
        ShadowToast.reset();
        sc.findViewById(R.id.saveBtn).performClick();
        await(() -> "Samba Address Validated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Box 2", Utils.getSambaServers().get(0).getName());
        assertEquals(host, Utils.getSambaServers().get(0).getSourceIP());
        // The main screen's Samba Shares list the stored server.
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        mf.gridView.performItemClick(null, 3, 3);
        await(() -> titles(mf).contains("Box 2"));
        // Reset empties both the stored list and the editor's list.
        sc.findViewById(R.id.resetBtn).performClick();
        assertTrue(Utils.getSambaServers().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        // One row per address (.1 is not .10's), and a tapped row loads its own server.
        PreferenceManager.getDefaultSharedPreferences(sc).edit().putString("sambaservers", new Gson().toJson(Arrays.asList(
                new SambaServers("Ten", "127.0.0.10", "", "", ""), new SambaServers("Ten again", "127.0.0.10", "", "", ""),
                new SambaServers("One", "127.0.0.1", "", "", "")))).commit();
        ScreensTest.click(es, "sambaConfig");
        sc = AppStart.started(es, SambaConfig.class);
        list = sc.findViewById(R.id.listviewconfig);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("One", ((android.widget.EditText) sc.findViewById(R.id.nameTxt)).getText().toString());
    }

    @Test
    public void wizardOpensWithoutServersScansAndStoresTheChosenShare() throws Exception {
        // With no stored servers, opening Samba Shares starts the wizard.
        MediaFragment mf = smbRoot();
        SambaWizard w = AppStart.started(mf.getActivity(), SambaWizard.class);
        ListView list = w.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        // The scan finds the share on port 445 and shows it as address/share. Tapping it stores
        // address:::share in the samba preference and closes the wizard.
        assertEquals("127.0.0.1/media", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("127.0.0.1:::media", PreferenceManager.getDefaultSharedPreferences(w).getString("samba", ""));
        assertTrue(w.isFinishing());
    }
}
