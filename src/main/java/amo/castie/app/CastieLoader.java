/*
 * Application class that prepares process-wide state before any activity runs. onCreate installs a
 * default uncaught-exception handler, stores the application as static context, registers activity
 * lifecycle callbacks and wraps System.out in a filtering stream. It then initializes ad blocking,
 * the notification channel, device discovery, Mobile Ads and EmojiCompat. The static helpers start
 * four background services (Samba proxy, local proxy, UPnP router, notification) through the
 * stored context, so they rely on onCreate having set mAppContext and tContext first.
 */
package amo.castie.app;

import amo.billing.BillingClientLifecycle;
import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;
import amo.utils.ErrorHandler;
import amo.utils.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.provider.FontRequest;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import androidx.multidex.MultiDexApplication;

import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.ads.MobileAds;

import java.io.PrintStream;

public class CastieLoader extends MultiDexApplication {

	public static Context mAppContext;
	
	public final static double VOLUME_INCREMENT = 0.05;
	
	/**
	 * initServices treats a non-null intent here as "already started" and skips that service;
	 * restartIfNeeded overwrites these fields whenever it starts a service.
	 */
	public static Intent sambaProxyIntent;
	public static Intent localProxyIntent;
	public static Intent service3;
	public static Intent routerIntent;
	public static Intent notificationIntent;
	
	public static Application tContext;
	
	public static int GENERAL_TRACKER;
	
	/**
	 * Captured when the class loads, before onCreate swaps System.out, so this holds the original
	 * stream; the filtering stream prints through it and does not loop back into itself.
	 */
	public static PrintStream ps = System.out;
	public static String TAG = "CastieLoad";
	
	private static String APPLICATION_ID;
	
	/**
	 * Created during field initialization, so it posts to the looper of the thread constructing
	 * the application; the ad-finishing tasks run there.
	 */
	public Handler aHandler = new Handler();
	
	 /**
	  * Field initializers run before onCreate, so this holds the handler that was the default
	  * before ErrorHandler replaces it.
	  */
	 final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        fixFinalize();
        
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
        
        // Both statics point at the application object; mAppContext is later reassigned to
        // getApplicationContext().
        tContext = this;
        mAppContext = this;
		
