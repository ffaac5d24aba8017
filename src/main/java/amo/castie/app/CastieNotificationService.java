/*
 * Keeps one media-playback notification for a cast device in step with that device's play state,
 * and turns the notification's buttons into media commands. createNotification finds the device by
 * id through DiscoveryManager, fills a MediaInfo, and build posts a notification with rewind,
 * play/pause and forward actions under a random id. The pending intents go to
 * CastieIntentReceiver, and updateNotification maps each action string to MediaControl calls. The
 * play-state subscription and the play/pause listeners write the shared static lastPS and call
 * changeNotification, which swaps the play/pause icon and reposts under lastUID.
 * removeAllNotifications schedules cancelAllNow after two seconds, and the cancelledAll flag then
 * blocks reposts until a Playing state or a new notification clears it.
 */
package amo.castie.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazon.whisperlink.devicepicker.android.Util;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * A started, unbound service that returns START_STICKY. The device, the subscription and the last
 * ids live in static fields, so the listeners and the static cancelAllNow share them with the
 * running instance.
 */
public class CastieNotificationService extends Service {

    public static String TAG = "CastieNS";

    private static final long shortTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
    private static final long longTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

    /**
     * Posted by removeAllNotifications with a 2000 ms delay. Buffering, Playing and
     * createNotification remove it before it runs, which keeps the notification if playback
     * resumes or a new item starts in that window.
     */
    public Runnable cnRunnable = CastieNotificationService::cancelAllNow;

    protected static final int NOTIFICATION_ID = 1;

    /**
     * These strings are the actions of the notification's pending intents and the switch keys in
     * updateNotification and changeNotification, so they must stay unique.
     */
    public static final String ACTION_UPDATE = "castie.media.action.update";
    public static final String ACTION_PLAY_NEXT = "castie.media.action.playnext";
    public static final String ACTION_PLAY_PREV = "castie.media.action.playprev";
    public static final String ACTION_REWIND = "castie.media.action.rewind";
    public static final String ACTION_FORWARD = "castie.media.action.forward";
    public static final String ACTION_TOGGLE_PLAYBACK = "castie.media.action.toggleplayback";
    public static final String ACTION_STOP = "castie.media.action.stop";
    /**
     * onStartCommand reads the boolean extra NOTIFICATION_VISIBILITY only when the intent carries
     * this action; build also uses it for the cancel-button intent.
     */
    public static final String ACTION_VISIBILITY = "castie.media.notificationvisibility";
    public static final String ACTION_BITMAP = "castie.media.bitmap";

    public static final String EXTRA_FORWARD_STEP_MS = "ccl_extra_forward_step_ms";
    public static final String NOTIFICATION_VISIBILITY = "visible";

    /**
     * Starts at -1, so the first status code from 0 to 4 is never taken for a repeat and always
     * gets applied.
     */
    private int lastRemoteStatus = -1;

    /** {@code true} if there is currently a item playing */
    private boolean mediaPlaying;

    /** {@code true} if the notification was reported visible */
    private boolean notificationVisible;

    /** {@code true} if there is currently a item playing */
    private boolean isPlaying = false;

    /** {@code true} if there is currently a item paused */
    private boolean isPaused = false;

    public Handler mHandler;

    /**
     * Seconds to skip on forward or rewind. updateNotification reloads it from the "timeJump"
     * string preference on every call and falls back to 30 when parsing fails.
     */
    public int timeJump = 30;

    /**
     * Set by cancelAllNow; while it is true, changeNotification builds but does not post. It is
     * cleared by createNotification and by a Playing state.
     */
    public static boolean cancelledAll = false;

    public static Map<String, ConnectableDevice> cDevices;

    /**
     * 1 means forward and 0 means rewind. updateNotification sets it just before requesting the
     * position. The initial 3 matches neither value, so posL seeks nothing until a forward or
     * rewind has been pressed.
     */
    public static int seekDirection = 3;

    protected AQuery aq;

    private Bitmap artworkBitmap;

    protected Notification mNotification;

    public static String friendlyName = "";

    public static CastieNotificationService serviceInstance = null;

    /**
     * Id of the current notification, a random value from 0 to 59999 set in build. A value of 0 is
     * treated as no notification by changeNotification, updateNotification and onDestroy.
     */
    public static int lastUID = 0;

