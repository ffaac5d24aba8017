/*
 * Shows a grid of media sources and lets the user browse local folders, SMB shares, DLNA content
 * directories and remote channel playlists. Chosen items go to the host activity for playback,
 * download, sharing or playlists, and bookmarks are stored through BookmarkUtil. The grid draws
 * from the mediaObjects list through adapter: browse methods rebuild that list and notify the
 * adapter, while background tasks hand their results back through pHandler or onPostExecute and
 * show a progress dialog meanwhile. browseState records what is being browsed, and onItemClick and
 * upOneLevel branch on it. positionStack and the static dlnaBreadcrumbs record the way back, so
 * going up reselects the entry that was opened. The host activity must implement
 * OnPathChangedListener, which is bound on attach before any navigation callback fires.
 */
package amo.castie.app;

import amo.castie.http.HttpConnection;
import amo.smb.SambaServers;
import amo.utils.BookmarkUtil;
import amo.utils.M3u8Item;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.upnp.ssdp.ContentDirectory;
import com.connectsdk.core.upnp.ssdp.ContentFiles;
import com.connectsdk.core.upnp.ssdp.DLNAParser;
import com.connectsdk.core.upnp.ssdp.DLNAXML;
import com.connectsdk.discovery.DiscoveryManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Grid clicks reach onItemClick, and the grid gets a context menu, only when the fragment starts
 * without a path argument and builds the source grid itself.
 */
