package amo.castie.app;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle that restyles the navigation view as the drawer moves.
 */
final class CastieGUI$61 extends ActionBarDrawerToggle
{
    final CastieGUI this$0;

    /**
     * The last two int arguments are not used; the app name is passed for both accessibility
     * labels.
     */
    CastieGUI$61(final CastieGUI this$0, final Activity activity, final DrawerLayout drawerLayout, final Toolbar toolbar, final int n, final int n2) {
        super(activity, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        this.this$0 = this$0;
    }

    @Override
    public final void onDrawerSlide(final View drawerView, final float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // Removing the tint keeps the menu icons in their own colors, and the gradient background
        // is applied again on every slide.
        this.this$0.navigationView.setItemIconTintList(null);
        this.this$0.navigationView.setBackground(ContextCompat.getDrawable(drawerView.getContext(), R.drawable.bg_grad));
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
