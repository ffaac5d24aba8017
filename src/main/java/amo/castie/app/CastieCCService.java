package amo.castie.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

public class CastieCCService extends Service {
	public static final String TAG = "CCS";
    public static RemotePlaybackClient mRemotePlaybackClient;

    public static RemotePlaybackClient getInstance(){
    	return mRemotePlaybackClient;
    }
    /**
     * An empty sid builds a client with no session; otherwise the client resumes the given
     * session. A null sid throws here. Each call releases the previous shared static client
     * before replacing it.
     */
    public static RemotePlaybackClient setInstance(MediaRouter.RouteInfo r,String sid){
        if (mRemotePlaybackClient != null) mRemotePlaybackClient.release();
        if (!sid.equals("")){
  	    mRemotePlaybackClient = new RemotePlaybackClient(CastieLoader.tContext, r);
  	    mRemotePlaybackClient.setSessionId(sid);
        }
        else{
        mRemotePlaybackClient = new RemotePlaybackClient(CastieLoader.tContext, r);
        }
  	    return mRemotePlaybackClient;
    }
	  /**
	   * Throws if no client has been set; afterwards getInstance returns null until setInstance is
	   * called again.
	   */
	  public static void RPStop(){
	    mRemotePlaybackClient.release();
 	    mRemotePlaybackClient=null;
	  }
	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	  }
   
   @Override
   public IBinder onBind(Intent intent) {
    return null;
   }
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
     Log.d(TAG, "onStarted");
     // START_STICKY asks the system to restart the service after it is killed.
     return Service.START_STICKY;
   }

}