public class MediaFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Bound to the fragment's root view in onActivityCreated. It serves the grid adapter binding,
	 * the cached placeholder bitmap and the asynchronous cover searches, and is dismissed in
	 * onDestroy.
	 */
	protected AQuery aq;
	String logTag = "CastieMedia";	
	private ProgressDialog progressDialog;
	/**
	 * Backing list of the grid adapter. Browse methods clear and refill it and then call
	 * adapter.notifyDataSetChanged, and click handlers index it by grid position, so its order
	 * must match what the grid shows.
	 */
	List<MediaObject> mediaObjects = new ArrayList<MediaObject>();
	/**
	 * Last local directory listed by browseDirectory. Its parent decides whether a '..' entry is
	 * shown and when upOneLevel returns to the source grid. It starts at the root, whose parent is
	 * null.
	 */
	private File currentDir = new File("/");
	GridView gridView;
	private String initialPath;
	private String packageName = "";
	OnPathChangedListener pathListener;
	ArrayAdapter<MediaObject> adapter;
	static String encryptedShortText = "WGfwSqmXCcNQFw78bTEWnEQ6oCymHxSGljXYQNXgeBygCmZBavCajRa140LjAzBBytdfAI/eu3X++sH1hZR7FnfRzU6YE5m2BHOwBE3qCayL/W61F5Cv8JRBpmauSC+AjTl4dqPucWjWPjeCTZhVsw==";
	static String encryptedLongText = "WGfwSqmXCcNQFw78bTEWnGXLIx0MhDS5caTuCGRyjISytaU5JVfwyrHa8mLcpDTmyAlJo62gjBKbxnIOTbScUUJzEA1TuCT+z4QWG+ZnmdP075yudHY2rNyQCE3RpmRD20tJ+b+wjqJTE4JldUEFp4w1yJNa6Cd+evB71ZqdE+3365c3WlC85YX5WqAd4vAR9p6JH/ZGiy/GTGuHoKquMIaKcLGc2S/nW0QchTD9wdRJEyxqmk0TZ2ktp0wN04pB+La39f2akl/uPEJVb1uzaA==";
	/**
	 * Decrypted in fetchMissingCovers into the cover-search URL template, in which '%s' receives
	 * the encoded title and '%page' is removed.
	 */
	static String encryptedSearchTemplate = "Nvr2XM8c5KTAxJSXXuVSOifGC5aYvymlXPhAcRCID8z7IzdPz0+MGHDU4DTwkLrqVqGQx5x9vj+7LzR+E7poPw==";
	/**
	 * Orders files by the lower-cased text after the last dot, not by the full name. Example:
	 * 'b.avi' sorts before 'a.mkv' because 'avi' < 'mkv'. Names with the same extension keep the
	 * order in which Arrays.sort, stable for objects, receives them.
	 */
	private static final Comparator<File> fileNameComparator = new Comparator<File>() {
        public final int compare(File first, File second) {
            String s = first.getName().toLowerCase();
            String s1 = second.getName().toLowerCase();
            int i = s.lastIndexOf('.');
            int j = s1.lastIndexOf('.');
            // Both names have a dot, or both lack one. Without a dot the index is -1, so
            // substring(0) compares the whole names, e.g. 'music' against 'videos'.
            if ((i == -1) == (j == -1)) {
            	return s.substring(i + 1).compareTo(s1.substring(j + 1));
            }
            // Exactly one name has a dot, and the dotless name sorts first, so 'Movies' comes
            // before 'a.mp4'.
            if (i == -1) {
                return -1;
            }
            else {
            	return 1;
            }
        }
    };
    /**
     * Same ordering as fileNameComparator, applied to SmbFile entries before browseSambaFolder
     * lists a share folder.
     */
    private static final Comparator<SmbFile> smbFileNameComparator = new Comparator<SmbFile>() {
        public final int compare(SmbFile first, SmbFile second) {
            String s = first.getName().toLowerCase();
            String s1 = second.getName().toLowerCase();
            int i = s.lastIndexOf('.');
            int j = s1.lastIndexOf('.');
            if ((i == -1) == (j == -1)) {
            	return s.substring(i + 1).compareTo(s1.substring(j + 1));
            }
            if (i == -1) {
                return -1;
            }
            else {
            	return 1;
            }
        }
    };
    /**
     * The path is stored under the key 'path' only when it is non-null. onActivityCreated reads it
     * with a null default, and a null path is what makes the fragment build the source grid and
     * attach its click listener.
     */
    public static MediaFragment newInstance(String path) {
        MediaFragment f = new MediaFragment();
		Bundle args = new Bundle();
		if(path!=null){
			args.putString("path", path);
		}
        f.setArguments(args);
        return f;
    }
    /**
     * Shortcut folders last opened from the source grid. upOneLevel compares each one against
     * currentDir to tell when going up should leave the shortcut and return to the source grid.
     */
    private String cameraPath = "";
    private String screenshotPath = "";
    private String dcimPath = "";
	private String musicPath = "";
	/**
	 * Selects the branch in populateList and browseSambaFolder. browseDirectory sets LOCAL and
	 * browseSambaFolder sets SMB just before listing.
	 */
	private int sourceType = SourceType.LOCAL;
	/**
	 * Which kind of listing is shown; onItemClick and upOneLevel branch on it. Values assigned
	 * below are 0 source grid, 1 whole storage, 2 SMB, 3 DCIM or media folder, 4 camera, 5
	 * screenshots, 6 music or channel list, and 15 DLNA. As an Integer, == against an int literal
	 * unboxes it, and upOneLevel uses equals.
	 */
	private Integer browseState = 0;
	private int selectedPosition = 0;
	/**
	 * Parent ID of the last entry returned by a DLNA browse; browseDLNA copies it onto the '..'
	 * item.
	 */
	private String parentId = "-1";
	/**
	 * Server base URL and control path of the last DLNA browse sent, written by browseDLNA.
	 */
	private String baseUrl = "";
	private String controlUrl = "";
	/**
	 * Set to 15 whenever a DLNA listing is started from browseDlnaRoot or browseToDLNA.
	 */
	private int dlnaMode = 0;
	private String sambaHost = "";
	/**
	 * The host activity must implement this. attachListener casts the activity to it on attach,
	 * and navigation, playback, playlist and sharing actions are reported through it.
	 */
	public interface OnPathChangedListener {
		public void OnPathChanged(String newPath);
		public boolean OnCheckPermissions();
		public void OnPlaybackURI(String url,String title, String desc, String coverURL,String subTitle);
		public void OnPlaybackURI(String url, String title, String desc);
		public void OnSubtitleSearch(MediaObject m);
		public void OnDownloadURI(MediaObject m);
		public void OnBackKeyNeeded(boolean st);
		public void isDLNALoad(boolean st);
		public void OnPlaylistAdd(List<MediaObject> m);
		public void OnPlaylistAddItem(MediaObject m);
		public void OnPlaylistPlay(MediaObject m);
		public void OnBackupURI(String url);
		public void OnPlaybackURI(String url, MediaObject m);
		public void OnShareURI(String url);
		public void setMetaData(String song, String artist, String album);
		public void showMoreInfo(String title, String desc, String coverURL, String location);
	} 
    @Override
    public View onCreateView(
    LayoutInflater inflater, 
    ViewGroup container, 
    Bundle savedInstanceState) {
    	// Only inflates the layout. The grid and progress views are looked up in
    	// onActivityCreated, once getView() is available.
    	return inflater.inflate(R.layout.search_result, container, false);
    }
    /**
     * Last SMB folder listed by browseSambaFolder. '..' in the SMB listing and upOneLevel both
     * navigate to its parent.
     */
    SmbFile currentSmbFile;
	/**
	 * Gives the grid a layout animation in which each child fades in over 250 ms while sliding
	 * down from one own height above over 150 ms. The controller starts each child a quarter of
	 * the animation's duration after the previous one, so rows cascade.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel, Context ctx) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(150);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		panel.setLayoutAnimation(controller);
	}
	
	/**
	 * Stack of grid positions. Descending into a folder pushes the selected position, and
	 * populateList pops it when goingUp is set, so going back reselects the folder that was
	 * opened. Element 0 holds the source-grid position that browseToGlobalRoot restores.
	 */
	List<Integer> positionStack = new ArrayList<Integer>();
	/**
	 * Int constants for sourceType; values() hands out a copy, so callers cannot change ALL.
	 */
	static final class SourceType {
   		public static final int LOCAL = 1;
   		public static final int SMB = 2;
   		
   		private static final int[] ALL = new int[] {
   			LOCAL,
   			SMB,
   		};

   		public static int[] values() {
   			return ALL.clone();
   		}
   	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aq = new AQuery(getView());
		aq.hardwareAccelerated11();
		// Sets the User-Agent header sent with every AQuery ajax request, including the cover
		// searches in fetchMissingCovers.
		AjaxCallback.setAgent("Internet Browser (Castie v0.9.71)");
		getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);
		gridView = (GridView)getView().findViewById(R.id.list);
		// newInstance always sets arguments, so getArguments() is non-null here; the null default
		// means no path was given.
		initialPath = getArguments().getString("path",null);
		// If decoding the placeholder runs out of memory, placeholderBitmap stays null.
		try{
			placeholderBitmap = aq.getCachedImage(R.drawable.placeholder_result);
		}catch(OutOfMemoryError e){}
		// smbPort, lanPort and thumbsEnabled are read again by setupPaths and browseSambaFolder;
		// subtitleAuto is read only here.
		smbPort = Utils.getSMBPort();
		lanPort = Utils.getLANPort();
		subtitleAuto = Utils.getSubtitleAuto();
		thumbsEnabled = Utils.getThumbs();
		setupPaths();
		// The source grid is built only when no path argument was given. The order of these
		// entries fixes positions 0 to 9, and onItemClick dispatches on them: 0 browser, 1 DLNA, 2
		// storage, 3 SMB, 4 DCIM, 5 camera, 6 screenshots or channel list, 7 music, 8 featured
		// browser, 9 the media folder.
		if(initialPath==null){
			// browseToGlobalRoot rebuilds this same list, so a change here must be made there too.
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[0], false,true,true,17));
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[1], false,true,true,15));
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[2], false,true,true,2));
			// Entry 3 shows the SMB host name when one is set; onItemClick opens the server list
			// only when none is set.
			if(sambaHost != ""){
				mediaObjects.add(new MediaObject(sambaHost, true,false,true,3));
			}else{
				mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[3], true,false,true,3));
			}
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[4], false,false,true,8));
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[5], false,false,true,9));
			// When the channel list is disabled, entry 6 is kept with an empty label so that later
			// positions do not shift.
			if(liveTvEnabled){
				mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[6], false,false,true,10));
			}else{
				mediaObjects.add(new MediaObject("", false,false,true,10));
			}
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[7], false,false,true,11));
			// Entry 9 has an empty label; clicking it browses the media folder through the final
			// block of onItemClick's source-grid branch.
			mediaObjects.add(new MediaObject("", false,false,true,19));
			adapter = new MediaItemAdapter(this, getActivity(), R.layout.media_item, mediaObjects);

			// Binds the adapter to the grid through AQuery; gridView refers to the same view.
			aq.id(R.id.list).adapter(adapter);
			gridView.requestFocus();
			gridView.post(new NoOpRunnable(this));
			fetchMissingCovers();
			gridView.setOnItemClickListener(this);
			registerForContextMenu(gridView);
		}
		// Runs whether or not the source grid was built.
		if(animationEnabled) setLayoutAnim_slidedownfromtop(gridView, getActivity());
		// Used in onContextItemSelected to build the FileProvider authority.
		packageName = this.getView().getContext().getPackageName();
		}
	private Bitmap placeholderBitmap = null;
	String localIp = "";
	String wifiPin = "";
	int smbPort = 8099;
	int lanPort = 8090;
	boolean animationEnabled = true;
	private boolean thumbsEnabled = true;
	/**
	 * Refreshes the network and display settings kept in fields. localIp, wifiPin and lanPort
	 * later feed the LAN server URLs built for bookmarks.
	 */
	private void setupPaths(){
		wifiPin = Utils.getWifiPIN();
		localIp = Utils.getLocalIpAddress();
		smbPort = Utils.getSMBPort();
		lanPort = Utils.getLANPort();
		animationEnabled = Utils.getAnimation();
		thumbsEnabled = Utils.getThumbs();
	}
	@Override
	public void onResume() {
		super.onResume();
		// gridView is null until onActivityCreated has run.
		if(gridView!=null){
		gridView.requestFocus();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// aq is null if the fragment is destroyed before onActivityCreated.
		if(aq!=null){
			aq.dismiss();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	private MediaObject selectedObject;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Playable files are handled first, whatever the browse state. Everything else is
		// dispatched on browseState, and in the source grid on the clicked position.
		selectedPosition = position;
		selectedObject = mediaObjects.get(position);
		String finalPath = mediaObjects.get(position).getLocation();
		Log.i(logTag,browseState+"");
		// The length test keeps '.', '..' and other short locations out of the playback path, so
		// they fall through to navigation.
		if(finalPath.length()>5 && Utils.validateMime(finalPath)){
			pathListener.OnBackKeyNeeded(true);
			if(!finalPath.startsWith("smb://")){
				String coverURL = mediaObjects.get(position).getCoverLocation();
				String title = mediaObjects.get(position).getTitle();
				String desc = mediaObjects.get(position).getDesc();
				String subInfo = mediaObjects.get(position).getSubinfo();
				if(!subtitleAuto) subInfo = "";
				Log.i(logTag,"stAuto: "+subtitleAuto);
				// Strips the app files folder prefix. Example: if Utils.getFilesDirStringAbsolute
				// returns '/x', then '/x/Movies/a.mp4' becomes '/Movies/a.mp4', while http URLs
				// from DLNA and channel lists pass unchanged.
				String strippedPath = finalPath.replace(Utils.getFilesDirStringAbsolute(getActivity()), "");
				// Only non-http paths are encoded with doEncodeLS; stream URLs are passed as they
				// are.
				if(!strippedPath.toLowerCase().startsWith("http")) strippedPath = Utils.doEncodeLS(strippedPath);
				pathListener.isDLNALoad(true);
				pathListener.OnPlaybackURI(strippedPath,title,desc,coverURL,subInfo);
			}else{
				playSmbFile(finalPath,position);
			}
			return;
		}
		// DLNA browsing: '.' and '..' navigate, a server or folder with a base URL is browsed, and
		// an entry without one returns to the server list.
		if(browseState==15){
			finalPath = mediaObjects.get(position).getLocation();
			if(finalPath.equals(".")){
				browseState = 0;
				pathListener.OnBackKeyNeeded(false);
				browseToGlobalRoot();
			}else 
				if(finalPath.equals("..")){
					upOneLevel();
				}else 
					if(finalPath.equals("DLNA Servers")){
						browseDlnaRoot();
					}else{
						MediaObject m = mediaObjects.get(position);
						if(m.getURIP()==null){
							browseDlnaRoot();
						}else{
						goingUp = false;
						// The list is emptied before the task runs; publishDlnaResults later
						// appends the new entries on the UI thread.
						mediaObjects.clear();
						adapter.notifyDataSetChanged();
						// The cover location goes in as the fourth parameter. Any value other than
						// 'uponelevel' makes browseDLNA push this folder onto dlnaBreadcrumbs.
						new browseDLNA().execute(
				    		m.getURIP(),
				    		m.getControlURL(),
				    		m.getObjectID(),
				    		m.getCoverLocation()
				    		);
						}
					}
		}else
			if(browseState==17){
				pathListener.OnPathChanged("Browser");
			}else
				if(browseState==19){
					pathListener.OnPathChanged("BrowserFeatured");
				}
			else
			if(browseState==2){
				finalPath = mediaObjects.get(position).getLocation();
				if(mediaObjects.get(position).getKind() == 6){
				playSmbFile(finalPath,position);
				}else{
				// Cleared before the task so that browseSambaFolder, which appends, starts from an
				// empty list.
				mediaObjects.clear();
				adapter.notifyDataSetChanged();
				SambaNavTask snt = new SambaNavTask();
				if(finalPath.equals(".")){
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					browseToGlobalRoot();
				}else 
					if(finalPath.equals("..")){
						goingUp = true;
						try{
							snt.execute(currentSmbFile.getParent());
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						goingUp = false;
				    	// Remembers the grid's selected position before descending.
				    	positionStack.add(gridView.getSelectedItemPosition());
						try{
							snt.execute(finalPath);
						}catch(Exception e){
							e.printStackTrace();
				        }
					}
				}
			}else
			if(browseState==1 || browseState==3 || browseState==4){
				finalPath = mediaObjects.get(position).getLocation();
				if(finalPath.equals(".")){
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					browseToGlobalRoot();
				}else 
					if(finalPath.equals("..")){
						upOneLevel();
				}else{
				 goingUp = false;
				 File dest = null;
				 // Both source types build a local File from the location.
				 switch (sourceType) {
                        case SourceType.LOCAL:
                            dest = new File(finalPath);
                            break;

                        case SourceType.SMB:
                        	dest = new File(finalPath);
                            break;
                    }
			        if (dest != null) {
			        	positionStack.add(gridView.getSelectedItemPosition());
			            browseDirectory(dest);
			        }
				}
			}else 
				if(browseState==5 || browseState==6){
				finalPath = mediaObjects.get(position).getLocation();
				if(browseState==5) Log.i(logTag,"SSHOTS: "+finalPath);
				if(finalPath.equals(".")){
					browseState = 0;
					pathListener.OnBackKeyNeeded(false);
					browseToGlobalRoot();
				}else 
					if(finalPath.equals("..")){
						upOneLevel();
				}else
					if(finalPath.equals("bookmarks")){
						Log.i(logTag,"bookmarktrigger");
						showBookmarks();
				}else{
				 goingUp = false;
				 File dest = null;
				 switch (sourceType) {
                        case SourceType.LOCAL:
                            dest = new File(finalPath);
                            break;

                        case SourceType.SMB:
                        	dest = new File(finalPath);
                            break;
                    }
			        if (dest != null) {
			        	positionStack.add(gridView.getSelectedItemPosition());
			            browseDirectory(dest);
			        }
				}
				} else{
				// Source grid: clicked positions map to the entries built in onActivityCreated and
				// browseToGlobalRoot.
				goingUp  = false;
				// Entries 2 and 4-7 read local storage and need the storage permission first
				if ((position != 2 && position != 4 && position != 5 && position != 6 && position != 7) || pathListener.OnCheckPermissions()) {
					if (position == 0) {
						pathListener.OnPathChanged("Browser");
		                return;
					}
					if (position == 1) {
						browseState = 15;
		                positionStack.add(1);
		                pathListener.OnBackKeyNeeded(true);
						browseDlnaRoot();
						return;
		            }
					if (position == 2) {
						browseState = 1;
		                positionStack.add(2);
		                pathListener.OnBackKeyNeeded(true);
		                // When '/' cannot be listed, storage browsing starts from the shared
		                // storage root instead, found by stripping '/DCIM' from the public DCIM
		                // folder; e.g. '/storage/emulated/0/DCIM' gives '/storage/emulated/0'.
		                // Before Lollipop the app files folder is used.
		                boolean rootUnlistable = false;
		                
		                try {
							File root = new File("/");
							File[] all = root.listFiles();
							
							if(all==null){
								rootUnlistable = true;
							}
							
						} catch (Exception e) {
							rootUnlistable = true;
						}
		                
		                if(rootUnlistable){
			                File dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
							String path = dest.getAbsolutePath().replace("/DCIM", "");
							
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    	            	File d = new File(Utils.getFilesDirStringAbsolute(getActivity()));
		    	            	browseDirectory(d);
		    	            }else{
		    	            	File q = new File(path);
		    	            	browseDirectory(q);
							}	
		                	
		                }else{
		                	File q = new File("/");
		                	browseDirectory(q);
		                }
		                return;
					}
		            if (position == 3) {
		            	positionStack.add(3);
		            	// Opens the server list only when no SMB host is set; otherwise it pushes
		            	// the position and returns without browsing.
		            	if(sambaHost == ""){
		            		pathListener.OnBackKeyNeeded(true);
		            		browseState = 2;
		            		browseSambaRoot();
		            	}
		            	return;
		            }
		            if (position == 4) {
		            	positionStack.add(4);
		            	pathListener.OnBackKeyNeeded(true);
		            	browseState = 3;
		                // From Lollipop on, the public DCIM folder is used, and before it the DCIM
		                // folder under the app files folder. dcimPath is kept for upOneLevel.
		                String dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                	dcimPath = dest;
		                }else{
		    	            dcimPath = Utils.getFilesDirStringAbsolute(getActivity())+"/"+Environment.DIRECTORY_DCIM;
		                }
		                File path = new File(dcimPath);
		                browseDirectory(path);
		                return;
		            }
		            if (position == 5) {
		            	positionStack.add(5);
		            	pathListener.OnBackKeyNeeded(true);
		            	browseState = 4;
		                try {
							// Prefers DCIM/Camera, then the Pictures folder. If neither is a
							// directory, nothing is listed, but browseState is already 4 and the
							// back key is enabled.
							File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/Camera");
							File g = new File(""+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
							if(f.isDirectory()){
								cameraPath = f.getAbsolutePath();
								browseDirectory(f);
							}else if(g.isDirectory()){
								cameraPath = g.getAbsolutePath();
								browseDirectory(g);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
		            }
		            if (position == 6) {
		            	positionStack.add(6);
		            	pathListener.OnBackKeyNeeded(true);
		            	String cameraFolder = Environment.DIRECTORY_DCIM;
		            	browseState = 5;
		            	// With the channel list enabled, entry 6 is the screenshots shortcut. The
		            	// four candidate folders are tried in order, and the first that exists
		            	// becomes screenshotPath. If none does, screenshotPath keeps its earlier
		            	// value, and browseDirectory shows the screenshots toast if that value
		            	// does not exist.
		            	if(liveTvEnabled){
		                try {
							String filesDir = Utils.getFilesDirStringAbsolute(getActivity());
							String 	dcimShots	= Environment.getExternalStorageDirectory()+"/"+cameraFolder+"/Screenshots";
							String 	picturesShots  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Screenshots";
			                String 	filesShots 	= filesDir+"/Screenshots";
			                String 	filesPicturesShots 	= filesDir+"/Pictures/Screenshots";
				                File f = new File(dcimShots);
				                File g = new File(picturesShots);
				                File h = new File(filesShots);
				                File k = new File(filesPicturesShots);
				                if(f.isDirectory()){
		                			screenshotPath = f.getAbsolutePath();
		                		}else
		                		if(g.isDirectory()){
		                			screenshotPath = g.getAbsolutePath();
		                		}else
		                		if(h.isDirectory()){
		                			screenshotPath = h.getAbsolutePath();
		                		}else
		                		if(k.isDirectory()){
		                			screenshotPath = k.getAbsolutePath();
		                		}else{
		                		if(Constants.isDebug) Log.i(logTag,"GSPathSS: Not Found.");
		                		}
		                browseTo(screenshotPath);
		                
		                if(Constants.isDebug){
		                Log.i(logTag,"GSPathSS: "+screenshotPath);
		                Log.i(logTag,"GSPathSS: "+dcimShots);
		                Log.i(logTag,"GSPathSS: "+picturesShots);
		                Log.i(logTag,"GSPathSS: "+filesShots);
		                Log.i(logTag,"GSPathSS: "+filesPicturesShots);
		                }
		                return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
		            	}else{
		            		pathListener.OnBackKeyNeeded(true);
		            		new browseLiveTV().execute(
					    		"https://cdn.iptvmate.net/countries/us.m3u",
					    		"uponelevel"
					    		);
		            	}
		            	return;
			         }
		            if (position == 7) {
		            	positionStack.add(7);
		            	pathListener.OnBackKeyNeeded(true);
		            	String musicFolder = Environment.DIRECTORY_MUSIC;
		            	browseState = 6;
		                // Music follows the same rule as DCIM: the public folder from Lollipop on,
		                // the app files folder before it. musicPath is kept for upOneLevel.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                	musicPath = Environment.getExternalStoragePublicDirectory(musicFolder).getAbsolutePath();
		                }else{
		                	musicPath = Utils.getFilesDirStringAbsolute(getActivity())+"/"+musicFolder;
		                }
		                File path = new File(musicPath);
		                browseDirectory(path);
		                return;
		            }
	            	if(position == 8){
	            		pathListener.OnPathChanged("BrowserFeatured");
	            		return;
	            	}
					// Position 9 lands here: it pushes five positions onto positionStack and lists
					// the media folder in state 3.
					positionStack.add(2);
					positionStack.add(0);
					positionStack.add(1);
					positionStack.add(4);
					positionStack.add(3);
					pathListener.OnBackKeyNeeded(true);
					browseState = 3;
					File q = new File("/mnt/media");
					browseDirectory(q);
					return;
				}
				// Reached only when a storage entry was clicked and OnCheckPermissions returned
				// false; the source grid is rebuilt.
				browseToGlobalRoot();
		}
	}
	/**
	 * Shows the stored playlist bookmarks in reverse of their stored order. A choice containing
	 * '.m3u8' is played directly, and any other is loaded as a channel list.
	 */
	private void showBookmarks() {
		 List<CastieBookmark> castieBookmarks = BookmarkUtil.getCastieBookmarks();
		 if(castieBookmarks!=null){
			 Collections.reverse(castieBookmarks);
		 }
      	
      	if(castieBookmarks!=null && castieBookmarks.size()>0){
      	
      	final List<String> chanUrls	= new ArrayList<String>();
    	final List<String> chanName = new ArrayList<String>();
    	final List<String> chanLogo = new ArrayList<String>();
    	
    	for (CastieBookmark cb : castieBookmarks) {
    		// Keeps URLs containing '.m3u', which also matches '.m3u8', plus the fixed JSON
    		// channel feed that browseLiveTV parses separately.
    		if(cb.getUrl().toLowerCase().contains(".m3u") || cb.getUrl().equals("https://api.pluto.tv/v2/channels.json")){
    			chanName.add(cb.getTitle());
    			chanUrls.add(cb.getUrl());
    			chanLogo.add(cb.getArtUrl());
    		}
		}
      	
        AlertDialog.Builder  dialogBuilder = null; 
   	 // No dialog is shown when no bookmark qualifies.
   	 if(chanUrls.size()>0){
   		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
   			dialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Dialog_Alert); 
   		 }else{
   			dialogBuilder = new AlertDialog.Builder(getActivity()); 
   		 }
   		 dialogBuilder.setTitle(getResources().getString(R.string.bookmarks))
         .setSingleChoiceItems(chanName.toArray(new String[0]), 0, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             	String strChannel = chanUrls.get(which);
             	String strName = chanName.get(which);
             	String strLogo = chanLogo.get(which);
             	
             	// Direct streams get no description and a null subtitle.
             	if(strChannel.toLowerCase().contains(".m3u8")){
             		 pathListener.isDLNALoad(true);
                	 pathListener.OnPlaybackURI(strChannel, strName, "", strLogo, null);
                }else{
             	 browseToLiveTV(strChannel);
                }
             	dialog.dismiss();
             }
         }).create();
   		 dialogBuilder.show();
   	 }
        }
		
	}
	/**
	 * Public entry for opening a channel list from outside the source grid; the back key is
	 * enabled before loading.
	 */
	public void browseToLiveTV(String finalPath) {
		pathListener.OnBackKeyNeeded(true);
		new browseLiveTV().execute(
	    		finalPath,
	    		"uponelevel"
	    		);
	}
	/**
	 * Public entry for opening a DLNA folder directly. The fourth parameter '' makes browseDLNA
	 * push this folder as a breadcrumb, and state 15 routes later clicks to the DLNA branch.
	 */
	public void browseToDLNA(String URI_P, String controlURL, String objectID) {
		pathListener.OnBackKeyNeeded(true);
		dlnaMode = 0x000F;
		browseState = 0x000F;
		goingUp = false;
		mediaObjects.clear();
		adapter.notifyDataSetChanged();
		new browseDLNA().execute(
	    		URI_P,
	    		controlURL,
	    		objectID,
	    		""
	    		);
		
	}
    @Override
    public void onAttach(Context activity) {
        // When the platform calls this overload, the super call also invokes onAttach(Activity),
        // so attachListener can run twice; the second run only repeats the same assignment.
        super.onAttach(activity);
        attachListener (activity);
     }    
     @SuppressWarnings("deprecation")
     @Override
     public void onAttach(Activity activity) {
         // Platforms without the Context overload call only this one.
         super.onAttach(activity);
         attachListener (activity);
      }    
      /**
       * Fails fast with a ClassCastException naming the requirement when the host does not
       * implement OnPathChangedListener.
       */
      private void attachListener(Context activity){
             try 
            {
            	pathListener = (OnPathChangedListener) activity;
            }
              catch(ClassCastException e) 
          {
                 throw new ClassCastException(activity.toString() + " must implement OnPathChangedListener");
             }
            
       }
	/**
	 * Loaded by browseSambaRoot. SambaNavTask and PlaylistTask look up credentials in it, so it
	 * must be loaded before either of them runs.
	 */
	private List<SambaServers> sambaServers;
    /**
     * Static DLNA breadcrumb stack, shared by all instances of the fragment. Each entry holds a
     * server base URL, control URL and object ID, and browseToGlobalRoot and browseDlnaRoot clear
     * it.
     */
    public static List<ContentFiles> dlnaBreadcrumbs = new ArrayList<ContentFiles>();
    /**
     * Rebuilds the source grid and reselects the entry the user first came from. Example:
     * positionStack [2, 5, 7] is cut to [2], position 2 is selected, and the stack is then
     * emptied.
     */
    public void browseToGlobalRoot() {
    	// Resets the channel-list flags so that entry 6 carries its label again.
    	liveTvEnabled = true; liveTvActive=false;
    	try{
    		// An empty stack throws here, and the catch falls back to position 0.
    		int rootPosition = positionStack.get(0);
    		positionStack.clear();
    		positionStack.add(rootPosition);
    	}catch(Exception e){
    		positionStack.clear();
        	positionStack.add(0);
    	}

    	dlnaBreadcrumbs.clear();
    	browseState = 0;
		pathListener.OnPathChanged(getResources().getString(R.string.media));
		mediaObjects.clear();
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[0], false,true,true,17));
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[1], false,true,true,15));
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[2], false,true,true,2));
		if(sambaHost != ""){
			mediaObjects.add(new MediaObject(sambaHost, true,false,true,3));
		}else{
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[3], true,false,true,3));
		}
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[4], false,false,true,8));
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[5], false,false,true,9));
		if(liveTvEnabled){
			mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[6], false,false,true,10));
		}else{
			mediaObjects.add(new MediaObject("", false,false,true,10));
		}
		mediaObjects.add(new MediaObject(getActivity().getResources().getStringArray(R.array.media_sources)[7], false,false,true,11));
		mediaObjects.add(new MediaObject("", false,false,true,19));
		adapter.notifyDataSetChanged();
		if(!positionStack.isEmpty()){
    		gridView.setSelection(positionStack.get(0));
    	}else{ gridView.setSelection(0); }
    	positionStack.clear();
		}
	private void browseSambaRoot() {
		Utils.getSambaUsername();
		Utils.getSambaPassword();
		
		mediaObjects.clear();
		sambaServers = new ArrayList<SambaServers>();
        mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
        sambaServers = Utils.getSambaServers();
        for (SambaServers server : sambaServers) {
        	mediaObjects.add(new MediaObject("smb://"+server.getSourceIP()+"/",false,false,3,server.getName()));
		}
         if(sambaServers.isEmpty()){
        	 upOneLevel();
        	 Intent k = new Intent(getActivity(),SambaWizard.class);
        	 startActivity(k);
         }   
        adapter.notifyDataSetChanged();
	}
	/**
	 * Set before navigating back. populateList reads it to reselect the stored position instead of
	 * the default one, and clears it when done.
	 */
	boolean goingUp = false;
	/**
	 * Going back depends on the state. Local states go to the parent folder or leave to the source
	 * grid, DLNA pops a breadcrumb, and SMB lists the parent share folder.
	 */
	public void upOneLevel() {
			goingUp = true;
				if(!browseState.equals(2) && !browseState.equals(15)){
					// The filesystem root has no parent, so leaving it returns to the source grid.
					if (currentDir.getParent() == null) {
						pathListener.OnBackKeyNeeded(false);
						browseState = 0;
						if(!positionStack.isEmpty()){
							int rootPosition = positionStack.get(0);
							positionStack.clear();
							positionStack.add(rootPosition);
						}
						pathListener.OnBackKeyNeeded(false);
						browseToGlobalRoot();
						return;
					}
					if(Constants.isDebug) Log.i(logTag,"UOL: currdirparent");
			        boolean restPos;
			        if(browseState != 3 && browseState != 4 && browseState != 5 && browseState != 6){
			        	restPos = false;
			        }else{
			        	// Leaving the top of a shortcut folder returns to the media root
			        	boolean up = false;
			        	// A shortcut path that starts with currentDir means the user is at the
			        	// shortcut folder or above it. Example: with dcimPath
			        	// '/storage/emulated/0/DCIM' and currentDir the same path, the shortcut is
			        	// left. With currentDir '/storage/emulated/0/DCIM/Camera' it is not left,
			        	// and the parent is listed.
			        	if(browseState == 3 && dcimPath.startsWith(currentDir.getAbsolutePath())){
			        		pathListener.OnBackKeyNeeded(false);
							browseToGlobalRoot();
							up = true;
			        	}
			        	if(browseState == 4 && cameraPath.startsWith(currentDir.getAbsolutePath())){
			        		pathListener.OnBackKeyNeeded(false);
							browseToGlobalRoot();
							up = true;
			        	}
			        	if(browseState == 5 && screenshotPath.startsWith(currentDir.getAbsolutePath())){
			        		pathListener.OnBackKeyNeeded(false);
							browseToGlobalRoot();
							up = true;
			        	}
			        	if(browseState == 6 && musicPath.startsWith(currentDir.getAbsolutePath())){
			        		pathListener.OnBackKeyNeeded(false);
							browseToGlobalRoot();
							up = true;
			        	}
			        	// Leaving a channel list, which browseLiveTV shows in state 6, also
			        	// returns to the source grid.
			        	if(browseState == 6 && liveTvActive){
			        		liveTvActive =  false;
			        		pathListener.OnBackKeyNeeded(false);
							browseToGlobalRoot();
							restPos = true;
			        	}else{
			        		restPos = up;
			        	}
			        }
					// The source grid has already been rebuilt, so the parent folder is not
					// listed.
					if(restPos){
			        	browseState = 0;
						if(!positionStack.isEmpty()){
							int rootPosition = positionStack.get(0);
							positionStack.clear();
							positionStack.add(rootPosition);
						}
						return;
					}
			        // goingUp is set, so populateList restores the position pushed when this
			        // folder was entered.
			        browseDirectory(currentDir.getParentFile());
				}else{
					// The top breadcrumb is the folder shown, and the one below it is its parent.
					// Example: breadcrumbs [server root, A, B] re-browse A with 'uponelevel',
					// which pushes nothing, leaving [server root, A].
					if(browseState.equals(15)){
						if(dlnaBreadcrumbs.size()>1){
							try{
								ContentFiles cfile = dlnaBreadcrumbs.get(dlnaBreadcrumbs.size()-2);
								dlnaBreadcrumbs.remove(dlnaBreadcrumbs.size()-1);
								mediaObjects.clear();
								adapter.notifyDataSetChanged();		
								new browseDLNA().execute(
							    		cfile.URI_P,
							    		cfile.controlURL,
							    		cfile.objectID,
							    		"uponelevel"
							    		);
							}catch(Exception e){
								e.printStackTrace();	
							}
							return;
						}
						// At the server root, the stack is cleared and the source grid is rebuilt.
						dlnaBreadcrumbs.clear();
						pathListener.OnBackKeyNeeded(false);
					}else{
			        	if(currentSmbFile!=null && !currentSmbFile.getParent().equalsIgnoreCase("smb://")) {
				        	System.out.println("UP folder");
				        	mediaObjects.clear();
							adapter.notifyDataSetChanged();
							new SambaNavTask().execute(currentSmbFile.getParent());
							return;
			        	}
						System.out.println("Finish up");
						pathListener.OnBackKeyNeeded(false);
						browseState = 0;
						if(!positionStack.isEmpty()){
							int rootPosition = positionStack.get(0);
							positionStack.clear();
							positionStack.add(rootPosition);
						}
					}
					browseToGlobalRoot();
				}
		}
	/**
	 * Lists the public DCIM, Music, Movies and Download folders as folder entries under '.', plus
	 * '..' when currentDir has a parent.
	 */
	public void browse11Root() {
		mediaObjects.clear();
		adapter.notifyDataSetChanged();
		mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
		if (currentDir.getParent() != null) {
			pathListener.OnBackKeyNeeded(true);
            mediaObjects.add(new MediaObject("..",false,false,5,getResources().getString(R.string.media_up)));
		}
		String dcim_p = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		String music_p = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		String movies_p = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
		String downloads_p = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    	
		mediaObjects.add(new MediaObject(dcim_p,false,true,false,7));
		mediaObjects.add(new MediaObject(music_p,false,true,false,7));
		mediaObjects.add(new MediaObject(movies_p,false,true,false,7));
		mediaObjects.add(new MediaObject(downloads_p,false,true,false,7));
		
		adapter.notifyDataSetChanged();
		gridView.requestFocus();
		if(animationEnabled) setLayoutAnim_slidedownfromtop(gridView, getActivity());
	}
	/**
	 * Forces state 5 so that a missing folder is reported with the Screenshots wording.
	 */
	public void browseTo(String screenshots) {
		Log.i(logTag, "MF: "+screenshots);
		browseState = 5;
		browseDirectory(new File(screenshots));
	}
	/**
	 * A missing path resets browseState to 0 and shows a toast, leaving the grid as it was. An
	 * existing path that is not a directory does nothing.
	 */
	private void browseDirectory(File f) {
		if (!f.exists()) {
            String ex = "Unable to locate\r\n" + f.getAbsolutePath();
            if(browseState == 5){
            	ex = "Unable to locate\r\nScreenshots";
            }
            browseState = 0;
            showToast(ex,Toast.LENGTH_SHORT);
            return;
        }else{
        	if (f.isDirectory()) {
        	currentDir = f;
        	sourceType = SourceType.LOCAL;
        	// Reports the path to the host before the list is rebuilt.
        	pathListener.OnPathChanged(f.getPath());
            populateList(f.listFiles());
        	}
        }
	}
	/**
	 * Rebuilds the grid from a local folder listing. A null array, as returned for an unreadable
	 * folder, leaves only '.' and '..' and shows a toast.
	 */
	private void populateList(File[] files) {
		// Sort file names
	    if (files != null) {
	        Arrays.sort(files, fileNameComparator);
	    }
		mediaObjects.clear();
		adapter.notifyDataSetChanged();
    	// '.' is always first, and '..' is second when there is a parent; the default selection
    	// below skips past both.
    	mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
    	if (currentDir.getParent() != null) {
    		pathListener.OnBackKeyNeeded(true);
            mediaObjects.add(new MediaObject("..",false,false,5,getResources().getString(R.string.media_up)));
		}
		switch (sourceType) {
        case SourceType.LOCAL:
        	// Locations are stored as absolute paths, as every reader of them expects.
            if (files != null) {
                for (File f : files) {
                      // Folders whose names start with '.' are hidden. Files go through
                      // addMediaFile, which keeps only known media types.
                      if (f.isDirectory() && f.getName().toString().charAt(0) != '.') {
                      mediaObjects.add(new MediaObject(f.getAbsolutePath(),false,true,false,7));
                      }
                      if (f.isFile()) {
                      addMediaFile(f.getAbsolutePath());    
                      }
                }
                
            }else{
            	showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
            }
            break;

        case SourceType.SMB:
            if (files != null) {
                for (File f : files) {
                      if (f.isDirectory() && f.getName().toString().charAt(0) != '.') {
                      mediaObjects.add(new MediaObject(f.getPath(),false,true,false,7));
                      }
                      if (f.isFile()) {
                      addMediaFile(f.getPath());    
                      }
                }
                
            }else{
            	showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
            }
            break;
		}
		adapter.notifyDataSetChanged();
		gridView.requestFocus();
		if(animationEnabled) setLayoutAnim_slidedownfromtop(gridView, getActivity());
		// Going back pops the position pushed when the folder was opened. Otherwise the first real
		// entry is selected: with '.', '..' and one file, that is index 2.
		if(goingUp && !positionStack.isEmpty()){
			gridView.setSelection(positionStack.get(positionStack.size()-1)); //Restore Previous pos
			positionStack.remove(positionStack.size()-1);
		}else{
			if((mediaObjects.size()>=3 && currentDir.getPath()!="/")){
		    	gridView.setSelection(2);
		    }else if (mediaObjects.size()>=2) {
		        gridView.setSelection(1);
			}else{
		        gridView.setSelection(0);
			}
			// Covers are searched only when a folder is entered, not when returning to it.
			gridView.post(new ResetSelectionRunnable(this));
			fetchMissingCovers();
		}
		goingUp = false;
	}
	/**
	 * Subtitle test used when listing SMB folders: .srt, .vtt or .ttml, case-insensitive.
	 */
	private static boolean isSubtitleFile(String f_name){
		f_name = f_name.toLowerCase();
		if (f_name.endsWith(".srt") 
				|| f_name.endsWith(".vtt") 
				|| f_name.endsWith(".ttml")) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Image test used when listing SMB folders to find a candidate cover. Unlike addMediaFile, it
	 * does not accept '.jpeg'.
	 */
	private static boolean isImageFile(String f_name){
		f_name = f_name.toLowerCase();
		if (f_name.endsWith(".jpg") 
				|| f_name.endsWith(".gif") 
				|| f_name.endsWith(".png")) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Adds a kind 6 entry only for known video, image and audio extensions. Names containing
	 * 'sample' are skipped for .mkv, .avi and .mp4 only, and albumart.jpg, folder.jpg and
	 * cover.jpg are skipped. Example: 'Movie.Sample.MKV' is skipped, and 'clip.vob' is added.
	 */
	private void addMediaFile(String f_name) {
		String lower = f_name.toLowerCase();
		if (lower.endsWith(".mkv") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".avi") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".vob")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".mpg")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".mp4") && !lower.contains("sample")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".m4v")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".ts")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".mpts")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".m2ts")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".mov")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".jpg") && !lower.endsWith("albumart.jpg") && !lower.endsWith("folder.jpg") && !lower.endsWith("cover.jpg")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".jpeg")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".png")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".gif")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".mp3")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".flac")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".ogg")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".wma")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}else
		if (lower.endsWith(".wav")) {
			mediaObjects.add(new MediaObject(f_name, false,false,false,6));
		}
	}
	
	/**
	 * Used by fetchMissingCovers to skip images and by the context menu to hide subtitle search
	 * for them; case-insensitive.
	 */
	private static boolean hasImageExtension(String f_name) {
		f_name = f_name.toLowerCase();
		if (f_name.endsWith(".jpg")) {
			return true;
		}
		if (f_name.endsWith(".jpeg")) {
			return true;
		}
		if (f_name.endsWith(".png")) {
			return true;
		}
		if (f_name.endsWith(".gif")) {
			return true;
		}
		return false;
	}
	/**
	 * liveTvEnabled chooses between the screenshots shortcut and the channel list for entry 6.
	 * browseLiveTV clears it while a list is shown and sets liveTvActive, which upOneLevel reads
	 * to leave the list. browseToGlobalRoot resets both.
	 */
	boolean liveTvEnabled = true;
	private boolean liveTvActive = false;
	
	/**
	 * Downloads a channel playlist with a GET that follows redirects and waits at most 5000 ms to
	 * connect. It parses the playlist into channel entries and publishes them with '.' and
	 * 'bookmarks' on top. It returns 'true' on success, '' when nothing was parsed and 'err' on an
	 * exception.
	 */
	public class browseLiveTV extends AsyncTask<String, Void, String> 
    {
            @Override
            protected String doInBackground(String... params) 
            {
                	// Set on the worker thread before the request, so state 6 routes clicks to the
                	// channel branch; the failure paths below and in onPostExecute undo them.
                	liveTvEnabled = false;
            	liveTvActive = true;
            	browseState = 6;
                try{
                	List<MediaObject> localMO = new ArrayList<MediaObject>();
                	if(!params[0].equals(null)){

                		HttpConnection con  = HttpConnection.newInstance(URI.create(params[0]));
                		con.setFollowRedirects(true);
                		con.setConnectTimeout(5000);
                		con.setMethod(HttpConnection.Method.GET);
                		con.execute();
                		con.getResponseCode();
                		String xml = con.getResponseString();
                		if(xml != null && !xml.equals("")){
                			List<M3u8Item> m3u8Items;
                			// The fixed JSON channel feed has its own parser in Utils; everything
                			// else is parsed as an M3U playlist.
                			if(params[0].equals("https://api.pluto.tv/v2/channels.json")){
                				m3u8Items = Utils.getPlutoTV(xml);
                			}else{
                			m3u8Items = Utils.getM3u8Items(xml);
                			}
                			if(m3u8Items==null){
                				Log.i(logTag,"null items: "+con.getResponseCode());
                				liveTvActive = false;
                    			liveTvEnabled = true;
                    			browseState = 0;
                				Log.i(logTag,params[0]);
                				return "";
                			}else
                				if(m3u8Items!=null && m3u8Items.size()>0){
                				for (M3u8Item m3u8Item : m3u8Items) {

                					// Each channel becomes a kind 6 entry whose location and item
                					// URL are the stream URL, so onItemClick plays it directly.
                					MediaObject cgItem = new MediaObject(m3u8Item.title,false,false,6,m3u8Item.title);
                					cgItem.setCoverLocation(m3u8Item.imageURL);
                					// A cover is flagged only for a non-empty logo URL; channels
                					// without one are then searched for by fetchMissingCovers.
                					if(!m3u8Item.imageURL.equals("")) cgItem.setHasCover(true);
                					cgItem.setItemUrl(m3u8Item.URI_P);
                					cgItem.setLocation(m3u8Item.URI_P);
                					cgItem.setTitle(m3u8Item.title);
                					if(m3u8Item.desc != null && !m3u8Item.desc.equals("")) 
                						cgItem.setDesc(m3u8Item.desc);
                					localMO.add(cgItem);
                				}
                				
                				// An empty result falls through to return '', which onPostExecute
                				// reports as an error.
                				if(localMO.size()>0){
                					localMO.add(0,new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
            		    			localMO.add(1,new MediaObject("bookmarks",false,false,1,getResources().getString(R.string.bookmarks)));
                					publishLiveTvResults(localMO);
                					return "true";
                				}
                			}
                		} 
                	}
                }catch(Exception e){
                	e.printStackTrace();
                	Log.i(logTag,params[0]);
                	return "err";
                }
                Log.i(logTag,params[0]);
                return "";
            }
            @Override
                protected void onPreExecute()
                {
                	showDialog();
                }


            @Override
            protected void onPostExecute(String result) 
            {
            	// '' and 'err' both restore the source-grid flags and state, and the grid keeps
            	// what it showed before.
            	if(result.equals("err") || result.equals("")){
            		liveTvActive = false;
        			liveTvEnabled = true;
            		browseState = 0;
            	}
				try{
					progressDialog.dismiss();
				}catch(Exception e){}
            	if(Constants.isDebug) Log.i(logTag,"RESULT: "+result);
            	// Both failure results show the same stUKE message.
            	if(result.equals("err")){
            		adapter.notifyDataSetChanged();
            		showToast(getResources().getString(R.string.stUKE),Toast.LENGTH_LONG);
            	}else
            		if(result.equals("")){
            			adapter.notifyDataSetChanged();
                		showToast(getResources().getString(R.string.stUKE),Toast.LENGTH_LONG);
                	}else
            	if(result.equals("true")){
            	   pHandler.post(new NoOpRunnable(MediaFragment.this));
            	}
            }
    }
	/**
	 * The grid's list is replaced on the UI thread, through pHandler, as the adapter reads it there.
	 */
	private void publishLiveTvResults(List<MediaObject> localMO) {
		// The whole swap is one posted runnable, so the adapter never sees the list half-filled.
		pHandler.post(new Runnable() {
		public void run() {
		mediaObjects.clear();
		mediaObjects.addAll(localMO);
		adapter.notifyDataSetChanged();
		if(thumbsEnabled) fetchMissingCovers();
		}
		});
	}
	/**
	 * Sends a UPnP ContentDirectory Browse request and turns the returned entries into grid items.
	 * An entry without an item URL is a folder (kind 7), audio becomes kind 11, and video and
	 * images become kind 6. Returns 'true' once results are published, '' on missing parameters
	 * and 'err' on an exception.
	 */
	public class browseDLNA extends AsyncTask<String, Void, String> 
    {
            @Override
            protected String doInBackground(String... params) 
            {
                try{
                	List<MediaObject> localMO = new ArrayList<MediaObject>();
                	if(params[0].equals(null) || params[1].equals(null) || params[2].equals(null) || params[3].equals(null)){
                		return "";
                	}else{
                		// dlnaBreadcrumbs is the DLNA breadcrumb stack. Each forward browse pushes its
                		// target, and "uponelevel" suppresses the push so that going back does not
                		// grow the stack.
                		ContentFiles cgItem = null;
                		if(!params[3].equals("uponelevel")){
                		cgItem = new ContentFiles("","","","",params[2],params[2],"",params[1],params[0],"","","");
                		dlnaBreadcrumbs.add(cgItem);
                		}else{
                			params[3]="";
                		}
                		String controlURL = params[1];
                		String URI_P = params[0];
                		// Remembers the server being browsed in the fragment fields.
                		controlUrl = controlURL;
                		baseUrl = URI_P;
                		// The fourth parameter is handed to DLNAParser.getBrowseFiles as its
                		// airplayid argument; after 'uponelevel' it has been blanked.
                		String airplayid = params[3];
                		MediaObject upMObj = new MediaObject("..",false,false,5,getResources().getString(R.string.media_up));
                		String PosturlAction = URI_P+controlURL;
                        // The POST goes to the base URL joined with the control path, with
                        // timeouts of 5000 and 15000 ms.
                        HttpConnection soapaction = HttpConnection.newInstance(URI.create(PosturlAction),5000,15000);
                        soapaction.setMethod(HttpConnection.Method.POST);
           			 	// The object ID replaces the 'objID' placeholder in the Browse template.
           			 	String btpayload = new String(DLNAXML.BROWSE.replace("objID", params[2]).getBytes("UTF-8"), "UTF-8");
           			 	soapaction.setPayload(btpayload);
           			 	soapaction.setHeader("Content-Type","text/xml; charset=UTF-8");
           			 	soapaction.setHeader("SOAPAction","urn:schemas-upnp-org:service:ContentDirectory:1#Browse");
           			 	soapaction.execute();
           			 	String xml = soapaction.getResponseString();
           			 	List<ContentFiles> dlnaFiles = DLNAParser.getBrowseFiles(xml, controlURL, PosturlAction, airplayid, URI_P,params[2]);
           			 	
           			 	// thumb holds the art URL of the last audio or video entry. An image entry
           			 	// that repeats it, as its art URL or as its item URL, is dropped as a
           			 	// duplicate of that art.
           			 	String thumb = "";
           			 	for (ContentFiles file : dlnaFiles) {
           			 		boolean goOn = true;
           			 		boolean isFolder = false;
           			 		if(file.itemUrl.equals("")){
           			 			isFolder = true;
							}
           			 		MediaObject dmItem = new MediaObject(file.dcTitle,false,isFolder,true,15);
           			 		dmItem.setURIP(file.URI_P);
           			 		dmItem.setCoverLocation(file.dcAlbumArt);
           			 		if(!file.dcAlbumArt.equals("")) dmItem.setHasCover(true);
           			 		dmItem.setControlURL(file.controlURL);
           			 		dmItem.setObjectID(file.objectID);
           			 		dmItem.setParentID(file.parentID);
           			 		dmItem.setItemUrl(file.itemUrl);
           			 		dmItem.setLocation(file.itemUrl);
           			 		dmItem.setDesc(file.dcDesc);
           			 		
           			 		if(isFolder){
           			 			dmItem.setKind(7);
               		 		}else{
           			 			// The MIME type from Utils.getMime decides the kind. A type that
           			 			// is neither audio, video nor image keeps the kind given at
           			 			// construction, and entries validateMime rejects are dropped
           			 			// below.
           			 			String fetchMime = Utils.getMime(file.itemUrl);
           			 			if(file.duration != null)
           			 			dmItem.setDuration(file.duration);
           			 				if(fetchMime.contains("audio")){
           			 					dmItem.setKind(11);
           			 					thumb = file.dcAlbumArt;
           			 				}else{
           			 				if(fetchMime.contains("video") || fetchMime.contains("image")){
           			 					dmItem.setKind(6);
           			 					// A video's subtitle URL from the server is kept only when
           			 					// automatic subtitles are on.
           			 					if(fetchMime.contains("video") && !file.subUrl.equals("") && subtitleAuto){
           			 						dmItem.setSubinfo(file.subUrl);
           			 					}
           			 					if(fetchMime.contains("video")) thumb = file.dcAlbumArt;
           			 					if(fetchMime.contains("image") && !thumb.equals("")){
           			 					
           			 						if(thumb.equals(file.dcAlbumArt) || thumb.equals(file.itemUrl)){
           			 							if(Constants.isDebug)Log.i(logTag,"Skipping: "+file.itemUrl);
           			 							goOn = false;
           			 						}
           			 					}
           			 				}
           			 				}
           			 			if(!Utils.validateMime(file.itemUrl)){
       			 					if(Constants.isDebug)Log.i(logTag,"Skipping: "+file.itemUrl);
       			 					goOn = false;
           			 			}
               		 		}
           			 		// Ends up holding the parent ID of the last entry.
           			 		parentId = file.parentID;
           			 		if(goOn) localMO.add(dmItem);       	
           			 	}
           			 
           			 	// The '..' item carries the current folder's server, control URL and
           			 	// object ID; clicking it still goes through upOneLevel and the
           			 	// breadcrumbs.
           			 	upMObj.setParentID(parentId);
           			 	upMObj.setControlURL(controlURL);
           			 	upMObj.setObjectID(params[2]);
           			 	upMObj.setURIP(URI_P);
           			 	// Both branches prepend '.' and '..', so an empty folder can still be
           			 	// left.
           			 	if(dlnaFiles.size()>0) {
           			 		localMO.add(0,new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
           			 		localMO.add(1,upMObj);
           			 		publishDlnaResults(localMO);
           			 		return "true";
           			 		}else{
           			 			localMO.add(0,new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
           			 			localMO.add(1,upMObj);
           			 			publishDlnaResults(localMO);
           			 			return "true";
           			 		}
                	}
                }catch(Exception e){
                	e.printStackTrace();
                	return "err";
                }
            }
            @Override
                protected void onPreExecute()
                {
                	showDialog();
                }


            @Override
            protected void onPostExecute(String result) 
            {
				try{
					progressDialog.dismiss();
				}catch(Exception e){}
            	if(Constants.isDebug) Log.i(logTag,"RESULT: "+result);
            	// The list was cleared before the task ran, so a '.' entry is added to get home.
            	if(result.equals("err")){
            		mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
            		adapter.notifyDataSetChanged();
            	}else
            	if(result.equals("")) adapter.notifyDataSetChanged();
            	if(result.equals("true")){
            	   pHandler.post(new NoOpRunnable(MediaFragment.this));
            	}
            }
      
    }
	/**
	 * The subtitle pass runs on the calling thread, which is the AsyncTask worker. The addAll and
	 * notifications go through pHandler, as the adapter reads the list on the UI thread.
	 */
	private void publishDlnaResults(List<MediaObject> localMO) {
		// The handler runs posts in order, so this notification precedes the append posted below.
		pHandler.post(new Runnable() {
			public void run() {
			adapter.notifyDataSetChanged();
			}
			});
		if(localMO != null){
			// Pairing runs only for listings under 10 items, '.' and '..' included. The last
			// location containing .srt, .vtt or ttml is set as the subtitle on every video entry.
			// Example: '.', '..', 'movie.mp4', 'movie.srt' gives movie.mp4 the .srt URL.
			if(localMO.size()<10){
				boolean hasSt = false;
				String surl = "";
				for (MediaObject	mobj : localMO) {
					if(mobj.getLocation().contains(".srt") || mobj.getLocation().contains(".vtt") || mobj.getLocation().contains("ttml")){
						if(Constants.isDebug) Log.i(logTag,"Found ST: "+mobj.getLocation());
						hasSt = true;
						surl = mobj.getLocation();	
					}
								
				}
							
				if(hasSt){
					for (MediaObject	mobj : localMO) {
					if(Utils.getMime(mobj.getLocation()).contains("video")){
						if(Constants.isDebug) Log.i(logTag,"Adding ST: "+surl);
						mobj.setSubinfo(surl);
					}
					}
				}
			}
		}
		pHandler.post(new Runnable() {
		public void run() {
			mediaObjects.addAll(localMO);
			adapter.notifyDataSetChanged();
		if(thumbsEnabled) fetchMissingCovers();
			}
		});
	}
	/**
	 * Bound to the looper of the thread that constructs the fragment; workers post list changes
	 * through it.
	 */
	public Handler pHandler = new Handler();
	/**
	 * Replaces any open progress dialog with a new, non-cancelable spinner tinted holocyan2.
	 * Nothing is shown while the activity is finishing, and every failure, including a missing old
	 * dialog, is ignored.
	 */
	public  void showDialog() {
		try{
			progressDialog.dismiss();
			} catch (Exception e) {}
		try{
			if ( !getActivity().isFinishing()){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.details_description_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			ProgressBar pb = new ProgressBar(getActivity(),null,android.R.attr.progressBarStyle);
			pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.holocyan2), PorterDuff.Mode.MULTIPLY );
			progressDialog.setIndeterminateDrawable(pb.getIndeterminateDrawable());
			progressDialog.show();
			}
		} catch (Exception e) {}
	}
	@SuppressWarnings("unchecked")
	private void browseDlnaRoot() {
		dlnaMode = 15;
		if(Constants.isDebug) Log.i(logTag,"DLNA");
		try{
			List allCDs = DiscoveryManager.getInstance().getAllCDs();
			if(allCDs!=null && allCDs.size()!=0){
				if(Constants.isDebug) Log.i(logTag,"DLNA: "+allCDs.size());
				dlnaBreadcrumbs.clear();
				mediaObjects.clear();
				mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
				for (ContentDirectory cd : (List<ContentDirectory>) allCDs) {
					MediaObject dmItem = new MediaObject(cd.friendlyName,false,true,true,7);
					dmItem.setControlURL(cd.controlURL);
					dmItem.setCoverLocation(cd.iconUrl);
					if(!cd.iconUrl.equals("")) dmItem.setHasCover(true);
					dmItem.setURIP(cd.URI_P);
					dmItem.setObjectID("0");
					dmItem.setKind(7);
					mediaObjects.add(dmItem);
				}
				adapter.notifyDataSetChanged();
				return;
			}
			showToast(getResources().getString(R.string.stNODLNA),Toast.LENGTH_LONG);
			browseState = 0;
		}catch(Exception e){
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
	}
	private void playSmbFile(String path, int position) {
		String SmbPath = path.replace("smb://", "");
		int end = SmbPath.indexOf("/");
		if (end >= 0) {
			String targetHost = SmbPath.substring(0, end);
			String filePath = Utils.doEncodeLS(SmbPath.substring(end));
			String coverURL = mediaObjects.get(position).getCoverLocation();
			String title = mediaObjects.get(position).getTitle();
			String subInfo = mediaObjects.get(position).getSubinfo();
			// The subtitle gets the same rewrite; if its path has no '/' after the host, neither
			// file is played.
			if(subInfo!=null && !subInfo.equals("") && subtitleAuto){
				String subPath = subInfo.replace("smb://", "");
				int subEnd = subPath.indexOf("/");
				if(subEnd >= 0){
					String subFile = Utils.doEncode(subPath.substring(subEnd));
					String subURL = "http://"+Utils.getLocalIpAddress()+":"+Integer.toString(smbPort)+"/stream.smb/"
							+targetHost+subFile.replace(" ", "%20") + "?pin=" + Utils.getWifiPIN();
					pathListener.isDLNALoad(true);
					pathListener.OnPlaybackURI("http://"+Utils.getLocalIpAddress()+":"+Integer.toString(smbPort)+"/stream.smb/"
							+targetHost+filePath.replace(" ", "%20") + "?pin=" + Utils.getWifiPIN(),title,"",coverURL,subURL);
				}
			}else{
				pathListener.isDLNALoad(true);
				pathListener.OnPlaybackURI("http://"+Utils.getLocalIpAddress()+":"+Integer.toString(smbPort)+"/stream.smb/"
						+targetHost+filePath.replace(" ", "%20") + "?pin=" + Utils.getWifiPIN(),title,"",coverURL,"");
			}
		}
	}
	/** Redraws the grid's rows; true also scrolls back to the first item. */
	void refreshView(boolean toTop) {
		gridView.invalidateViews();
		if (toTop) gridView.setSelection(0);
	}

	/**
	 * Searches a cover for each kind 6 entry that has none and is not an image. The requests run
	 * asynchronously through AQuery, and their results arrive in parseHTMLForImage.
	 */
	final void fetchMissingCovers() {
		if(!thumbsEnabled){
			if(Constants.isDebug) Log.i(logTag,"DetectSet: "+mediaObjects.size()+" not looking for thumbs auto...");
			return;
		}
		if(Constants.isDebug) Log.i(logTag,"DetectSet: "+mediaObjects.size());
		for (int i = 0; i < mediaObjects.size(); i++) {
			MediaObject mo = mediaObjects.get(i);
			boolean isImage = hasImageExtension(mo.getLocation());
			if(!mo.isHasCover() && mo.getKind() == 6 && !isImage){
				Log.i(logTag,"DS for: "+mo.getLocation());
				// The readable title is trimmed and encoded before it replaces '%s'.
				String title = Utils.doEncode(mo.getReadableTitle().trim());
				String searchTemplate = "";
				try{
					searchTemplate = flipperCrypto.decrypt(encryptedSearchTemplate, "YOUR_DECRYPTION_KEY");
				}catch(Exception e){}
				String searchUrl = searchTemplate.replace("%s", title).replace("%page", "");
				// Stored on the entry as the key that parseHTMLForImage uses to match the response
				// to it.
				mo.setSearch(searchUrl);
				aq.ajax(searchUrl, String.class, -1L, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String html, AjaxStatus status) {
						try{
							parseHTMLForImage(html, url);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	protected void parseHTMLForImage(String html, String searchUrl) throws Exception {
		if(html != null){
			int imgUrlIdx = html.indexOf("&imgurl=");
			int srcIdx = html.indexOf("<img src='");
			int dataSrcIdx = html.indexOf("<img data-src=\"");
			int dataSrcSingleIdx = html.indexOf("<img data-src='");
			String cover;
			if(imgUrlIdx >= 0){
				cover = html.substring(imgUrlIdx + 8);
				int end = cover.indexOf("&");
				if(end >= 0){
					cover = Utils.doDecode(cover.substring(0, end));
					if(!cover.startsWith("http://") && !cover.startsWith("https://")){
						cover = "http://" + cover;
					}
				}
			}else{
				cover = "";
			}
			// The img forms are read only when no '&imgurl=' marker exists.
			if(srcIdx >= 0){
				String tag = html.substring(srcIdx + 10);
				int end = tag.indexOf("'");
				if(end >= 0 && imgUrlIdx < 0) cover = tag.substring(0, end);
			}else if(dataSrcIdx >= 0){
				String tag = html.substring(dataSrcIdx + 15);
				int end = tag.indexOf("\"");
				if(end >= 0 && imgUrlIdx < 0) cover = tag.substring(0, end);
			}else if(dataSrcSingleIdx >= 0){
				String tag = html.substring(dataSrcSingleIdx + 15);
				int end = tag.indexOf("'");
				if(end >= 0 && imgUrlIdx < 0) cover = tag.substring(0, end);
			}
			if(cover != ""){
				// The first entry whose stored search URL matches takes the cover.
				for (MediaObject mo : mediaObjects) {
					if(mo.getSearch() == searchUrl){
						mo.setHasCover(true);
						mo.setCoverLocation(cover);
						break;
					}
				}
			}
			// Notified even when nothing matched.
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Lists one SMB folder on a worker thread. Credentials stored for the URL's host are used only
	 * when both user name and password are non-empty; otherwise the folder is opened anonymously.
	 * Returns the URI on success or on a malformed URL, and '' on any other failure.
	 */
	public class SambaNavTask extends AsyncTask<String, Void, String> 
    {
            @Override
            protected String doInBackground(String... params) 
            {
                	if(params.length>0){
                		String uri = params[0];
                		if(uri!=""){
                			String	host = uri.replace("smb://", "");
                			int  	end  = host.indexOf("/");
                			if (end >= 0) {
                				host = host.substring(0, end);
                			}
                			String targetHost = host;
                			String targetUsername = "";
                			String targetPassword = "";
                			for (SambaServers smbServer : sambaServers) {
                				 if(smbServer.getSourceIP().equals(targetHost)){
                					 if(!smbServer.getUsername().equals("") && !smbServer.getPassword().equals("")){
                						 targetUsername = smbServer.getUsername();
                						 targetPassword = smbServer.getPassword();
                						 Log.i(logTag,"Using auth for "+targetUsername);
                						 break;
                					 }
                				 }
                			}
                			if(targetHost != "" && targetUsername !="" && targetPassword !=""){
            	    			// jcifs takes the domain as the first argument, and the host name
            	    			// is passed in that place.
            	    			smbAuth = new NtlmPasswordAuthentication(
            	    					targetHost,targetUsername,targetPassword);
            	    			
            	    			}else{
            	    				smbAuth = null;
            	    			}
                			try{
                				SmbFile smbFile = new SmbFile(uri,smbAuth);
                				browseSambaFolder(smbFile);
                				return uri;
                			}catch (MalformedURLException e) {
                				e.printStackTrace();
                				return uri;
                			}catch(Exception e){
                				return "";
                			}
                		}
                		// An empty URI lists the root of sambaHost instead.
                		try{
                			browseSambaFolder(new SmbFile("smb://"+sambaHost+"/",smbAuth));
                		}catch (MalformedURLException e) {}
                		return uri;
                	}
                    return "";
            }
            @Override
                protected void onPreExecute()
                {
            		showDialog();
                }
            @Override
            protected void onPostExecute(String result) 
            {
				try{
					progressDialog.dismiss();
				}catch(Exception e){}
            	if(result.equals("")){
            		// Only an empty grid gets the '.' entry, so a partial listing is kept as it
            		// is.
            		if(mediaObjects.size()<=0) mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
            		adapter.notifyDataSetChanged();
            	}
            		Log.i("amoSamba","Completed: "+result);
            }
    }
	private boolean subtitleAuto = true;
	private NtlmPasswordAuthentication smbAuth;
	/**
	 * Runs on the SambaNavTask worker thread and appends to the list its caller cleared. It
	 * refreshes the cached settings, sorts the entries, adds '.', '..', folders and media files,
	 * pairs subtitles and covers, and posts one notification. A listing failure shows a toast and
	 * leaves only '.'.
	 */
	protected void browseSambaFolder(SmbFile f) {
		try {
			if (f.isDirectory()){
				currentSmbFile = f;
				sourceType = SourceType.SMB;
	            final SmbFile[] files = f.listFiles();
	            
	            // Reread here because the cover URLs built below use smbPort and localIp.
	            smbPort = Utils.getSMBPort();
				lanPort = Utils.getLANPort();
				animationEnabled = Utils.getAnimation();
				thumbsEnabled = Utils.getThumbs();
        		wifiPin = Utils.getWifiPIN();
        		localIp = Utils.getLocalIpAddress();
	            // Sort file names
			    if (files != null) {
			        Arrays.sort(files, smbFileNameComparator);
			    }
			    try {Thread.sleep(10);} catch (InterruptedException e) {	e.printStackTrace();	}
			    mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
		    	if (currentSmbFile.getParent() != null) {
		    		pathListener.OnBackKeyNeeded(true);
		            mediaObjects.add(new MediaObject("..",false,false,5,getResources().getString(R.string.media_up)));
				}
		   		try {
	                String stPath = "";
					String imagePath = "";
	                boolean isSubtitleFound = false;
	                boolean isImageFound = false;
		   		switch (sourceType) {
		        
		        case SourceType.LOCAL: {
	                // Not taken for shares: sourceType is SMB here (set above), so full smb:// paths are kept.
	                int m_start = currentSmbFile.getName().length();
		        	if (files != null) {
		            for (SmbFile f2 : files) {
		               // Hidden administrative shares are skipped
		               if(f2.getPath().contains("$/")) continue;
		               
		               if (f2.isDirectory() && f2.getName().toString().charAt(0) != '.') {
		               mediaObjects.add(new MediaObject(f2.getPath().substring(m_start),true,true,false,7));
		               }
		               if (f2.isFile()) {
		               addMediaFile(f2.getName().substring(m_start));
		               if(isSubtitleFile(f2.getName().substring(m_start))){
		            	   stPath =  f2.getName().substring(m_start);
		            	   isSubtitleFound = true;
		               }
		               if(isImageFile(f2.getName().substring(m_start))){
		            	   imagePath =  f2.getName().substring(m_start);
		            	   isImageFound = true;
		               }
		               }
		           }
		            }else{
		                showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
		            }
		            break;
		        }
		        case SourceType.SMB:
		        	if (files != null) {
		            for (SmbFile f2 : files) {
		               if(f2.getPath().contains("$/")) continue;
		               
		               if (f2.isDirectory() && f2.getName().toString().charAt(0) != '.') {
		               mediaObjects.add(new MediaObject(f2.getPath(),true,true,false,7));
		               }
		               if (f2.isFile()) {
		               addMediaFile(f2.getPath());
		               if(isSubtitleFile(f2.getPath())){
		            	   stPath =  f2.getPath();
		            	   isSubtitleFound = true;
		               }
		               if(isImageFile(f2.getPath())){
		            	   imagePath =  f2.getPath();
		            	   isImageFound = true;
		               }
		               }
		           }
		            }else{
		                showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
		            }
		            break;
		        }
	                // The one subtitle found is set on every video entry in the folder.
	                if(isSubtitleFound){
	                	for (MediaObject mo : mediaObjects) {
	                		String fetchMime = Utils.getMime(mo.getLocation());
	           			 	if(fetchMime.contains("video")){
	           			 		if(Constants.isDebug)Log.i(logTag,"Adding ST: "+stPath);
	           			 		mo.setSubinfo(stPath);
           			 		}
						}
	                }
	                // A video whose name, cut at the image's extension position, equals the
	                // image's name gets that image as its cover, through the stream server. An
	                // image entry equal to imagePath that is met after such a match is then
	                // removed, so the cover is not also listed as a file.
	                if(isImageFound){
		                MediaObject coverImage = null;
	                	boolean isDefault = false;
	                	for (MediaObject mo : mediaObjects) {
	                		
	                		String fetchMime = Utils.getMime(mo.getLocation());
	           			 	if(fetchMime.contains("video")){
	           			 		String vpath = mo.getLocation();
	                			
	                			if(vpath.lastIndexOf("/")>=0){
	                				
	                				String fname = vpath.substring(vpath.lastIndexOf("/")+1);
	                				    			
	                			if(imagePath.lastIndexOf("/")>=0){
	                				
	                			String ipath = imagePath.substring(imagePath.lastIndexOf("/")+1);
	                			
	                			// The image's extension position is used to cut both names.
	                			// Example: "movie.jpg" gives extIndex 5, so "movie.mkv" becomes "movie"
	                			// and "movie.jpg" becomes "movie", which match. A video name
	                			// shorter than extIndex throws and ends the listing through the outer
	                			// handler.
	                			int extIndex = ipath.lastIndexOf(".");
                				if(extIndex>=0){
			                		fname = fname.substring(0, extIndex);
			                		ipath = ipath.substring(0, extIndex);

                				// A picture named like the video becomes its cover
                				if(fname.equals(ipath)){
	           			 		String SmbPath = imagePath.replace("smb://", "");
	        					int end = SmbPath.indexOf("/");
	        					
	                			if (end >= 0) {
	                				String targetHost = SmbPath.substring(0, end);
	                				String filePath = SmbPath.substring(end);
	                				filePath = Utils.doEncodeLS(filePath);
	                				String coverUrl	= "http://"+(localIp)+":"+Integer.toString(smbPort)+"/stream.smb/"
											+targetHost
											+filePath.replace(" ", "%20") + "?pin=" + Utils.getWifiPIN();
	                				if(Constants.isDebug) Log.i(logTag,"Adding IT: "+ipath);
	                				mo.setHasCover(true);
	           			 			mo.setCoverLocation(coverUrl);
	           			 		isDefault = true;
	                			}
                				}
                				}
                			}
                			}
                			// Video entries skip the image check below.
                			continue;
	           			 	}
	           			 	if(fetchMime.contains("image") && imagePath.equals(mo.getLocation()) && isDefault){
	           			 		coverImage = mo;
	           			 	}
						}
	                    if(coverImage!=null){
	                    	mediaObjects.remove(coverImage);
	                    }
	                }
		   		}catch (SmbException e) {
		   			showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
					e.printStackTrace();
				}
		   		pHandler.post(new Runnable() {
           	        public void run() {
	                		adapter.notifyDataSetChanged();
           	        }});
			}
		} catch (SmbException e) {
			// Logon and permission errors come as SmbAuthException (jcifs says "Access is denied.").
			if(e instanceof jcifs.smb.SmbAuthException){
				showToast("Access Denied.  Please provide Authentication from Settings.",Toast.LENGTH_LONG);
			}else{
				showToast(getResources().getString(R.string.media_nofiles), Toast.LENGTH_LONG);
			}
			// The list is reset to a lone '.' so the user can get home.
			mediaObjects.clear();
			mediaObjects.add(new MediaObject(".",false,false,1,getResources().getString(R.string.media_home)));
			adapter.notifyDataSetChanged();
			e.printStackTrace();
			Log.i(logTag,"SMBE");
		}
		
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int kind = mediaObjects.get(info.position).getKind();
		String mLocation = mediaObjects.get(info.position).getLocation();
		// Folders offer play as playlist. SMB folders also offer archive, local paths bookmark and
		// backup, and folders carrying an item URL or base URL bookmark.
		if (kind == 7) {
			menu.setHeaderTitle("Folder Options");
			menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_folderplay));
			if(mediaObjects.get(info.position).getLocation().startsWith("smb://")){
				menu.add(0, v.getId(), 0,"Set this folder as Archive folder");
			}else if(mediaObjects.get(info.position).getLocation().startsWith("/")){
				menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_bookmark_media));
				menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_folderbackup));
			}
			if(mediaObjects.get(info.position).getItemURL()!=null || mediaObjects.get(info.position).getURIP()!= null){
				menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_bookmark_media));
			}
		} else
		if (kind == 6 || kind == 11) {
			menu.setHeaderTitle(getResources().getString(R.string.media_options_fileoptions));
			menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_fileplay));
			boolean dlna_mode = false;
			if(mediaObjects.get(info.position).getItemURL()!=null){
				dlna_mode  = mediaObjects.get(info.position).getItemURL().contains(".m3u");
				menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_bookmark_media));
				if(dlna_mode == false)menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_download));
			}else if(mediaObjects.get(info.position).getLocation().startsWith("/")){
				menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_bookmark_media));
			}
			if(dlna_mode == false)menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_add));
			// Playlist play is offered only when the playlist already holds items.
			if(CastieGUI.getPlaylistSize()>0){
				if(Constants.isDebug) Log.i(logTag,"PLS: "+CastieGUI.getPlaylistSize());
				if(dlna_mode == false)menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_play));
			}
			menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_moreinfo));
			
	         if(CastieGUI.hasSubtitles() && !hasImageExtension(mLocation)) {
	        	 if(dlna_mode == false)menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_sub));
			 }
	         menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_fileshare));
	         // Backup and delete are offered only for entries without an item URL.
	         if(mediaObjects.get(info.position).getItemURL() == null){
	        	 menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_filebackup));
	         }
	         if(mediaObjects.get(info.position).getItemURL() == null) menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_filedel));
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
				Log.i(logTag, "OCIS: "+item.getItemId());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 if (item.getTitle().equals(getResources().getString(R.string.media_options_fileplay))) {
			String theFile = mediaObjects.get(info.position).getLocation();
			String streamURL = mediaObjects.get(info.position).getItemURL();
			  Log.i(logTag, "Open file: "+theFile);
				// SMB files open through the local stream server, and other entries through their
				// item URL or, lacking one, their local path.
				if(theFile.startsWith("smb://")){
					streamURL = "http://"+Utils.getLocalIpAddress()+":"+smbPort+"/stream.smb/"+Utils.doEncode(theFile.replace("smb://", "")) + "?pin=" + Utils.getWifiPIN();
        		}else if(streamURL == null){
        			Log.i(logTag, theFile);
        			streamURL = theFile;
        		}
				
				 String mime = getMime(streamURL);
			
			Uri uri = Uri.parse(streamURL);
    		try {
				Intent mVideoIntent = new Intent(android.content.Intent.ACTION_VIEW);
					File file = new File(theFile);
					file.exists();
				// Local paths go through the FileProvider, and everything else is opened by its URI.
				if(theFile.startsWith("/")){
					// The authority packageName + '.provider' must match the FileProvider declared
					// in the app manifest, or getUriForFile throws and the catch below only logs
					// it.
					Uri fileUri = FileProvider.getUriForFile(CastieLoader.mAppContext, packageName + ".provider", file);
			    	mVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    	mVideoIntent.setDataAndType(fileUri, mime);
			    	Log.i(logTag, packageName);
				}else{
					 mVideoIntent.setDataAndType(uri,mime);

				}
				// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
				mVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mVideoIntent);
			} catch (ActivityNotFoundException e) {
				showToast("Please download a player for mime type: "+mime, Toast.LENGTH_LONG);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		} else if(item.getTitle() == getResources().getString(R.string.media_options_folderplay)){
			MediaObject ao = mediaObjects.get(info.position);
			selectedObject = ao;
			// Entries with an item URL are expanded by DlnaPlaylistTask, and others go to
			// PlaylistTask. selectedObject is what the task plays when it finishes.
			if(ao.getItemURL()!=null){
				new DlnaPlaylistTask().execute(
			    		ao.getURIP(),
			    		ao.getControlURL(),
			    		ao.getObjectID(),
			    		ao.getCoverLocation()
			    		);
			}else{
	    	new PlaylistTask().execute(
	    		mediaObjects.get(info.position).getLocation()
	    		);
			}
		} else if(item.getTitle() == getResources().getString(R.string.media_options_foldecover)){
			Log.i(logTag, "Folder covers fetching");
		} else if(item.getTitle() == getResources().getString(R.string.media_options_filecover)){
			Log.i(logTag, "File covers fetching");
		} else if (item.getTitle() == getResources().getString(R.string.media_options_download)) {
			pathListener.OnDownloadURI(mediaObjects.get(info.position));
		}else if(item.getTitle() == getResources().getString(R.string.media_options_fileshare)){
			MediaObject m = mediaObjects.get(info.position);
			
			// DLNA stream URLs are shared as '/dlna/' paths, and local files as paths relative to
			// the app files folder.
			if(m.getItemURL()!=null){
				String shareURI = mediaObjects.get(info.position).getItemURL().replace("http://", "/dlna/");
				pathListener.OnShareURI(shareURI);
			}else{
				String shareURI = mediaObjects.get(info.position).getLocation().replace(Utils.getFilesDirStringAbsolute(getActivity()), "");
				pathListener.OnShareURI(shareURI);
			}
		}
		else if(item.getTitle() == getResources().getString(R.string.media_options_bookmark_media)){
			MediaObject m = mediaObjects.get(info.position);
			String m_location = m.getLocation();
			String m_title = m.getTitle();
			String m_itemurl = m.getItemURL();
			boolean isDlna = false;
			
			if(m.getURIP()!=null){
				Log.i(logTag,"dlnaBM");
				if(m.getControlURL()!=null && m.getObjectID()!=null){
					isDlna=true; 
					Log.i(logTag,"dlna: "+m.getURIP()+":"+m.getObjectID());
				}else{
					isDlna=false;
				}
			}else{
				isDlna=false;
			}
			try{
				
				String host = "";
			 	// An empty title takes the host of the item URL. If reading the item URL throws,
			 	// the title becomes the last path segment for local paths, the location for other
			 	// entries with a control URL, and 'Unknown' otherwise.
			 	if(!m_itemurl.equals("")){
	 		    URL pUrl = new URL(m_itemurl);
	 		    	host = pUrl.getHost();
			 	}
			 	if(m_title.equals("")) m_title = host;
			 	}catch(Exception e){
			 		m_title = "Unknown";	 		
			 		if(m_location!=null && !m_location.startsWith("http")){
			 			if(m.getControlURL()!=null && !m.getLocation().equals("")){
			 				m_title = m_location;
			 			}
			 			if(m_location.startsWith("/")){
			 				int d = m_location.lastIndexOf("/");
			 				if(d>=0) m_title = m_location.substring(d+1);
			 				
			 			}
			 		}
			 	}
			 	
			 	String bookmarkUrl = m.getItemURL();
			 	// For entries with a control URL, the art location is the cover itself when it is
			 	// an http URL, and otherwise base URL + control URL + cover.
			 	if(m.getControlURL()!=null){
			 		if(m.getLocation()==null && m.getCoverLocation()!=null) m_location = m.getURIP()+m.getControlURL()+m.getCoverLocation();
			 		if(m.getCoverLocation()!=null && m.getLocation()!=null && !m.getCoverLocation().equals(m.getLocation())){
		 				if(m.getCoverLocation().startsWith("http")){
		 					m_location=m.getCoverLocation();
		 				}else{
		 					m_location = m.getURIP()+m.getControlURL()+m.getCoverLocation();
		 				}
			 		}
			 	}
			CastieBookmark castieBookmark = null;
			if(isDlna){
				
				if(bookmarkUrl == null || bookmarkUrl.equals("")){
					bookmarkUrl = "dlna://"+m.getURIP()+":::"+m.getControlURL()+":::"+m.getObjectID();
				}
				castieBookmark= new CastieBookmark(m_title, bookmarkUrl, m_location, new Date().toLocaleString());
			}else{ 
				if(m_location!=null && m_location.startsWith("/")){
					String coverURL = m.getCoverLocation();
					String mime = getMime(m_location); 
					if(!mime.equals("")){
					String pin = wifiPin;
					m_location = "http://"+(localIp)+":"+Integer.toString(lanPort) + m_location.replace(Utils.getFilesDirStringAbsolute(getActivity()), "") + "?pin=" + pin;
					if(coverURL!=null){
						String coverLower = coverURL.toLowerCase();
						if(coverLower.endsWith(".png") 
							|| coverLower.endsWith(".jpeg") 
							|| coverLower.endsWith(".jpg")
							|| coverLower.endsWith(".gif")){
							coverURL = "http://"+(localIp)+":"+Integer.toString(lanPort) + coverURL.replace(Utils.getFilesDirStringAbsolute(getActivity()), "") + "?pin=" + pin;
						}
					}
					}
					castieBookmark= new CastieBookmark(m_title, m_location, coverURL, new Date().toLocaleString());
				}else
				if(m_location!=null && m_location.startsWith("smb://")){
					castieBookmark= new CastieBookmark(m_title, m.getLocation(), m.getCoverLocation(), new Date().toLocaleString());
				}else{
					castieBookmark= new CastieBookmark(m_title, m.getItemURL(), m.getLocation(), new Date().toLocaleString());
				}	
			}
			boolean added = false;
			boolean inValid = false;
			// Saving happens only when Utils.checkIsValid passes; otherwise the pbBookmark message
			// is shown.
			if(Utils.checkIsValid()){
			added = BookmarkUtil.addBookMark(castieBookmark);
			}else{
				inValid = true;
			}
			if(added){
		    	showToast(getResources().getString(R.string.stBA),Toast.LENGTH_SHORT);
		    }else{
		    	if(!inValid){
		    		showToast(getResources().getString(R.string.stBE),Toast.LENGTH_SHORT);
		    	}else{
		    		showToast(getResources().getString(R.string.pbBookmark),Toast.LENGTH_LONG);
		    	}
			}
		}
		else if (item.getTitle() == getResources().getString(R.string.media_options_sub)) {
			pathListener.OnSubtitleSearch(mediaObjects.get(info.position));
		} 
		else if (item.getTitle() == getResources().getString(R.string.media_options_filebackup) || item.getTitle() == getResources().getString(R.string.media_options_folderbackup)) {
			pathListener.OnBackupURI(mediaObjects.get(info.position).getLocation());
		} 
		else if (item.getTitle() == getResources().getString(R.string.media_options_moreinfo)) {
			MediaObject m = mediaObjects.get(info.position);
			String desc = m.getLocation();
			// For SMB entries, the description defaults to the last path segment, leading '/'
			// included; a stored description overrides it.
			if(desc.startsWith("smb://")){
        		int idx = desc.lastIndexOf("/");
        		if(idx>=0) desc = desc.substring(idx);
			}
			String moreInfo = mediaObjects.get(info.position).getDesc();
			if(moreInfo!=null && !moreInfo.equals("")){
					desc = moreInfo;
					}
			pathListener.showMoreInfo(mediaObjects.get(info.position).getTitle(),desc,mediaObjects.get(info.position).getCoverLocation(),mediaObjects.get(info.position).getLocation().replace(Utils.getFilesDirStringAbsolute(getActivity()), ""));
		} else if(item.getTitle() == getResources().getString(R.string.media_options_filedel)){
			try{
			String delFilePath = mediaObjects.get(info.position).getLocation();
			// SMB files are not deleted from here.
			if(delFilePath.startsWith("smb://")){
				showToast("Please delete this file from your remote server.",Toast.LENGTH_LONG);
			}else{
			File delFile = new File(delFilePath);
			delFile.delete();
			showToast("Deleting...\r\n"+delFilePath,Toast.LENGTH_LONG);
			}
			}catch(Exception e){
				showToast("Deletion failed, sorry...",Toast.LENGTH_LONG);
			}
		}else if(item.getTitle() == "Set this folder as Archive folder"){
			String backupPos = mediaObjects.get(info.position).getLocation().replace("smb://", "");
			Utils.setSAMBA(backupPos);
			
		} else if(item.getTitle().equals(getResources().getString(R.string.media_options_add))){
			// Playlist items need a playable URL. SMB files use the stream server, local files the
			// LAN server, and entries with an item URL keep it. The URL is written back to the
			// entry before it is added.
			String theFile = mediaObjects.get(info.position).getLocation();
			String streamURL = mediaObjects.get(info.position).getItemURL();
			
			if(theFile.startsWith("smb://")){
				streamURL =  "http://"+Utils.getLocalIpAddress()+":"+smbPort+"/stream.smb/"+Utils.doEncode(theFile.replace("smb://", "")) + "?pin=" + Utils.getWifiPIN();
			}else if(streamURL == null){
				// Local files are added as LAN-server URLs, encoded with Uri.encode (slashes kept),
				// relative to the files dir.
				streamURL =  "http://"+Utils.getLocalIpAddress()+":"+lanPort+""+Uri.encode(theFile.replace(Utils.getFilesDirStringAbsolute(getActivity()), ""), "/")+"?pin=" +Utils.getWifiPIN();
				Log.i(logTag, streamURL);
			}
			MediaObject mo = mediaObjects.get(info.position);
			mo.setItemUrl(streamURL);
			
			pathListener.OnPlaylistAddItem(mo);
			
		}else if(item.getTitle().equals(getResources().getString(R.string.media_options_play))){
			pathListener.OnPlaylistPlay(null);
		} else{
			return false;
		}
		return true;
		}
	
	/**
	 * Builds a playlist from the first path given, either an SMB folder opened with its host's
	 * stored credentials or a local folder. The playlist goes to OnPlaylistAdd from the worker
	 * thread, and 'SUCCESS' or '' is returned; a malformed SMB URL moves on to the next path.
	 * onPostExecute then plays selectedObject.
	 */
	private final class PlaylistTask extends AsyncTask<String, Void, String> 
    {
            @Override
            protected String doInBackground(String... params) 
            {
            	String targetUsername = "";
            	String targetPassword = "";
                for (String pathStr : params) {
    			if(pathStr.contains("smb://")){
    				String host = pathStr.replace("smb://", "");
                	int end     = host.indexOf("/");	            
                	if (end >= 0) { 
                	host = host.substring(0, end);
                	}
        			 	String targetHost = host;
					for (SambaServers smbServer : sambaServers) {
					if(smbServer.getSourceIP().equals(targetHost)){
						if(!smbServer.getUsername().equals("") && !smbServer.getPassword().equals("")){
							 targetUsername = smbServer.getUsername();
							 targetPassword = smbServer.getPassword();
							 Log.i(logTag,"Using auth for "+targetUsername);
							 break;
						 }
					 }
					}
					if(targetHost != "" && targetUsername !="" && targetPassword !=""){
						smbAuth = new NtlmPasswordAuthentication(
						targetHost,targetUsername,targetPassword);
			    			
					}else{
						smbAuth = null;
					}
					
				try{
					SmbFile f = new SmbFile(pathStr,smbAuth);
					List<MediaObject> rawList = Utils.generatePlayList(f, getActivity());
					if(rawList!=null){
        		    	pathListener.OnPlaylistAdd(rawList);
					return "SUCCESS";
					}else{
						return "";
					}
				}catch (MalformedURLException e) {
					e.printStackTrace();
    		    }
            }else{
            	// Local folders also get an M3U8 file generated before the playlist is built.
            	Utils.generateM3U8(new File(pathStr), getActivity());
       			List<MediaObject> rawList = Utils.generatePlayList(new File(pathStr), getActivity());
				if(rawList!=null){
					pathListener.OnPlaylistAdd(rawList);
					return "SUCCESS";
				}else{
					return "";
				}
            }
                }
                        
                 
                       return "";
            }
            @Override
                protected void onPreExecute()
                {
            	// Unlike the one from showDialog, this dialog can be cancelled.
            	progressDialog = ProgressDialog.show(getActivity(), "", "Preparing Playlist, please wait...", true);
                progressDialog.setCancelable(true);
                }
            @Override
            protected void onPostExecute(String result) 
            {
				try{
					progressDialog.dismiss();
				}catch(Exception e){}
            	// Only a non-empty result starts playback, and isDLNALoad(true) comes first, as
            	// for other playback.
            	if(!result.equals("")){
            		pathListener.isDLNALoad(true);
            		pathListener.OnPlaylistPlay(selectedObject);
            	}
            	Log.i(logTag,"Completed: "+result);
            }
           
    }
	/**
	 * Browses one DLNA folder with the same Browse request as browseDLNA, builds a playlist and an
	 * M3U8 from its entries, and hands the playlist to OnPlaylistAdd. Breadcrumbs and the grid are
	 * left untouched.
	 */
	private final class DlnaPlaylistTask extends AsyncTask<String, Void, String> 
    {
            @Override
            protected String doInBackground(String... params) 
            {
            	if(!params[0].equals(null)  && !params[1].equals(null)  && !params[2].equals(null) && !params[3].equals(null) ){
                try{
                		String controlURL = params[1];
                		String URI_P = params[0];
                		String airplayid = params[3];
                		String PosturlAction = URI_P+controlURL;
                        HttpConnection soapaction = HttpConnection.newInstance(URI.create(PosturlAction),5000,15000);
           			 	soapaction.setMethod(HttpConnection.Method.POST);
           			 	String payload = new String(DLNAXML.BROWSE.replace("objID", params[2]).getBytes("UTF-8"), "UTF-8");
           			 	soapaction.setHeader("Content-Type","text/xml; charset=UTF-8");
           			 	soapaction.setHeader("SOAPAction","urn:schemas-upnp-org:service:ContentDirectory:1#Browse");
           			 	soapaction.setPayload(payload);
           			 	soapaction.execute();
           			 	String xml = soapaction.getResponseString();
       			 		List<ContentFiles> dlnaFiles = DLNAParser.getBrowseFiles(xml, controlURL, PosturlAction, airplayid, URI_P,params[2]);
           				List<MediaObject> rawList = Utils.generatePlayList(dlnaFiles, getActivity());
						Utils.generateM3U8(dlnaFiles, getActivity());
        		    		if(rawList!=null){
        		    			pathListener.OnPlaylistAdd(rawList);
        		    			return "true";
        		    		}
						return "";
           		}catch(Exception e){
					Log.i(logTag,String.valueOf(e.getMessage()));
					e.printStackTrace();
					return "";
				}
            	}else{
            		return "";
            	}

            }
            @Override
                protected void onPreExecute()
                {
            	progressDialog = ProgressDialog.show(getActivity(), "", "Preparing Playlist, please wait...", true);
                progressDialog.setCancelable(true);
                }
            @Override
            protected void onPostExecute(String result) 
            {
				try{
					progressDialog.dismiss();
				}catch(Exception e){}
            	if(!result.equals("")){
            		pathListener.isDLNALoad(true);
	            		pathListener.OnPlaylistPlay(selectedObject);
            	}
            	Log.i("Castiem3u8","Completed: "+result);
            }
           
    }
	
	/**
	 * Guesses a MIME type from the URL's extension. The text from the last dot is cut at '?' and
	 * tested with contains in a fixed order, so '.m3u8' is tested before '.m3u'. Example:
	 * 'v.MP4?x=1' gives '.mp4', so 'video/mp4'. Without a dot, substring(-1) throws and '' is
	 * returned, as for unknown types.
	 */
	public String getMime(String mURL) {
		String extension = mURL.toLowerCase();
		try{
		extension = extension.substring(extension.lastIndexOf("."));
		
		if (extension.contains("?")) {
			extension = extension.substring(0, extension.indexOf("?"));
		}else{
			if(mURL.contains("&")){
				extension = mURL.substring(0, mURL.indexOf("&"));
			}
		}
		
		if(mURL.contains("googlevideo")){
			return "video/flv";
		}
		
		Log.i("amoGetMIME",extension);
		if(extension.contains(".flv")){
			return "video/flv";
		}
		if(mURL.contains("&type=flv&") || mURL.contains("bitgravity.com")){
			return "video/x-flv";
		}
		if(extension.contains(".mp4")){
			return "video/mp4";
		}
		if(extension.contains(".avi")){
			return "video/avi";
		}
		if(extension.contains(".mkv")){
			return "video/mkv";
		}
		if(extension.contains(".mov")){
			return "video/quicktime";
		}
		if(extension.contains(".wmv")){
			return "video/x-ms-wmv";
		}
		if(extension.contains(".wma")){
			return "audio/x-ms-wma";
		}
		if(extension.contains(".3gp")){
			return "video/3gpp";
		}
		if(extension.contains("mms://") || extension.contains("mmsh://")){
			return "video/x-ms-asf";
		}
		if(extension.contains(".swf")){
			return "application/x-shockwave-flash";
		}
		if(extension.contains(".mp3")){
			return "audio/mpeg";
		}
		if(extension.contains(".pls")){
			return "audio/x-scpls";
		}
		if(extension.contains(".m3u8")){ 
			return "application/vnd.apple.mpegurl";
		}
		if(extension.contains(".m3u")){
			return "audio/x-mpegurl";
		}
		if(extension.contains(".jpg")){
			return "image/jpeg";
		}
		if(extension.contains(".jpeg")){
			return "image/jpeg";
		}
		if(extension.contains(".png")){
			return "image/png";
		}
		if(extension.contains(".bmp")){
			return "image/bmp";
		}
		if(extension.contains(".gif")){
			return "image/gif";
		}
		if(extension.contains(".vob")){
			return "video/dvd";
		}
		if(extension.contains(".ts")){
			return "video/MP2T";
		}
		if(extension.contains(".m2ts")){
			return "video/MP2T";
		}
		if(extension.contains(".mts")){
			return "video/MP2T";
		}
		}catch (Exception e) {

		}
		return "";
	}
	/**
	 * Any exception from Utils.sendToast is swallowed, so callers need no checks of their own.
	 */
	public void showToast(String message, int duration){
		try{
			Utils.sendToast(getActivity(), message, duration);
		}catch(Exception e){}
	}
}
