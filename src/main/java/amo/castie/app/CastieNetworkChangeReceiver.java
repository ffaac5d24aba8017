/*
 * Matches incoming broadcasts against the boot-completed and connectivity-change actions, but
 * neither branch takes any action and netChange is not written here.
 */
package amo.castie.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class CastieNetworkChangeReceiver extends BroadcastReceiver {

	public boolean netChange = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is the receiver of equals, so an intent with a null action simply matches
		// neither branch.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
		}
	}
}
