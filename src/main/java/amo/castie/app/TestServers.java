/*
 * Checks two HTTP endpoints on this device's own address and shows the outcome on screen.
 * workTest1 clears the shared flags, starts a polling timer and fires both requests: one fetches a
 * welcome image on the LAN port with the Wi-Fi PIN, the other fetches the root of the SMB port.
 * Each AQuery callback records whether its test passed and marks it done. The timer checks once a
 * second and, when both are done, stops and shows either success or a failure report with battery
 * and Wi-Fi hints. Retry rebuilds the URLs from fresh settings and runs the same path again.
 */
package amo.castie.app;

import amo.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TestServers extends Activity 
{

	public FAHelper faHelper;	
	private Handler handler = new Handler();
    private Timer timer;
    
    private TextView warningText, supportText, wifiWarningText;
    private LinearLayout warningLayout;
    private Button retryButton;
    private TextView scanTitle;
    private ProgressBar progressBar;
	public Context tContext;
	private List<String> lanItems = null;
    private List<String> netItems = null;
    protected AQuery localQuery,networkQuery;
 
	/**
	 * Set by the callbacks, or by the catch blocks when a request cannot start, and read by the
	 * timer. The report waits until both are true.
	 */
	private boolean localDone = false;
	private boolean networkDone = false;
	/**
	 * Outcome of each test. Only meaningful once the matching done flag is set.
	 */
	private boolean localOk = false;
	private boolean networkOk = false;
	public boolean isDebug = false;
	/**
	 * Set only when all tests passed but battery optimization was not detected as disabled. It
	 * makes the warning text tappable.
	 */
	public boolean isBO = false;
	String logTag = "CastieTests";
	String blankText = "";
	private String pin = "";
	private String localIp = "";
	private int lanPort = 0;
	private int smbPort = 0;
	private String welcomeUrl = "";
	private String networkUrl = "";
	
	
	@Override
    protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		tContext = this;
		
		isDebug = Constants.isDebug;
		
		faHelper = new FAHelper(logTag, this);
		
		setContentView(R.layout.server_test_layout);  
		
        // setup screen view
    	findViewById(R.id.showStorageList).setVisibility(View.VISIBLE);
    	warningLayout = (LinearLayout) findViewById(R.id.warningExt);
    	
    	retryButton = (Button) findViewById(R.id.next_first);
    	retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry re-reads address, PIN and ports and builds the URLs again from them.
				localIp = Utils.getLocalIpAddress();
				pin = Utils.getWifiPIN();
				lanPort = Utils.getLANPort();
				smbPort = Utils.getSMBPort();
				// Both URLs are rebuilt here because the address, PIN or ports may have changed
				// since the last run.
				networkUrl = "http://" + localIp + ":" + Integer.toString(smbPort) + "/";
				welcomeUrl = "http://" + localIp + ":" + Integer.toString(lanPort) + "/castie/welcome.jpg?pin=" + pin;
				workTest1();
			}
		});
    	
    	warningText = (TextView) findViewById(R.id.warning_text);
    	supportText = (TextView) findViewById(R.id.warning_text1);
    	wifiWarningText = (TextView) findViewById(R.id.warning_text2);
    	scanTitle = (TextView) findViewById(R.id.scantitle);
    	scanTitle.setText(R.string.testnetwork);
    	progressBar = (ProgressBar) findViewById(R.id.pbar);

		localIp = Utils.getLocalIpAddress();
		pin = Utils.getWifiPIN();
		lanPort = Utils.getLANPort();
		smbPort = Utils.getSMBPort();
    	
    	localQuery = new AQuery(this);
		networkQuery = new AQuery(this);
		
		warningText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Outside the battery case the warning text ignores taps.
				if (isBO)
				{
					Utils.askBatteryPermission(TestServers.this);
					TestServers.this.finish();
				}
			}
		});
		supportText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The app version goes into the e parameter of the help page address.
				String url = "http://support.example/support.html?e=" + Constants.castieVer;
				try
				{
					CastieGUI.loadWebUrl(url);
					TestServers.this.finish();
				} catch (Exception e) { }
			}
		});
		
		networkUrl = "http://" + localIp + ":" + Integer.toString(smbPort) + "/";
		welcomeUrl = "http://" + localIp + ":" + Integer.toString(lanPort) + "/castie/welcome.jpg?pin=" + pin;
	
		workTest1();
	}
	
	public void runcastieTimer()
	{
		// Runs on the Timer's own thread. It hands each check to the handler so that the flags and
		// views are not touched there.
		TimerTask doAsynchronousTask = new TimerTask() 
		{
        	@Override
        	public void run()
           	{
               	handler.removeMessages(0);
               	handler.post(new Runnable() 
               			{  
           					public void run()
           					{
           						// While either test is still pending, this tick does nothing, and
           						// the timer tries again a second later.
           						if (localDone && networkDone)
           						{
           							runOnUiThread(new Runnable() 
           							{
           								public void run() 
           								{
           									try
           									{
           										// Stops further ticks once the report is built.
           										if (timer != null) timer.cancel();
           									}
           									catch (Exception e)
           									{
           									}
           									// Clearing the done flags makes any check that is
           									// already queued find them false and skip building the
           									// report again.
           									localDone = false;
           									networkDone = false;
           									String message = "";
           									if (localOk && networkOk)
           									{
           											if(faHelper != null) faHelper.trackPageView("/ServerSUCCESS");
           										retryButton.setText("Success!");
           										// If detectBO reports false, the success message
           										// adds a battery note and isBO lets a tap on that
           										// text ask for the permission.
           										if (!Utils.detectBO(TestServers.this))
           										{
           											isBO = true;
           											message = "All tests completed except for Battery Optimization not being disabled.  " + getResources().getString(R.string.tests_batt);	
           										}
           										else
           										{
           											isBO = false;
           											message = "All tests completed Successfully.";
           										}
           									}
           									else
           									{
           										if (!localOk)
           										{
           											message = "Test #1 FAILED!\r\n";
           										}
           										else
           										{
           											message = "Test #1 SUCCESS!\r\n";
           										}
           										
           										if (!networkOk)
           										{
           											message += "Test #2 FAILED!\r\n";
           										}
           										else
           										{
           											message += "Test #2 SUCCESS!\r\n";
           										}
           										
           										if (!localOk || !networkOk)
           										{
           											// Retry is enabled only after a failure. workTest1
           											// disables it and the success branch leaves it off.
           											retryButton.setEnabled(true);
           											String support = getResources().getString(R.string.tests_faq);
           											message += "\r\nPlease see our faq for more help.";
           											if(faHelper != null) faHelper.trackPageView("/ServerFailure");
           											// add disable batt opt note..
           												if (!Utils.detectBO(getApplicationContext()))
           												{
           													message += "\r\n" + getResources().getString(R.string.tests_batt);	
           												}
           											// add wifi signal warning..
           												String wifiW = "";
           												
           												// The Wi-Fi hint is shown only when isWiFi reports
           												// that the device is not on Wi-Fi.
           												if (!Utils.isWiFi(getApplicationContext()))
           												{
           													wifiW =  getResources().getString(R.string.tests_wifi);
           													wifiWarningText.setText(wifiW);
           												}
           											
           												supportText.setText(support);
           											warningLayout.setVisibility(View.VISIBLE);
           										}
           									}
           									warningText.setText(message);
           									progressBar.setVisibility(View.GONE);
           									scanTitle.setVisibility(View.GONE);
           									if(faHelper == null) Log.i(logTag, "GA NULL");
           								}
           							});
           						}
           					}
               			 });
           	}
       	};
        
       	// cancel timer if one already exists..
        try
        {
        	// A cancelled Timer cannot take new tasks, so each run cancels the old one and creates
        	// a new Timer.
        	if (timer != null) timer.cancel();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        // set timer...
        if (isDebug) Log.i(logTag, "setting ctt..");
        timer = new Timer();
       	// The first check is after 1000 ms, then one every 1000 ms until both tests are done.
       	timer.schedule(doAsynchronousTask, 1000, 1000);
       	if (isDebug) Log.i(logTag, "ctt set");
	}// end runcastieTimer	
	
	public void workLocal(String url) throws Exception
	{
		// AQuery finds the callback by its name, so getLocal must keep that name and its (String,
		// String, AjaxStatus) parameters.
		localQuery.ajax(url, String.class, -1, this, "getLocal");
	}
	
	public void getLocal(String url, String html, AjaxStatus status)
	{
		Log.i(logTag,"GLAN: " + String.valueOf(status.getCode()));
		int code = status.getCode();
		// A test fails only when the code is below 200 and no body came back. For example, code
		// 200 passes, and code 0 with a null html fails.
		if (code < 200 && html == null)
		{
			Log.i(logTag, "1tcs" + code + "tsc");
			localOk = false;
		}
		else
		{
			localOk = true;
		}
		localDone = true;
	}
	
	public void workNetwork(String url) throws Exception 
	{
		networkQuery.ajax(url, String.class, -1, this, "getNetwork");
	}
	
	/**
	 * Same rule as getLocal, applied to the SMB-port request.
	 */
	public void getNetwork(String url, String html, AjaxStatus status)
	{
		Log.i(logTag,"GNET: " + String.valueOf(status.getCode()));
		int code = status.getCode();
		if (code < 200 && html == null)
		{
			Log.i(logTag, "2tcs" + code + "tsc");
			networkOk = false;
		}
		else
		{
			networkOk = true;
		}
		networkDone = true;
	}
	
	public void workTest1()
	{
		// The flags are reset before the timer starts, so a tick cannot report results from the
		// last run.
		localDone = false;
		networkDone = false;
		localOk = false;
		networkOk = false;
		runcastieTimer();
		isBO = false;
		retryButton.setEnabled(false);
		warningText.setText("");
		supportText.setText("");
		wifiWarningText.setText("");
		warningLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		scanTitle.setVisibility(View.VISIBLE);
		
			try 
			{
				workLocal(welcomeUrl);
			} 
			catch (Exception e)
			{
				Log.i(logTag,e.getMessage());
				e.printStackTrace();
				// If the request cannot even be started, the test is marked failed and done so the
				// timer can still finish.
				localOk = false;
				localDone = true;
			}
		// The second test always runs, whatever happened to the first.
		workTest2();
	}
	
	public void workTest2()
	{	
		try 
		{
			workNetwork(networkUrl);
		} 
		catch (Exception e)
		{
			Log.i(logTag,e.getMessage());
			e.printStackTrace();
			networkOk = false;
			networkDone = true;
		}	
	}


	@Override	
	protected void onPause(){
	   super.onPause();	 
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (faHelper != null) faHelper.destroy();
		if (networkQuery != null) networkQuery.dismiss();
		if (localQuery != null) localQuery.dismiss();
		try
		{
			// Cancelling here stops the timer from posting checks after the activity is gone.
			if (timer != null) timer.cancel();
		}
		catch (Exception e)
		{
		}
	}
}
