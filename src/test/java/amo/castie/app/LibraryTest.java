package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.LocalProxyService;
import amo.utils.BookmarkUtil;
import amo.utils.Utils;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    String ext;
    CastieGUI gui;
    MediaFragment mf;

    @Before
    public void start() throws Exception {
        System.setProperty("connectsdk.stub.device", "Library TV");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CastieGUI.playQueue.clear();
        CastieGUI.lastPathURI = "";
        ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        // On a device the public folders (DCIM, Music) lie in the shared storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(ext));
        for (String f : new String[]{"DCIM/Camera/cam.jpg", "DCIM/Camera/clip one.mp4", "DCIM/Screenshots/shot.png",
                "Music/song.mp3", "Movies/Deep/Inner/film.mkv"}) {
            new File(ext, f).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(ext, f))) {
                out.write(new byte[20000]);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        gui = AppStart.launch();
        mf = gui.mf();
        await(LocalProxyService::getRunning);
    }

    // The LAN server started with the first test serves them all (one JVM per test class).
    @AfterClass
    public static void stop() {
        AppStart.stopServices();
        System.clearProperty("connectsdk.stub.device");
    }

    // Idles the main looper until the condition holds (tasks and the device run on other threads).
    void await(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("STATE " + gui.lastPState + " " + gui.isPlaying + " " + CastieGUI.lastPathURI);
        assertTrue(c.getAsBoolean());
    }

    AdapterView.AdapterContextMenuInfo info;

    ContextMenuBuilder menu(int pos) {
        ContextMenuBuilder m = new ContextMenuBuilder(gui);
        info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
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
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(title, gui.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, m.getItem(i)));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no item " + title);
    }

    String lan(String path) {
        return "http://127.0.0.1:8090" + path + "?pin=" + Utils.getWifiPIN();
    }

    void tap(int pos) {
        mf.gridView.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
    }

    int row(String location) {
        for (int i = 0; i < mf.mediaObjects.size(); i++)
            if (mf.mediaObjects.get(i).getLocation().equals(location)) return i;
        fail("no row " + location + " in " + gui.getTitle());
        return -1;
    }

    void tap(String location) {
        tap(row(location));
    }

    @Test
    public void sourcesBrowseDownAndUp() {
        assertEquals(9, mf.mediaObjects.size());
        assertEquals("Local Files", mf.mediaObjects.get(2).getTitle());
        tap(4);
        assertEquals(ext + "/DCIM", gui.getTitle().toString());
        tap(ext + "/DCIM/Camera");
        assertEquals("cam", mf.mediaObjects.get(row(ext + "/DCIM/Camera/cam.jpg")).getTitle());
        tap("..");
        assertEquals(ext + "/DCIM", gui.getTitle().toString());
        tap("..");
        assertEquals("Media", gui.getTitle().toString());
        tap(5);
        row(ext + "/DCIM/Camera/clip one.mp4");
        gui.onBackPressed();
        assertEquals(9, mf.mediaObjects.size());
        tap(6);
        row(ext + "/DCIM/Screenshots/shot.png");
        tap(".");
        tap(7);
        row(ext + "/Music/song.mp3");
        tap(".");
        tap(2);
        assertEquals("/", gui.getTitle().toString());
        String p = "";
        for (String seg : (ext + "/Movies/Deep/Inner").substring(1).split("/")) {
            p += "/" + seg;
            tap(p);
        }
        assertEquals("film", mf.mediaObjects.get(row(p + "/film.mkv")).getTitle());
        tap("..");
        tap("..");
        assertEquals(ext + "/Movies", gui.getTitle().toString());
    }

    @Test
    public void playFileOnDevice() throws Exception {
        tap(5);
        tap(ext + "/DCIM/Camera/clip one.mp4");
        assertEquals(lan("/DCIM/Camera/clip%20one.mp4"), CastieGUI.lastPathURI);
        await(() -> gui.isPlaying);
    }

    @Test
    public void fileMenu() throws Exception {
        tap(5);
        int clip = row(ext + "/DCIM/Camera/clip one.mp4");
        assertEquals(List.of("Open file here", "Bookmark", "Add to playlist", "More Info", "Share", "Back up this file", "Delete"), titles(clip));
        pick(clip, "Open file here");
        Intent view = shadowOf(gui).getNextStartedActivity();
        assertEquals("content://amo.castie.app.provider/external/DCIM/Camera/clip%20one.mp4 video/mp4", view.getData() + " " + view.getType());
        pick(clip, "More Info");
        assertEquals(View.VISIBLE, gui.infoPanel.getVisibility());
        assertEquals("/DCIM/Camera/clip one.mp4", ((TextView) gui.findViewById(R.id.infoLocation)).getText().toString());
        pick(clip, "Share");
        Intent share = shadowOf(gui).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(lan("/DCIM/Camera/clip one.mp4"), share.getStringExtra(Intent.EXTRA_TEXT));
        pick(clip, "Bookmark");
        assertEquals(gui.getString(R.string.pbBookmark), ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkUtil.getCastieBookmarks().isEmpty());
        pick(clip, "Add to playlist");
        assertEquals(1, CastieGUI.getPlaylistSize());
        assertTrue(titles(clip).containsAll(List.of("Play playlist", "Download")));
        pick(clip, "Play playlist");
        assertEquals(lan("/DCIM/Camera/clip%20one.mp4"), CastieGUI.lastPathURI);
        await(() -> gui.isPlaying);
        pick(clip, "Download");
        await(() -> new File(Utils.getFilesDirString(gui) + "/Castie/Downloads/clip one.mp4").length() == 20000);
        pick(clip, "Delete");
        assertFalse(new File(ext + "/DCIM/Camera/clip one.mp4").exists());
    }

    @Test
    public void folderMenu() throws Exception {
        tap(4);
        int cam = row(ext + "/DCIM/Camera");
        assertEquals(List.of("Play this folder", "Bookmark", "Back up this folder"), titles(cam));
        pick(cam, "Play this folder");
        await(() -> lan("/DCIM/Camera/clip%20one.mp4").equals(CastieGUI.lastPathURI));
        assertTrue(new File(Utils.getFilesDirString(gui) + "/Castie/castie.m3u8").isFile());
        await(() -> gui.isPlaying);
    }
}
