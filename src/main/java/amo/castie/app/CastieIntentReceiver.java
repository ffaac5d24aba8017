/*
 * Receives the media-control broadcasts sent from Castie notifications and forwards them to the
 * running notification service. It reads the notification id, title, description and device id
 * from the intent extras. Every action except the visibility action rebuilds the notification with
 * that action, while the visibility action removes the notification by id. Nothing is done when
 * the notification service instance is null.
 */
package amo.castie.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;

import java.util.Map;

public class CastieIntentReceiver extends BroadcastReceiver {
	
	public static final String ACTION_FORWARD = "castie.media.action.forward";
	public static final String ACTION_PLAY_PREV = "castie.media.action.playprev";
	public static final String ACTION_PLAY_NEXT = "castie.media.action.playnext";
	public static final String ACTION_TOGGLE_PLAYBACK = "castie.media.action.toggleplayback";
	public static final String ACTION_REWIND = "castie.media.action.rewind";
	public static final String ACTION_STOP = "castie.media.action.stop";	
	public static final String ACTION_UPDATE = "castie.media.action.update";	
	public static final String ACTION_VISIBILITY = "castie.media.notificationvisibility";	
	
	public DiscoveryManager mDiscoveryManager;
	public Map<String, ConnectableDevice> allDevices;
	public ConnectableDevice mDevice;
	
	@Override
	public void onReceive(Context context, Intent intent) {
				
		String action = intent.getAction();		
		// Intents without an action carry no command, so they are dropped before any extras are
		// read.
		if(action == null) return;
		
		Log.i("CastieIR", action);
		
		// A missing "nid" extra falls back to 0, so such an intent updates or removes notification
		// 0.
		int id = intent.getIntExtra("nid", 0);
		String title = intent.getStringExtra("title");
		String desc = intent.getStringExtra("desc");
		String did = intent.getStringExtra("did");
		
		Log.i("CastieIR", "ID: " + id + " t: " + title + " desc: " + desc + " did: " + did);
		
		if(CastieNotificationService.getInstance() != null && !action.equals(ACTION_VISIBILITY)) {
			// The action string is passed through so the service can rebuild the notification for
			// the new playback state; the third argument is always an empty string here.
			CastieNotificationService.getInstance().updateNotification(title, desc, "", did, id, action);			
		}
		if(action.equals(ACTION_VISIBILITY)) {
			// dismiss the notification
			if(CastieNotificationService.getInstance() != null) {
				CastieNotificationService.getInstance().removeNotification(id);
			}
		}
	}
	

}
