/*
 * Navigation-drawer listener that hands the selected item id to a NavigationItemRunnable on the
 * GUI's UI thread and returns true so the item counts as handled.
 */
package amo.castie.app;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

final class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    final CastieGUI gui;

    NavigationListener(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        gui.runOnUiThread(new NavigationItemRunnable(this, itemId));
        return true;
    }
}
