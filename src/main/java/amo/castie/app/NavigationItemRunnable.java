/*
 * Carries out the action for one navigation-drawer item on the UI thread, as scheduled by
 * NavigationListener. Some ids open an activity from the GUI's base context, three switch the GUI
 * to a browser path by name, home reveals the media fragment and browses to its global root, and
 * ni_mi casts the local screen. Every break leaves the labelled block so the drawer is closed
 * afterwards, and an unknown id falls through to the same close.
 */
package amo.castie.app;

import android.content.Intent;
import android.util.Log;

final class NavigationItemRunnable implements Runnable {
    final NavigationListener listener;
    final int id;

    NavigationItemRunnable(NavigationListener listener, int itemId) {
        this.listener = listener;
        this.id = itemId;
    }

    @Override
    public final void run() {
        handleItem:
        {
            Intent intent;
            switch(this.id) {
                case R.id.ni_ab:
                    // startActivity About
                    intent = new Intent(this.listener.gui.getBaseContext(), About.class);
                    this.listener.gui.startActivity(intent);
                    break handleItem;
                case R.id.ni_bm:
                    // startActivity Bookmark
                    intent = new Intent(this.listener.gui.getBaseContext(), CastieBookmarks.class);
                    this.listener.gui.startActivity(intent);
                    break handleItem;
                case R.id.ni_down:
                    // download manager activity
                    intent = new Intent(this.listener.gui.getBaseContext(), file_activity.class);
                    this.listener.gui.startActivity(intent);
                    break handleItem;
                case R.id.ni_fe:
                    this.listener.gui.OnPathChanged("BrowserFeatured");
                    break handleItem;
                case R.id.ni_help:
                    this.listener.gui.OnPathChanged("BrowserSupport");
                   break handleItem;
                case R.id.ni_home:
                    // The media fragment is looked up by the tag "4"; when it is absent, only a
                    // log line is written.
                    MediaFragment fragment = (MediaFragment)this.listener.gui.getFragmentManager().findFragmentByTag("4");

                    try {
                        if (fragment != null) {
                            this.listener.gui.showHideFragment(true);
                            fragment.browseToGlobalRoot();
                        } else {
                            Log.i(CastieGUI.TAG, "unknown frag...");
                        }
                    } catch (Exception e) {
                        if (this.listener.gui.isDebug) {
                            e.printStackTrace();
                        }
                    }
                    break handleItem;
                case R.id.ni_mi:
                    this.listener.gui.castLocalScreen();
                    break handleItem;
                case R.id.ni_set:
                    // edit settings
                    intent = new Intent(this.listener.gui.getBaseContext(), EditSettings.class);
                    this.listener.gui.startActivity(intent);
                    break handleItem;
                case R.id.ni_up:
                    //Upgrade
                    intent = new Intent(this.listener.gui.getBaseContext(), amoUpgrade.class);
                    this.listener.gui.startActivity(intent);
                    break handleItem;
                case R.id.ni_wb:
                    this.listener.gui.OnPathChanged("Browser");
                    break handleItem;
            }
        }
        // Reached after every handled or unknown id, but not when starting an activity throws,
        // since those calls are outside any try.
        this.listener.gui.drawerLayout.closeDrawers();
    }
}
