/*
 * Scans for SMB shares on a background thread and lets the user pick one. onCreate sets up the
 * wizard screen at step 1 and starts ScanTask. The task's result fills a list at step 2. A tap on
 * a row stores the chosen raw path through Utils.setSAMBA and closes the activity.
 */
package amo.castie.app;

import amo.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SambaWizard extends Activity 
{
	SharedPreferences prefs;
	String logTag = "CastieSMBWizard";
	public Context tContext;
	String pathPrefix = "";
	/**
	 * Display strings for the list rows. Each is the element of paths at the same index with ":::"
	 * replaced by "/", so the two lists must stay in step.
	 */
	private List<String> entries = null;
	/**
	 * Raw scan results as sambaScanner returned them. Clicks index into this list, not into
	 * entries.
	 */
	List <String> paths = null;
	Utils utils = new Utils();
	
	@Override
    public void onCreate(Bundle sis) 
	{
        super.onCreate(sis);
        setContentView(R.layout.welcome_screen_first);
        tContext = this; 
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
   		((TextView) findViewById(R.id.step_indicator)).setText(" " + String.format(getResources().getString(R.string.step_indicator2), 1) + " ");
   		findViewById(R.id.showStorageList).setVisibility(View.GONE);
   		((TextView) findViewById(R.id.firsttitletemp)).setText(R.string.prefirstfinishtitle);
   		
   		// hide select existing layout 
   		findViewById(R.id.selectStore).setVisibility(View.GONE);
   		findViewById(R.id.next_first).setVisibility(View.GONE);
   		
   		  // setup screen view
   		findViewById(R.id.showStorageList).setVisibility(View.VISIBLE);
    	((TextView) findViewById(R.id.scantitle)).setText(R.string.scantitle);
    	findViewById(R.id.sambabar).setVisibility(View.VISIBLE);
    	
    	// The scan runs off the UI thread, and every view change for step 2 waits for
    	// onPostExecute.
    	new ScanTask().execute();
	}
	
	private final class ScanTask extends AsyncTask
	    {
		@Override
		protected Object doInBackground(Object... params) 
		{
			if (Constants.isDebug) Log.i(logTag, "Running Scanner...");
			
			return utils.sambaScanner();
		}

	    protected final void onPostExecute (Object result)
	    {
	    	// The cast is unchecked, so sambaScanner must return an ArrayList of strings. An empty
	    	// list still shows the list view, with the selectnone title.
	    	ArrayList<String> sambaServers = (ArrayList<String>)result;
	    	((TextView) findViewById(R.id.step_indicator)).setText(" " + String.format(getResources().getString(R.string.step_indicator2), 2) + " ");
	    	
	    	findViewById(R.id.sambabar).setVisibility(View.GONE);
			
			TextView scanTitle = ((TextView) findViewById(R.id.scantitle));
			

			if (sambaServers.isEmpty())
				scanTitle.setText(R.string.selectnone);
			else
				scanTitle.setText(R.string.selectfolder);

			ListView listView = (ListView) findViewById(R.id.list);
			listView.setVisibility(View.VISIBLE);

			paths = sambaServers;
			entries = new ArrayList<String>();
			for (int i = 0; i <paths.size(); i++)
			{
				String temp = paths.get(i);
				// For example "host:::share" is shown as "host/share".
				temp = temp.replace(":::", "/");
				entries.add(temp);
			}
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(SambaWizard.this, R.layout.welcome_list_item, entries);
			listView.setAdapter(adapter);
			listView.requestFocus();
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> a, View v, int i, long id) 
				{
					if (Constants.isDebug)
						Log.i(logTag, "Save path: " + paths.get(i));
					
					// Stores the raw value with its ":::" separators, not the display text.
					Utils.setSAMBA(paths.get(i));
					
					SambaWizard.this.finish();
				}
			});
	    }
	}// end ScanTask

}
