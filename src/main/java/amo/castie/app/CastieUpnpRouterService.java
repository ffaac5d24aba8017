/*
 * Keeps two TCP port mappings, the LAN port and the SMB port from Utils, pointed at this device on
 * each UPnP Internet Gateway Device found on the network, from a sticky Android service.
 * onStartCommand calls startServer, which schedules checkGatewayTask on a Handler and registers
 * the Wi-Fi state receiver built in onCreate; the receiver reschedules the check on connect and
 * cancels it on disconnect. Each check reposts itself, then starts a worker thread that discovers
 * gateways, deletes mappings held by other hosts and adds missing ones. On confirmed success the
 * worker sets portsMapped and lengthens delayMillis through adjustDelay. All state sits in static
 * fields shared by the main-thread Handler, the receiver and the worker thread.
 */
package amo.castie.app;

import amo.upnp.impls.InternetGatewayDevice;
import amo.upnp.messages.ActionResponse;
import amo.upnp.messages.UPNPResponseException;
import amo.utils.Utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

/**
 * Started service whose state lives in static fields, so the static helpers reach it through
 * serviceInstance, which onCreate sets; registerBroadcastReceiver therefore needs onCreate to have
 * run first.
 */
public class CastieUpnpRouterService extends Service {

    public static String TAG = "CastieUpnpRS";
    /**
     * Set by the worker thread once both mappings are confirmed for this host; cleared when the
     * local IP changes or Wi-Fi reports CONNECTED, which makes the next check do the full gateway
     * work again.
     */
    public static boolean portsMapped = false;
    /**
     * Counts attempts that did not end in success; every third one lengthens the interval and
     * resets this to 0. Also reset when the local IP changes.
     */
    public static int backoff = 0;
    /**
     * Interval in ms used when a check reposts itself; adjustDelay raises it to between 10 and 60
     * minutes.
     */
    public static long delayMillis = 60000; //Default
    /**
     * Position in the adjustDelay schedule, 0 to 4.
     */
    public static int delayStep = 0;
    /**
     * Discovery timeout in ms passed to InternetGatewayDevice.getDevices.
     */
    public static int gatewayTimeout = 5000;
    /**
     * Last non-null local IP seen by a check; starts empty so the first address found counts as a
     * change.
     */
    public static String lastIP = "";

    public static CastieUpnpRouterService serviceInstance;
    public static WifiManager.WifiLock wifiLock;
    public static BroadcastReceiver receiver;
    /**
     * Created in startServer on the calling thread's looper; every check is posted to and
     * cancelled through it.
     */
    public static Handler gatewayCheck;
    public static boolean isBroadcastReceiverRegistered = false;
    /**
     * Worker of the latest check; each check that finds ports unmapped replaces it with a new
     * thread.
     */
    public static Thread tupnp;

    /**
     * Values returned by getConnectivityStatus; getNetworkStatus maps them one to one onto the
     * NETWORK_STATUS constants below.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    public static final int NETWORK_STATUS_WIFI = 1;
    public static final int NETWORK_STATUS_MOBILE = 2;
    public static final int NETWORK_STATUS_NOT_CONNECTED = 0;

    /**
     * Reports Wi-Fi or mobile from the active network; any other type, no active network, or an
     * exception during the lookup all give TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
        } catch (Exception e) {
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Translates getConnectivityStatus into NETWORK_STATUS values; status starts at 0, so an
     * unmatched value also reads as not connected.
     */
    public static int getNetworkStatus(Context context) {
        int conn = CastieUpnpRouterService.getConnectivityStatus(context);
        int status = 0;
        if (conn == CastieUpnpRouterService.TYPE_WIFI) {
            status = NETWORK_STATUS_WIFI;
        } else if (conn == CastieUpnpRouterService.TYPE_MOBILE) {
            status = NETWORK_STATUS_MOBILE;
        } else if (conn == CastieUpnpRouterService.TYPE_NOT_CONNECTED) {
            status = NETWORK_STATUS_NOT_CONNECTED;
        }
        return status;
    }

    public static CastieUpnpRouterService getInstance() {
        return serviceInstance;
    }

