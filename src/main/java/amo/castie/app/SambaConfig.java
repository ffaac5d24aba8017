package amo.castie.app;

import amo.smb.SambaServers;
import amo.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Screen for editing the saved SMB server list. A server is only stored after SambaValidateTask
 * reaches it, and the list is kept as JSON under the "sambaservers" preference.
 */
public class SambaConfig extends Activity implements AdapterView.OnItemClickListener
{
	SharedPreferences prefs;	
	private ArrayList<String> items = new ArrayList<String>();  
	/** The index into servers of each row of the list. */
	private ArrayList<Integer> rows = new ArrayList<Integer>();
	private ArrayAdapter<String> listAdapter;
	private EditText nameField, ipField, userField, passField;
	private Button addButton, saveButton;
	private Context context;
	private ProgressDialog progressDialog;
	private NtlmPasswordAuthentication auth;
    
	public List<SambaServers> servers;
	public SambaServers serverToValidate;
	private String logTag = "CastieSC";
	private Boolean addingNew = false;
	private ListView serverList;
	/**
	 * Index into servers of the server in the edit fields, or -1 when no stored entry is being edited.
	 * Save treats -1 as adding a new server or cancelling an add.
	 */
	private int selectedIndex = -1;
    
    
    @Override
    protected void onCreate(Bundle sis)
    {
    	super.onCreate(sis);
    	
    	setContentView(R.layout.layout_samba_config);
		context = this;
		listAdapter = new ArrayAdapter<String>(this,R.layout.listitem_test,items);
		serverList   = (ListView)findViewById(R.id.listviewconfig);
		serverList.setAdapter(listAdapter);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		serverList.setOnItemClickListener(this);
		
		
		nameField = (EditText) findViewById(R.id.nameTxt);
		ipField = (EditText) findViewById(R.id.ipTxt);
		userField = (EditText) findViewById(R.id.usernameTxt);
		passField = (EditText) findViewById(R.id.passwordTxt);
		
		addButton = (Button) findViewById(R.id.addBtn);
		saveButton = (Button) findViewById(R.id.saveBtn);
		
		fillSambaS();
		findViewById(R.id.resetBtn).setOnClickListener(v -> resetSambaServers());
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addingNew = true;
				nameField.setText("");
				ipField.setText("");;
				userField.setText("");
				passField.setText("");
				selectedIndex = -1;
				showToast(context, "Press Save once you are done.", Toast.LENGTH_LONG);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				if (imm != null) {  
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);  
				}
				// With an entry selected, Save edits that element of servers in place before
				// validating. If validation fails, the changed object stays in memory, though
				// preferences keep the old data until updateSambaServers runs.
				if (selectedIndex != -1)
					{
						// modify selection and call validate task
						try
						{
							// The entry check needs a name and an address containing a dot. A host
							// name with no dot is rejected.
							if (!nameField.getText().toString().equals("") && !ipField.getText().toString().equals("") && ipField.getText().toString().contains("."))
							{
								servers.get(selectedIndex).setName(nameField.getText().toString());
								servers.get(selectedIndex).setSourceIP(ipField.getText().toString());
								servers.get(selectedIndex).setUser(userField.getText().toString());
								servers.get(selectedIndex).setPass(passField.getText().toString());
								serverToValidate = servers.get(selectedIndex);
								SambaValidateTask task = new SambaValidateTask();
								Log.i(logTag, "Running Validation...");
								// The arguments are only checked for count in doInBackground, and
								// params[0] is just logged. The task reads the server from
								// serverToValidate.
								task.execute(new String[] { "", "" });
							}
							else
							{
								showToast(context, "Please double check your entries.", Toast.LENGTH_LONG);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// add new or cancel
						try
						{
							// Save pressed without Add first and with nothing selected: this
							// reloads the list and selects the first server again.
							if (!addingNew) // canceled adding
								{
									addingNew = false;
									selectedIndex =  -1;
									fillSambaS();
								}
							else
								{
									// adding new on save
									if (!nameField.getText().toString().equals("") && !ipField.getText().toString().equals("") && ipField.getText().toString().contains("."))
									{
										SambaServers server = new SambaServers(nameField.getText().toString(), ipField.getText().toString(), userField.getText().toString(), passField.getText().toString(), "");
										serverToValidate = server;
										SambaValidateTask task = new SambaValidateTask();
										Log.i(logTag, "Running Validation...");
										task.execute(new String[] { "", "" });
									}
									else
									{
										showToast(context, "Please double check your entries.", Toast.LENGTH_LONG);
									}
								}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
	}
	@Override	
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Reloads servers from storage and rebuilds the visible list, then loads the first server into the
	 * fields. An empty list switches to add mode.
	 */
	public void fillSambaS()
    {
		listAdapter.clear();
		rows.clear();
		
		servers =new ArrayList<SambaServers>();
        // This replaces the list built on the line above, so that allocation has no effect.
        servers = Utils.getSambaServers();
		
		Boolean added = false;
		
		try {
        	String ipString = "";

        	for (SambaServers server : servers)
				{
        		if (!(":::" + ipString).contains(":::" + server.getSourceIP() + ":::"))
        			{
		        		ipString = ipString + server.getSourceIP() + ":::";
						rows.add(servers.indexOf(server));
						listAdapter.add(server.getName());
						added = true;
					}
				}
				
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (servers.size() > 0)
			{
				SambaServers first = servers.get(0);
				
				nameField.setText(first.getName());
				ipField.setText(first.getSourceIP());;
				userField.setText(first.getUsername());
				passField.setText(first.getPassword());
				selectedIndex = 0;
			}
			else
			{
				selectedIndex = -1;
				addingNew = true;
			}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id)
    {
		 // The size check only guards against an empty list. pos comes from the adapter, which can
		 // be shorter than servers because of the duplicate filtering, so rows maps it to its index in servers.
		 if (servers.size() > 0)
		 {
		 addingNew = false;
		 pos = rows.get(pos);
		 SambaServers server = servers.get(pos);
		 nameField.setText(server.getName());
		 ipField.setText(server.getSourceIP());;
		 userField.setText(server.getUsername());
		 passField.setText(server.getPassword());
		 this.selectedIndex = pos;
		 }
    }
    
    
    /**
     * Writes the whole servers list to preferences synchronously, then reloads. The reload moves the
     * selection back to the first entry.
     */
    public void updateSambaServers()
	{
		try
		{
			// store the list of servers as JSON in the preferences
			Gson gson = new Gson();
			
			String json = gson.toJson(servers);
			
			SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sambaservers", json);
            editor.commit();

			fillSambaS();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Stores an empty string instead of removing the key, so reading code must handle an empty
	 * value.
	 */
	public void resetSambaServers()
	{
		try
		{
			SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sambaservers", "");
            editor.commit();

			fillSambaS();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Any failure to show a toast is swallowed so a UI helper cannot crash the caller.
	 */
	public void showToast(Context context, String text, int duration)
	{
		try 
		{
			Utils.sendToast(context, text, duration);
		} 
		catch (Exception e) {
		}
	}
    /**
     * Checks that the server in serverToValidate can be reached over SMB. It returns a root listing
     * result, "1" when nothing was set, or "AuthException".
     */
    public class SambaValidateTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", "Validating, please wait...", true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String finalmessage = "1";
			 if (params.length > 0)
			 {
				 String attempt = params[0];
				 Log.i(logTag, "Attempt: " + attempt);
				
				 // Splitting an empty string gives a one-element array, so the length check below
				 // always passes.
				 String[] saddrs = "".split("/");
				 
				 String user = serverToValidate.getUsername();
			     String pass = serverToValidate.getPassword();
		         String sIP = serverToValidate.getSourceIP();
		         
				 if (saddrs.length <=3)
				 {
					 // samba

					 if (!sIP.equals("") && !user.equals("") && !pass.equals(""))
					 	{
					 	// auth is only set when address, user and password are all present.
					 	// Otherwise none is used.
					 	auth = new NtlmPasswordAuthentication(sIP, user, pass);
					 	}
					 else auth = null;
					 	
					 if (user.equals("") || pass.equals(""))
					 {
						try {
							// Both branches make the same call. A bad URL leaves finalmessage at
							// "1", which onPostExecute reports as unreachable.
							finalmessage = Utils.returnRootSamba(new SmbFile("smb://" + sIP + "/", auth));
						} 
					 	catch (MalformedURLException e) {
							e.printStackTrace();
						}
					 }
					 else
					 {
					    	try
					    	{		
					    		finalmessage = Utils.returnRootSamba(new SmbFile("smb://" + sIP + "/", auth));
							} 
					    	catch (MalformedURLException e) {
								e.printStackTrace();
							}
					 }
				 }	 
			 }

			return finalmessage;
		}

		@Override
		protected void onPostExecute(String result) {
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			try
			{
				// "1", "", null and "AuthException" mean failure. Any other string counts as
				// success.
				if (result != null && !result.equals("1") && !result.equals("") && !result.equals("AuthException"))
				{
					Log.i(logTag, "Result: " + result);
					showToast(context, "Samba Address Validated", Toast.LENGTH_SHORT);
					// A new server is only added to servers after it validates. An edited server is
					// already in servers, so saving is enough.
					if (addingNew)
						{
							//add new
							servers.add(serverToValidate);
							addingNew = false;
						}
					updateSambaServers();
				}
				else
				{
					// A null result reaches this branch and throws here. The empty catch hides
					// that, so no toast is shown.
					if (result.equals("AuthException"))
					{
						showToast(context, "Samba Authentication Exception\r\n" +
								"Please double check username and password.", Toast.LENGTH_LONG);
					}
					else
					{
						showToast(context, "Samba Address was not reachable", Toast.LENGTH_LONG);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
