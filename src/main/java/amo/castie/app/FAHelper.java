/*
 * Shares one FirebaseAnalytics instance, held in a static field, across all helpers, while each
 * helper runs its work on its own single-thread executor. The constructor counts live helpers and,
 * when no instance exists yet, creates one in the background and stores its instance id in the
 * static uid field. trackPageView logs pageView events on the executor. destroy decrements the
 * count and drops the shared instance once no helpers remain.
 */
package amo.castie.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FAHelper {
	public static String TAG = "CastieFAHelper";
	String screenName;
	static FirebaseAnalytics firebaseAnalytics;
	/**
	 * Incremented by each constructor and decremented by destroy; it is compared with zero to
	 * decide when the shared instance is dropped.
	 */
	static int refCount =  0;
	static int initCount = 0;
	public static String uid = "";
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public FAHelper(String screen, final Context context) {
		screenName = screen;
		refCount++;
		if(firebaseAnalytics == null) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Setup FA");
					firebaseAnalytics = FirebaseAnalytics.getInstance(context);
					try {
						if (firebaseAnalytics != null)
							uid = firebaseAnalytics.getFirebaseInstanceId();
						if (firebaseAnalytics != null)
							Log.i(TAG, "FA: " + uid);
					} catch (Exception ex) {
						Log.i(TAG, "err: " + ex.getMessage());
					}
				}
			});
		}
	}

	public synchronized void destroy() {
		refCount--;
		if (refCount <= 0) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					// A helper created since destroy keeps the shared instance.
					if (refCount > 0) return;
					if (firebaseAnalytics != null) {
						firebaseAnalytics = null;
					}
					refCount = 0;
				}
			});
		}
	}

	public static String getFBInstanceID() {
		Log.i(TAG, "FA: " + uid);
		return uid;
	}
	
	public void trackPageView(final String pname) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Example: "/Castie Set-1" becomes "_Castie_Set_1" before it is logged.
					String id = pname + "";
					id = id.replace("/", "_");
					id = id.replace("-", "_");
					id = id.replace(" ", "_");
					Bundle bundle = new Bundle();
					bundle.putString("pageName", id);
					bundle.putLong("extend_session", 1);
					// This helper's tasks run in submit order, so setup queued by its own
					// constructor runs first; if the instance is still null, the exception is
					// caught and logged as an error.
					firebaseAnalytics.logEvent("pageView", bundle);
					Log.i(TAG, pname);
				} catch (Exception e) {
					Log.e(TAG, "Error tracking");
				}
			}
		});
	}
}
