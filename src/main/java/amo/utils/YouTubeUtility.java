/*
 * Fetches YouTube data over HTTP and turns it into three kinds of result: the newest video ID of a
 * playlist, a paged listing file of popular or searched videos, and a direct stream URL for one
 * video in a requested quality. Each request creates its own HttpClient and reads the whole
 * response into a UTF-8 string. That string is then parsed as JSON or as an ampersand-separated
 * query string. calculateYouTubeUrl calls getSupportedFallbackId to step down through quality tags
 * when the requested tag is absent. hasVideoBeenViewed reads the semicolon-separated ID list in
 * default shared preferences that markVideoAsViewed writes.
 */
package amo.utils;

import amo.castie.app.CastieLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeUtility {
	
	public static final long YT_ID2 = -1265841991L;
	
	
	/**
	 * Queries most recently added video to a YouTube playlist
	 * @param playlistId  Playlist ID available to query
	 * @return video ID of the last playlist entry, or null if none was found
	 */
	public static String queryLatestPlaylistVideo(PlaylistId playlistId) throws IOException, ClientProtocolException, FactoryConfigurationError {
		HttpClient httpClient = new DefaultHttpClient();
		// Asks for at most 150 entries in JSON form, and the code treats the last element of the
		// returned array as the most recently added video.
		HttpGet get = new HttpGet(
				"http://gdata.youtube.com/feeds/api/playlists/" + playlistId.getId() + "?v=2&max-results=150&alt=json");
		get.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		HttpResponse response = null;
		// This call is outside the try, so network and protocol failures propagate to the caller
		// instead of producing null.
		response = httpClient.execute(get);
		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entity.writeTo(out);
			String feedBody = out.toString("UTF-8");
			JSONObject object = null;
			JSONArray entries = null;
			JSONArray links = null;
			object = new JSONObject(feedBody);
			// A response without "feed" or "entry" throws JSONException, which the catch below
			// turns into a null result.
			entries = object.getJSONObject("feed").getJSONArray("entry");
			
			// An empty entry array gives -1 here, and getJSONObject(-1) throws JSONException, so
			// an empty playlist also returns null.
			int videoPosition = entries.length() - 1;
			links = entries.getJSONObject(videoPosition).getJSONArray("link");
			for (int i=0; i<links.length(); i++) {
				JSONObject link = links.getJSONObject(i);
				// Links without a rel are skipped, and the first "alternate" link ends the search.
				String rel = link.optString("rel",null);
				if (rel != null)
					if (rel.equals("alternate")) {
						Uri videoUrl = Uri.parse(link.optString("href", null));
						// For an href such as .../watch?v=abc&feature=x this returns "abc". If the
						// href has no v parameter, getQueryParameter returns null.
						return videoUrl.getQueryParameter("v");
					}
			}
			
			
		} catch (IllegalStateException e) {
			Log.i(YouTubeUtility.class.getSimpleName(),  "Error retrieving content from YouTube", e);
		} catch (IOException e) {
			Log.i(YouTubeUtility.class.getSimpleName(),  "Error retrieving content from YouTube", e);
		} catch (JSONException e) {
			Log.i(YouTubeUtility.class.getSimpleName(),  "Error retrieving content from YouTube", e);
		}
		// Reached when no alternate link exists or when any of the caught exceptions occurred.
		return null;
	}

	/**
	 * Queries today's most popular videos, or searches videos when search terms are given,
	 * and writes the resulting listing with page controls to the LiveInternetStreams file.
	 * @param page  zero-based result page
	 * @param searchTerms  search query, empty for the most popular feed
	 * @return always null
	 */
	public static String queryLivePlaylistVideos(int page, String searchTerms) throws IOException, ClientProtocolException, FactoryConfigurationError {
		// searchTerms must be non-null, and an empty string selects the popular feed instead of a
		// search.
		boolean search = !searchTerms.equals("");
		System.out.println("Page: "+ page + " " + search + " "+ searchTerms);
		String pageOffset = "";
		int startindex = page * 50;
		HttpClient httpClient = new DefaultHttpClient();
		// Example: page 2 gives startindex 100 and appends "&start-index=100". Page 0 drops the
		// parameter entirely.
		pageOffset = "&start-index="+Integer.toString(startindex);
		if (startindex==0)
			pageOffset = "";
		String getUrl = "http://gdata.youtube.com/feeds/api/standardfeeds/most_popular?inline=true&v=2"+pageOffset+"&alt=json&max-results=50&time=today";
		if (search)
			getUrl = "http://gdata.youtube.com/feeds/api/videos?max-results=50"+pageOffset+"&alt=json&q=" + searchTerms;
		HttpGet get = new HttpGet(getUrl);
				
		get.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		HttpResponse response = null;
		response = httpClient.execute(get);
		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entity.writeTo(out);
			String feedBody = out.toString("UTF-8");
			// The header block always comes first in the written file, before any video items or
			// page controls.
			String metaInfo = "version=7" +"\r\n";
			metaInfo = metaInfo + "title=Castie Search (YouTube) HD" + "\r\n";
			metaInfo = metaInfo + "background=" + "\r\n";
			metaInfo = metaInfo + "description=Powered by Youtube./description" + "\r\n\r\n";
			JSONObject object = null;
			JSONObject media = null;
			JSONArray mediaContentArray = null;
			JSONArray mediaThumbArray = null;
			JSONArray entries = null;
			Map<String, String>  items = null;
			object = new JSONObject(feedBody).getJSONObject("feed");
			String totalResultsString = object.optString("openSearch$totalResults", "");
			// The total arrives as a JSON object whose text looks like {"$t":1234}. substring(6)
			// skips the six characters before the number, and the cut at "}" leaves "1234".
			String cleanFromTotalResultsString = totalResultsString.isEmpty() ? "" : totalResultsString.substring(6);
			int bracket = cleanFromTotalResultsString.indexOf("}");
			int totalResults = 0;
			if (bracket >=0) {
				totalResultsString = cleanFromTotalResultsString.substring(0, bracket);
				// On a parse failure totalResults stays 0, which suppresses the next-page entry on
				// page 0.
				try { totalResults = Integer.parseInt(totalResultsString);} catch (Exception e) {e.printStackTrace();}
			}
			try {
				System.out.println(totalResultsString);
				// If "entry" is missing, the JSONException is logged below, and the file is still
				// written with the header and any page controls.
				entries = object.getJSONArray("entry");
				for (int i=0; i<entries.length(); i++) {
					// The map is recreated for every entry, so it holds at most this one item, and
					// the loop at the end of the iteration appends entries in feed order.
					items = new HashMap<String, String>();
					JSONObject entry = entries.getJSONObject(i);
					media = entry.getJSONObject("media$group");
					// Any exception inside this block, such as a missing thumbnail or content
					// array or a null title, skips only this entry.
					try {
					mediaContentArray = media.getJSONArray("media$content");
					mediaThumbArray = media.getJSONArray("media$thumbnail");
					String titleString = media.optString("media$title", null);
					String description = media.optString("media$description","");
					//get description json obj, get $t value
					String mediaThumbString = mediaThumbArray.getString(1);
					if (search)
						mediaThumbString = mediaThumbArray.getString(0);
					
					String desc = "";
					if (description != null) {
						// Description and title are JSON objects in text form. For example,
						// {"$t":"Hi there","type":"plain"} yields "Hi there": the text after the
						// first t":" up to the next quote, with \/ turned into /.
						String cleanFromDescString = "t\":\"";
						int hit = description.indexOf(cleanFromDescString);
						if (hit >= 0) {
							int start = hit + cleanFromDescString.length();
							description = description.substring(start);
							hit = description.indexOf("\"");
							if (hit >= 0 ) {
								desc = description.substring(0, hit);
								desc = desc.replace("\\/","/");
							}
						} 
					}
					String title = titleString;
					String cleanFromTitleString = "t\":\"";
					int titleHit = titleString.indexOf(cleanFromTitleString);
					if (titleHit >= 0 ) {
						int start = titleHit + cleanFromTitleString.length();
						titleString = titleString.substring(start);
						titleHit = titleString.indexOf("\"");
						if (titleHit >= 0 )
							title = titleString.substring(0, titleHit);
					}
					
					String thumb = mediaThumbString;
					if (thumb != null) {
						String cleanFromThumbString = "url\":\"";
						int hit = thumb.indexOf(cleanFromThumbString);
						if (hit >= 0 ) {
							int start = hit + cleanFromThumbString.length();
							String thumbString = thumb.substring(start);
							hit = thumbString.indexOf("\"");
							if (hit >= 0 ) {
								thumb = thumbString.substring(0, hit);
								thumb = thumb.replace("\\/","/");
							}
						}
					}
					String duration = "";
					
					String mediaFileUrl = mediaContentArray.getString(0);
					if (mediaFileUrl != null) {
						String cleanFromDurationString = "duration\":";
						// From text such as "duration":212,"url" this extracts "212". When
						// duration is the last key, so no comma follows, duration stays empty.
						int hit = mediaFileUrl.indexOf(cleanFromDurationString);
						if (hit >= 0 ) {
							int start = hit + cleanFromDurationString.length();
							String durationString = mediaFileUrl.substring(start);
							hit = durationString.indexOf(",");
							if (hit >= 0 ) {
								duration = durationString.substring(0, hit);
							}
						}
					}
					
					
					String cleanedUrl = mediaFileUrl;
					String cleanFromStartString = "url\":\"";
					// Takes the first url":" value of the first media content object as the stream
					// URL. If the key is absent, the raw JSON text is used unchanged.
					int hit = cleanedUrl.indexOf(cleanFromStartString);
					if (hit >= 0 ) {
						int start = hit + cleanFromStartString.length();
						String urlString = cleanedUrl.substring(start);
						hit = urlString.indexOf("\"");
						if (hit >= 0 ) {
							cleanedUrl = urlString.substring(0, hit);
							cleanedUrl = cleanedUrl.replace("\\/","/");
						}
					} 
					String videoId = cleanedUrl;
					cleanFromStartString = "/v/";
					hit = videoId.indexOf(cleanFromStartString);
					String videoIdSubstring = "";
					if (hit >= 0 ) {
						int start = hit + cleanFromStartString.length();
						videoId = videoId.substring(start);
						hit = videoId.indexOf("?");
						if (hit >= 0 )
							videoIdSubstring = videoId.substring(0, hit);
					} 
					
					String itemInfo = "type=video" + "\r\n";
					itemInfo = itemInfo + "name="+ title + "\r\n";
					itemInfo = itemInfo + "URL="+ cleanedUrl + "\r\n";
					itemInfo = itemInfo + "thumb="+ thumb + "\r\n";
					itemInfo = itemInfo + "duration="+ duration + "\r\n";
					// These replace the two-character escape sequences backslash-n and backslash-r
					// left in the JSON text, so each description stays on one line of the listing.
					desc = replaceAllString(desc, "\\n", " ");
					desc = replaceAllString(desc, "\\r", " ");
					itemInfo = itemInfo + "description=" + desc + "/description" + "\r\n\r\n";
					items.put(title,itemInfo);
					}catch (Exception ex) {
						// entries that cannot be parsed are skipped
					}
					 for(String  t: items.keySet()) {
						 metaInfo = metaInfo + items.get(t);
					 } 
				}
			} catch (JSONException jsone) {
				Log.e("log_tag", "Error parsing data " + jsone.toString());
			}
				
			boolean hasPageControls = false;
			
			// Example with totalResults 120: page 1 has startindex 50, and 50 >= 70 is false, so
			// "Page 3 of 3" is added. Page 2 has startindex 100, 100 >= 70, so only Previous is
			// added.
			if (page > 0) {
				//go back
				String prevPage = "type=playlist" + "\r\n";
				prevPage = prevPage + "name=Previous" + "\r\n";
				if (search)
					prevPage = prevPage + "URL=LiveInternetStreams?p="+ Integer.toString(page-1)+"&s="+searchTerms + "\r\n";
				else
					prevPage = prevPage + "URL=LiveInternetStreams?p="+ Integer.toString(page-1)+ "\r\n";
				prevPage = prevPage + "description=/description" + "\r\n\r\n";;
				metaInfo = metaInfo + prevPage;
				//next page
				String nextPage = "type=playlist" + "\r\n";
				nextPage = nextPage + "name=Page "+Integer.toString(page+2)+" of "+Integer.toString((totalResults/50)+1)  + "\r\n";
				if (search)
					nextPage = nextPage + "URL=LiveInternetStreams?p="+ Integer.toString(page+1) + "&s="+searchTerms+"\r\n";
				else
					nextPage = nextPage + "URL=LiveInternetStreams?p="+ Integer.toString(page+1) + "\r\n";
				nextPage = nextPage + "description=/description" + "\r\n\r\n";
				if (!(startindex >= (totalResults - 50)))
					metaInfo = metaInfo + nextPage;
				hasPageControls = true;
			} else if (page == 0 && (totalResults > 50)) {
				//next page
				String nextPage = "type=playlist" + "\r\n";
				nextPage = nextPage + "name=Page 2 of " +Integer.toString(totalResults/50+1) + "\r\n";
				if (search)
					nextPage = nextPage + "URL=LiveInternetStreams?p="+ Integer.toString(page+1) + "&s="+searchTerms + "\r\n";
				else 
					nextPage = nextPage + "URL=LiveInternetStreams?p="+ Integer.toString(page+1) + "\r\n";
				nextPage = nextPage + "description=/description" + "\r\n\r\n";
				metaInfo = metaInfo + nextPage;
				hasPageControls = true;
			}
			
			if (hasPageControls) {
				System.out.println("Pages added");
			} 
			// MODE_PRIVATE replaces any earlier file content. This relies on
			// CastieLoader.mAppContext being set before the call.
			FileOutputStream fos = CastieLoader.mAppContext.openFileOutput("LiveInternetStreams", Context.MODE_PRIVATE);
			OutputStreamWriter out_strm = new OutputStreamWriter(fos);
			out_strm.write(metaInfo);
			out_strm.flush();
			out_strm.close();
	
			
		} catch (IllegalStateException e) {
			Log.i(YouTubeUtility.class.getSimpleName(),  "Error retrieving content from YouTube", e);
		} catch (IOException e) {
			Log.i(YouTubeUtility.class.getSimpleName(),  "Error retrieving content from YouTube", e);
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
		// Callers receive the listing only through the LiveInternetStreams file.
		return null;
	}
	
	
	
	public static String querySearchVideos(int page, String searchTerms) {
		return "";
	}
	
	
	/**
	 * Replaces every backslash in the string with a forward slash.
	 */
	public String replaceString(String string) {
		return replaceAllString(string,"\\","/");
	}
	
	/**
	 * Replaces every occurrence of oldString with newString. A null source returns null, and a
	 * null newString deletes the matches.
	 */
	public static String replaceAllString(String source, String oldString, String newString) {
        if(source == null)
            return null;
        StringBuffer sb = new StringBuffer(source);
        int i = -1;
        if(newString == null) newString = "";
        // Matches are replaced from the end backwards, so indices still to be visited stay valid
        // even when the replacement changes the length. Example: "aXXbXX" with "XX" to "-" becomes
        // "aXXb-" and then "a-b-".
        for(int j = source.length(); (i = source.lastIndexOf(oldString, j)) >= 0; j = i - oldString.length()) {
            sb.replace(i, i + oldString.length(), newString); 
        }
        return sb.toString();
    }
	
	/**
	 * Returns a direct stream URL for contentId in the quality tag given by format, a fixed
	 * message string when the service reports failure, or null when no matching format is found.
	 * format must be a decimal integer, or parseInt throws NumberFormatException.
	 */
	public static String calculateYouTubeUrl(String format, boolean fallback, String contentId)
		    throws UnsupportedEncodingException, ClientProtocolException, IOException {

		    HttpClient httpClient = new DefaultHttpClient();
		    StringBuilder urlBuilder = new StringBuilder();
		    // The host is a setting so that runs here use a stand-in on this machine (-Dcastie.youtube=http://127.0.0.1:port).
		    urlBuilder.append(System.getProperty("castie.youtube", "http://www.youtube.com")).append("/get_video_info?&video_id=").append(contentId);
		    HttpGet get = new HttpGet(urlBuilder.toString());
		    get.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		    HttpResponse response = httpClient.execute(get);
		    HttpEntity entity = response.getEntity();
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    entity.writeTo(out);

		    String message = out.toString("UTF-8");
		    // Callers must tell this message apart from a real URL, because both come back as
		    // String.
		    if (message.contains("status=fail&")) {
		      return "This video is not available on this device.";
		    }

		    // Splitting happens before decoding: encoded values carry & and = as %26 and %3D, so
		    // they cannot break the split.
		    String[] args = message.split("&");

		    Map<String, String> keywords = new HashMap<String, String>();
		    for (int i = 0; i < args.length; i++) {
		      // Pairs without a value, such as "key=" or "key", are dropped.
		      String[] arg = args[i].split("=");
		      if (arg != null) {
		        if (arg.length >= 2) {
		          keywords.put(arg[0], URLDecoder.decode(arg[1]));
		        }
		      }
		    }

		    // Find out the URL map and the available formats (the values are decoded above):
		    String fmtList = keywords.get("fmt_list");
		    List<Format> formats = new ArrayList<Format>();

		    if (fmtList != null) {
		      // fmt_list and the stream map are paired by position, and the lookup at the end
		      // assumes both lists have the same order and length.
		      String[] formatArray = fmtList.split(",");
		      for (String fmt : formatArray) {
		        Format fmtFormat = new Format(fmt);
		        formats.add(fmtFormat);
		      }
		    }

		    List<VideoStream> streams = new ArrayList<VideoStream>();

		    String urlMap = keywords.get("url_encoded_fmt_stream_map");

		    if (urlMap != null) {
		      String[] stringStreams = urlMap.split(",");
		      for (String stringStream : stringStreams) {
		        streams.add(new VideoStream(stringStream));
		      }

		      int itag = Integer.parseInt(format);
		      Format targetFormat = new Format(itag);
		      int fallbackId = 0;
		      // contains and indexOf depend on Format equality for matching tags.
		      boolean formatFound = formats.contains(targetFormat);
		      // Example with 37 requested and only 22 available: the fallback for 37 is 22, which
		      // is found, so the loop stops. When the fallback returns the same tag, as for 36 or
		      // an unlisted tag, the loop breaks with nothing found.
		      while (!formatFound && fallback) {
		        fallbackId = targetFormat.getId();
		        int newFallback = getSupportedFallbackId(fallbackId);
		        if (fallbackId == newFallback) {
		          break;
		        } else {
		          targetFormat = new Format(newFallback);
		          formatFound = formats.contains(targetFormat);
		        }
		      }

		      // When the tag is not found, index is -1 and the method falls through to return
		      // null.
		      int index = formats.indexOf(targetFormat);
		      if (index >= 0) {
		        System.out.println("Format: "+formats.get(index).getId());
		        return streams.get(index).getUrl();
		      }

		    }
		    return null;
		  }

	
	/**
	 * Checks for an exact match in the stored semicolon list. A missing list or a null videoId
	 * gives false.
	 */
	public static boolean hasVideoBeenViewed(Context mContext, String videoId) {
		boolean viewed = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String videoIds = prefs.getString("amo.youtube.lastViewedVideoIds", null);
		if (videoIds == null)
			return viewed;
		// String.split drops the trailing empty element produced by the final semicolon.
		String[] ids = videoIds.split(";");
		if (ids == null || ids.length == 0) {
			return viewed;
		}
		for (int i=0; i<ids.length; i++) {
			if (ids[i] != null)
				if (ids[i].equals(videoId)) {
					viewed = true;
					break;
			}
		}
		return viewed;
	}
	
	/**
	 * A null videoId is ignored. Existing IDs are deduplicated through the map keys, which loses
	 * their order, blank IDs are dropped, and the new ID is appended last.
	 */
	public static void markVideoAsViewed(Context mContext, String videoId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (videoId == null)
			return;
		String videoIds = prefs.getString("amo.youtube.lastViewedVideoIds", null);
		if (videoIds == null)
			videoIds = "";
		String[] ids = videoIds.split(";");
		if (ids == null)
			ids = new String[0];
		Map<String, String>  items = new HashMap<String, String>();
		for (int i=0; i<ids.length; i++)
			items.put(ids[i], ids[i]);
		videoIds = "";
		for(String  t: items.keySet())
			if (!t.trim().equals(""))
				videoIds += t + ";";
		// If videoId was already stored it now appears twice, for example "a;b;" plus "a" becomes
		// "b;a;a;" or "a;b;a;" depending on hash order. The next call removes the duplicate again.
		videoIds += videoId + ";";
		
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putString("amo.youtube.lastViewedVideoIds", videoIds);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Steps down to the next lower supported quality tag.
	 * 
	 * @param previousQTag
	 * @return the next lower supported tag, or the given tag when there is none
	 */
	public static int getSupportedFallbackId(int previousQTag) {
		// Each tag falls back to its left neighbour in this array. For example, 37 gives 22, 22
		// gives 18, and 18 gives 36.
		int[] itags = {36, 18, 22, 37, 38};
		int defaultItag = previousQTag;
		for (int i=4; i >= 0; i--) {
			if (previousQTag == itags[i])
				if (i> 0)
					defaultItag = itags[i -1];
		}
		return defaultItag;
	}
	
	
}
