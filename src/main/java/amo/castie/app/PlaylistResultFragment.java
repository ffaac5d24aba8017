/*
 * Loads a playlist from a URL or a local file and shows it as an animated grid. It hands taps and
 * context-menu choices to the host activity. newInstance stores the URL; onActivityCreated wires
 * the search box, reads the URL back and calls work. work either posts a short delayed read of an
 * app-private file or starts an AQuery fetch with a one-hour cache. Both paths end in
 * ParsePlaylistData, which picks parseRSS or parseHtml, fills items and builds the grid adapter.
 * On an empty result or a 404 it retries once from a mirror URL built from an MD5 of currentUrl.
 */
package amo.castie.app;

import amo.utils.PlaylistItem;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own grid click listener, so taps arrive in onItemClick with positions that
 * index items.
 */
public class PlaylistResultFragment extends Fragment implements AdapterView.OnItemClickListener  {

	/**
	 * Backs the adapter and is replaced on every parse, so grid positions index straight into it.
	 */
	private List<PlaylistItem> items;
	private ArrayAdapter<PlaylistItem> adapter;
	protected AQuery aq;
	/**
	 * Set to the URL or label handed to ParsePlaylistData just before parsing; parseHtml reads it
	 * and stores it in each item.
	 */
	private String sourceName;
	private GridView gridView;
	/**
	 * The address last requested; the retry branches overwrite it with the mirror URL, and the
	 * mirror-host check stops a second retry.
	 */
	private String currentUrl;
	private AutoCompleteTextView searchBox;

	/**
	 * The host activity, assigned in onAttach; all navigation and search requests go through it.
	 */
	OnChangedListener listener;


	/**
	 * Filled in onActivityCreated; they stay null if that load runs out of memory.
	 */
	Bitmap placeholderResult = null;
	Bitmap placeholderFeatured = null;
	Bitmap placeholderHome = null;



	/**
	 * Mirror URLs are this prefix followed by a 32-character uppercase hash and ".txt".
	 */
	private String mirrorBaseUrl = "http://media.example/h5/mirror/";

	/**
	 * Matched by substring against lowercased path segments and hosts in both parsers; a hit drops
	 * the item.
	 */
	private String blockedSegments = "";