    /**
     * Play-state code: 0 for idle, finished or unknown, 2 for playing, 3 for paused and 4 for
     * buffering. It selects both the toggle command and the play/pause icon.
     */
    public static int lastPS = 0;

    public static long lastDur = 0, lastPos = 0;

    /**
     * lastDID is the device of the last create or update call. lastPSL_DID is the device the
     * play-state listener was last registered for; updateNotification registers again only when
     * this differs from the incoming id.
     */
    public static String lastDID = "", lastPSL_DID = "";

    /**
     * Kept so updateNotification can compare the previous art URL with the new one before it
     * decides to fetch artwork again.
     */
    public static MediaInfo lastMI;

    public NotificationManager mNotificationManager;

    public NotificationCompat.Builder mBuilder;

    /**
     * Kept so changeNotification can rebuild the middle action with the same intent when it swaps
     * the icon.
     */
    PendingIntent playPauseIntent;

    /**
     * The current play-state subscription. Each path removes psl from it before subscribing again
     * or tearing down.
     */
    public static ServiceSubscription<MediaControl.PlayStateListener> ssPSL;

    public static ConnectableDevice mDevice;

    public static MediaControl mc;

    public static CastieNotificationService getInstance(){
        return serviceInstance;
    }

    public DiscoveryManager mDiscoveryManager;

    /**
     * Receives play-state events from the subscription on mDevice and turns them into lastPS codes
     * plus the playing/paused flags.
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            Log.i(TAG, "PSLNS: " + playState.toString());
            int newPS = 0;
            String ps = playState.toString();
            // Only the trimmed text after the first colon is matched, so a value printed as
            // "State: Paused" becomes "Paused".
            if (ps.contains(":")) {
                int colon = ps.indexOf(":");
                if (colon >= 0) {
                    ps = ps.substring(colon + 1).trim();
                }
            }
            // Text not listed here leaves newPS at 0, the same result as Idle, and leaves both
            // flags unchanged.
            switch (ps) {
                case "Buffering":
                    // Buffering cancels a pending cancelAllNow so the notification survives, but
                    // unlike Playing it does not clear cancelledAll.
                    if(mHandler.hasCallbacks(cnRunnable)) mHandler.removeCallbacks(cnRunnable);
                    newPS = 4;
                    isPlaying = true;
                    break;
                case "Playing":
                    // Playing after cancelAllNow has run clears the flag, so the
                    // changeNotification below posts the notification again.
                    if(cancelledAll){
                        Log.i(TAG,"Still going, allowing...");
                        cancelledAll = false;
                        if(mHandler.hasCallbacks(cnRunnable)) mHandler.removeCallbacks(cnRunnable);
                    }
                    newPS = 2;
                    isPlaying = true;
                    isPaused = false;
                    break;
                case "Paused":
                    newPS = 3;
                    isPaused = true;
                    isPlaying = false;
                    break;
                case "Finished":
                case "Unknown":
                case "Idle":
                    newPS = 0;
                    isPlaying = false;
                    isPaused = false;
                    break;
            }
            // The notification is reposted only on a change; repeated Playing events keep lastPS
            // at 2 and post nothing.
            if(newPS != lastPS){
                lastPS = newPS;
                changeNotification(ACTION_TOGGLE_PLAYBACK,lastUID);
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if(Constants.isDebug) Log.i(TAG,"PLSErr: "+error.getMessage());
        }
    };

    public MediaControl.DurationListener durL = new MediaControl.DurationListener() {

        @Override
        public void onSuccess(Long duration) {
            if(Constants.isDebug) Log.i(TAG, "Dur: " + duration.toString());
        }

        @Override
        public void onError(ServiceCommandError error) {
            if(Constants.isDebug) Log.i(TAG,"DurErr: "+error.getMessage());
        }
    };

    /**
     * Second step of forward and rewind: updateNotification asks mc for the position, and this
     * listener seeks from it in the direction held in seekDirection.
     */
    public MediaControl.PositionListener posL = new MediaControl.PositionListener() {

        @Override
        public void onSuccess(Long pos) {
            if(Constants.isDebug) Log.i(TAG, "Pos: " + pos.toString());
            if(pos != null){
                try {
                    // The jump is timeJump seconds in milliseconds. With timeJump 30 and position
                    // 100000, forward seeks to 130000 and rewind to 70000. Rewind stops at the
                    // start.
                    long nextPos = pos + (timeJump * 1000);
                    long prevPos = Math.max(0, pos - (timeJump * 1000));
                    // Any seekDirection other than 0 or 1 seeks nothing. An exception from the
                    // seek, for example with mc unset, is caught and printed only in debug.
                    if (seekDirection == 1) {
                        mc.seek(nextPos, seekL);
                    }
                    else if (seekDirection == 0) {
                        mc.seek(prevPos, seekL);
                    }
                } catch (Exception e){
                    if(Constants.isDebug) e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if(Constants.isDebug) Log.i(TAG,"PosErr: "+error.getMessage());
        }
    };

    /**
     * Sets lastPS to 2 once the device confirms play, so the icon becomes pause even before the
     * subscription reports Playing.
     */
    public ResponseListener playL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
            Log.i(TAG, "Play");
            lastPS = 2;
            changeNotification(ACTION_TOGGLE_PLAYBACK,lastUID);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if(Constants.isDebug) Log.i(TAG,"PlayErr: "+error.getMessage());
        }
    };

