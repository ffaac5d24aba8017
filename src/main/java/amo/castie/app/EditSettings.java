/*
 * Builds the settings screen from one of two preference layouts, chosen by Utils.checkIsValid, and
 * wires click handlers that clear web data, reset the browser home page, or start a background ad
 * blocker list download. doResume rebuilds the preference summaries on every resume and whenever
 * the subtitle, time-jump or time-display setting changes. A redeem code typed into rCode goes
 * through doCastieRedeem, which rate-limits requests and starts RedeemTask. showDialog stores its
 * ProgressDialog in a static field, and both nested tasks dismiss it from onPostExecute.
 * AdBlockUpdateTask compares each stored list file's age against a seven-day window, downloads
 * stale lists from webBase, and then reloads the blocker on a separate thread.
 */
package amo.castie.app;

import amo.castie.http.HttpConnection;
import amo.castie.torrents.utils.ThreadUtils;
import amo.utils.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * EditSettings is an Activity implementation to handle the user settings
 * 
 */
public class EditSettings extends PreferenceActivity {
    static String logTag = "CastieSettings";
    private Context context;
    /**
     * Counts taps on the wvBlocked preference; the fifth tap resets it to zero and runs the update
     * in override mode.
     */
    private int adClickCount = 0;
    String redeemCode = "";
    /**
     * Static so that the static closeDialog and the static nested tasks can dismiss it; each
     * showDialog call replaces the reference with a new dialog.
     */
    public static ProgressDialog dialog;
    /**
     * Filled by doResume from FAHelper.getFBInstanceID and empty until then; it is sent as the id
     * with redeem requests and must appear in a successful server reply.
     */
    public String cUID = "";
    /**
     * Millisecond time of the last redeem request that was started; the zero start value lets the
     * first request through.
     */
    public long lastCCheck = 0;
    /**
     * Set once in onCreate; it selects the premium layout and decides whether the rCode and
     * upgrade preferences exist.
     */
    public boolean civ = false;

    FAHelper faHelper;
    // Held here: SharedPreferences keeps its change listeners only weakly.
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        civ = Utils.checkIsValid();
        if(civ) {
        	 addPreferencesFromResource(R.layout.preferences_premium);
        	 setTitle("Castie Premium");
        } else {
        	 addPreferencesFromResource(R.layout.preferences);
             findPreference("upgrade").setIntent(new Intent(getApplicationContext(), amoUpgrade.class));
        }
        // The first four results are dereferenced below without null checks, so both layouts must
        // define these keys.
        Preference ps_wvBlocked = findPreference("wvBlocked");
        Preference ps_bCache = findPreference("bCache");
        Preference ps_bCookies = findPreference("bCookies");
        Preference ps_rsHome = findPreference("rsHome");
        Preference ps_timeDisplay = findPreference("timeDisplay");

