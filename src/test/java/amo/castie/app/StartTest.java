package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.core.view.GravityCompat;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        AppStart.stopServices();
    }

    @Test
    public void appStartsServicesAndShowsMainScreen() {
        CastieGUI gui = AppStart.launch();
        assertSame(gui.getApplication(), CastieLoader.mAppContext);
        assertNotNull(SambaProxyService.getInstance());
        assertNotNull(LocalProxyService.getInstance());
        assertNotNull(CastieUpnpRouterService.getInstance());
        assertNotNull(CastieNotificationService.getInstance());
        assertTrue(gui.findViewById(R.id.toolbar).isShown());
        assertNotNull(gui.navigationView.getMenu().findItem(R.id.ni_home));
        MediaFragment mf = (MediaFragment) gui.getFragmentManager().findFragmentByTag("4");
        assertTrue(mf.isAdded());
        assertTrue(gui.container.isShown());
    }

    /** Taps a drawer item as the user does and returns the activity the app started, if any. */
    private static Intent tap(CastieGUI gui, int id) {
        gui.drawerLayout.openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        gui.navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(gui.drawerLayout.isDrawerOpen(GravityCompat.START));
        return shadowOf(gui).getNextStartedActivity();
    }

    @Test
    public void drawerItemsReachTheirScreens() {
        CastieGUI gui = AppStart.launch();
        int[] ids = {R.id.ni_ab, R.id.ni_bm, R.id.ni_down, R.id.ni_set, R.id.ni_up};
        Class<?>[] screens = {About.class, CastieBookmarks.class, file_activity.class, EditSettings.class, amoUpgrade.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), tap(gui, ids[i]).getComponent().getClassName());
        }
        assertNull(tap(gui, R.id.ni_wb));
        assertEquals(View.VISIBLE, gui.mScrape.getVisibility());
        assertEquals(gui.getWebHome(), shadowOf(gui.mScrape).getLastLoadedUrl());
        tap(gui, R.id.ni_fe);
        assertEquals(gui.getString(R.string.gui_featured), gui.getTitle().toString());
        tap(gui, R.id.ni_help);
        assertTrue(shadowOf(gui.mScrape).getLastLoadedUrl().contains("support"));
        assertNull(tap(gui, R.id.ni_home));
        assertEquals(View.GONE, gui.mScrape.getVisibility());
        assertTrue(gui.container.isShown());
        assertEquals(Settings.ACTION_CAST_SETTINGS, tap(gui, R.id.ni_mi).getAction());
    }
}
