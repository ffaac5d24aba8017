/*
 * Data holder for one browsable entry: a local or samba file or folder, or a server object with
 * object and parent IDs and a control URL. The two constructors derive the title fields and the
 * rest are plain accessors. MediaItemAdapter reads kind, location, item URL, URIP, duration and
 * the cover fields to draw a row, and it can write coverLocation back.
 */
package amo.castie.app;

import amo.utils.Utils;

public class MediaObject {
	
	private String subinfo;
	private boolean media;
	private String location;
	private String title;
	private String readableTitle;
	private String itemUrl;
	private String desc;
	private boolean folder;
	/**
	 * Base that MediaItemAdapter prefixes to cover paths starting with "/". When set, image
	 * entries are also loaded directly from their location as a URL.
	 */
	private String URIP;
    private String coverLocation;
    private boolean hasCover = false;
    private boolean samba = false;
    private String objectID;
    private String parentID;
    private String controlURL;
    /**
     * Selects the placeholder icon in MediaItemAdapter; kind 7 also changes how the second
     * constructor extracts the name.
     */
    private int kind = 0;
    private String duration;
    private String search;
    
	/**
	 * Uses the given title unchanged for both title and readableTitle; no stripping is applied.
	 */
	public MediaObject(String location, boolean samba, boolean isFolder, int kind, String title){
		this.location = location;
		this.title = title;
		this.readableTitle = title;
		this.samba = samba;
		this.folder = isFolder;
		this.kind = kind;
	}	
	
	/**
	 * Derives the title from the path. When isGameDir is true, the whole location becomes every
	 * title field.
	 */
	public MediaObject(String location, boolean samba, boolean isFolder, boolean isGameDir, int kind){
		if(!isGameDir) {
			this.location = location;
			String name = "";
			// For kind 7 the name is the last path segment with any dot kept. A local path ending
			// in "/" therefore yields an empty name.
			if(kind == 7) {
				if (!samba) {
					// Without a slash the index stays -1, so the whole name is kept.
					int filesFolderIndex = location.lastIndexOf("/");
					int folderIndex = location.length();
					name = location.substring(filesFolderIndex+1, folderIndex); 
				} else {
					// samba folder paths end with a slash, drop it before taking the last segment
					String copyLocation = location.substring(0, location.length() - 1);				
					int filesFolderIndex = copyLocation.lastIndexOf("/");
					int folderIndex = copyLocation.length();
					name = copyLocation.substring(filesFolderIndex+1, folderIndex);
				}
			} else {
				// Otherwise the name is the last segment without its extension, so /media/clip.mp4
				// gives clip.
				int filesFolderIndex = location.lastIndexOf("/");
				int extensionIndex = location.lastIndexOf(".");
				if (extensionIndex == -1) {
					extensionIndex = location.length();
				}
				// A dot before the last slash belongs to a folder name, so /media/v.1/clip keeps
				// the whole name "clip" instead of cutting at that dot.
				if (extensionIndex < filesFolderIndex) {
					extensionIndex = location.length();
				}
				// With no slash the whole name is kept, e.g. "x.mp4" gives "x".
				name = location.substring(filesFolderIndex+1, extensionIndex); 
			}
			this.title = name;
			// The raw name stays in title while Utils.stripTitle produces the displayed form.
			this.readableTitle = Utils.stripTitle(name);
			this.samba = samba;
			this.folder = isFolder;
			this.kind = kind;
		} else {
			this.location = location;
			this.title = location;
			this.readableTitle = location;
			this.samba = samba;
			this.folder = isFolder;
			this.kind = kind;
		}
	}


    public String getSearch() {
        return this.search;
    }

    public void setSearch(final String search) {
        this.search = search;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(final String duration) {
        this.duration = duration;
    }

    public int getKind() {
        return this.kind;
    }

    public void setKind(final int kind) {
        this.kind = kind;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(final String s) {
        this.desc = s;
    }

    public String getReadableTitle() {
        return this.readableTitle;
    }

    public void setReadableTitle(final String s) {
        this.readableTitle = s;
    }

    public String getSubinfo() {
        return this.subinfo;
    }

    public void setSubinfo(final String s) {
        this.subinfo = s;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String s) {
        this.title = s;
    }

    public String getURIP() {
        return this.URIP;
    }

    public void setURIP(final String s) {
        this.URIP = s;
    }

    public String getItemURL() {
        return this.itemUrl;
    }

    public void setItemUrl(final String s) {
        this.itemUrl = s;
    }

    public String getControlURL() {
        return this.controlURL;
    }

    public void setControlURL(final String controlURL) {
        this.controlURL = controlURL;
    }

    public String getObjectID() {
        return this.objectID;
    }

    public void setObjectID(final String objectID) {
        this.objectID = objectID;
    }

    public String getParentID() {
        return this.parentID;
    }

    public void setParentID(final String s) {
        this.parentID = s;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String s) {
        this.location = s;
    }

    public boolean isFolder() {
        return this.folder;
    }

    public void setFolder(final boolean b) {
        this.folder = b;
    }

    public boolean isMedia() {
        return this.media;
    }

    public void setMedia(final boolean b) {
        this.media = b;
    }

    /**
     * When true, MediaItemAdapter loads coverLocation as the thumbnail for entries that are not
     * image files.
     */
    public boolean isHasCover() {
        return this.hasCover;
    }

    public void setHasCover(final boolean b) {
        this.hasCover = b;
    }

    /**
     * Returns the cover location; it may be null when unset.
     */
    public String getCoverLocation() {
        return this.coverLocation;
    }

    public void setCoverLocation(final String s) {
        this.coverLocation = s;
    }

    public boolean isSamba() {
        return this.samba;
    }

    public void setSamba(final boolean b) {
        this.samba = b;
    }
	
}
