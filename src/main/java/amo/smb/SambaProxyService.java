/*
 * Keeps one SambaProxy alive from an Android service. All state sits in static fields, so the
 * static start, stop and restart methods work without an instance. onStartCommand and startServer
 * each build the proxy on a thread named after TAG. A failed build posts startServer again 30
 * seconds later on the static handler, and this repeats until a build succeeds. setRunning,
 * reStart and restartIfNeeded act on the running flag, which changes only through setRunning.
 * restartScheduled stops setRunning from queuing a restart while onStartCommand's attempt is still
 * in flight.
 */
package amo.smb;

import amo.castie.app.Constants;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Serves the SambaProxy
 */
public class SambaProxyService extends Service {
    /**
     * Set in onCreate; null until the system has created the service.
     */
    private static SambaProxyService instance = null;

    public static SambaProxyService getInstance() {
        return instance;
    }

    private static boolean serverStarted = false;
    private static boolean running = false;
    public static final String TAG = "CastieSPS";

    private static boolean restartScheduled = false;

    public static boolean getRunning() {
        return running;
    }

    public static void setRunning(boolean mRunning) {
        // Only a change from true to false, with no start in flight, schedules anything. All
        // pending handler callbacks are dropped, then reStart runs after 30 seconds.
        if (running && !mRunning && !restartScheduled) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (Constants.isDebug)
                        Log.i(TAG, "Setting restart in 30 (!running)");
                    reStart();
                }
            }, 30 * 1000);
        }

        running = mRunning;
    }

    public static void reStart() {
        if (!running) {
            serverStarted = false;
            startServer();
        }
    }

    /**
     * Unlike setRunning, this neither clears pending callbacks nor checks restartScheduled, so
     * repeated calls can queue several startServer runs.
     */
    public static void restartIfNeeded() {
        if (!running) {
            if (Constants.isDebug) Log.i(TAG, "Setting restart in 30");

            handler.postDelayed(new Runnable() {
                public void run() {
                    startServer();
                }
            }, 30 * 1000);
        }
    }

    public static void stopServer() {
        if (proxy != null) {
            // proxy keeps its reference after stop; only serverStarted is cleared.
            proxy.stop();
            serverStarted = false;
        }
    }

    public static void startServer() {
        Log.d(TAG, "onRestart");

        // While running is true, no proxy is built and the flag is simply marked started. With
        // running false, a new proxy is built even if serverStarted is already true.
        if (serverStarted && running) return;
        else if (running) {
            serverStarted = true;
            return;
        }

        try {
            serverThread = new Thread() {
                public void run() {
                    boolean success = false;
                    SambaProxy tmpproxy = null;

                    try {
                        tmpproxy = new SambaProxy();
                        success = true;
                    } catch (Exception e) {
                    }

                    // The proxy and the flag are set only after construction succeeds. Any
                    // construction failure is swallowed above and handled here.
                    if (success) {
                        proxy = tmpproxy;
                        serverStarted = true;
                    } else {
                        if (Constants.isDebug) Log.i(TAG, "Setting restart in 30");
                        serverStarted = false;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                startServer();
                            }
                        }, 30 * 1000);
                    }
                }
            };

            serverThread.setName(TAG);
            serverThread.start();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SambaProxy proxy;
    /**
     * new Handler() binds to the looper of the thread that first initializes this class, so the
     * 30-second retries run on that thread.
     */
    private static Handler handler = new Handler();
    private static Thread serverThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "onCreated");
    }

    @Override
    public void onDestroy() {
        // Stops the proxy when the service is destroyed; callbacks already posted to the handler
        // stay queued.
        if (proxy != null) {
            proxy.stop();
            serverStarted = false;
        }
        super.onDestroy();
        Log.d(TAG, "onDestroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStarted");
        // restartScheduled is raised before the thread starts and lowered when it ends, whether or
        // not construction succeeded. Meanwhile, setRunning can't queue a competing restart.
        if (!serverStarted) {
            try {
                restartScheduled = true;

                serverThread = new Thread() {
                    public void run() {
                        boolean success = false;
                        SambaProxy tmpproxy = null;

                        try {
                            tmpproxy = new SambaProxy();
                            success = true;
                        } catch (Exception e) {
                        }

                        if (success) {
                            proxy = tmpproxy;
                            serverStarted = true;
                        } else {
                            if (Constants.isDebug) Log.i(TAG, "Setting restart in 30");
                            serverStarted = false;

                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    startServer();
                                }
                            }, 30 * 1000);
                        }

                        restartScheduled = false;
                    }
                };

                serverThread.setName(TAG);
                serverThread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // START_STICKY asks Android to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }
}
