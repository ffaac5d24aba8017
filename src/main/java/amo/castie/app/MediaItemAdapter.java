/*
 * Builds one grid row per MediaObject: it sets the title and a shortened duration badge, then
 * chooses a thumbnail. Image files show their own picture, fetched over the owner's samba stream
 * port, from the remote location when a URIP is set, or from the local file. Other entries show
 * their cover when flagged, a music placeholder for .mp3, or a placeholder picked by kind. It
 * reads localIp, the ports, wifiPin, aq and liveTvEnabled from the owning fragment, and it may
 * overwrite an item's cover location while drawing.
 */
package amo.castie.app;

import amo.utils.Utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.List;

final class MediaItemAdapter extends ArrayAdapter<MediaObject> {
    /**
     * Supplies the activity for inflation, the shared AQuery instance, the server ports and the
     * pin used to build stream URLs.
     */
    final MediaFragment owner;

    /**
     * The list is the backing store that getItem reads from; the row layout passed to the
     * superclass is always media_item.
     */
    MediaItemAdapter(final MediaFragment owner, final Context context, final int layoutViewResourceId, final List<MediaObject> list) {
        super(context, R.layout.media_item, list);
        this.owner = owner;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = this.owner.getActivity().getLayoutInflater().inflate(R.layout.media_item, parent, false);
        } else {
            view = convertView;
        }
        MediaObject mediaObject;
        // If the position no longer resolves to an item, the view is returned unfilled, so a
        // recycled row can keep showing its previous content.
        try {
            mediaObject = getItem(position);
        } catch (IndexOutOfBoundsException e) {
            return view;
        } catch (Exception e) {
            return view;
        }
        // Binds AQuery to this row so the id() calls below target views inside it, not views from
        // another row.
        AQuery aQuery = this.owner.aq.recycle(view);
        TextView textView = (TextView) view.findViewById(R.id.title);
        TextView durationText = (TextView) view.findViewById(R.id.dur);
        textView.setText(mediaObject.getReadableTitle());
        int kind = mediaObject.getKind();
        String location = mediaObject.getLocation();
        // An item URL, when present, replaces the location for every extension and protocol test
        // below.
        if (mediaObject.getItemURL() != null) {
            location = mediaObject.getItemURL();
        }
        String duration = mediaObject.getDuration();
        if (duration != null) {
            duration = mediaObject.getDuration();

            // Strips leading zero parts: "00:03:25" becomes "03:25" and then "3:25"; "01:02:03"
            // becomes "1:02:03". "00:0" shrinks to an empty string, which hides the badge.
            if (duration.startsWith("00:")) {
                duration = duration.substring(3);
            }
            if (duration.startsWith("0")) {
                duration = duration.substring(1);
            }
            if (duration.startsWith(":")) {
                duration = duration.substring(1);
            }
            if (!duration.equals("")) {
                durationText.setText(" " + duration + " ");
                durationText.setVisibility(View.VISIBLE);
            } else {
                durationText.setVisibility(View.GONE);
            }
        } else {
            durationText.setVisibility(View.GONE);
        }
        String lowerCase = location.toLowerCase();
        boolean isSmb = location.startsWith("smb://");
        boolean hasUrip = mediaObject.getURIP() != null;
        String smbUrl = "";
        String lanUrl;
        if (isSmb) {
            smbUrl = "http://" + this.owner.localIp + ":" + Integer.toString(this.owner.smbPort) + "/stream.smb/" + location.replace("smb://", "") + "?pin=" + this.owner.wifiPin;
            lanUrl = "";
        } else if (!hasUrip && location.startsWith("/")) {
            lanUrl = "http://" + this.owner.localIp + ":" + Integer.toString(this.owner.lanPort) + location.replace(Utils.getFilesDirStringAbsolute(this.owner.getActivity()), "") + "?pin=" + this.owner.wifiPin;
        } else {
            lanUrl = "";
        }
        // Image entries hide the title text so the thumbnail fills the cell.
        if (lowerCase.endsWith(".png") || lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".gif")) {
            if (isSmb) {
                mediaObject.setCoverLocation(smbUrl);
                aQuery.id(R.id.tb).progress(R.id.pbar).image(smbUrl, true, true, 150, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0f);
                textView.setVisibility(View.GONE);
            } else if (hasUrip) {
                aQuery.id(R.id.tb).progress(R.id.pbar).image(location, true, true, 150, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0f);
                textView.setVisibility(View.GONE);
            } else {
                // Decodes the local file at a target width of 128. The stored cover is lanUrl,
                // which is empty unless the location is an absolute path.
                File file = new File(location);
                aQuery.id(R.id.tb).image(file, 128);
                mediaObject.setCoverLocation(lanUrl);
                textView.setVisibility(View.GONE);
            }
        } else {
            if (mediaObject.isHasCover()) {
                textView.setVisibility(View.VISIBLE);
                String coverUrl = mediaObject.getCoverLocation();
                // A cover path that starts with "/" is relative to the item's URIP, so the URIP is
                // prefixed to make a full URL.
                if (coverUrl.startsWith("/") && mediaObject.getURIP() != null) {
                    coverUrl = mediaObject.getURIP() + coverUrl;
                }
                aQuery.id(R.id.tb).progress(R.id.pbar).image(coverUrl, true, true, 150, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0f);
            } else if (lowerCase.endsWith(".mp3")) {
                aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_music), 0.0f);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                // Unlisted kinds fall to the folder placeholder. Kinds 1 and 6 switch to the
                // favourites icon when the location is "bookmarks". Kind 10 shows a folder icon
                // when live TV is enabled, and the live icon otherwise.
                switch (kind) {
                    case 1:
                        if (mediaObject.getLocation().equals("bookmarks")) {
                            aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_fav), 0.0f);
                            break;
                        }
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_home), 0.0f);
                        break;
                    case 2:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_local), 0.0f);
                        break;
                    case 3:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_samba), 0.0f);
                        break;
                    case 4:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_gallery), 0.0f);
                        break;
                    case 5:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_up), 0.0f);
                        break;
                    case 6:
                        if (mediaObject.getLocation().equals("bookmarks")) {
                            aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_fav), 0.0f);
                            break;
                        }
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_result), 0.0f);
                        break;
                    case 7:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_folder), 0.0f);
                        // Folders show the raw title rather than the readable title set above.
                        textView.setText(mediaObject.getTitle());
                        break;
                    case 8:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_gallery), 0.0f);
                        break;
                    case 9:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_camera), 0.0f);
                        break;
                    case 10:
                        if (this.owner.liveTvEnabled) {
                            aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_folder), 0.0f);
                            break;
                        }
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.amo_featured_live), 0.0f);
                        break;
                    case 11:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_music), 0.0f);
                        break;
                    case 15:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_dlna), 0.0f);
                        break;
                    case 17:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_globe), 0.0f);
                        break;
                    case 19:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.amo_featured), 0.0f);
                        break;
                    default:
                        aQuery.id(R.id.tb).image(this.owner.aq.getCachedImage(R.drawable.placeholder_folder), 0.0f);
                        break;
                }
            }
        }
        return view;
    }
}