    /**
     * Confirms pause. updateNotification already set lastPS to 3, so this repost mostly repeats
     * the play icon.
     */
    public ResponseListener pauseL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
            Log.i(TAG, "Pause");
            lastPS = 3;
            changeNotification(ACTION_TOGGLE_PLAYBACK,lastUID);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if(Constants.isDebug) Log.i(TAG,"PauseErr: "+error.getMessage());
        }
    };

    /**
     * The forward, rewind, stop and seek listeners take no action on success or error, so the
     * results of those commands change no state.
     */
    public ResponseListener ffwdL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    public ResponseListener rwdL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    public ResponseListener stopL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    public ResponseListener seekL = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Posted 4000 ms after createNotification so the play-state subscription is made on mDevice
     * after the notification appears. createNotification, removeAllNotifications and onDestroy
     * remove it.
     */
    public Runnable cnPlaystate = new Runnable()
    {
        @Override
        public void run() {
            if(mDevice != null) registerPSL(mDevice);
        }
    };

    /*
     * Start of General Code
     */

    protected void registerPSL(ConnectableDevice device){

        // The subscription runs through Util.runOnUIThread. Errors, such as a device without the
        // MediaControl capability, are printed and leave ssPSL unchanged after the listener has
        // been removed.
        Util.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(Constants.isDebug) Log.i(TAG,"Calling PSL_NS");
                try {
                    // The listener leaves the last subscription first, so it is attached once.
                    if (ssPSL != null) ssPSL.removeListener(psl);
                    // mDevice is set only after the subscribe call returns, so a failed call keeps
                    // the earlier device.
                    ssPSL = device.getCapability(MediaControl.class).getMediaControl().subscribePlayState(psl);
                    mDevice = device;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    protected void reRegisterPSL(){

        // Removes psl from the current subscription and subscribes again on mDevice. It does
        // nothing when no device has been set.
        Util.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(mDevice != null && ssPSL != null) {
                    try {
                        ssPSL.removeListener(psl);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if(mDevice != null) registerPSL(mDevice);
            }
        });
    }

    protected void createNotification(MediaInfo mi){
        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
        } catch (Exception e){
            e.printStackTrace();
        }
        // setUpNotification is the entry point that checks for a null MediaInfo before it reaches
        // this unpacking.
        createNotification(mi.getTitle(),mi.getDescription(),mi.getArtUrl(),mi.getDeviceID());
    }

    protected void createNotification(String title, String description, String artURL, String deviceID){

        ConnectableDevice device;

        // Cleared so an earlier item's artwork cannot be applied by a later ACTION_BITMAP update
        // before this item's fetch completes.
        artworkBitmap = null;

        mDiscoveryManager = DiscoveryManager.getInstance();

        Log.i(TAG,"Creating Notification for: "+title);

        // A pending cancelAllNow is removed, all notifications are cleared, the old listener is
        // detached and cancelledAll is reset. This order makes the new notification the only one
        // and lets its reposts through.
        if(mHandler.hasCallbacks(cnRunnable)) mHandler.removeCallbacks(cnRunnable);

        // Matches the pause icon that build places in the middle action.
        lastPS = 2;

        if(mNotificationManager != null) mNotificationManager.cancelAll();

        if(mDevice != null && ssPSL != null) {
            try {
                ssPSL.removeListener(psl);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        cancelledAll = false;

        // An id not among the discovered devices posts nothing, though the teardown above has
        // already run.
        device = getmDevice(deviceID);
        if(device != null) {
            mDevice = device;
            lastDID = deviceID;
            // Shown as the notification's content text, with the device name after the string
            // resource.
            friendlyName = getResources().getString(R.string.title_section1) + " " + device.getFriendlyName();
            int picID = R.drawable.playback;
            Bitmap art = null;
            try {
                // The bundled playback drawable is the large icon until workBitmap's result
                // arrives through setBitmap. A decode failure leaves it null.
                art = BitmapFactory.decodeResource(getResources(), picID);
            } catch (Exception e){

            }
            MediaInfo.Builder builder = new MediaInfo.Builder("testurl", "");
            if (description != null) {
                builder.setDescription(description);
            }
            // A null title becomes "Unknown"; build also turns an empty title into "Unknown".
            if(title != null){
                builder.setTitle(title);
            } else builder.setTitle("Unknown");
            // Artwork is fetched only for a non-empty URL. The fetch is asynchronous, so build
            // below always runs first with the drawable.
            if(artURL != null && !artURL.equals("")) {
                builder.setArtUrl(artURL);
                workBitmap(artURL);
            }
            builder.setDeviceID(deviceID);
            lastMI = builder.build();
            build(lastMI,art,true,deviceID);
            // Any earlier scheduled subscription is replaced, so only one subscribe runs, 4000 ms
            // after this notification.
            mHandler.removeCallbacks(cnPlaystate);
            mHandler.postDelayed(cnPlaystate,4000);
            // Recording the device here stops updateNotification from registering a second time
            // for the same device.
            lastPSL_DID = deviceID;
        }
    }

    protected ConnectableDevice getmDevice(String deviceID){
        try {
            // Replaces the static cDevices with the manager's current map on every lookup.
            cDevices = mDiscoveryManager.getAllDevices();
            if (cDevices.size() > 0) {
                Iterator it = cDevices.entrySet().iterator();
                while (it.hasNext()) {
                    HashMap.Entry pair = (HashMap.Entry) it.next();
                    ConnectableDevice candidate = (ConnectableDevice) pair.getValue();
                    // Returns the first device whose id equals deviceID. A null deviceID never
                    // matches. Any exception, such as an unset manager, ends the search with null.
                    if (candidate.getId().equals(deviceID)) return candidate;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uid 0 means reuse the last notification id. A null artURL counts as no artwork.
     */
    protected void updateNotification(String title, String desc, String artURL, String deviceID, int Uid, String action) {

        ConnectableDevice device;

        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
        } catch (Exception e){
            e.printStackTrace();
        }

        // Uid 0 falls back to lastUID, and lastUID is then overwritten with the result, so later
        // icon and bitmap updates go to this id.
        if(Uid == 0) Uid = lastUID;
        if(artURL == null) artURL = "";

        // Without a DiscoveryManager no device can be found, so the call returns before any state
        // changes.
        if(mDiscoveryManager == null) return;

        String timeJumpSetting = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("timeJump", "30");

        try {
            timeJump = Integer.parseInt(timeJumpSetting);
        } catch (Exception e){
            timeJump = 30;
        }

        Log.i(TAG, "Receiver accessing CNS: "+title);
        lastDID = deviceID;
        lastUID = Uid;

        MediaInfo.Builder builder = new MediaInfo.Builder("testurl", "");
        builder.setDescription(desc);
        builder.setTitle(title);
        if(!artURL.equals("")) builder.setArtUrl(artURL);
        builder.setDeviceID(deviceID);

        MediaInfo mi = builder.build();

        // Artwork is fetched again only when the URL changes. For example, with a previous
        // "a.jpg", a new "b.jpg" triggers a fetch, while "a.jpg" or "" does not, and the current
        // image stays.
        if(lastMI != null) {
            if (lastMI.getArtUrl() != null && !lastMI.getArtUrl().equals("")) {
                if (!artURL.equals("") && !lastMI.getArtUrl().equals(artURL)) {
                    Log.i(TAG, "Working BM");
                    workBitmap(artURL);
                }
            } else {
                // When the previous item had no art URL, or the literal "null", any non-empty new
                // URL is fetched.
                if ((lastMI.getArtUrl() == null || lastMI.getArtUrl().equals("null")) && !artURL.equals("")) {
                    Log.i(TAG, "Working BM2");
                    workBitmap(artURL);
                }
            }
        } else Log.i(TAG,"null LMI");

        // Replaced only after the comparison above, so the next call compares against this item.
        lastMI = mi;

        device = getmDevice(deviceID);
        if(device != null){

            // A new device id moves the play-state listener to that device before any command is
            // sent.
            if(!lastPSL_DID.equals(deviceID)) {
                registerPSL(device);
                lastPSL_DID = deviceID;
            }

            try{
                // Stored in the static mc because posL seeks with it later, after the position
                // arrives.
                mc = device.getCapability(MediaControl.class).getMediaControl();

                // A null action throws at this switch and is caught below, so no command is sent.
                switch (action){
                    // Forward and rewind are two-step: set the direction, request the position,
                    // and let posL do the seek.
                    case ACTION_FORWARD:
                        seekDirection = 1;
                        mc.getPosition(posL);
                        break;
                    case ACTION_REWIND:
                        seekDirection = 0;
                        mc.getPosition(posL);
                        break;
                    // Next and previous send no command.
                    case ACTION_PLAY_NEXT:
                    case ACTION_PLAY_PREV:
                            break;
                    case ACTION_TOGGLE_PLAYBACK:
                        switch (lastPS){
                            // Playing or buffering pauses. lastPS becomes 3 at once, so the play
                            // icon appears before the device replies.
                            case 2:
                            case 4:
                                lastPS = 3;
                                mc.pause(pauseL);
                                changeNotification(ACTION_TOGGLE_PLAYBACK,Uid);
                                break;
                            case 3:
                                // lastPS stays 3 until playL or the subscription reports playing,
                                // so this repost keeps the play icon for now.
                                mc.play(playL);
                                changeNotification(ACTION_TOGGLE_PLAYBACK,Uid);
                                break;
                            // With no known state, nothing is toggled. The device is subscribed
                            // again so the next state event sets lastPS.
                            case 0:
                                registerPSL(device);
                                break;
                        }
                        break;
                    case ACTION_UPDATE:
                        if(mBuilder != null) {
                            Log.i(TAG,"Updating title: "+title);
                            mBuilder.setContentTitle(title);
                        }
                        // The title is changed on the existing builder, so the repost keeps the
                        // actions and artwork from build.
                        changeNotification(ACTION_UPDATE,Uid);
                        break;
                    default:
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    protected void changeNotification(String action, int notification) {
        try {
            Log.i(TAG, "CN: " + notification);
            // Needs the builder made by build and a nonzero id; otherwise nothing is posted.
            if(mBuilder != null && notification != 0) {
                switch(action){
                    case ACTION_TOGGLE_PLAYBACK:
                        if (lastPS == 2){
                            Log.i(TAG, "Updating icon pause");
                            NotificationCompat.Action icon = new NotificationCompat.Action.Builder(R.drawable.pause, "", playPauseIntent)
                                    .build();
                            // Index 1 is the play/pause action, the second added in build. lastPS
                            // 4 or 0 leaves the icon as it is.
                            mBuilder.mActions.set(1, icon);
                        }
                        else if (lastPS == 3) {
                            Log.i(TAG, "Updating icon play");
                            NotificationCompat.Action icon = new NotificationCompat.Action.Builder(R.drawable.play, "", playPauseIntent)
                                    .build();
                            mBuilder.mActions.set(1, icon);
                        }
                        else if(lastPS == 0) {
                            Log.i(TAG, "Updating icon finished");
                        }
                        break;
                    case ACTION_BITMAP:
                        if(artworkBitmap != null) {
                            Log.i(TAG, "Updating bitmap");
                            mBuilder.setLargeIcon(artworkBitmap);
                        }
                        else Log.i(TAG,"tmpBMP null");
                        break;
                }
                // Only cancelAllNow sets the flag, so a late icon or bitmap update cannot bring
                // back a notification it removed.
                if(!cancelledAll) {
                    mNotificationManager.notify(notification, mBuilder.build());
                } else Log.i(TAG,"Ignoring, was canceled.");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void workBitmap(String url){
        // AQuery calls back by method name, so renaming setBitmap or changing its parameters stops
        // artwork from being applied.
        aq.ajax(url, Bitmap.class, -1, this,
                "setBitmap");
    }

    public void setBitmap(String url, Bitmap bmp, AjaxStatus status){
        // A failed download, where bmp is null, keeps the current large icon.
        if(bmp != null){
            artworkBitmap = bmp;
            // Applies the image to the notification under lastUID at the time the download
            // finishes.
            changeNotification(ACTION_BITMAP,lastUID);
        }
    }

    protected void grabArtwork(String url) {
        aq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
        });
    }

    public static Bitmap grabArtworkLazy(String url) {
        return null;
    }

    /**
     * Returns no binder, so the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreated");
        // serviceInstance and mHandler are set here. Methods that use mHandler, such as
        // createNotification, need onCreate to have run first.
        serviceInstance = this;
        aq = new AQuery(this);
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        if (intent != null) {
            String action = intent.getAction();

            Log.i(TAG, "Intent: "+action);

            if (ACTION_VISIBILITY.equals(action)) {
                notificationVisible = intent.getBooleanExtra(NOTIFICATION_VISIBILITY, false);
                Log.i(TAG, "onStartCommand(): Action: ACTION_VISIBILITY " + notificationVisible);
            }
        }

        // START_STICKY asks the system to restart the service with a null intent, which the null
        // check above handles.
        return START_STICKY;
    }

    protected void setUpNotification(MediaInfo mi) {
        if (mi == null) {
            return;
        }

        createNotification(mi.getTitle(),mi.getDescription(),mi.getArtUrl(),mi.getDeviceID());

    }

    /**
     * Builds a broadcast to CastieIntentReceiver with the extras nid, title, desc and did.
     * FLAG_IMMUTABLE is always added.
     */
    protected PendingIntent getPendingIntent(String action, String title, String desc, int uid, String devID, int flags){

        Intent intentAction = new Intent(getApplicationContext(), CastieIntentReceiver.class);

        intentAction.setAction(action);
        intentAction.putExtra("nid",uid);
        intentAction.putExtra("title",title);
        intentAction.putExtra("desc",desc);
        intentAction.putExtra("did",devID);

        // The request code is always 0, so these intents differ only by action. A later call for
        // the same action with FLAG_UPDATE_CURRENT rewrites the extras of the existing
        // PendingIntent.
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intentAction, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    protected void removeNotification(int UID){
        try {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(UID);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void removeAllNotifications(){

        try {
            // Detaching the listener first stops play-state events from reposting while the
            // delayed cancel is pending.
            if (ssPSL != null) ssPSL.removeListener(psl);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            mHandler.removeCallbacks(cnPlaystate);
            if (mHandler.hasCallbacks(cnRunnable)) mHandler.removeCallbacks(cnRunnable);
            // The cancel is delayed 2000 ms and replaces any earlier pending cancel;
            // createNotification inside that window removes it.
            mHandler.postDelayed(cnRunnable, 2000);
        } catch (Exception e){

        }
    }

    public static void cancelAllNow() {
        try {
            // Set before cancelling, so reposts are blocked even if getting the
            // NotificationManager from CastieLoader.tContext fails.
            cancelledAll = true;
            if(Constants.isDebug) Log.i(TAG, "Canceling notifications");
            NotificationManager notificationManager = (NotificationManager) CastieLoader.tContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch(Exception e){
            if(e.getMessage() != null) Log.i(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    protected void onRemoteMediaPlayerStatusUpdated(int remoteStatusCode) {
        // Repeated codes return early. Only 2 sets mediaPlaying; 0, 1, 3 and 4 clear it, and other
        // codes leave it unchanged.
        if (lastRemoteStatus == remoteStatusCode){
            return;
        }
        lastRemoteStatus = remoteStatusCode;
        Log.i(TAG, "onRemoteMediaPlayerStatusUpdated() reached with status: " + remoteStatusCode);
        try {
            switch (remoteStatusCode) {
                case 2:
                    mediaPlaying = true;
                    break;
                case 3:
                    mediaPlaying = false;
                    break;
                case 1:
                    mediaPlaying = false;
                    break;
                case 4:
                    mediaPlaying = false;
                    break;
                case 0:
                    mediaPlaying = false;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, "Failed to update the playback status due to network issues");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved()");
        // Runs checkRemove when the app's task is swiped away.
        checkRemove();
    }

    @Override
    public void onDestroy() {
        // Removes only the last posted notification, drops any scheduled subscription and the
        // listener, then clears serviceInstance so getInstance returns null.
        if(lastUID != 0) removeNotification(lastUID);
        mHandler.removeCallbacks(cnPlaystate);
        if(ssPSL != null) ssPSL.removeListener(psl);
        serviceInstance = null;
    }

    public void checkRemove(){
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String amoPaid = sharedPrefs.getString("amoPaid", "Invalid");
            // Acts only when the "amoPaid" preference is absent, which reads as "Invalid", and a
            // device has been used.
            if (amoPaid.equals("Invalid") && !lastDID.equals("")) {
                ConnectableDevice device = getmDevice(lastDID);
                // isPlaying and isPaused are set only by the play-state listener, so with no
                // events received nothing is stopped.
                if (device != null && (isPaused || isPlaying)) {
                    MediaControl mediaControl = null;
                    mediaControl = device.getCapability(MediaControl.class).getMediaControl();
                    if (mediaControl != null) {
                        // The image is shown before stop is sent. Any exception in this block is
                        // discarded, and the log line below still runs.
                        showWelcomeScreen(device);
                        mediaControl.stop(null);
                    }
                }
            }
        } catch (Exception e){}

        Log.i(TAG, "checkRemove()");
    }

    public void showWelcomeScreen(ConnectableDevice dev) {
        try {
            String startScreen = "http://media-host.example/app/welcome.jpg";

            MediaInfo mi = new MediaInfo.Builder(startScreen, "image/jpg").build();

            // Shows a fixed JPEG on the device with no listener; failures are ignored.
            dev.getMediaPlayer().displayImage(mi, null);
        } catch (Exception e) {
        }
    }

    protected void build(MediaInfo mi, Bitmap artworkBitmap, boolean showPause, String deviceID) {
        String title, subTitle;

        if (mi == null) {
            return;
        }

        try {
            mi.getUrl();
            mi.getMimeType();
            title = mi.getTitle();
            // A null title throws here and is caught below, so no notification is posted.
            if (title.equals("")) title = "Unknown";
            subTitle = mi.getDescription();

            mi.getImages();

            mi.getSubtitleInfo();

            Context context = getApplicationContext();

            if(mNotificationManager == null){
                mNotificationManager =
                        (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            }

            Calendar now = Calendar.getInstance();
            Random rand = new Random();
            // The random id from 0 to 59999 becomes lastUID, and every later icon, bitmap and
            // removal call targets it.
            int tmpUID = rand.nextInt(60000);
            lastUID=tmpUID;

            Intent notifyIntent = new Intent(context, CastieGUI.class);
            // A tap on the notification opens the main screen.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            PendingIntent rewindIntent = getPendingIntent(ACTION_REWIND, title, subTitle,
                    tmpUID, deviceID, PendingIntent.FLAG_UPDATE_CURRENT);

            playPauseIntent = getPendingIntent(ACTION_TOGGLE_PLAYBACK, title, subTitle,
                    tmpUID, deviceID, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent forwardIntent = getPendingIntent(ACTION_FORWARD, title, subTitle,
                    tmpUID, deviceID, PendingIntent.FLAG_UPDATE_CURRENT);

            // The cancel-button intent uses FLAG_CANCEL_CURRENT, so the previous one is cancelled
            // and a new one is made each time.
            PendingIntent deleteIntent = getPendingIntent(ACTION_VISIBILITY, title, subTitle,
                    tmpUID, deviceID, PendingIntent.FLAG_CANCEL_CURRENT);

            // The actions are added in the order rewind (0), play/pause (1) and forward (2). The
            // compact view shows only index 1, and changeNotification replaces that same index.
            mBuilder = new NotificationCompat.Builder(this, "castie_media_pb_channel")
                    .setSmallIcon(R.drawable.castie_device_48_w)
                    .setColor(ContextCompat.getColor(this, R.color.holocyan2))
                    .setContentTitle(title)
                    .setContentText(friendlyName)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(artworkBitmap)
                    .addAction(R.drawable.rewind, "",
                            rewindIntent)
                    .addAction(R.drawable.pause, "",
                            playPauseIntent)
                    .addAction(R.drawable.fast_forward, "",
                            forwardIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(1)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(deleteIntent))
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Posted under the new random id after createNotification has cancelled every earlier
            // notification.
            mNotificationManager.notify(tmpUID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