        ps_wvBlocked.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                	// Example: taps one to four run "update"; the fifth runs "override", which
                	// makes updateAdBlocker refetch lists even when they are younger than seven
                	// days, and the count starts again at zero.
                	adClickCount++;
                	// This dialog is dismissed by AdBlockUpdateTask.onPostExecute through the
                	// static field.
                	showDialog("Updating Ad Blocker, please wait...");
                	if(adClickCount >= 5) {
                		adClickCount = 0;
                		if(Constants.isDebug) {
                			Log.i(logTag, "Override: ADB Check");
                    	}
                		new AdBlockUpdateTask(EditSettings.this).execute("override");
                	} else {
                		new AdBlockUpdateTask(EditSettings.this).execute("update");
                	}
                } catch (Exception e) {
                	if(Constants.isDebug) {
                		e.printStackTrace();
                	}
                }
                return true;
            }
        });
        ps_bCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                	// The boolean results of deleteDatabase are ignored, so the success popup
                	// shows whether or not the files existed.
                	getBaseContext().deleteDatabase("webview.db");
    	 			getBaseContext().deleteDatabase("webviewCache.db");
    	 			CastieGUI.setClearWVCache(true);
    	 			showPopup("Web Browser Cache", "\nThe cache was removed successfully.");
                } catch (Exception e) {
                	if(Constants.isDebug) {
                		e.printStackTrace();
                	}
                }
                return true;
            }
        });
        ps_bCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                	// The sync manager instance is created before CookieManager is used, as older
                	// platform versions require.
                	CookieSyncManager.createInstance(getBaseContext());
                	CookieManager.getInstance().removeAllCookie();
                	showPopup("Web Browser Cookies", "\nThe cookies were removed successfully.");
                } catch (Exception e) {
                	if(Constants.isDebug) {
                		e.printStackTrace();
                	}
                }
                return true;
            }
        });
        ps_rsHome.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                	// commit writes synchronously; the change listener fires for webHome, but that
                	// key is not one that triggers doResume.
                	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putString("webHome", "http://streamhub.example/castie/main.html");
                    editor.commit();
                    showPopup("Web Browser Home", "\nThe home page was reset successfully.");
                } catch (Exception e) {
                	if(Constants.isDebug) {
                		e.printStackTrace();
                	}
                }
                return true;
            }
        });
        
        // Reacts only to the three keys whose summaries doResume builds; any other key is just
        // logged.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				Log.i(logTag, "spc: " + key);
				if(key.equals("subtitleLang") || key.equals("timeJump") || key.equals("timeDisplay")) {
					doResume();
				}
			}
        	
        };
        // the redeem code preference only exists in the non-premium layout
        if(!civ) {
	        Preference number = (Preference) findPreference("rCode");
	        number.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        	// Always returns false, so the preference never stores the typed code itself;
	        	// RedeemTask clears the stored rCode after a definitive server answer.
	        	public boolean onPreferenceChange(Preference preference,final Object newValue) {
	        		if(preference.hasKey()) {
	        			boolean valid = false;
	        			String msg = "";
	        		    try {
	        		    	final String key = (String)newValue;
	        		    	Log.i(logTag, "key: " + key.toUpperCase());
	        		    	redeemCode = key.toUpperCase();
	        		    	// Example: "abcd1234" becomes "ABCD1234", which has length 8 and goes
	        		    	// to the server; "abc" only produces the length toast.
	        		    	if(redeemCode.length() >= 8) {
	        		    		runOnUiThread(new Runnable() {
	        		    		    public void run() {
		        		    		showDialog("Checking Castie Redeem code");
		        			    	doCastieRedeem(redeemCode, cUID);
	        		    		}});
		        			    // valid stays false on this path, so this message is not shown;
		        			    // the user sees the result through RedeemTask's toast, or the
		        			    // rate-limit toast from doCastieRedeem.
		        			    msg = "Unable to validate code.  Please try again later.";
	        		    	} else {
	        		    		msg = "Please double check your code length, it needs to be 8 characters.";
	        		    		valid = true;
	        		    	}
	        		    } catch (Exception e) {
	        		    	// A newValue that is not a String fails the cast and lands here,
	        		    	// producing the generic toast.
	        		    	e.printStackTrace();
	        		    	msg = "An unknown error occured, please try again later.";
	        		    	valid = true;
	        		    }
        		    	if(valid) {
	    					Utils.sendToast(context, msg, 1);
	    				}
	        		}
	                return false;
	        	}
	        });
        }
        
        // set the listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    	faHelper = new FAHelper("CastieSettings", this);
		// The page name is "/CastieSettings" followed by Constants.castieVer; trackPageView turns
		// slashes, dashes and spaces into underscores.
		if(faHelper != null) faHelper.trackPageView("/" + "CastieSettings" + Constants.castieVer);

    }
    
    /**
     * Performs the setting of the user's dynamic settings,
     * such as the removed ad and subtitle settings
     */
    public void doResume() {
    	// Any exception, such as a missing preference or resource, stops the remaining summary
    	// updates without a message.
    	try {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			prefs.edit();
    		long tAds = prefs.getLong("adsBlocked", 0L);
    		String subLang = prefs.getString("subtitleLang", "en");
    		String timeJump = prefs.getString("timeJump", "30");
    		String ptd = prefs.getString("timeDisplay", "dur");
    		String ptdf = "";
    		if(ptd.equals("dur")) {
    			ptdf = "Duration of media";
    		} else {
    			ptdf = "Time Remaining of media";
    		}
    		// i ends at the position of subLang in subtitleValues, and the label at the same
    		// position in subtitleArray is shown, so the two arrays must be parallel. Example:
    		// values {"en","fr"} with subLang "fr" give i = 1. If nothing matches, i ends at the
    		// last index.
    		int i = -1;
    		String[] subLangAry = getResources().getStringArray(R.array.subtitleArray);
    		for(String sla : getResources().getStringArray(R.array.subtitleValues)) {
    			i++;
    			if(sla.equals(subLang)) {
    				break;
    			}
    		}
    		String t = getResources().getString(R.string.stCST) + " ";
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String version = pInfo.versionName;
    		// "%,d" groups digits by the default locale; for example, 12345 blocked ads shows as
    		// "12,345" in an English locale.
    		findPreference("wvBlocked").setSummary(getResources().getString(R.string.stCB) + " " + String.format("%,d", tAds) + " Ad's" + "\nCastie v" + version);
        	findPreference("subtitleLang").setSummary(getResources().getString(R.string.lp_st_sum) + t + subLangAry[i]);
        	findPreference("timeJump").setSummary(getResources().getString(R.string.lp_qtj_sum) + t + timeJump + " seconds");
        	findPreference("timeDisplay").setSummary(getResources().getString(R.string.lp_ptd_sum) + t + ptdf);
        	// FAHelper fills uid on its own executor, so an early resume can show an empty ID, and
        	// cUID stays empty until a later doResume call.
        	if(faHelper != null) {
        		cUID = FAHelper.getFBInstanceID();
        		if(!civ) findPreference("rCode").setSummary(getResources().getString(R.string.et_code_sum) + " ID: " + cUID);
        	}
    	} catch (Exception e) {
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
		doResume();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop closes the screen whenever it leaves the foreground, so returning
		// creates a new instance with adClickCount and lastCCheck back at zero.
		finish();
	}
    
    public boolean checkKeyInstall() {
        PackageManager packageManager = getPackageManager();
        try {
        	final String sharedUserId = packageManager.getPackageInfo(getPackageName(), 0).sharedUserId;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public void showPopup(String title, String message) {
    	try {
		    AlertDialog.Builder alertDialog;
		    // Lollipop and later get the Material alert theme; earlier versions use the default
		    // builder theme.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    	alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		    } else {
		    	alertDialog = new AlertDialog.Builder(this);
		    }
		    alertDialog
		            .setTitle(title)
		            .setMessage(message)
		            .setPositiveButton("OK",
		                    new DialogInterface.OnClickListener() {
		                        // Empty on purpose: the positive button dismisses the dialog by
		                        // itself.
		                        public void onClick(DialogInterface dialog,int which) {
		                        	
		                        }
		                    }).setIcon(R.drawable.castie_96).show();
		} catch (Exception e) {
			if(Constants.isDebug) {
				e.printStackTrace();
			}
		}
    }
    
    public void showDialog(String dmessage) {
    	try {
    		dialog = new ProgressDialog(this);
        	dialog.setMessage(dmessage);
        	dialog.setIndeterminate(true);
        	// Cancelable, so the back button can close the spinner if a task never reports back.
        	dialog.setCancelable(true);
        	
        	ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        	// Tints the spinner drawable with holocyan2 using MULTIPLY and hands that drawable to
        	// the dialog.
        	progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
        	dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
        	dialog.show();
    	} catch (Exception e) {
			
		}
    }

    /**
     * Exceptions, including a null dialog before any showDialog call, are swallowed.
     */
    public static void closeDialog() {
    	try {
    		dialog.dismiss();
    	} catch (Exception e) {
			
		}
    }
    
    /**
     * Example: date1 ten days before date2 gives 10 with TimeUnit.DAYS; convert truncates, so 6
     * days 23 hours gives 6, and a date1 after date2 gives a negative value.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec,TimeUnit.MILLISECONDS);
    }

    /** Server of the ad blocker lists and redeem checks; the castie.web.base setting points it elsewhere. */
    static String webBase() {
        // Paths are appended directly to this value, so any base set through the property must end
        // with a slash.
        return System.getProperty("castie.web.base", "https://streamhub.example/castie/");
    }
    
    public void doCastieRedeem(String key, String cuid) {
    	long deltaT = System.currentTimeMillis();
    	try {
    		// Example: a request at t = 0 and another at t = 120000 ms give a difference below
    		// 180000, so the second is refused with a toast and the dialog is closed; from 180000
    		// ms on it passes. lastCCheck is updated before the task runs, so a failed request
    		// still starts the wait.
    		if(deltaT - lastCCheck >= 180000L) { //only allow updates every 3 minutes
    			lastCCheck = deltaT;
    			// Only the key is URL-encoded. cUID is also passed as the task's second parameter,
    			// and RedeemTask requires it to appear in the response body.
    			String iurl = webBase() + "castie_redeem.php?k=" + URLEncoder.encode(key, "UTF-8") + "&id=" + cuid;
    			RedeemTask ut = new RedeemTask(this);
    			// From API 11 on, the thread pool executor is used so that the request does not
    			// queue behind other serial AsyncTasks.
    			if(Build.VERSION.SDK_INT < 11) {
    				ut.execute(iurl, cUID);
    			} else {
    				ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iurl, cUID);
    			}
    		} else {
    			Log.i(logTag, "dist: " + Long.toString(deltaT - lastCCheck));
    			Utils.sendToast(this, "Please try again in 3 minutes.", 1);
    			closeDialog();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	try {
    		if(dialog != null) {
    			// Dismisses the dialog and clears the static reference so the finished activity is
    			// not held through the dialog.
    			dialog.dismiss();
    			dialog = null;
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * RedeemTask is an AsyncTask implementation that sends a redeem code
     * to the server and reports the result
     *
     */
    private static final class RedeemTask extends AsyncTask<String, Integer, String> {
		 /**
		  * A weak reference, so a running task does not keep the finished activity alive; the
		  * toast and the preference edit are skipped once it has been collected.
		  */
		 WeakReference<Activity> activityRef;
		 /**
		  * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it; it
		  * is true for the three definitive server answers and false for unknown errors.
		  */
		 boolean redeemed = false;
		 
	     @Override
         protected void onPreExecute() { /*NOOP*/ }
         
	     @Override
	     protected String doInBackground(final String... uri) {
             return redeemCode(uri);
         }

	     @Override
	     protected void onPostExecute(final String result) {
         	try {
     			dialog.dismiss();
     		} catch (Exception e) { /* NOOP */}
		     // An empty result comes only from a null URL; every other path returns a non-empty
		     // message.
		     if (!result.equals("")) {
		    	if (activityRef != null && activityRef.get() != null) {
		    		 Utils.sendToast(activityRef.get(), result, 1);
		    		 // Clears the stored rCode after success, an already-redeemed answer, or an
		    		 // invalid answer; unknown errors leave it in place.
		    		 if(redeemed) {
		    			 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityRef.get()).edit();
						 editor.putString("rCode", "");
						 editor.commit();
		    		 }
	        	 }
		     }
		     Log.i("CastieUpdater", "Completed: " + result);
	     }
	     
	     public RedeemTask(Activity context) {
	         activityRef = new WeakReference<Activity>(context);
	     }
	     
	     /**
	      * Performs the Castie redeem code verification
	      */
	     private String redeemCode(String... paramsA) {
	    	 String msg = "";
	    	 if(paramsA[0] != null) {
	        	 try {
	        		final String iurl = paramsA[0];
	        		Log.i(logTag, "iurl: " + iurl);
	  		    	HttpConnection conn = HttpConnection.newInstance(URI.create(iurl));
	  				conn.execute();
	  				String response = conn.getResponseString();
	  				int responseCode = conn.getResponseCode();
	  				// All three conditions are needed. Example: with id "abc", a body containing
	  				// "200 Guaranteed" but not "abc" fails here and falls through to the 403
	  				// checks, and then to the unknown-error message.
	  				if(response.contains("200 Guaranteed") && response.contains(paramsA[1]) && responseCode == 200) {
	  					Log.i(logTag, "Castie Redeem Check: 200!");
	  					msg = "Congratulations, your code was redeemed.";
	  					redeemed = true;
	  					String[] paramList = response.split(":");
	  					int x = 0;
	  					for(String param : paramList) {
	  						try {
		  	  					if(x == 2) {
		  	  						Integer.parseInt(param);
		  	  					}
		  	  					if(x == 3) {
		  	  						Integer.parseInt(param);
		  	  					}
		  	  				} catch (Exception ex) {}
	  						x++;
	  					}
	  				} else if(response.contains("403 Forbidden Already")) {
	  					Log.i(logTag, "Castie Redeem Check: Already redeemed");
	  					msg = "Your code was already redeemed.  You may only redeem it once.";
	  					redeemed = true;
	  					ThreadUtils.runOnUiThread(new Runnable() {
	  						@Override
	  						public void run() {
	  						}
	  					});
	  				} else if(response.contains("403 Forbidden Invalid")) {
	  					Log.i(logTag, "Castie Redeem Check: Invalid");
	  					msg = "The redeem code you entered is invalid.";
	  					redeemed = true;
	  				} else {
	  					Log.i(logTag, "Castie Redeem Check: null");
	  		    		msg = "There was an unknown error, please try again later.";
	  				}
	  		    } catch (Exception e) {
	  		    	e.printStackTrace();
	  		    	msg = "There was an unknown error, please try again later.";
	  		    }
	  	        return msg; 
	         }
	    	 // A null URL yields an empty string, which onPostExecute treats as nothing to report.
	    	 return "";
	     }
	}
	
    /**
     * AdBlockUpdateTask is an AsyncTask implementation that checks if the
     * user's Ad Blocker lists need updating and downloads them
     *
     */
	final static class AdBlockUpdateTask extends AsyncTask<String, Integer, String> {
		 /**
		  * A weak reference, so a long download does not keep the activity alive; the toasts are
		  * skipped once it is gone.
		  */
		 WeakReference<Activity> activityRef;
		 boolean updated = false;
		 
	     @Override
         protected void onPreExecute() { /*NOOP*/ }
         
	     @Override
	     protected String doInBackground(final String... params) {
             return updateAdBlocker(params);
         }

	     @Override
	     protected void onPostExecute(final String result) {
         	try {
     			dialog.dismiss();
     		} catch (Exception e) { /*NOOP*/ }
	    	 String message = result;
	         // The result stays empty when neither list was written, whether because nothing was
	         // stale or because the main list download failed or came back empty.
	         if (result.equals("")) {
	        	 if (activityRef != null && activityRef.get() != null) {
	        		 Utils.sendToast(activityRef.get(), "The Castie Ad Blocker is up to date.", Toast.LENGTH_LONG);
	        	 }
	        	 message = "Update not needed.";
	         } else {
	        	 if (activityRef != null && activityRef.get() != null) {
	        		 // The reload runs on its own thread and uses CastieLoader.mAppContext rather
	        		 // than the activity, keeping list parsing off the UI thread and independent
	        		 // of this screen.
	        		 new Thread() {
	        			 public void run() {
	        				 try {
	        					 AdBlocker.reloadFromAssets(CastieLoader.mAppContext);
	        					 if(Constants.isDebug) Log.i(logTag, "AD Block Loaded Assets");
 				     		} catch (Exception e) {
								e.printStackTrace();
							}
	        			 }
	        		 }.start();
	        		 Utils.sendToast(activityRef.get(), "Castie Ad Blocker was updated successfully.", Toast.LENGTH_LONG);
	        	 }
	         }
	         Log.i("CastieUpdater", "Completed: " + message);
	     }
	     
	     public AdBlockUpdateTask(Activity context) {
	         activityRef = new WeakReference<Activity>(context);
	     }
	     
	     /**
	      * Controls how often and the proper timing to update user's Ad Blocker settings
	      */
	     private static String updateAdBlocker(String... params) {
	    	 String result = "";
	    	 if(params[0] != null) {
        		 Date dt = null;
        		 boolean isAdb = false;
        		 boolean isAdBK = false;
        		 // "override" forces both downloads even for fresh files; missing files are always
        		 // downloaded.
        		 boolean forceU = params[0].equals("override");
        		 if(Constants.isDebug) Log.i(logTag, "inCAB");
        		 try {
        			 File fileS = CastieLoader.mAppContext.getFileStreamPath("adblock.txt");
        			 if(!fileS.exists()) {
        				 isAdb = true;
        			 } else {
        				 if(Constants.isDebug) Log.i(logTag, "inCAB: ADBE");
        				 dt = new Date(fileS.lastModified());
        				 // Example: a file modified 8 days ago gives diff 8 and is refetched; one
        				 // modified 6 days ago is skipped unless forced. Math.abs makes a
        				 // timestamp 7 or more days in the future count the same way.
        				 long diff = getDateDiff(dt, new Date(), TimeUnit.DAYS);
        				 if(Math.abs(diff) >= 7 || forceU) {
        					 isAdb = true;
        				 }
        				 if(Constants.isDebug) Log.i(logTag, "inCAB: ADBE: " + diff + " : " + dt);
        			 }
        		 } catch (Exception se) {
        			
        		 }
        		 
        		 try {
        			 // Checked in a separate try, so a failure with the first file does not
        			 // prevent the keyword list check.
        			 File fileS = CastieLoader.mAppContext.getFileStreamPath("adb_kwd.txt");
        			 if(!fileS.exists()) {
        				 isAdBK = true;
        			 } else {
        				 if(Constants.isDebug) Log.i(logTag, "inCAB: ADBKE");
        				 dt = new Date(fileS.lastModified());
        				 long diff = getDateDiff(dt, new Date(), TimeUnit.DAYS);
        				 if(Math.abs(diff) >= 7 || forceU) {
        					 isAdBK = true;
        				 }
        				 if(Constants.isDebug) Log.i(logTag, "inCAB: ADBKE: " + diff + " : " + dt);
        			 }
        		 } catch (Exception se) {
        			 se.printStackTrace();
        		 }
        		 
        		if(isAdb) {
        			try {
			    	    if(Constants.isDebug) Log.i(logTag, "inCAB: ADB");
				    	HttpConnection conn = HttpConnection.newInstance(URI.create(webBase() + "adb/adblock.txt"));
						conn.execute();
						result = conn.getResponseString();
						// An empty body is not written, so the existing file and its age stay
						// unchanged.
						if(!result.equals("")) {
							FileOutputStream fost = null;
							fost = CastieLoader.mAppContext.openFileOutput("adblock.txt", Context.MODE_PRIVATE);
				    		try {
				    			fost.write(result.getBytes());
				    		} catch (Exception e) {
				    			// A cut list would be loaded in place of the assets and hold off the next download.
				    			CastieLoader.mAppContext.deleteFile("adblock.txt");
				    			throw e;
				    		} finally {
				    			fost.close();
				    		}
				    		// Replaces the downloaded text with a short marker, so onPostExecute
				    		// receives a status rather than the list body.
				    		result = "Updated ADB...";
						} else {
							result = "";
						}
        			} catch (Exception e) {
        				e.printStackTrace();
        				// A failed main download leaves the result empty, though a later keyword
        				// update can still make it non-empty.
        				result = "";
        			}
        		}
				if(isAdBK) {
					try {
						if(Constants.isDebug) Log.i(logTag, "inCAB: ADBK");
				    	HttpConnection conn2 = HttpConnection.newInstance(URI.create(webBase() + "adb/adb_kwd.txt"));
						conn2.execute();
						String kwdList = conn2.getResponseString();
						if(!kwdList.equals("")) {
							FileOutputStream fost2 = null;
							fost2 = CastieLoader.mAppContext.openFileOutput("adb_kwd.txt", Context.MODE_PRIVATE);
				    		try {
				    			fost2.write(kwdList.getBytes());
				    		} catch (Exception e) {
				    			// A cut list would be loaded in place of the assets and hold off the next download.
				    			CastieLoader.mAppContext.deleteFile("adb_kwd.txt");
				    			throw e;
				    		} finally {
				    			fost2.close();
				    		}
				    		// Appended, so updating both lists returns "Updated ADB...Updated
				    		// ADBK".
				    		result += "Updated ADBK";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	         }
	         return result;
	     }
	}
}