		//try to get SUID
		try {

		    // The shared user id is only read for a debug log line.
		    String sharedUserId = getPackageManager().getPackageInfo(getPackageName(), 0).sharedUserId;

		    if(Constants.isDebug) { Log.i(TAG, "SUID: "+sharedUserId); }

		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		// Registered in onCreate so the callbacks see every activity, including ad activities
		// created later.
		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		
		try {
			// Any failure leaves installer, and below license, as null.
			installer = getPackageManager().getInstallerPackageName("amo.castie.app");
		} catch(Exception e) {
			//ignore
		}
		try {
			license = getPackageManager().getInstallerPackageName("amo.castie.app.license");
		} catch(Exception e) {
			//ignore
		}
		
		mAppContext = getApplicationContext();
		APPLICATION_ID = getString(R.string.castie_cid);
		
        // The thread only installs the replacement stream; System.setOut is process-wide, so the
        // filter stays in place after the thread ends.
        Thread runSys = new Thread(new Runnable() {			
			@Override
			public void run() {
				System.setOut(new PrintStream(System.out) {
					
					@Override
				      public void print(final String message) {
				         // Filter HTTPLOG
				         if (message == null || !message.contains("HTTPLog") && !message.contains("detatch()")) {
				            ps.println(message);
				         }
				      }
				});
			}
		}, "CastieSOut");
        
        runSys.start();
        
        AdBlocker.init(this);
        
        Utils.createNotificationChannel(this);      
        
        //init discovery
        try {
	        // Discovery setup errors are printed and swallowed so the rest of startup still runs.
	        DiscoveryManager.init(this.getApplicationContext());
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
        
        // EmojiCompat gets its emoji font from the Google Play fonts provider, checked against the
        // certificate array; setReplaceAll(true) makes it render every emoji with that font.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        // Use a downloadable font for EmojiCompat
        EmojiCompat.init(new FontRequestEmojiCompatConfig(this, fontRequest).setReplaceAll(true));
    }
	
	/**
	 * The body is empty, so calling this has no effect.
	 */
	public void startCastieServices(int id, Context con, Class<?> cls) {
	}
	
	/**
	 * Checks each service's singleton in turn: router, local proxy, Samba proxy, notification. A
	 * running proxy service is asked to restart itself if needed, a running router or notification
	 * service is left alone, and a missing one is started. Each service has its own try block, so
	 * one failure does not skip the others. The s flags only feed the debug log line.
	 */
	public static void restartIfNeeded() {
		boolean s0 = false;
		boolean s1 = false;
		boolean s2 = false;
		boolean s3 = false;
		
		try {
			CastieUpnpRouterService running = CastieUpnpRouterService.getInstance();
			if(running != null) {
				s1 = true;
			} else {
				routerIntent = new Intent(tContext, CastieUpnpRouterService.class);
				CastieContext().startService(routerIntent);
			}
		} catch(Exception e) {
			if(Constants.isDebug) { e.printStackTrace(); }
		}
		
		try {
			LocalProxyService running = LocalProxyService.getInstance();
			if(running != null) {
				running.restartIfNeeded();
				s2 = true;
			} else {
				localProxyIntent = new Intent(tContext, LocalProxyService.class);
				CastieContext().startService(localProxyIntent);
			}
		} catch(Exception e) {
			if(Constants.isDebug) { e.printStackTrace(); }
		}
		
		try {
			SambaProxyService running = SambaProxyService.getInstance();
			if(running != null) {
				running.restartIfNeeded();
				s0 = true;
			} else {
				sambaProxyIntent = new Intent(tContext, SambaProxyService.class);
				CastieContext().startService(sambaProxyIntent);
			}
		} catch(Exception e) {
			if(Constants.isDebug) { e.printStackTrace(); }
		}
		
		try {
			CastieNotificationService running = CastieNotificationService.getInstance();
			if(running != null) {
				s3 = true;
			} else {
				notificationIntent = new Intent(tContext, CastieNotificationService.class);
				CastieContext().startService(notificationIntent);
			}
		} catch(Exception e) {
			if(Constants.isDebug) { e.printStackTrace(); }
		}
		
		if(Constants.isDebug) { Log.i(TAG, "RIN s0: "+s0+" s1: "+s1+ " s2: "+s2 + " s3: "+s3); }
	}
	
	/**
	 * Starts each service whose intent field is still null, so repeated calls start nothing new.
	 * All four share one try block: an exception stops the remaining starts, and an intent
	 * assigned before a failed startService stays set, so later calls skip that service.
	 */
	public static void initServices() {
		try {
			if(sambaProxyIntent == null) {
				sambaProxyIntent = new Intent(mAppContext, SambaProxyService.class);
				mAppContext.startService(sambaProxyIntent);
			}
			if(localProxyIntent == null) {
				localProxyIntent = new Intent(mAppContext, LocalProxyService.class);
				mAppContext.startService(localProxyIntent);
			}
			if(routerIntent == null) {
				routerIntent = new Intent(mAppContext, CastieUpnpRouterService.class);
				mAppContext.startService(routerIntent);
			}
			if(notificationIntent == null) {
				notificationIntent = new Intent(mAppContext, CastieNotificationService.class);
				mAppContext.startService(notificationIntent);
			}
		} catch(Exception e) {
			String err = e.getMessage();
			
			// Exceptions without a message are not logged at all.
			if(err != null) {
				Log.e(TAG, "err: "+err);
			}
		}
	}

	private static final String PROPERTY_ID = "UA-00000000-0";
	

	static String installer;
	static String license;
	
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	public BillingClientLifecycle getBillingClientLifecycle() {
	    // Delegates to the billing singleton getter, passing this application.
	    return BillingClientLifecycle.getInstance(this);
	}
	
	private Activity adActivity;
	
	private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
	public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
		// ad activities are force-finished after one minute
		if (activity.getClass().toString().contains("gms.ads")) {
			// Each pending task finishes the ad activity it was posted for. Errors from finish are
			// ignored.
			adActivity = activity;
			aHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						Log.i(TAG, "Finishing regardless..." + activity.getClass().getSimpleName());
						
						activity.finish();
					} catch (Exception e) {
					}
				}
			}, 60000);
		}
	}
        
        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
		public void onActivityPaused(Activity activity) { }
        
        @Override
		public void onActivityStopped(Activity activity) { }

        @Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
		public void onActivityDestroyed(Activity activity) {
			// A destroyed ad activity is not held on to.
			if (activity == adActivity) adActivity = null;
		}

        @Override
		public void onActivityStarted(Activity activity) { }
    };
    
    public void fixFinalize() { /*do nothing*/ }

    /**
     * Returns null until onCreate has run, which makes the static service helpers fail before
     * then.
     */
    public static Context CastieContext() {
    	return mAppContext;
    }
}
