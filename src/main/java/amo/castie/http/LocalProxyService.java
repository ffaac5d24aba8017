/*
 * Keeps a local HTTP proxy (LocalProxy) alive inside an Android service and passes playback
 * reports from it on to Connect SDK listeners. All state is static. Callers register listeners
 * through the static setters and push position, duration, seek, play state and media info through
 * the send methods. Each send method converts its input and posts it through Util. The proxy is
 * built on a background thread named CastieLPS, and a failed build or an unexpected stop schedules
 * another attempt on the shared handler after 30 seconds. The starting flag, raised by
 * onStartCommand and cleared when its thread ends, stops setRunning from scheduling a restart
 * during that first start-up.
 */
package amo.castie.http;

import amo.castie.torrents.Torrent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalProxyService extends Service {
	
	private Context context;
	
	/**
	 * Shared by every delayed restart; removeCallbacksAndMessages(null) in setRunning cancels all
	 * of them, including retries queued by the start threads.
	 */
	private static Handler handler = new Handler();
	/**
	 * Guards the verbose logs and stack traces; it is private and never set to true in this class,
	 * so those branches stay silent.
	 */
	private static Boolean debugLogging = false;
	/**
	 * Set when an enduwp report arrives while the play-state listener list is null.
	 */
	private static Boolean endUwpPending = false;
	public static final String TAG = "CastieLPS";
	private static String mediaXML = "";
	/**
	 * Holds the last non-null MediaInfo passed to sendMediaInfo; null reports do not overwrite it.
	 */
	private static MediaInfo lastMediaInfo;
    
    private static boolean castie = false;
    private static boolean castieInfo = false;
    private static boolean running = false;
    private static boolean starting = false;
    /**
     * True once a LocalProxy has been built, or when startServer finds the proxy already running;
     * cleared by stopServer, onDestroy, reStart and failed builds.
     */
    private static boolean proxyStarted = false;
    
    public static LocalProxyService getInstance() {
        return instance;
    }
    
    public static boolean getCastie() {
        return castie;
    }
    
    public static void setCastie(boolean flag) {
        castie=flag;
    }
    
    public static void setCastieInfo(boolean flag) {
        castieInfo=flag;
    }
    
    public static boolean getCastieInfo() {
        return castieInfo;
    }
    
    public static MediaInfo getLastMI() {
        return lastMediaInfo;
    }
    
    public static boolean getRunning() {
        return running;
    }
    
    /**
     * Only a change from true to false matters here: it clears pending handler work and schedules
     * reStart in 30000 ms, and reStart acts only if running is still false by then.
     */
    public static void setRunning(boolean flag) {
        // Schedule a restart when the proxy stops running outside of the initial start-up
        if (running && !flag) {
        	// While the first start-up thread is still running, the change is just recorded and no
        	// restart is queued.
        	if (starting) {
        	} else {
        		handler.removeCallbacksAndMessages(null);
	    		if (debugLogging) {Log.i(TAG,"Setting restart in 30 (!running)");}
	    		handler.postDelayed(new Runnable() {
	    			public void run() {
	    				reStart();
	    			}
	    		}, 30000);
        	}
        }
        running=flag;
    }
    
    private static Torrent torrent;
    
    public static void setTorrent(Torrent torr) {
    	// The log line dereferences torr and its video file, so a null torrent throws before
    	// anything is stored.
    	Log.i(TAG,"SetTorrent: " + torr.getVideoFile().getName());
        torrent=torr;
    }
    
    public static Torrent getTorrent() {
        return torrent;
    }
    
    public static void storeMediaXML(String media) {
        mediaXML=media;
    }
    
    public static String getMediaXML() {
        return mediaXML;
    }
    
    private static ResponseListener playListener;
    private static ResponseListener pauseListener;
    
    public static void setPlayListener(ResponseListener listener) {
        playListener=listener;
    }
    
    public static void setPauseListener(ResponseListener listener) {
        pauseListener=listener;
    }
    
    private static MediaPlayer.MediaInfoListener mediaInfoListener;
    
    public static void setMediaInfoListener(MediaPlayer.MediaInfoListener listener) {
        mediaInfoListener=listener;
    }
    
    private static MediaControl.DurationListener durationListener;
    
    public static void setDurationListener(MediaControl.DurationListener listener) {
        durationListener=listener;
    }
    
    private static MediaControl.PositionListener positionListener;
    
    public static void setPositionListener(MediaControl.PositionListener listener) {
        positionListener=listener;
    }
    
    /**
     * Returns true whenever the list exists, even if it is empty; returns false only after
     * dumpListenersAndXML has set it to null.
     */
    public static Boolean hasPSL() {
    	if (playStateListeners != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Null means the listeners were dumped: sendPlayState then drops reports, and the next
     * setPlayStateListener creates a new list.
     */
    private static java.util.List<MediaControl.PlayStateListener> playStateListeners = new java.util.ArrayList<MediaControl.PlayStateListener>();
    
    public static void setPlayStateListener(MediaControl.PlayStateListener listener) {
        if (playStateListeners == null) {
        	Log.i(TAG,"PSL_L for Castie- was null");
        	playStateListeners = new ArrayList<MediaControl.PlayStateListener>();
    	}
        // Duplicates are found with contains, which uses equals, so a listener registered twice is
        // still notified only once.
        if (playStateListeners.size() > 0) {
        	if (playStateListeners.contains(listener)) {
        		Log.i(TAG,"PSL_L already present...");
        		return;
        	}
    	}
        playStateListeners.add(listener);
    }
    
    private static ResponseListener seekListener;
    
    public static void setSeekListener(ResponseListener listener) {
        seekListener=listener;
    }
    
    /**
     * Unlike resetAllListeners, this nulls the play-state list and clears the stored XML; neither
     * method clears the play, pause or seek listeners.
     */
    public static void dumpListenersAndXML() {
    	mediaInfoListener = null;
    	durationListener = null;
    	positionListener = null;
    	playStateListeners = null;
    	mediaXML = "";
    }
    
    public static void resetAllListeners() {
    	mediaInfoListener = null;
    	durationListener = null;
    	positionListener = null;
    	// An empty list, rather than null, lets sendPlayState keep delivering to listeners added
    	// later.
    	playStateListeners = new ArrayList<MediaControl.PlayStateListener>();
    }

    /**
     * Takes whole seconds as text and reports milliseconds, so "42" gives 42000. Non-numeric or
     * null input makes parseLong throw, and the listener then gets a notSupported error.
     */
    public static void sendPosition(String in) {
        try {
            long posL = (Long.parseLong(in)*1000);
            if (positionListener!=null) {
            	Util.postSuccess(positionListener, posL);
            }
        } catch (Exception e) {
            if (debugLogging) {e.printStackTrace();}
            if (positionListener!=null) {
            	Util.postError(positionListener, ServiceCommandError.notSupported());
            }
        }
    }
    
    /**
     * Uses the same conversion as sendPosition: "90" seconds becomes 90000 ms for the duration
     * listener.
     */
    public static void sendDuration(String durL) {
        try {
            long longDur=(Long.parseLong(durL)*1000);
            if (durationListener!=null) {
            	Util.postSuccess(durationListener, longDur);
            }
        } catch (Exception e) {
            if (debugLogging) {e.printStackTrace();}
            if (durationListener!=null) {
            	Util.postError(durationListener, ServiceCommandError.notSupported());
            }
        }
    }
    
    /**
     * Converts seconds to milliseconds for the seek listener; a parse failure becomes a
     * notSupported error.
     */
    public static void sendSeek(String seek) {
        try {
            long seekL = (Long.parseLong(seek)*1000);
            if (debugLogging) {Log.i(TAG,"Sending seek upstream: " + seekL);}
            if (seekListener!=null) {
                Util.postSuccess(seekListener, seekL);
            }
        } catch (Exception e) {
            if (debugLogging) {e.printStackTrace();}
            if (seekListener!=null) {
            	Util.postError(seekListener, ServiceCommandError.notSupported());
            }
        }
    }
    
    /**
     * Maps the proxy's lowercase state names to PlayStateStatus: none counts as Idle, stopped as
     * Finished, and any unrecognised name stays Unknown. A null ps throws on equals, and each
     * listener then gets a notSupported error.
     */
    public static void sendPlayState(String ps) {
        try {
            Boolean callOnSuc = true;
            if (debugLogging) {Log.i(TAG,"Sending PS upstream: " + ps);}
            MediaControl.PlayStateStatus playstate = MediaControl.PlayStateStatus.Unknown;
            if (ps.equals("playing")) {
                playstate = MediaControl.PlayStateStatus.Playing;
            } else if (ps.equals("paused")) {
                playstate = MediaControl.PlayStateStatus.Paused;
            } else if (ps.equals("buffering")) {
                playstate = MediaControl.PlayStateStatus.Buffering;
            } else if (ps.equals("idle")||ps.equals("none")) {
                playstate = MediaControl.PlayStateStatus.Idle;
            } else if (ps.equals("finished")) {
                playstate = MediaControl.PlayStateStatus.Finished;
            } else if (ps.equals("stopped")) {
                playstate = MediaControl.PlayStateStatus.Finished;
            } else if (ps.equals("errorroku")) {
            	playstate = MediaControl.PlayStateStatus.ErrorRoku;
            	callOnSuc = false;
            } else if (ps.equals("erroruwp")) {
            	playstate = MediaControl.PlayStateStatus.ErrorUWP;
            	callOnSuc = false;
            } else if (ps.equals("enduwp")) {
            	playstate = MediaControl.PlayStateStatus.EndUWP;
            }
            
            // After dumpListenersAndXML the list is null and the report is thrown away; only an
            // enduwp arrival is remembered, in endUwpPending.
            if (playStateListeners == null) {
            	Log.i(TAG,"PSL NULL");
            	if (ps.equals("enduwp")) {
                    endUwpPending = true;
                }
            	return;
            }
            // Error states take the second branch only to log first; listeners still receive them
            // through postSuccess, like any other status.
            if (callOnSuc) {
	        	for (MediaControl.PlayStateListener pslt : playStateListeners){
	        		Util.postSuccess(pslt, playstate);
	            }
            } else {
            	Log.i(TAG,"sending ErrResp");
	        	for (MediaControl.PlayStateListener pslt : playStateListeners){
	        		Util.postSuccess(pslt, playstate);
	            }
            }
        } catch (Exception e) {
            if (debugLogging) {e.printStackTrace();}
            if (playStateListeners!=null) {
	    		for (MediaControl.PlayStateListener pslt : playStateListeners){
	                Util.postError(pslt, ServiceCommandError.notSupported());
	            }
        	}
        }
    }
    
    public static void sendMediaInfo(MediaInfo mi) {
        try {
        	// A null mi is still forwarded to the listener but leaves lastMediaInfo unchanged.
        	if (mi!=null && mi.getTitle() == null) {if (debugLogging) {Log.i(TAG,"Sending MI upstream: null");}}
            if (mi!=null) {
            	lastMediaInfo=mi;
            }
            if (mediaInfoListener!=null) {
            	Util.postSuccess(mediaInfoListener, mi);
            }
        } catch (Exception e) {
            if (debugLogging) {e.printStackTrace();}
            if (mediaInfoListener!=null) {
            	Util.postError(mediaInfoListener, ServiceCommandError.notSupported());
            }
        }
    }

    /**
     * Returns null if the welcome.jpg asset cannot be opened; the caller owns the returned stream
     * and must close it.
     */
    public InputStream getWelcomeScreen() {
        try {
            return getApplicationContext().getAssets().open("welcome.jpg");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static LocalProxy proxy;
    private static LocalProxyService instance;
    
    /**
     * Does nothing until a proxy has been built.
     */
    public static void stopServer() {
        if (proxy!=null) {
            proxy.stop();
            proxyStarted=false;
        }
    }
    
    private static Thread serverThread;

    
    public static void startServer() {
        Log.d(TAG,"onRestart");
        // There are three cases. If the proxy is built and running, this returns at once. If it is
        // running but not marked started, this only sets proxyStarted. Otherwise a new thread
        // builds a LocalProxy; on any exception proxyStarted stays false and startServer runs
        // again after 30000 ms, repeating until a build succeeds.
        if (proxyStarted && running) {
        	return;
        }
        if (running) {
        	proxyStarted=true;
        	return;
        }
        try {
            if (debugLogging) {Log.i(TAG,"Starting thread");}
            serverThread = new Thread() {
                public void run() {
                    LocalProxy newProxy = null;
                    boolean failed = false;
                    try {
                        newProxy = new LocalProxy();
                        if (debugLogging) {Log.i(TAG,"new LP");}
                    } catch (IOException e) {
                        if (debugLogging) {e.printStackTrace();}
                        failed=true;
                    } catch (Exception e) {
                        if (debugLogging) {e.printStackTrace();}
                        failed=true;
                    }
                    if (!failed) {
                        // instance.proxy resolves to the static field, so this assignment works
                        // even before onCreate has set instance.
                        instance.proxy = newProxy;
                        instance.proxyStarted = true;
                    } else {
                    	if (debugLogging) {Log.i(TAG,"Setting restart in 30: " + starting + " : " + running);}
                    	instance.proxyStarted = false;
                    	handler.postDelayed(new Runnable() {
            	    		public void run() {
            	    			startServer();
            	    		}
            	    	}, 30000);
                    }
                }
            };
            serverThread.setName("CastieLPS");
            serverThread.start();
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this service for getInstance.
        instance=this;
        Log.d(TAG,"onCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Has the same effect as stopServer.
        if (proxy!=null) {
            proxy.stop();
            proxyStarted=false;
        }
        Log.d(TAG,"onDestroyed");
    }
    
    /**
     * Forces proxyStarted to false so startServer builds a new proxy; skipped if the proxy
     * reported running again before the delay ran out.
     */
    public static void reStart() {
    	if (!running) {
	    	instance.proxyStarted=false;
	    	startServer();
    	}
    }
    
    /**
     * Unlike setRunning, this does not clear earlier callbacks, so repeated calls queue several
     * delayed startServer runs.
     */
    public static void restartIfNeeded() {
    	if (!running) {
    		if (debugLogging) {Log.i(TAG,"Setting restart in 30");}
    		handler.postDelayed(new Runnable() {
    			public void run() {
    				startServer();
    			}
    		}, 30000);
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStarted");
        context=getApplicationContext();
        // Repeated start commands do nothing once a proxy has been built.
        if (!proxyStarted) {
        try {
        	Log.i(TAG,"Starting thread");
        	// Raised before the thread starts so setRunning skips its restart while the build is
        	// under way; the thread clears it whether the build succeeded or failed.
        	starting = true;
            serverThread = new Thread() {
                public void run() {
                    LocalProxy newProxy = null;
                    boolean failed = false;
                    try {
                        newProxy = new LocalProxy();
                        if (debugLogging) {Log.i(TAG,"new LP");}
                    } catch (IOException e) {
                        if (debugLogging) {e.printStackTrace();}
                        failed=true;
                    } catch (Exception e) {
                        if (debugLogging) {e.printStackTrace();}
                        failed=true;
                    }
                    if (!failed) {
                        instance.proxy = newProxy;
                        instance.proxyStarted = true;
                    } else {
                    	if (debugLogging) {Log.i(TAG,"Setting restart in 30: " + starting + " : " + running);}
                    	instance.proxyStarted = false;
                    	handler.postDelayed(new Runnable() {
            	    		public void run() {
            	    			startServer();
            	    		}
            	    	}, 30000);
                    }
                    starting = false;
                }
            };
            serverThread.setName("CastieLPS");
            serverThread.start();
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
