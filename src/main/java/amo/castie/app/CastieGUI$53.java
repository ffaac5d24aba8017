package amo.castie.app;

import android.util.Log;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Launch listener for the full app; on failure it only dismisses the progress dialog.
 */
final class CastieGUI$53 implements Launcher.AppLaunchListener {
    final CastieGUI this$0;

    CastieGUI$53(final CastieGUI this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(final Object result) {
        Log.i(CastieGUI.TAG, "Launched full...");
    }

    @Override
    public final void onError(final ServiceCommandError error) {
        Log.i(CastieGUI.TAG, "Error...");
        this.this$0.dialogShow(false);
    }
}
