/*
 * Drawer toggle tying the GUI's DrawerLayout to its Toolbar and restyling navigationView as the
 * drawer moves. Open and close events only defer to ActionBarDrawerToggle.
 */
package amo.castie.app;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

final class NavigationDrawerToggle extends ActionBarDrawerToggle
{
    final CastieGUI gui;

    NavigationDrawerToggle(final CastieGUI gui, final Activity activity, final DrawerLayout drawerLayout, final Toolbar toolbar, final int openDescription, final int closeDescription) {
        // Passing the toolbar to super lets the base class put the drawer indicator on the toolbar
        // and open or close the drawer when it is tapped.
        super(activity, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        this.gui = gui;
    }

    @Override
    public final void onDrawerSlide(final View drawerView, final float slideOffset) {
        // The base call must run first so the indicator animation tracks slideOffset.
        super.onDrawerSlide(drawerView, slideOffset);
        // Clearing the tint list makes item icons draw in their own colours. The tint change and
        // the bg_grad background are reapplied on every slide callback rather than once.
        this.gui.navigationView.setItemIconTintList(null);
        this.gui.navigationView.setBackground(ContextCompat.getDrawable(drawerView.getContext(), R.drawable.bg_grad));
    }

    @Override
    public final void onDrawerClosed(final View drawerView) {
        super.onDrawerClosed(drawerView);
    }

    @Override
    public final void onDrawerOpened(final View drawerView) {
        super.onDrawerOpened(drawerView);
    }
}
