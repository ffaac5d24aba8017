/*
 * Callback for an app launch through the Connect SDK Launcher. Success only logs. An error also
 * calls dialogShow(false) on the shared CastieGUI.
 */
package amo.castie.app;

import android.util.Log;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;

final class FullAppLaunchListener implements Launcher.AppLaunchListener {
    final CastieGUI gui;

    FullAppLaunchListener(final CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void onSuccess(final Object result) {
        Log.i(CastieGUI.TAG, "Launched full...");
    }

    @Override
    public final void onError(final ServiceCommandError error) {
        Log.i(CastieGUI.TAG, "Error...");
        this.gui.dialogShow(false);
    }
}
