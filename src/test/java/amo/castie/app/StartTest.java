/*
 * Robolectric tests that start the app with AppStart.launch and check what a user would see. They
 * cover the services and main screen after launch, where each drawer item leads, and the no-device
 * path into Help. Drawer taps go through the toolbar button and the menu, and frame() stands in
 * for the frames Robolectric does not draw. tearDown calls AppStart.stopServices after every test,
 * passed or failed.
 */
package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        AppStart.stopServices();
    }

    @Test
    public void appStartsServicesAndShowsMainScreen() throws Exception {
        CastieGUI gui = AppStart.launch();
        // The context CastieLoader keeps must be the launched activity's own Application object,
        // compared by identity.
        assertSame(gui.getApplication(), CastieLoader.mAppContext);
        assertNotNull(SambaProxyService.getInstance());
        assertNotNull(LocalProxyService.getInstance());
        assertNotNull(CastieUpnpRouterService.getInstance());
        assertNotNull(CastieNotificationService.getInstance());
        assertTrue(gui.findViewById(R.id.toolbar).isShown());
        assertNotNull(gui.navigationView.getMenu().findItem(R.id.ni_home));
        // The cast fails if the fragment tagged "4" is of another type, and isAdded throws if no
        // fragment has that tag.
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        assertTrue(mf.isAdded());
        assertTrue(gui.container.isShown());
        // The standard output the app filters prints a null string as any stream does.
        AppStart.await(() -> System.out.getClass().getName().startsWith(CastieLoader.class.getName()), 100, 0);
        System.out.print((String) null);
    }

    /** Taps a drawer item as the user does and returns the activity the app started, if any. */
    private static Intent tap(CastieGUI gui, int id) {
        // Clicks each ImageButton child of the toolbar, which includes its navigation button; the
        // check after frame() fails if no click opened the drawer.
        for (int c = 0; c < gui.toolbar.getChildCount(); c++)
            if (gui.toolbar.getChildAt(c) instanceof ImageButton) gui.toolbar.getChildAt(c).performClick();
        frame(gui);
        assertTrue(gui.drawerLayout.isDrawerOpen(GravityCompat.START));
        gui.navigationView.getMenu().performIdentifierAction(id, 0);
        frame(gui);
        assertFalse(gui.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Robolectric returns and removes the oldest started intent not yet read, so a tap that
        // starts nothing gives null.
        return shadowOf(gui).getNextStartedActivity();
    }

    /** Lets the drawer's slide run to its end: Robolectric draws no frames, so the scroll step a frame makes is called here. */
    private static void frame(CastieGUI gui) {
        // A second of looper time runs the drawer's posted work, one scroll step settles the
        // slide, and the last idle runs what that step posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        gui.drawerLayout.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerItemsReachTheirScreens() {
        CastieGUI gui = AppStart.launch();
        // The two arrays pair by index, so an item added to one needs its screen at the same place
        // in the other.
        int[] ids = {R.id.ni_ab, R.id.ni_bm, R.id.ni_down, R.id.ni_set, R.id.ni_up};
        Class<?>[] screens = {About.class, CastieBookmarks.class, file_activity.class, EditSettings.class, amoUpgrade.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), tap(gui, ids[i]).getComponent().getClassName());
        }
        // The web item starts no activity; it shows the mScrape web view and loads the app's web
        // home in it.
        assertNull(tap(gui, R.id.ni_wb));
        assertEquals(View.VISIBLE, gui.mScrape.getVisibility());
        assertEquals(gui.getWebHome(), shadowOf(gui.mScrape).getLastLoadedUrl());
        tap(gui, R.id.ni_fe);
        assertEquals(gui.getString(R.string.gui_featured), gui.getTitle().toString());
        tap(gui, R.id.ni_help);
        assertTrue(shadowOf(gui.mScrape).getLastLoadedUrl().contains("support"));
        // Home must hide the web view and show the container again, so it has to follow the web,
        // featured and help taps.
        assertNull(tap(gui, R.id.ni_home));
        assertEquals(View.GONE, gui.mScrape.getVisibility());
        assertTrue(gui.container.isShown());
        // The cast item's intent names an action, the system cast settings, rather than a
        // component.
        assertEquals(Settings.ACTION_CAST_SETTINGS, tap(gui, R.id.ni_mi).getAction());
    }

    @Test
    public void playingWithNoDeviceOpensHelp() {
        CastieGUI gui = AppStart.launch();
        CastieGUI.getReadyToPlay("http://127.0.0.1:9/clip.mp4", "clip.mp4");
        ShadowLooper.idleMainLooper();
        assertEquals(gui.getString(R.string.gui_nodevice), ShadowToast.getTextOfLatestToast());
        Help h = AppStart.started(gui, Help.class);
        int[] texts = {R.string.help_windows, R.string.help_cc, R.string.help_xboxone, R.string.help_ps3, R.string.help_xbmc, R.string.help_other};
        // texts follows the spinner's item order: position t must show texts[t], so position 1
        // shows help_cc.
        for (int t = 0; t < texts.length; t++) {
            ((Spinner) h.findViewById(R.id.dd1)).setSelection(t);
            ShadowLooper.idleMainLooper();
            assertEquals(h.getString(texts[t]), ((TextView) h.findViewById(R.id.lTxt)).getText().toString());
        }
        // The web link must yield an intent whose data is uwp_url, and OK must finish Help.
        assertEquals(h.getString(R.string.uwp_url), ScreensTest.clickFor(h, R.id.webLink).getDataString());
        ScreensTest.tap(h, R.id.btn_ok);
        assertTrue(h.isFinishing());
    }
}