	/**
	 * The key "playlistUrl" must match the one onActivityCreated reads; a missing value later
	 * becomes "new".
	 */
	public static PlaylistResultFragment newInstance(String playlistUrl) {

		PlaylistResultFragment playlistresultfragment = new PlaylistResultFragment();

		// Supply the playlist URL as an argument.
		Bundle args = new Bundle();
		args.putString("playlistUrl", playlistUrl);
		playlistresultfragment.setArguments(args);

		return playlistresultfragment;
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.search_reshd, container, false);
	}

	/**
	 * Each child fades in while sliding down from one own height above, over 250 ms. A delay of
	 * 0.25 staggers the children by 0.25 × 250 = 62.5 ms each.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel, Context ctx) {

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(250);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(	set, 0.25f);
		panel.setLayoutAnimation(controller);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The search box and clear button live in the activity's layout, not in this fragment's
		// view, so they are found through getActivity.
		searchBox = (AutoCompleteTextView) getActivity().findViewById(R.id.customsearch);
		searchBox.setHint(R.string.search_hint);
		searchBox.requestFocus();

		// Any editor action, not only a search key, sends the text to the listener and hides the
		// keyboard; returning true consumes the event.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public  boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				System.out.println("Search!!!!");

				listener.onSearchSelected(searchBox.getText().toString());

				InputMethodManager imm = (InputMethodManager) v.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

				return true;
			}
		});


		ImageView mClear = (ImageView) getActivity().findViewById(R.id.clearbtn);
		mClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchBox.setText("");
				searchBox.requestFocus();
			}
		});


		// AQuery is bound to the fragment's root view, so this must follow view creation and
		// precede work, which uses aq for its fetch.
		aq = new AQuery(getView());
		currentUrl = getArguments().getString("playlistUrl");
		if (currentUrl == null) {
			currentUrl = "new";
		}
		// Both work paths finish later, on a Handler or an AQuery callback, so the grid below is
		// set up before ParsePlaylistData fills it.
		try {
			work(currentUrl);
				} catch (Exception e) {
				e.printStackTrace();
				}


		gridView = (GridView) (getView().findViewById(R.id.list));
		setLayoutAnim_slidedownfromtop(gridView, getActivity());  //Anim
		gridView.setOnItemClickListener(this);
		super.registerForContextMenu(gridView);

		gridView.setSelection(0);

		// Out-of-memory while decoding the bundled placeholders is absorbed, and rows then use
		// whatever bitmaps were loaded.
		try{
			placeholderResult =  aq.getCachedImage(R.drawable.placeholder_result);
			placeholderFeatured =  aq.getCachedImage(R.drawable.placeholder_featured);
			placeholderHome =  aq.getCachedImage(R.drawable.placeholder_homehd);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
 	}

	/**
	 * Only "video" items get a menu. All three entries share the grid's id, so
	 * onContextItemSelected tells them apart by title.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Show context menu options ONLY if the clicked item is a video
		if (items.get(info.position).getItemType().equals("video")) {
			menu.setHeaderTitle(getResources().getString(R.string.media_options_fileoptions));
			menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_fileplay));
			menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_fileshare));
			menu.add(0, v.getId(), 0,getResources().getString(R.string.media_options_moreinfo));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles are compared with fixed strings; any title matching neither branch falls through
		// to sharing the item's URL.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getTitle().equals("Open file here")) {
			listener.OpenLocalYouTubeURI(items.get(info.position).getItemUrl(), items.get(info.position).getTitle());
		} else {
			if (item.getTitle().equals("More Info")) {
				listener.showMoreInfo(items.get(info.position).getTitle(),  
						items.get(info.position).getDescription(), 
						items.get(info.position).getImageUrl(),  
						items.get(info.position).getItemUrl());
			} else {
				listener.onShareYT(items.get(info.position).getItemUrl());
			}
		}
		return true;
	}


	/**
	 * "playlist" and "rss:" items open a nested list, "search" items do nothing, and every other
	 * type is opened as a playable entry with its title, description and image.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View container, int position, long id) {

		System.out.println("Type: " + items.get(position).getItemType());

		// Go to appropriate fragment depending on the type of item that was just clicked
		String itemUrl = items.get(position).getItemUrl();
		if (items.get(position).getItemType().equals("playlist") || items.get(position).getItemType().equals("rss:") ) {  
			try {
				listener.OnPLRYouTubeURI(itemUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (items.get(position).getItemType().equals("search")) {
			//do nothing
		} else {
			listener.OpenPLRYouTubeURI(itemUrl, items.get(position).getTitle(), 
					items.get(position).getDescription(), items.get(position).getImageUrl());
		}
	}


	/**
	 * "Favorites" and URLs starting with "LiveInternetStreams" are read from private files after a
	 * 100 ms delay on this thread's looper, with a null status. Other URLs are fetched with a
	 * 3,600,000 ms (one hour) cache expiry. AQuery calls the method named "ParsePlaylistData" by
	 * reflection, so renaming it breaks the callback.
	 */
	public void work(final String Url) throws  Exception{
		if (Url.equals("Favorites")) { 

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// This method will be executed once the timer is over
					ParsePlaylistData("Favorites",
							readFavorites(), null);
				}
			}, 100);

		} else {  
		if (Url.startsWith("LiveInternetStreams")) {

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// This method will be executed once the timer is over
					ParsePlaylistData("LiveInternetStreams",
									readLiveInternetStreams(), null);
				}
			}, 100);

		} else {
			aq.ajax(Url, String.class, 3600000, this, "ParsePlaylistData");
		}
		}

	}

	/**
	 * Never returns null: each line gets a CRLF, two blank lines are appended, and a missing or
	 * unreadable file gives "", which parseHtml turns into just the two fixed entries.
	 */
	private String readFavorites() {
		try {
			FileInputStream fstream;
			fstream = getActivity().openFileInput("Favorites");

			InputStreamReader isr = new InputStreamReader(fstream);
			BufferedReader br = new BufferedReader(isr);

			String strLine;
			// Read File Line By Line
			StringBuilder content = new StringBuilder();
			try {
				while ((strLine = br.readLine()) != null) {
					content.append(strLine + "\r\n");

				}
			} finally {
				br.close();
			}

			content.append("\r\n\r\n");

			return content.toString();

		} catch (IOException e) {
			return "";
		}

	}

	/**
	 * Same reading rules as readFavorites, for the private file "LiveInternetStreams".
	 */
	private String readLiveInternetStreams() {
		try {
			FileInputStream fstream;
			fstream = getActivity().openFileInput("LiveInternetStreams");

			InputStreamReader isr = new InputStreamReader(fstream);
			BufferedReader br = new BufferedReader(isr);

			String strLine;
			// Read File Line By Line
			StringBuilder content = new StringBuilder();
			try {
				while ((strLine = br.readLine()) != null) {
					content.append(strLine + "\r\n");

				}
			} finally {
				br.close();
			}

			content.append("\r\n\r\n");

			return content.toString();

		} catch (IOException e) {
			return "";
		}

	}

	/**
	 * The contract the host activity must implement; onAttach enforces it with a cast.
	 */
	public interface OnChangedListener {
		public void OnPLRYouTubeURI(final String url);
		public void OpenLocalYouTubeURI(final String url, final String tit);
		public void OpenPLRYouTubeURI(final String url, final String tit, final String des, final String thumb);
		public void setMetaData(final String title,final String description,final String imageUrl);
		public void onSearchSelected(final String query);
		public void onShareYT(final String url);
		public void showMoreInfo(final String title,final String description, final String imageUrl, final String videoUrl);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnChangedListener) activity;
		} catch (ClassCastException e) {
			// A failed cast is rethrown with the activity's name so the missing interface shows at
			// attach time rather than on first use.
			throw new ClassCastException(activity.toString() + " must implement OnPathChangedListener");  
		}
	}

	/**
	 * The signature matches an AQuery String callback. html is null only when a fetch returned
	 * nothing, because the local readers always return a string, so status is non-null in the else
	 * branch.
	 */
	public void ParsePlaylistData(String Url, String html, AjaxStatus status) {
		if(html !=null){
			html.contains("# cached");

			try{
				this.sourceName = Url;

				// An XML prolog selects the RSS parser; anything else is treated as the line-based
				// key=value format.
				if (html.startsWith("<?xml"))
					items = parseRSS(html);
				else items = parseHtml(html);

			}catch(Exception e){
				e.printStackTrace();
				items = new ArrayList<PlaylistItem>();
			}
			// A parse that threw leaves an empty list, which shows the warning and tries the mirror below.
			if(items==null)
				return;


			try{
				adapter = new ArrayAdapter<PlaylistItem>(getActivity(), R.layout.res_itemhd, items) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						// Rows are inflated only when no recycled view is offered; aq.recycle then
						// points AQuery at this row for the image calls.
						if(convertView == null && parent != null){
							try{
								convertView = getActivity().getLayoutInflater().inflate(R.layout.res_itemhd, parent, false);
							}catch(Exception e){ return null;}
						}


						PlaylistItem item = getItem(position);

						AQuery rowAq = aq.recycle(convertView);



						TextView title = (TextView) convertView.findViewById(R.id.title);
						title.setText(item.getTitle());

						TextView desc = (TextView) convertView.findViewById(R.id.subtitle);
						desc.setText(item.getDescription());

						TextView servername = (TextView) convertView.findViewById(R.id.server);
						TextView duration = (TextView) convertView.findViewById(R.id.season);

						if ((item.getItemType().equals("video")) || (item.getItemType().equals("playlist"))) {
							
							try{
								duration.setText("");
								try{
									URI uri = new URI (item.getItemUrl());									
									String domain = uri.getHost();
									if (item.getItemType().equals("video")) servername.setText(domain.replace("www.",""));
									else servername.setText("");
								} catch (Exception e){ servername.setText(""); }

								if (!item.getDuration().equals("")) 
									duration.setText(item.getDuration());
							} catch (Exception e){
								e.printStackTrace();
							}
						} else {
							duration.setText("");
							servername.setText("");
						}

					    // The "featured" and "home" markers set by the parsers get bundled
					    // placeholders and return early. URLs containing one host fragment are
					    // blanked.
					    if (item.getImageUrl() != "") {
							String imageUrl = item.getImageUrl();

							if (imageUrl.contains("joymii"))
								imageUrl = "";


							if(imageUrl == "featured") {
								rowAq.id(R.id.tb).image(placeholderFeatured, 0);
								return convertView;
							} else if(imageUrl == "home"){
								rowAq.id(R.id.tb).image(placeholderHome, 0);
								return convertView;
							}

							// While AQuery says loading should wait, as during fast scrolling, the
							// placeholder is shown. Otherwise the image is loaded with memory and
							// file caching at width 150, with a fade only for network loads.
							if (rowAq.shouldDelay(convertView, parent, imageUrl, 0)) {
								rowAq.id(R.id.tb).image(placeholderResult, 0);
							}else{
								rowAq.id(R.id.tb).progress(R.id.pbar).image(imageUrl, true, true, 150, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0);					


							}
						} else {
								rowAq.id(R.id.tb).image(placeholderResult, 0);
						}

						return convertView;
					}
				};
			} catch(Exception e){
				return;
			}

			aq.id(R.id.list).adapter(adapter);

			// If the fragment's view is already gone, getView fails and the rest of the update is
			// skipped.
			try{
				getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);
			} catch(Exception e){
				return;
			}



			final TextView warning = (TextView) getView().findViewById(R.id.warning);
			// Shows the warning when nothing was parsed, unless the URL contains a certain marker.
			if(items.isEmpty() && !currentUrl.contains("crackle")){
				warning.setText("Aw Snap!  There was an error, please click the back button.");

				// The hash of the decoded URL names the mirror file; one specific hash is replaced
				// by the name "Today".
				String urlHash = generateMD5(currentUrl);
				warning.setVisibility(View.VISIBLE);

				// retry from the mirror copy of this playlist
				try{
					// Only non-mirror URLs are retried, so a failing mirror stops after one
					// attempt instead of looping.
					if(!currentUrl.contains("media.example")){
						if (urlHash.equals("BD14FBFA000115D6476809B4B63E0E60"))
							urlHash = "Today";

						currentUrl =  mirrorBaseUrl + urlHash+ ".txt";
						// A fresh AQuery is bound to the view before the second request.
						aq = new AQuery(getView());
						work(currentUrl);
					}
					else{
						int statusCode = status.getCode();


					}
				} catch(Exception e ){
					e.printStackTrace();
				}



				// The warning takes focus and, when clicked, pops the back stack to leave this
				// list.
				warning.setVisibility(View.VISIBLE);
				warning.setFocusable(true);
				warning.requestFocus();
				warning.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						getActivity().getFragmentManager().popBackStack();
					}
				});
				
				
			} else {
				warning.setVisibility(View.GONE);
			}	

		}else{ // no content received
			// Failed fetch: a transform error shows the warning with its layout text, and a
			// network error or other status hides it. A 404 sets a message and retries the mirror
			// like the empty-list branch, but keeps the current AQuery.
			getView().findViewById(R.id.searchprogress).setVisibility(View.GONE);

			System.out.println("PRF: " + status.getCode());

			if(status.getCode() == AjaxStatus.TRANSFORM_ERROR){
				getView().findViewById(R.id.warning).setVisibility(View.VISIBLE);
			} else if(status.getCode() == AjaxStatus.NETWORK_ERROR){
				getView().findViewById(R.id.warning).setVisibility(View.GONE);

			} else if(status.getCode() == 404){
				String urlHash = generateMD5(currentUrl);

				final TextView warning = (TextView) getView().findViewById(R.id.warning);
				warning.setText("Aw Snap!  The server is not responding, please click the back button.");
				warning.setVisibility(View.VISIBLE);
				try{
					if(!currentUrl.contains("media.example")){
						if (urlHash.equals("BD14FBFA000115D6476809B4B63E0E60"))
							urlHash = "Today";

						currentUrl =  mirrorBaseUrl + urlHash+ ".txt";
						work(currentUrl);
					}
				} catch(Exception e ){
					e.printStackTrace();
				}

			} else {
				getView().findViewById(R.id.warning).setVisibility(View.GONE);

			}

		}


	}


	/**
	 * Escapes the five XML special characters, for example "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#039;c&#039;". Returns "" if an exception occurs.
	 */
	public static String forXML(String aText){
		final StringBuilder result = new StringBuilder();

		try{

			// Empty input stops at once because current() returns DONE; a null text throws inside
			// the try and yields "".
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character =  iterator.current();
			while (character != CharacterIterator.DONE ){
				if (character == '<') {
					result.append("&lt;");
				}
				else if (character == '>') {
					result.append("&gt;");
				}
				else if (character == '\"') {
					result.append("&quot;");
				}
				else if (character == '\'') {
					result.append("&#039;");
				}else if (character == '&') {
					result.append("&amp;");
				}
				else {
					//the char is not a special one
					//add it to the result as is
					result.append(character);
				}
				character = iterator.next();
			}

		} catch(Exception e){
			return "";
		}


		return result.toString();
	}



	/**
	 * Parses key=value lines where each "type=" line closes the item before it and starts a new
	 * one. So for "type=video", "name=A", "URL=u", followed by another "type=", A is added with
	 * URL u. The last item is added after the loop.
	 */
	protected List<PlaylistItem> parseHtml(String html) throws Exception {

		try {

			// Clears the list the grid currently shows before the new one is built.
			if (items !=null)
				items.clear();

			List<PlaylistItem> result = new ArrayList<PlaylistItem>();

			// fixed entries at the top of every list
			result.add(new PlaylistItem("Castie Home", "", "", "Home", "home", "playlist"));
			result.add(new PlaylistItem("Featured Playlists on Castie", "", "", 
					"http://media.example/h5/featuredpl_castie.txt", "featured", "playlist"));



			String title = "";
			String description = "";
			String itemType = "";
			String itemUrl = "";
			String imageUrl = "";
			String duration = "";
			Boolean inDescription = false;

			// Every line-break style becomes one marker before splitting. For sources whose name
			// contains a certain word, "###" is turned into an empty description marker.
			String lineBreaks = "\\r\\n|\\r|\\n";
			String corrected;

			if (sourceName.contains("shoutcast")) {
				corrected = html.replaceAll(lineBreaks,"#newline#").replaceAll("###", "description=/description");
			} else {
				corrected = html.replaceAll(lineBreaks,"#newline#");
			}

			String[] lines = corrected.split("#newline#");


			for (String line : lines) {	
				// Names containing filtered words are skipped, so the title stays as the last
				// "type=" reset left it and the item is not added.
				if ((line.startsWith("name="))) {
					inDescription = false;
					if (!line.toLowerCase().contains("page handling") && !line.toLowerCase().contains("adult") && !line.toLowerCase().contains("xxx"))
						title = stripBrackets(line.substring(5));
				} else if ((line.startsWith("type="))) { 

					//add the current item
					//make sure both title and itemType are non-blank
					if ((!title.equals("")) && (!itemType.equals("")) && (!title.toLowerCase().contains("sorted"))) {
						if (itemUrl.contains("navi-x.org")) 
							itemUrl = itemUrl.replace("navi-x.org", "navixtreme.com");
						description = stripBrackets(description);

							result.add(new PlaylistItem(title, description, sourceName, itemUrl, imageUrl, itemType, duration));

					}
					inDescription = false;	
					itemType = line.substring(5);

					//reset other fields
					title = "";
					description = "";
					itemUrl = "";
					duration = "";
					imageUrl = "";

				} else if ((line.startsWith("URL="))) {
					inDescription = false;
					boolean isBlocked = false;
					String parentSegment = "";
					int locationOfSecondToSlash = 0;
					itemUrl = line.substring(4);
					itemUrl = itemUrl.replaceAll("http://", "");
					int locationOfFirstSlash = itemUrl.indexOf("/");
					int locationOfSlash = itemUrl.lastIndexOf("/");

					// drop items whose last path segment or host is blocked
					if (locationOfSlash >= 0) {
						parentSegment = itemUrl.substring(0, locationOfSlash);
						locationOfSecondToSlash = parentSegment.lastIndexOf("/");
						if (locationOfSecondToSlash >= 0) {
							parentSegment = parentSegment.substring(locationOfSecondToSlash);
							if (blockedSegments.contains(parentSegment.toLowerCase())) {
								isBlocked = true;
								title = "";
							}
						}
					}

					if (((locationOfFirstSlash >= 0) && (!isBlocked))) {
						String site = line.substring(4);
						site = site.replaceAll("http://", "");
						site = site.substring(0, locationOfFirstSlash);
						if (blockedSegments.contains(site.toLowerCase()))
							title = "";
					}

					itemUrl = line.substring(4);

					// Stream entries are dropped on devices older than Honeycomb by clearing the
					// title.
					if (itemUrl.startsWith("LiveInternetStreams") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						title = "";

				} else if ((line.startsWith("description="))) {
					// Opens a description that may span lines. Following lines are appended with
					// no separator while inDescription holds, or when they start or end with the
					// closing marker.
					inDescription = true;
					description = line.substring(12);
					description = description.replaceAll("/description", "");
				} else if ((line.startsWith("thumb="))) {
					inDescription = false;
					{
						// Thumbnails from one host are ignored, leaving the item's previous
						// imageUrl.
						if (line.contains("boredfactory.com")) {
						} else {
							imageUrl = line.substring(6);
							imageUrl = imageUrl.replaceAll("/description", "");
						}
					}
				} else if ((line.startsWith("duration="))) {
					duration = line.substring(9);
					duration = duration.replaceAll("/description", "");
				} else if (line.endsWith("/description") || line.startsWith("/description")) { 
					description = description +  line.replaceAll("/description", "");
				} else if (inDescription) {
					description = description + line.replaceAll("/description", "");
				}
			}

			// add the last item
			if ((!title.equals("")) && (!itemType.equals("")) && (!title.toLowerCase().contains("end of"))) {
				if (itemUrl.contains("navi-x.org")) 
					itemUrl = itemUrl.replace("navi-x.org", "navixtreme.com");
				result.add(new PlaylistItem(title, description, sourceName, itemUrl, imageUrl, itemType, duration));

			}

			return result;

		} catch (OutOfMemoryError e) {
			throw new Exception(e);
		} catch (Exception e) {
			throw new Exception(e);

		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onLowMemory(){
		System.out.println("OLMemory");
		// Drops AQuery's in-memory bitmap cache when the system is short of memory.
		BitmapAjaxCallback.clearCache();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// aq is null only if onActivityCreated never ran.
		if(aq !=null)
			aq.dismiss();

	}


	public void upOneLevel() {

	}


	/**
	 * The URL is decoded first, so encoded and plain forms give the same hash. The positive
	 * BigInteger hex is left-padded to 32 digits, so a digest starting with byte 0x0A keeps its
	 * leading "0A", and the result is uppercased.
	 */
	public String generateMD5(String clear) {
    	
	    try {
	        clear = URLDecoder.decode(clear);
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.reset();
	        md.update(clear.getBytes());
	        byte[] b = md.digest();

	        BigInteger bi = new BigInteger(1,b);
	        String hex = bi.toString(16);
	        while( hex.length() < 32 ){
	            hex = "0" + hex;
	        }
	        return hex.toUpperCase();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return "";
	    }
	} 

	/**
	 * Removes each bracketed run lazily, then trims: "[HD] Show [2]" becomes "Show".
	 */
	private static String stripBrackets(String fileName) {
		String strippedBrackets = fileName.replaceAll("\\[.*?\\]","");
		strippedBrackets = strippedBrackets.trim();
		return strippedBrackets;
	}


	/**
	 * Line breaks are removed and the text is split on "<item>". The header chunk has no "</item>"
	 * and adds nothing; at most 1001 chunks are read. Each item needs both a title and a link and
	 * is typed "video".
	 */
	protected List<PlaylistItem> parseRSS(String html) throws Exception {
		try {
			String name = "";
			String description = "";
			String thumbnail = "";
			String link = "";

			int locationOfSlash;
			String parentSegment;
			int locationOfSecondToSlash;
			boolean isBlocked;
			int locationOfFirstSlash;

			if (items !=null)
				items.clear();
			List<PlaylistItem> result = new ArrayList<PlaylistItem>();

			// fixed entries at the top of every list
			result.add(new PlaylistItem("Castie Home", "", "", "Home", "home", "playlist"));
			result.add(new PlaylistItem("Featured Playlists on Castie", "", "", 
					"http://media.example/h5/featuredpl_castie.txt", "featured", "playlist"));

			final String[] lines = html.replaceAll("\\r\\n|\\r|\\n", "").split("<item>");
			int loopCheck = 0;

			for (String line : lines) {
				if (loopCheck > 1000)
					break;
				loopCheck++;

				int indexOfFirst;
				while (line.contains("</item>")) {

					indexOfFirst = line.indexOf("</item>");
					name = description = thumbnail = link = "";

					//name
					int endPos = line.indexOf("</title>");

					int startPos = line.indexOf("<title>");
					if ((startPos >= 0) && (endPos >=0)){
						// Skips the 7 characters of "<title>"; only the first title in the chunk
						// is used.
						startPos += 7;
						name = line.substring(startPos, endPos);
						name = stripBrackets(name);
					} 
					//thumbnail
					startPos = line.indexOf("<media:thumbnail");
					if (startPos >= 0){
						// Skips "<media:thumbnail" (16 characters) plus one more, then finds url='
						// or url=" and cuts at the next single quote, or else the next double
						// quote.
						startPos += 17;
						String tempStr = line.substring(startPos);
						startPos = tempStr.indexOf("url=\'");
						if (startPos == -1) startPos = tempStr.indexOf("url=\"");
						if (startPos >= 0){
							startPos += 5;
							tempStr = tempStr.substring(startPos);
							startPos = tempStr.indexOf("\'");
							if (startPos >= 0){
								thumbnail = tempStr.substring(0, startPos);
							} else {
								startPos = tempStr.indexOf("\"");
								if (startPos >= 0) {
									thumbnail = tempStr.substring(0, startPos);
								}
							}	
						}
					}

					//link
					endPos = line.indexOf("</link>");
					startPos = line.indexOf("<link>");
					if ((startPos >= 0) && (endPos >= 0)){
						// Skips the 6 characters of "<link>"; the blocked check below mirrors
						// parseHtml's segment and host checks.
						startPos += 6;


						link = line.substring(startPos, endPos).replaceAll("\\r\\n|\\r|\\n", "").trim();

						locationOfSlash = 0;
						locationOfSecondToSlash = 0;
						isBlocked = false;
						parentSegment = "";
						locationOfFirstSlash = link.replaceAll("http://", "").indexOf("/");
						locationOfSlash = link.lastIndexOf("/");

						// drop items whose last path segment or host is blocked
						if (locationOfSlash >= 0) {
							parentSegment = link.substring(0, locationOfSlash);
							locationOfSecondToSlash = parentSegment.lastIndexOf("/");
							if (locationOfSecondToSlash >= 0) {
								parentSegment = parentSegment.substring(locationOfSecondToSlash);

								if (blockedSegments.contains(parentSegment.toLowerCase())) {
									isBlocked = true;
									name = "";
								}
							}
						}

						if (((locationOfFirstSlash >= 0) && (!isBlocked))) {
							String site = link.replaceAll("http://", "");
							site = site.substring(0, locationOfFirstSlash);
							if (blockedSegments.contains(site.toLowerCase()))
								name = "";
						}

					}

					//description
					endPos = line.indexOf("</description>");

					startPos = line.indexOf("<description>");
					if ((startPos >= 0) && (endPos >=0)){
						// Skips the 13 characters of "<description>".
						startPos += 13;

						description = line.substring(startPos, endPos);
						description = stripBrackets(description);

					}

					//mediadescription
					endPos = line.indexOf("</media:description>");
					startPos = line.indexOf("<media:description>");
					// The media description, 19 characters of tag skipped, replaces the plain one
					// only when the plain description opens with CDATA.
					if ((startPos >= 0) && (line.contains("<description><![CDATA"))&& (endPos >=0)){

						startPos += 19;

						description = line.substring(startPos, endPos);
						description = stripBrackets(description);
					} 


					// Name, link, description and thumbnail are reset for each item, so a field
					// missing from one item stays empty.
					if ((!name.equals("")) && (!link.equals("")))
						result.add(new PlaylistItem(name, description, sourceName, link, thumbnail, "video"));

					// Clearing line ends the while loop, so each chunk yields at most one item.
					if (indexOfFirst >= 0)
						line= "";
				}
			}
			return result;
		} catch (OutOfMemoryError e) {
			throw new Exception(e);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}