    /**
     * The first check runs 1.5 s after start; every later one is scheduled by the check itself.
     * Registration uses serviceInstance and receiver, so onCreate must have run.
     */
    public static void startServer() {

        android.util.Log.d(TAG, "onSS");
        gatewayCheck = new Handler();
        gatewayCheck.postDelayed(new checkGatewayTask(), 1500);

        if (!isBroadcastReceiverRegistered) {
            registerBroadcastReceiver();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        serviceInstance = this;
        // The matching release is in onDestroy.
        CastieUpnpRouterService.keepWiFiOn(this, true);
        android.util.Log.d(TAG, "onCreated");

        // Only the Wi-Fi network state action is registered for this receiver; CONNECTED clears
        // portsMapped and schedules a check after 1.5 s, DISCONNECTED drops every pending check,
        // and other states are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    switch (ni.getState()) {
                        case CONNECTED: {
                            // A reconnect may mean a different router, so mappings must be checked
                            // again instead of skipped.
                            portsMapped = false;
                            try {
                                android.util.Log.d(TAG, "onResumed");
                                // A check already pending is left queued, but whichever runs first
                                // removes all other callbacks and reposts itself, so only one
                                // schedule remains.
                                gatewayCheck.postDelayed(new checkGatewayTask(), 1500);
                            } catch (Exception al) {
                            }

                            break;
                        }

                        case DISCONNECTED: {
                            try {
                                android.util.Log.d(TAG, "onPaused");
                                // A null token removes every pending callback and message, so no
                                // check runs until Wi-Fi reconnects or the service is started
                                // again.
                                gatewayCheck.removeCallbacksAndMessages(null);
                            } catch (Exception al) {
                            }

                            break;
                        }

                        default: {
                            //Do nothing
                            break;
                        }

                    }
                }
            }
        };

    }

    /**
     * Guarded by isBroadcastReceiverRegistered so repeated startServer calls register once;
     * unregisterBroadcastReceiver clears the flag.
     */
    public static void registerBroadcastReceiver() {
        if (!isBroadcastReceiverRegistered) {
            isBroadcastReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
            serviceInstance.registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregisterBroadcastReceiver() {
        if (isBroadcastReceiverRegistered) {
            isBroadcastReceiverRegistered = false;
            serviceInstance.unregisterReceiver(receiver);
        }
    }


    /**
     * One gateway check; it runs on the Handler's thread and moves all UPnP network work to a new
     * thread.
     */
    public static class checkGatewayTask implements Runnable {

        checkGatewayTask() {
        }


        public void run() {
            // Dropping every pending callback and then reposting keeps exactly one future check
            // queued, and doing it first keeps the cycle going even if the rest fails. delayMillis
            // is read here, so a change made later by adjustDelay on the worker applies from the
            // following post: after a first success at 60000 ms, the next check still comes 60 s
            // later, skips, and posts itself 600000 ms out.
            gatewayCheck.removeCallbacksAndMessages(null);
            gatewayCheck.postDelayed(new checkGatewayTask(), delayMillis);
            String localIP = Utils.getLocalIpAddress();
            // A null IP leaves lastIP unchanged; a new address makes earlier mappings, which point
            // at the old IP, stale and restarts the failure count.
            if (localIP != null && !lastIP.equals(localIP)) {
                lastIP = localIP;
                portsMapped = false;
                backoff = 0;
                if (amo.castie.app.Constants.isDebug)
                    Log.i(TAG, "Checking for..." + lastIP);
            }

            // Once mapped, checks only keep rescheduling until portsMapped is cleared.
            if (portsMapped) {
                if (amo.castie.app.Constants.isDebug)
                    Log.i(TAG, "Skipping, ports mapped...");
                return;
            }

            try {
                tupnp = new Thread() {
                    public void run() {
                        try {
                            if (amo.castie.app.Constants.isDebug)
                                Log.i(TAG, "Looking for Internet Gateway Device...");

                            // Blocks up to gatewayTimeout ms; a null result ends this attempt
                            // without touching backoff or delayMillis.
                            InternetGatewayDevice[] IGDs = InternetGatewayDevice.getDevices(gatewayTimeout);
                            if (IGDs == null) {
                                if (amo.castie.app.Constants.isDebug)
                                    Log.i(TAG, "IGD no reply...");
                                return;
                            }
                            // Each gateway is handled on its own, and the success test at the end
                            // of the loop body runs once per gateway.
                            for (int i = 0; i < IGDs.length; i++) {
                                InternetGatewayDevice igd = IGDs[i];
                                if (amo.castie.app.Constants.isDebug)
                                    Log.i(TAG, "\tFound device " + igd.getIGDRootDevice().getModelName());

                                String externalIP = igd.getExternalIPAddress();
                                // Only an external address not starting with 192. is passed to
                                // Utils.setWAN; any other is only logged.
                                if (!externalIP.startsWith("192.")) {
                                    Log.i(TAG, "From: " + igd.getIGDRootDevice().getPresentationURL().getHost());
                                    if (amo.castie.app.Constants.isDebug)
                                        Log.i(TAG, "SET: " + externalIP);

                                    Utils.setWAN(externalIP);
                                }

                                if (amo.castie.app.Constants.isDebug)
                                    Log.i(TAG, "External IP address: " + externalIP);

                                // May be null; only the diagnostic listing below depends on it.
                                Integer mappingCount = igd.getNatTableSize();
                                if (amo.castie.app.Constants.isDebug)
                                    Log.i(TAG, "NAT table size is " + mappingCount);

                                // Read again on this thread, so mappings target the address
                                // current when the worker runs, which may differ from lastIP.
                                String localIP = Utils.getLocalIpAddress();
                                Random r = new Random(100); //TODO... remove
                                boolean lanDoesNotExist = false;
                                // Both ports come from Utils on every attempt, so a changed port
                                // is picked up on the next check.
                                int PORT = Utils.getLANPort();
                                boolean smbDoesNotExist = false;
                                boolean deleteFailed = false;
                                int SMBPort = Utils.getSMBPort();
                                try {
                                    // Three outcomes per port: no entry or an exception means the
                                    // port must be added, an entry for this IP means it is in
                                    // place, and an entry for another IP is deleted first.
                                    ActionResponse retval = igd.getSpecificPortMappingEntry(null, PORT, "TCP");
                                    if (retval == null) { //Doesn't exist
                                        lanDoesNotExist = true;
                                    } else {
                                        String ip = retval.getOutActionArgumentValue("NewInternalClient");
                                        if (ip.equals(localIP)) {
                                            if (amo.castie.app.Constants.isDebug)
                                                Log.i(TAG, "Port already added by the same IP");
                                            lanDoesNotExist = false;
                                        } else {
                                            if (amo.castie.app.Constants.isDebug)
                                                Log.i(TAG, "Port already added from a different IP: " + ip + " LocalIP: " + localIP);

                                            // A mapping pointing at another host blocks ours, so
                                            // it is removed and recreated for this device. If the
                                            // delete throws, no add is tried this cycle and
                                            // deleteFailed keeps the check from counting as done.
                                            try { //Delete it, added from somewhere else
                                                igd.deletePortMapping(null, PORT, "TCP");
                                                lanDoesNotExist = true;
                                            } catch (Exception e2) {
                                                lanDoesNotExist = false; //Not sure if delete failed but check in a min
                                                deleteFailed = true;
                                            }
                                        }
                                    }
                                } catch (Exception vv) {
                                    // A failed lookup is treated like a missing entry, so an add
                                    // is attempted.
                                    lanDoesNotExist = true;
                                    if (amo.castie.app.Constants.isDebug)
                                        Log.i(TAG, "Port: " + PORT + " doesn't exist, creating.");
                                }

                                try {
                                    // Same decision as for the LAN port; deleteFailed is shared,
                                    // so a failed delete on either port blocks success.
                                    ActionResponse retval = igd.getSpecificPortMappingEntry(null, SMBPort, "TCP");
                                    if (retval == null) { //Doesn't exist
                                        if (amo.castie.app.Constants.isDebug)
                                            Log.i(TAG, "InUse return null: " + PORT + " : " + SMBPort);

                                        smbDoesNotExist = true;
                                    } else {
                                        String ip = retval.getOutActionArgumentValue("NewInternalClient");
                                        if (ip.equals(localIP)) {
                                            if (amo.castie.app.Constants.isDebug)
                                                Log.i(TAG, "Port already added by the same IP");
                                            smbDoesNotExist = false;
                                        } else {
                                            if (amo.castie.app.Constants.isDebug)
                                                Log.i(TAG, "Port already added from a different IP: " + ip + " LocalIP: " + localIP);
                                            try { //Delete it, added from somewhere else
                                                igd.deletePortMapping(null, SMBPort, "TCP");
                                                smbDoesNotExist = true;
                                            } catch (Exception e2) {
                                                smbDoesNotExist = false; //Not sure if delete failed but check in a min
                                                deleteFailed = true;
                                            }
                                        }
                                    }
                                } catch (Exception vv) {
                                    smbDoesNotExist = true;
                                    if (amo.castie.app.Constants.isDebug)
                                        Log.i(TAG, "Port: " + SMBPort + " doesn't exist, creating.");
                                }

                                //Does not affect mapping creation
                                if (mappingCount != null) {
                                    try {
                                        // Logs each mapping by index; an exception stops the
                                        // listing but not the rest of the attempt.
                                        for (int mi = 0; mi < mappingCount.intValue(); mi++) {
                                            ActionResponse entry = igd.getGenericPortMappingEntry(mi);
                                            if (amo.castie.app.Constants.isDebug)
                                                Log.i(TAG, (mi + 1) + ".\t" + entry);
                                        }
                                    } catch (Exception listing) {
                                    }
                                }

                                if (lanDoesNotExist) {
                                    // PORT is passed for both port arguments and the entry targets
                                    // localIP. A successful add still leaves lanDoesNotExist true,
                                    // so success is only recorded by a later check that finds the
                                    // entry: a first pass adding both ports raises backoff to 1,
                                    // and the check 60 s later finds both and calls adjustDelay.
                                    boolean result = igd.addPortMapping("Castie", null, PORT, PORT, localIP, 0, "TCP");
                                    if (amo.castie.app.Constants.isDebug)
                                        Log.i(TAG, "Mapped: " + result + " Port: " + PORT);
                                }

                                if (smbDoesNotExist) {
                                    // Same as the LAN port, under its own description.
                                    boolean result = igd.addPortMapping("Castie SMB", null, SMBPort, SMBPort, localIP, 0, "TCP");
                                    if (amo.castie.app.Constants.isDebug)
                                        Log.i(TAG, "Mapped: " + result + " Port: " + SMBPort);
                                }
                                if (amo.castie.app.Constants.isDebug)
                                    Log.i(TAG, "Done.");

                                // Both ports present and no delete failed counts as success: the interval grows and
                                // later checks skip work until the local IP changes or Wi-Fi
                                // reconnects. Failures only lengthen the interval every third
                                // attempt, e.g. three failed cycles at 60000 ms move it to 600000
                                // ms.
                                if (lanDoesNotExist == false && smbDoesNotExist == false && !deleteFailed) {
                                    adjustDelay();
                                    portsMapped = true;
                                } else if (++backoff >= 3) {
                                    Log.i(TAG, "amoUPNP adjusting...");
                                    adjustDelay();
                                    backoff = 0;
                                }
                            }
                        } catch (IOException e) {
                            // An exception from discovery, from a call outside the per-port
                            // catches, or from an add ends the attempt for all remaining gateways
                            // without counting toward backoff.
                            if (amo.castie.app.Constants.isDebug)
                                Log.i(TAG, "IOException occured during discovery or ports mapping " + e.getMessage());

                        } catch (UPNPResponseException e) {
                            if (amo.castie.app.Constants.isDebug)
                                Log.i(TAG, "UPNP response exception: " + e.getDetailErrorCode() + " " + e.getDetailErrorDescription());

                        } catch (Exception e2) {
                            if (amo.castie.app.Constants.isDebug)
                                Log.i(TAG, "UK Err: " + e2.getMessage());
                        }
                    }
                };
                // Named for thread listings; each check that finds ports unmapped starts a new
                // one.
                tupnp.setName("CastieUpnpRS");
                tupnp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ;

    /**
     * Creates the lock once, lazily, from the first context passed; if the WifiManager is missing
     * or creation throws, the calls below do nothing. The lock is reference counted, so each
     * acquire with keepOn true needs its own release, and false releases one count only when held.
     */
    public static void keepWiFiOn(Context context, boolean keepOn) {
        if (wifiLock == null) {
            try {
                WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (mgr != null) {
                    wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                    wifiLock.setReferenceCounted(true);
                }
            } catch (Exception pe) {
                pe.printStackTrace();
            }
        }
        if (wifiLock != null) {
            if (keepOn) {
                wifiLock.acquire();
                Log.d(TAG, "Acquired WiFi lock");
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
                Log.d(TAG, "Released WiFi lock");
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Releases a single count; isHeld keeps it from releasing a lock that was never
            // acquired.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception ew) {
        }
        // onStartCommand posts them again when the service is started anew.
        if (gatewayCheck != null) gatewayCheck.removeCallbacksAndMessages(null);
        // Does nothing when the receiver is not registered, so onDestroy can run before
        // startServer.
        unregisterBroadcastReceiver();
        super.onDestroy();
        android.util.Log.d(TAG, "onDestroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start request, including a restart after the system kills the service; the
        // intent is not read, so the null intent a sticky restart can deliver changes nothing
        // here.
        startServer();
        return Service.START_STICKY;
    }

    /**
     * Called from the worker thread on each confirmed success and on every third unsuccessful
     * attempt; e.g. the first call, with delayStep 0, sets 600000 and leaves delayStep at 1.
     */
    public static void adjustDelay() {
        // delayStep steps through 10, 20, 30 and 60 minutes; case 4 sets it to -1 so the increment
        // below returns it to 0, giving 10 minutes next and 20 after that, so the cycle keeps
        // repeating.
        switch (delayStep) {
            case 0:
                delayMillis = 600000;
                break; //10min
            case 1:
                delayMillis = 1200000;
                break; //20m
            case 2:
                delayMillis = 1800000;
                break; //30m
            case 3:
                delayMillis = 3600000;
                break; //60m
            case 4:
                delayStep = -1;
                delayMillis = 600000;
                break; //Start back at 10min
            default:
                break;
        }
        delayStep += 1;

        if (amo.castie.app.Constants.isDebug)
            Log.i(TAG, "New delayMillis: " + delayMillis);
    }
}
