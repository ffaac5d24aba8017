/*
 * Drives the media library from app launch: the source grid, local folders under Robolectric's
 * external storage, casting to a stub device, and the per-item context menus. Before each test,
 * start() writes five 20000-byte files into a shared-storage tree, and the tests navigate to them
 * by tapping rows by position or by location. Context-menu actions go through the activity's
 * onMenuItemSelected, as on a device, after main-looper idling. Results are checked on the grid,
 * the window title, the started intents, toasts, CastieGUI's static fields and the files on disk.
 * The last test starts a real smbd process on a loopback port to act as the archive share.
 */
package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaServers;
import amo.utils.BookmarkUtil;
import amo.utils.Utils;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The media library from the app's start: sources, local folders, playback and the item context menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Relative to the storage root; the space in "clip one" shows up as %20 in served URLs.
     */
    static final String VIDEO = "DCIM/Camera/clip one.mp4";
    String ext;
    CastieGUI gui;
    MediaFragment mf;

    @Before
    public void start() throws Exception {
        System.setProperty("connectsdk.stub.device", "Library TV");
        // The play queue and last cast URL are static, so they are reset here; otherwise one
        // test's playback would show in the next.
        CastieGUI.playQueue.clear();
        CastieGUI.lastPathURI = "";
        gui = AppStart.launch();
        mf = gui.mf();
        ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        // On a device the public folders (DCIM, Music) lie in the shared storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(ext).toPath());
        // Files for every source row: a photo and video under DCIM, a screenshot, a song, and a
        // film three folders deep. Each file holds 20000 zero bytes.
        for (String f : new String[]{"DCIM/Camera/cam.jpg", VIDEO, "DCIM/Screenshots/shot.png", "Music/song.mp3", "Movies/Deep/Inner/film.mkv"}) {
            new File(ext, f).getParentFile().mkdirs();
            Files.write(new File(ext, f).toPath(), new byte[20000]);
        }
        // The tests build LAN URLs on this server, so setup waits until it reports running.
        await(LocalProxyService::getRunning);
    }

    // The LAN server started by the first test serves them all (one JVM per test class).
    @AfterClass
    public static void stop() {
        LocalProxyService.stopServer();
        System.clearProperty("connectsdk.stub.device");
    }

    // Idles the main looper until the condition holds (tasks, servers and the device run on other threads).
    void await(BooleanSupplier c) throws Exception {
        // Delegates to AppStart.await with a budget of 200 and 0 as its third argument.
        AppStart.await(c, 200, 0);
    }

    void tap(int pos) {
        mf.gridView.performItemClick(null, pos, pos);
        // The click posts its UI work to the main looper, so idling here makes the grid and title
        // reflect the tap before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear search by location; it fails the test with the current title in the message when no
     * row matches.
     */
    int row(String location) {
        for (int i = 0; i < mf.mediaObjects.size(); i++)
            if (mf.mediaObjects.get(i).getLocation().equals(location)) return i;
        throw new AssertionError("no row " + location + " in " + gui.getTitle());
    }

    void tap(String location) {
        tap(row(location));
    }

    ContextMenuBuilder menu(int pos) {
        // Builds a real context menu for a grid position by passing the same
        // AdapterContextMenuInfo to the fragment's onCreateContextMenu and to the builder.
        ContextMenuBuilder m = new ContextMenuBuilder(gui);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
        m.setCurrentMenuInfo(info);
        mf.onCreateContextMenu(m, mf.gridView, info);
        return m;
    }

    List<String> titles(int pos) {
        ContextMenuBuilder m = menu(pos);
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < m.size(); i++) t.add(m.getItem(i).getTitle().toString());
        return t;
    }

    // Picks the item as Android does: the activity hands context-menu items to its fragments.
    void pick(int pos, String title) {
        ContextMenuBuilder m = menu(pos);
        // The item's index comes from a second, freshly built menu's titles and is used against m.
        // The assertion message is the title, so a rejected item names itself.
        assertTrue(title, gui.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, m.getItem(titles(pos).indexOf(title))));
        ShadowLooper.idleMainLooper();
    }

    String lan(String path) {
        return "http://127.0.0.1:8090" + path + "?pin=" + Utils.getWifiPIN();
    }

    @Test
    public void sourcesBrowseDownAndUp() {
        assertEquals("Local Files", mf.mediaObjects.get(2).getTitle());
        // Local storage waits for the storage permission.
        tap(2);
        // Before the permission is granted, tapping local storage only requests permission and the
        // grid keeps its nine source rows.
        assertEquals(12277, shadowOf(gui).getLastRequestedPermission().requestCode);
        assertEquals(9, mf.mediaObjects.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Row 4 opens the DCIM folder. Rows 5, 6 and 7 each lead to a view that holds,
        // respectively, the clip, the screenshot and the song.
        tap(4);
        assertEquals(ext + "/DCIM", gui.getTitle().toString());
        tap(ext + "/DCIM/Camera");
        assertEquals("cam", mf.mediaObjects.get(row(ext + "/DCIM/Camera/cam.jpg")).getTitle());
        // ".." climbs one folder, and a second ".." from DCIM returns to the "Media" root.
        tap("..");
        assertEquals(ext + "/DCIM", gui.getTitle().toString());
        tap("..");
        assertEquals("Media", gui.getTitle().toString());
        tap(5);
        row(ext + "/" + VIDEO);
        gui.onBackPressed();
        assertEquals(9, mf.mediaObjects.size());
        tap(6);
        row(ext + "/DCIM/Screenshots/shot.png");
        tap(".");
        tap(7);
        row(ext + "/Music/song.mp3");
        tap(".");
        // Once the permission is granted, row 2 opens the file system at "/".
        tap(2);
        assertEquals("/", gui.getTitle().toString());
        String p = "";
        // Taps each cumulative path in turn; for a root "/a/b" the loop taps "/a", then "/a/b",
        // then adds "/Movies", "/Deep" and "/Inner".
        for (String seg : (ext + "/Movies/Deep/Inner").substring(1).split("/")) tap(p += "/" + seg);
        assertEquals("film", mf.mediaObjects.get(row(p + "/film.mkv")).getTitle());
        // The grid cell (MediaItemAdapter) shows the file's readable title.
        assertEquals("film", ((TextView) mf.gridView.getChildAt(row(p + "/film.mkv")).findViewById(R.id.title)).getText().toString());
        tap("..");
        // After ".." shows Deep, Back steps one more folder up to Movies.
        gui.onBackPressed();
        assertEquals(ext + "/Movies", gui.getTitle().toString());
    }

    @Test
    public void playFileOnDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        tap(5);
        tap(ext + "/" + VIDEO);
        // Playing a local file casts its LAN URL, relative to the storage root and
        // percent-encoded.
        assertEquals(lan("/DCIM/Camera/clip%20one.mp4"), CastieGUI.lastPathURI);
        await(() -> gui.isPlaying);
    }

    @Test
    public void fileMenu() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        tap(5);
        int clip = row(ext + "/" + VIDEO);
        // A file row offers exactly these seven actions in this order.
        assertEquals(List.of("Open file here", "Bookmark", "Add to playlist", "More Info", "Share", "Back up this file", "Delete"), titles(clip));
        pick(clip, "Open file here");
        Intent view = shadowOf(gui).getNextStartedActivity();
        // "Open file here" hands a viewer a content URI from the app's provider, with the MIME
        // type taken from the .mp4 extension.
        assertEquals("content://amo.castie.app.provider/external/DCIM/Camera/clip%20one.mp4 video/mp4", view.getData() + " " + view.getType());
        pick(clip, "More Info");
        assertEquals(View.VISIBLE, gui.infoPanel.getVisibility());
        assertEquals("/" + VIDEO, ((TextView) gui.findViewById(R.id.infoLocation)).getText().toString());
        pick(clip, "Share");
        Intent share = shadowOf(gui).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(lan("/" + VIDEO), share.getStringExtra(Intent.EXTRA_TEXT));
        // The licence stays locked: no bookmark is stored.
        pick(clip, "Bookmark");
        assertEquals(gui.getString(R.string.pbBookmark), ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkUtil.getCastieBookmarks().isEmpty());
        pick(clip, "Add to playlist");
        assertEquals(1, CastieGUI.getPlaylistSize());
        // Once the playlist has an item, the same row's menu also offers "Play playlist" and
        // "Download".
        assertTrue(titles(clip).containsAll(List.of("Play playlist", "Download")));
        pick(clip, "Play playlist");
        assertEquals(lan("/DCIM/Camera/clip%20one.mp4"), CastieGUI.lastPathURI);
        await(() -> gui.isPlaying);
        pick(clip, "Download");
        File dl = new File(Utils.getFilesDirString(gui) + "/Castie/Downloads");
        // The wait ends when the downloads folder holds one file of the full 20000 bytes.
        await(() -> dl.list() != null && dl.list().length == 1 && dl.listFiles()[0].length() == 20000);
        tap(".");
        tap(7);
        // "Delete" removes the song from storage itself, not just from the grid.
        pick(row(ext + "/Music/song.mp3"), "Delete");
        assertFalse(new File(ext, "Music/song.mp3").exists());
    }

    @Test
    public void folderMenu() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        tap(4);
        int cam = row(ext + "/DCIM/Camera");
        // A folder row offers exactly three actions.
        assertEquals(List.of("Play this folder", "Bookmark", "Back up this folder"), titles(cam));
        pick(cam, "Play this folder");
        await(() -> lan("/DCIM/Camera/clip%20one.mp4").equals(CastieGUI.lastPathURI));
        // Playing a folder writes a castie.m3u8 playlist under the files directory and casts the
        // clip from it.
        assertTrue(new File(Utils.getFilesDirString(gui) + "/Castie/castie.m3u8").isFile());
        await(() -> gui.isPlaying);
    }

    // The archive folder is set on a Samba share (Debian's smbd on loopback, SMB1 for jcifs); backups go there.
    @Test
    public void archiveFolderAndBackup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        tap(5);
        // With no archive folder set, a backup only shows the "no archive" toast.
        pick(row(ext + "/" + VIDEO), "Back up this file");
        assertEquals(gui.getString(R.string.gui_noarchive), ShadowToast.getTextOfLatestToast());
        File dir = Files.createTempDirectory("arc").toFile();
        int port;
        // Binds and releases a free port so smbd can take it.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        String conf = "[global]\nserver min protocol = NT1\ninterfaces = lo\nbind interfaces only = yes\nsmb ports = " + port
                + "\nmap to guest = bad user\nrpc start on demand helpers = no\nload printers = no\n";
        // Each directory setting is pointed at its own subfolder of the temp directory; spaces
        // become underscores, e.g. "lock directory" maps to dir/lock_directory.
        for (String d : new String[]{"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            new File(dir, d.replace(' ', '_')).mkdir();
            conf += d + " = " + dir + "/" + d.replace(' ', '_') + "\n";
        }
        // The "arc" share is the temp directory itself, writable by guests and forced to the
        // current user, so backed-up files land where the test can read them.
        Files.write(new File(dir, "smb.conf").toPath(), (conf + "[arc]\npath = " + dir + "\nread only = no\nguest ok = yes\nforce user = " + System.getProperty("user.name") + "\n").getBytes());
        Process smbd = new ProcessBuilder("smbd", "--foreground", "-s", dir + "/smb.conf").redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        try {
            String host = "127.0.0.1:" + port;
            // smbd starts asynchronously; the test waits until its port accepts a TCP connection.
            await(() -> {
                try (Socket so = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // The server list is stored as JSON under "sambaservers" and written with commit so
            // the app reads it on the next tap.
            PreferenceManager.getDefaultSharedPreferences(gui).edit().putString("sambaservers",
                    new Gson().toJson(List.of(new SambaServers("Box", host, "", "", "")))).commit();
            tap(".");
            tap(3);
            tap("smb://" + host + "/");
            // the share rows are added one by one off the main thread
            await(() -> new ArrayList<MediaObject>(mf.mediaObjects).stream().anyMatch(m -> m.getLocation().equals("smb://" + host + "/arc/")));
            int arc = row("smb://" + host + "/arc/");
            assertEquals(List.of("Play this folder", "Set this folder as Archive folder"), titles(arc));
            // Sets the share as the archive; a second backup of the clip must then report the
            // share's URL and copy all 20000 bytes into it.
            pick(arc, "Set this folder as Archive folder");
            tap(".");
            tap(5);
            pick(row(ext + "/" + VIDEO), "Back up this file");
            await(() -> (gui.getString(R.string.gui_backup) + " smb://" + host + "/arc/").equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(20000, new File(dir, "clip one.mp4").length());
        } finally {
            // The smbd process is destroyed even when an assertion fails, so it does not outlive
            // the test.
            smbd.destroy();
        }
    }
}
