/*
 * Lists the contents of the app's download folder in a list screen, newest first, so the user can
 * tap an entry to play it through CastieGUI, open it in another app or browse its folder, and
 * long-press an entry to delete it. onCreate sets the two download paths and calls loadDirectory.
 * For each listed file, loadDirectory adds one entry to each of rows (the adapter data), names and
 * paths, so a list position indexes all three. If an external download folder also exists,
 * reloadDirectory appends its entries to the same lists before the adapter is set. Deletion runs
 * in DeleteTask off the main thread and posts the reload back through handler. When the folder
 * cannot be listed, a storage permission request is made, and onRequestPermissionsResult may show
 * a dialog that asks again or opens the app's settings.
 */
package amo.castie.app;

import amo.utils.Utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class file_activity extends ListActivity {
	
	/**
	 * Display names, with "/" added for folders; onListItemClick reads them by list position.
	 */
	private List<String> names				= null;
	/**
	 * Full paths in the same order as names; tap and long-press look up the entry's file by list
	 * position.
	 */
	private List<String> paths				= null;
	/**
	 * Incremented for every listed entry and not reset between loads, so the logged total keeps
	 * growing across reloads.
	 */
	private long downloadCount				= 0;	
	public static String TAG				= "CastieDL";
	/**
	 * One map per listed file, with the keys dlname, dldate and iconfromraw that the
	 * SimpleAdapter's from-array expects.
	 */
	private ArrayList < HashMap < String,Object > >rows;
	private String downloadDir				= "";
	private String externalDownloadDir		= "";
	private TextView pathView;
	/**
	 * Result of the last directory listing, or null when listing failed; the info button uses it
	 * to choose its text.
	 */
	private File[] files;
	private String lastToastMessage			= "";
	private String storagePath				= "";
	/**
	 * Bound to the looper of the thread that constructs the activity; deleteAndReload posts its
	 * view updates here from the worker thread.
	 */
	private Handler handler					= new Handler();
	/**
	 * Set when a permission was denied without rationale; it makes the dialog's retry button open
	 * the app's settings instead of asking again.
	 */
	public boolean openAppPSettings			= false;

	/**
	 * Stores in storagePath the first subfolder of /mnt/sdb1/ whose path contains "/sdb1". If the
	 * folder is missing, listFiles returns null, the loop throws, and the empty catch turns that
	 * into false.
	 */
	public boolean detectSD_TVSTICKS(){
		System.out.println("Checking China 1");
		try{
			File f = new File("/mnt/sdb1/");
			for(File inFile : f.listFiles()){
				if(inFile.isDirectory()){
					Log.i("amoGTVUSB",inFile.getPath());
					if(inFile.getPath().contains("/sdb1")){
						Log.i("amoGTVUSB","Found: "+inFile.getPath());
						Log.i("amoGTVUSB",Long.toString(inFile.getFreeSpace()));
						this.storagePath=inFile.getPath();
						System.out.println("NON-STANDARD SDCARD LOCATION DETECTED - Hello China.");
						return true;
					}
				}
			}

		}catch(Exception e){

		}
		return false;
	}	
	/**
	 * Same scan as detectSD_TVSTICKS, but for /mnt/sda1/ and "/sda1".
	 */
	public boolean detectSD_TVSTICKS2(){
		System.out.println("Checking China 2");
		try{
			File f = new File("/mnt/sda1/");
			for(File inFile : f.listFiles()){
				if(inFile.isDirectory()){
					Log.i("amoGTVUSB",inFile.getPath());
					if(inFile.getPath().contains("/sda1")){
						Log.i("amoGTVUSB","Found: "+inFile.getPath());
						Log.i("amoGTVUSB",Long.toString(inFile.getFreeSpace()));
						this.storagePath=inFile.getPath();
						System.out.println("NON-STANDARD SDCARD LOCATION DETECTED - Hello China.");
						return true;
					}
				}
			}

		}catch(Exception e){

		}
		return false;
	}	
	/**
	 * The two fallback scans run only when the /mnt/extsd/ scan throws, for example when that
	 * folder is missing. If the folder exists but holds no match, the result is false without
	 * trying them.
	 */
	public boolean detectextSD(){
		try{
			File f = new File("/mnt/extsd/");
			for(File inFile : f.listFiles()){
				if(inFile.isDirectory()){
					Log.i("amoGTVUSB",inFile.getPath());
					if(inFile.getPath().contains("/extsd")){
						this.storagePath=inFile.getPath();
						return true;
					}
				}
			}
			return false;
		}catch(Exception e){
			if(detectSD_TVSTICKS() || detectSD_TVSTICKS2()){
				return true;
			}
		}
		return false;
	}	
	/**
	 * A non-empty "storage" preference wins over scanning. storagePath is overwritten with the
	 * preference value even when that value is empty.
	 */
	public boolean detectUSB(){
	  try{

		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
		this.storagePath  = prf.getString("storage", "");
		if(!this.storagePath.equals("")){
			System.out.println("Storage Override: "+this.storagePath);
			return true;
		}
		File f = new File("/mnt/usbhost1/");
		for(File inFile : f.listFiles()){
			if(inFile.isDirectory()){
				Log.i("amoGTVUSB",inFile.getPath());
				if(inFile.getPath().contains("/usb")){
					this.storagePath=inFile.getPath();
					return true;
				}
			}
		}
	 }catch(Exception e){
	 
	 }
	 return false;	
	}
	
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_activity);

		pathView			= (TextView) findViewById(R.id.path);
		final Context con	= this;
		
		this.externalDownloadDir=Environment.getExternalStorageDirectory()+"/Castie/Downloads";
		this.downloadDir	= Utils.getFilesDirString(this)+"/Castie/Downloads";
		// The folder list is loaded only when createFolders returns the string "true"; any other
		// result only shows a toast.
		String newRun		= Utils.createFolders(con);
		if(newRun.equals("true"))
			loadDirectory(this.downloadDir);
		else
			showToast(getResources().getString(R.string.stFANA),Toast.LENGTH_LONG);

		
		ListView lv = getListView();
		// Returning true from onLongListItemClick consumes the long press, so onListItemClick does
		// not also fire.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
						return onLongListItemClick(v,pos,id);
					}
			});
		ImageView showInfo	= (ImageView) findViewById(R.id.show_info_button);
		showInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView infoTxt = (TextView) findViewById(R.id.tvtxt);
					if(files==null || files.length<=0){
						infoTxt.setText(getResources().getString(R.string.dl_info_none));
					}else{
						infoTxt.setText(getResources().getString(R.string.dl_info));
					}
					// Each tap switches the info text between shown and gone.
					if(infoTxt.getVisibility() == View.VISIBLE ){
						//Its visible
						infoTxt.setVisibility(View.GONE);
					}
					else{
						//Either gone or invisible
						infoTxt.setVisibility(View.VISIBLE);
					}
				}
		});		
		
	}

	/**
	 * Asks for confirmation before deleting the entry at pos. The path is captured before the
	 * dialog opens, and Yes hands it to DeleteTask so the file work runs off the UI thread.
	 */
	protected boolean onLongListItemClick(View v, final int pos, long id) {
		AlertDialog.Builder adb;
		// The Material alert theme is used only on API 21 and up; older devices get the default
		// dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adb = new AlertDialog.Builder(file_activity.this,android.R.style.Theme_Material_Dialog_Alert);
		}else{
			adb = new AlertDialog.Builder(file_activity.this);
		}
		adb.setTitle(getResources().getString(R.string.stFADF));
		File f = new File(this.paths.get(pos));
		
		final String path=this.paths.get(pos);
		
		adb.setIcon(R.drawable.castie_96);
		adb.setMessage(getResources().getString(R.string.stFADE)+" "+f.getName());
		adb.setPositiveButton(getResources().getString(R.string.stYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("amoDELF","Delete Pending");
					new DeleteTask().execute(path);
				}
		});
		adb.setNegativeButton(getResources().getString(R.string.stNo), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
		});
		adb.show();

		Log.i("amoLLIP",	"id="+id);


		return true;
	}
	/**
	 * Rebuilds rows, names and paths from scratch, then sets the adapter. Example: a folder with
	 * "a.mp3" and "b.parts" shows "Total Downloads: 2" and then 1, and only a.mp3 becomes a row.
	 */
	private void loadDirectory(String directory) {
		// Removes the package name from the shown location; with a package "x.y", "/d/x.y/files"
		// becomes "/d//files".
		String shortDir				= directory.replace(this.getPackageName(),"");
		pathView.setText( "Location: "+shortDir+" - FREE: " +formatSize(0) + " - Total Downloads: 0");				
		// New lists each call, so a reload replaces the old entries rather than adding to them.
		rows						= new ArrayList< HashMap<String,Object> >();			
		names						= new ArrayList<String>();
		paths						= new ArrayList<String>();


		int itemCount						= 0;
		File f						= null;
		try{

			f		= new File(directory);
			// listFiles returns null when the path is not a readable directory.
			files	= f.listFiles();
			if(files==null){
				itemCount	= 0;
			}else{
				itemCount	= files.length;
				Log.i(this.TAG,"Total: "+itemCount);
			}

		}catch (Exception e){
			files=null;
			Log.i(this.TAG,"Err: "+e.getMessage()+" "+directory);
		}
		if(files==null){
			pathView.setText("Location: "+shortDir+" - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: "+0);
			// Requests storage permission when it is missing. With files null, the method returns
			// below either way, before any list is built.
			if(!ensureStoragePermission()){
				return;
			}
		}else{
			pathView.setText("Location: "+shortDir+" - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: "+itemCount);
		}

		if(files==null)
			return;


		// Away from the download root, two navigation entries go into names and paths only: the
		// root itself and "../", which maps to the parent folder.
		if(!directory.equals(downloadDir)){
			names.add(this.downloadDir	);
			paths.add(this.downloadDir	);
			names.add("../"					);
			paths.add(f.getParent());
		}
		// Comparing o2 to o1 sorts by last-modified time in descending order, so the newest file
		// comes first.
		Arrays.sort(files, new Comparator(){
				public int compare(Object o1, Object o2) {			
						return Long.valueOf(((File) o2).lastModified())
								.compareTo(Long.valueOf(((File) o1).lastModified()));

					}
		});

		//.parts files are not listed and are left out of the total
		for(int i=0;i < files.length; i++){
			File file	= files[i];
			if(file.getName().endsWith(".parts")){
				itemCount-=1;
				pathView.setText("Location: "+shortDir+" - FREE: " +formatSize(f.getFreeSpace()) + " - Total Downloads: "+itemCount);
				continue;
			}
			// The path is added only after the .parts check, so paths stays in step with rows.
			paths.add(file.getPath());			

			HashMap < String,Object >rowPair=new HashMap < String,Object >();
			rowPair.put("dlname",file.getName());				
			Date dlDate	= new Date(file.lastModified());
			String dateText = dlDate.toLocaleString();
			long sizel			= file.length();				

				if(!file.isDirectory()){	
					dateText+=" Size: "+formatSize(sizel);	
				}else{
					dateText+=" - Folder";
				}

			rowPair.put("dldate",dateText);

			// The headphones icon goes only to regular files whose MIME type contains "audio";
			// folders and all other files get the playback icon.
			if(!file.isFile()||!Utils.getMime(file.getName()).contains("audio")){
				rowPair.put("iconfromraw",R.drawable.playback);
			}else{
				rowPair.put("iconfromraw",R.drawable.headphones_128);				
			}
			rows.add(rowPair);
			if(!file.isDirectory())
				names.add(file.getName());
			else
				names.add(file.getName()+"/");		
			downloadCount++;		
		}
		// files.length includes .parts files, so a folder holding only partial downloads still
		// hides the info text.
		if(files.length>0){
			findViewById(R.id.tvtxt).setVisibility(View.GONE);
			Log.i(this.TAG,"Total: "+downloadCount	);
		}

		boolean customPath	= false;
		try{
			File f2 = new File(externalDownloadDir);
			customPath=f2.exists();
		}catch(Exception e){

		}					


		// When the external folder exists and is a different path, reloadDirectory appends its
		// entries and sets the adapter; otherwise the adapter is set here.
		if(!downloadDir.equals(externalDownloadDir)&&customPath){
			reloadDirectory(externalDownloadDir);
		}else{
			setListAdapter(new SimpleAdapter(this, rows , R.layout.dl_rows, 						
											 new String[] { "dlname","dldate", "iconfromraw" }, 
											 new int[] { R.id.rowtext,R.id.rowdate, R.id.img } ));
		}
	}

	/**
	 * Appends the entries of directory to the existing lists; it creates the lists only when rows
	 * is null. Unlike loadDirectory, a failed listing leaves the header unchanged and does not
	 * request permission.
	 */
	private void reloadDirectory(String directory) {
		String shortDir				= directory.replace(this.getPackageName(),"");
		if (rows==null){
			rows=new ArrayList< HashMap<String,Object> >();
			names			= new ArrayList<String>();
			paths			= new ArrayList<String>();
		}

		int itemCount				= 0;
		File f				= null;
		// Cleared first, so a failed listing leaves files null and the method returns before
		// adding anything.
		files				=null;
		try{

			f		= new File(directory);
			files	= f.listFiles();
			if(files==null){
				itemCount	= 0;
			}else{
				itemCount	= files.length;
				Log.i(this.TAG,"Total: "+itemCount);
			}

		}catch (Exception e){
			files=null;
			Log.i(this.TAG,"Err: "+e.getMessage()+" "+directory);
		}
		if(files!=null){
			pathView.setText("Location: "+shortDir+" - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: "+itemCount);
		}

		if(files==null)
			return;

		// Away from the external root, the root and a "../" parent entry are added to names and
		// paths.
		if(!directory.equals(externalDownloadDir)){
			names.add(this.externalDownloadDir	);
			paths.add(this.externalDownloadDir	);
			names.add("../"					);
			paths.add(f.getParent());
		}
		Arrays.sort(files, new Comparator(){
				public int compare(Object o1, Object o2) {			
						return Long.valueOf(((File) o2).lastModified())
								.compareTo(Long.valueOf(((File) o1).lastModified()));

					}
		});


		for(int i=0;i < files.length; i++){
			File file	= files[i];
			// Partial downloads are skipped and taken off the count, as in loadDirectory.
			if(file.getName().endsWith(".parts")){
				itemCount-=1;				
				pathView.setText("Location: "+shortDir+" - FREE: " + formatSize(f.getFreeSpace()) + " - Total Downloads: "+itemCount);
				continue;
			}
			paths.add(file.getPath());			
			Log.i(this.TAG, file.getAbsolutePath());
			HashMap < String,Object >rowPair=new HashMap < String,Object >();
			rowPair.put("dlname",file.getName());				
			Date dlDate	= new Date(file.lastModified());
			String dateText = dlDate.toLocaleString();
			long sizel			= file.length();				
			if(file.isDirectory()){
				dateText+=" - Folder";	
			}else{
				dateText+=" Size: "+formatSize(sizel);
			}

			rowPair.put("dldate",dateText);

			if(!file.isFile()||!Utils.getMime(file.getName()).contains("audio")){
				rowPair.put("iconfromraw",R.drawable.playback);
			}else{
				rowPair.put("iconfromraw",R.drawable.headphones_128);				
			}
			rows.add(rowPair);
			if(!file.isDirectory())
				names.add(file.getName());
			else
				names.add(file.getName()+"/");		
			downloadCount++;		
		}
		if(files.length>0){
			findViewById(R.id.tvtxt).setVisibility(View.GONE);
			Log.i(this.TAG,"Total: "+downloadCount	);
		}

			// The adapter covers both the internal and the external entries collected in rows.
			setListAdapter(new SimpleAdapter(this, rows , R.layout.dl_rows, 						
											 new String[] { "dlname","dldate", "iconfromraw" }, 
											 new int[] { R.id.rowtext,R.id.rowdate, R.id.img } ));
		
	}		

	/**
	 * Uses decimal units and cuts off the fraction. Examples: 2,500,000,000 gives "2 GB",
	 * 1,500,000 gives "1 MB" and 999 gives "999 bytes".
	 */
	private static String formatSize(long sizebytes) {
		long sizeGigabyte	= sizebytes/1000000000;
		long sizeMegabyte	= sizebytes/1000000;
		long sizeKilobyte	= sizebytes/1000;
		
		if(sizeGigabyte>0){
			return sizeGigabyte+" GB";
		}

		if(sizeMegabyte>0){
			return sizeMegabyte+" MB";
		}

		if(sizeKilobyte>0){
			return sizeKilobyte+" kB";
		}
		return sizebytes+" bytes";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
			// The position indexes paths and names in parallel.
			File file		= new File(paths.get(position));
			showPopup("",file.getAbsolutePath(),names.get(position));
	}
	/**
	 * Skips a message only when it is the same String object as the last one shown, because the
	 * check uses ==. If sending fails, the error is swallowed and lastToastMessage keeps its old
	 * value.
	 */
	public void showToast(String message,int length){
		
		try{
			if(message == lastToastMessage)
				return;
			Utils.sendToast(getApplicationContext(),message,length);
			this.lastToastMessage=message;
		}catch(Exception e){	
		}
	}

	
	/**
	 * For a file, offers to play that file. For a folder, chooses the largest audio or video file
	 * inside. Example: a.mp3 of 3 MB and b.mp4 of 10 MB give playPath b.mp4, and because there are
	 * two media files the folder button is also offered.
	 */
	public void showPopup(String title, final String mPath,final String mName) {
		AlertDialog.Builder adb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adb = new AlertDialog.Builder(file_activity.this,android.R.style.Theme_Material_Dialog_Alert);
		}else{
			adb = new AlertDialog.Builder(file_activity.this);
		}
		boolean multiple	= false;
		String playPath		= "";
		String lastPath		= mPath;
		String lastName		= "";
		String displayName	= "";

		try{
			File f			= new File(mPath);
			Log.i(this.TAG,mPath);
			if(!f.isDirectory()){
				displayName	= f.getName();
				playPath	= mPath;
				multiple	= false;
			}else{

				multiple	= true;
				// Only media longer than zero bytes can be chosen, so a folder whose media files
				// are all empty leaves playPath blank.
				long biggest=0;
				int mediaCount=0;

				//Pick the biggest audio or video file of the folder
				for(File file : f.listFiles()){
					String path		= file.getAbsolutePath();
					String mime		= Utils.getMime(path);
					if(mime.contains("audio")||mime.contains("video")){
						mediaCount++;
						String name=file.getName();
						// lastName and lastPath track the most recent media file seen, as the
						// fallback if the scan throws.
						lastName=name;
						lastPath=path;
						long size=file.length();
						if (size>biggest){
							biggest=size;
							displayName=name;
							playPath=path;
						}
					}
				}
				//The folder button is offered unless the folder holds exactly one media file
				multiple	= mediaCount!=1;
			}
		}catch( Exception e){
			// For example, when listFiles returns null: the fallback is then the last media file
			// seen, or mPath itself if none was seen.
			e.printStackTrace();
			displayName	= lastName;
			playPath	= lastPath;
		}
		adb.setTitle(getResources().getString(R.string.stFAOW));

		adb.setIcon(R.drawable.castie_96);
		adb.setMessage(getResources().getString(R.string.stFAOP)+		displayName);
		// playPath is copied into a final local so the button listeners can capture it.
		final String path=playPath;

		// A folder without audio or video has nothing to play.
		if(!path.equals("")) adb.setPositiveButton(getResources().getString(R.string.stUC), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hands the chosen file and the list entry's name to the player, then closes
					// this screen.
					CastieGUI.getReadyToPlay(path, mName);
					finish();
				}
		});
		adb.setNegativeButton(getResources().getString(R.string.stOH), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the file in another app through a FileProvider URI whose authority is
					// the package name plus ".provider". If no app can handle the MIME type, a
					// toast names the type and the screen stays open.
					String mime = Utils.getMime(path);
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						// The viewer is given read access to the file through the app's FileProvider.
						intent.setDataAndType(FileProvider.getUriForFile(file_activity.this, getPackageName() + ".provider", new File(path)),mime);
						// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the provider
						// URI.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
						Log.i("amoLV","Final: "+mime);
						finish();
					} catch (ActivityNotFoundException anfe) {
						Log.e("amoerr","ANFE "+mPath);
						showToast(getResources().getString(R.string.stNAATP)+mime,Toast.LENGTH_SHORT);
					}

				}
		});
		// Only folders can set multiple, so a plain file never gets the browse-folder button.
		if(multiple){
			adb.setNeutralButton(getResources().getString(R.string.stOF), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CastieGUI.browseTo(mPath);
						finish();
					}
			});	
		}
		adb.show();
	}	

	/**
	 * Deletes depth-first. The children's results are ignored, so the return value reflects only
	 * the deletion of the top item, and that fails if any child is left. A directory whose list()
	 * returns null gives false without anything being deleted.
	 */
	public static boolean recursiveDelete(File folder) {
		if (folder.isDirectory()) {
			//Get all files in the folder and call them recursively
			String[] children = folder.list();
			if (children==null)
				return false;
			for (String child : children) {
				recursiveDelete(new File(folder, child));
			}
		}
		//Then delete the folder itself
		return folder.delete();
	}
	/**
	 * Returns false only after a request has been issued; it returns true when permission is
	 * already granted or when an exception occurs. READ_EXTERNAL_STORAGE is checked on API 21 and
	 * up, WRITE_EXTERNAL_STORAGE below that.
	 */
	private boolean ensureStoragePermission(){
		try{
			Log.i(TAG,"ORP");
			int permissionState;
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP	) {
				permissionState= ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
			}else{
				permissionState= ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			List<String> toAdd = new ArrayList<>();
			if (permissionState!=PackageManager.PERMISSION_GRANTED) {	
				if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP	) {
					toAdd.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}else{
					toAdd.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
			if (!toAdd.isEmpty()) {
				// 12277 is the request code that onRequestPermissionsResult matches.
				ActivityCompat.requestPermissions(this,toAdd.toArray(new String[toAdd.size()]),12277);
				return false;
			}
		}catch(Exception e){

		}
		return true;
	}
	/**
	 * The retry button opens the app's settings page when openAppPSettings is set, and otherwise
	 * asks for the permission again.
	 */
	private void showPermissionDialog() {
	 	AlertDialog.Builder adb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adb = new AlertDialog.Builder(file_activity.this,android.R.style.Theme_Material_Dialog_Alert);
		}else{
			adb = new AlertDialog.Builder(file_activity.this);
		}
		String msg		=  getResources().getString(R.string.help_permissions);
		adb.setTitle("Please enable Permission")
			.setIcon(R.drawable.castie_96)
				.setMessage(msg)
				.setNegativeButton(getResources().getString(R.string.stIS), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				})
				.setPositiveButton(getResources().getString(R.string.stRT), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(openAppPSettings){
								try{
									Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
														  Uri.fromParts("package",getPackageName(), null));
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								}catch(Exception e){

								}
								return;
							}else{
								ensureStoragePermission();
							}
						}
				});
		adb.create().show();
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        Log.i(TAG,"ORPR");
        // Starts as true, so a result with no grant entries, as when the request is cancelled,
        // counts as granted and no dialog is shown.
        boolean granted = true;
		switch(requestCode){
			case 12277:
				if (grantResults.length > 0) {

					for(int r:grantResults){
					if(r!= PackageManager.PERMISSION_GRANTED){
						granted = false;	
						break;
						}
					}
					
				}
				if(!granted){
					
					for (String per : permissions) {
						// A denial that can still show a rationale gets the dialog with a plain
						// retry. Otherwise, if the permission is still not granted, settings mode
						// is set first. On API 30 and up, both paths return without a dialog.
						if(ActivityCompat.shouldShowRequestPermissionRationale(this,per)){
							//Permission has been denied before.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								return;
							}

							showPermissionDialog();
						}else if (ActivityCompat.checkSelfPermission(this,per) != PackageManager.PERMISSION_GRANTED) {
							openAppPSettings = true;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								return;
							}
							
							showPermissionDialog();
						} 
					}
					
				}
				
				break;
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread. The reload and toasts are posted to the main-thread
	 * handler because they touch views. The result is "true" only when the delete succeeded.
	 */
	private String deleteAndReload(String path){
		try{
						File f	= new File(path);
						// The reload below runs whether or not the delete succeeded; only the
						// toast wording depends on deleted.
						boolean deleted =recursiveDelete(f);
					Log.i("amoDELSuccess",deleted +" "+f.getName());
					final String fName = f.getName();
					handler.post(new Runnable() {
							public void run() { 
								loadDirectory(downloadDir); 
								showToast((deleted ? "Deleted Successfully: " : "Delete Failed: ")+fName,Toast.LENGTH_SHORT);
							} 
					});
					return String.valueOf(deleted);
		}catch (Exception e){
			Log.i("amoDELFail","");
			handler.post(new Runnable() {
					public void run() { 
						showToast("Delete Failed: "+"",Toast.LENGTH_SHORT);
					} 
			});	   
			e.printStackTrace();
			return "false";
		}
	}
	
	/**
	 * Takes a single path and returns the delete result string, or "" when no path is given;
	 * onPostExecute only logs it.
	 */
	private final class DeleteTask extends AsyncTask<String,Void,String> {
		protected String doInBackground(String[] params) {	
			if(params.length > 0)
				return deleteAndReload(params[0]);
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			Log.i("amoDelete","Final: "+	result);
		}
	}
	
}
