/*
 * Holds one playlist entry for display, built from URLs, an image, a type and raw text. Both
 * constructors clean the title with parseTitle and the description with stripColorTags. Only the
 * second constructor turns a seconds count into a padded clock string. The item and playlist URLs
 * are fixed, while type, image and subtitle have setters.
 */
package amo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PlaylistItem
{
	private final String itemUrl;
	private final String playlistUrl;

	private String title;
	private String imageUrl;
	private String description;
	private String itemType;
	private String duration;
	private String subtitle;

	public String getTitle()
	{
		return title;
	}
	public String getDescription()
	{
		return description;
	}
	public String getPlaylistUrl()
	{
		return playlistUrl;
	}
	public String getItemUrl()
	{
		return itemUrl;
	}
	public String getImageUrl()
	{
		return imageUrl;
	}
	public String getItemType()
	{
		return itemType;
	}
	public String getDuration()
	{
		return duration;
	}
	public String getSubtitle()
	{
		return subtitle;
	}
	public void setType(String itemType)
	{
		this.itemType = itemType;
	}
	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}
	public PlaylistItem(String title, String description, String playlistUrl, String itemUrl, String imageUrl, String itemType)
	{
		this.title = parseTitle(title);
		this.playlistUrl = playlistUrl;
		this.imageUrl = imageUrl;
		this.description = stripColorTags(description);
		this.itemUrl = itemUrl;
		this.itemType = itemType;
		this.duration = "";
	}
	public PlaylistItem(String title, String description, String playlistUrl, String itemUrl, String imageUrl, String itemType, String duration)
	{
		this.title = parseTitle(title);
		this.playlistUrl = playlistUrl;
		this.imageUrl = imageUrl;
		this.description = stripColorTags(description);
		this.itemUrl = itemUrl;
		this.itemType = itemType;
		this.duration = duration;

		// A duration of "125" becomes 125000 ms, which formats in UTC as "00:02:05", is shortened
		// to "02:05" and is stored as " 02:05 ". Input that is not a number leaves the raw
		// duration as it was.
		try
		{
			int ms = Integer.parseInt(duration) * 1000;
			TimeZone tz = TimeZone.getTimeZone("UTC");
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss"); // HH for 0-23
			df.setTimeZone(tz);
			String time = df.format(new Date(ms));
			time = time.startsWith("00:") ? time.substring(3) : time;
			this.duration = " " + time + " ";
		}
		catch (Exception ex)
		{

		}
	}
	/**
	 * Removes the first "[COLOR=" through the first "]" and then every "[/COLOR]", so
	 * "[COLOR=red]Hi[/COLOR]" becomes "Hi". Null and empty input are returned unchanged.
	 */
	private static String stripColorTags(String s)
	{
		if (s == null || s.equals("")) return s;
		if (s.indexOf("[COLOR=") >= 0)
		{
			int open = s.indexOf("[COLOR=");
			int close = s.indexOf("]");
			if (close >= 0)
			{
				if (open >= 0)
				{
					s = s.substring(0, open) + s.substring(close + 1);
				}
				s = s.replace("[/COLOR]", "");
			}
		}
		return s;
	}
	/**
	 * A null title gives "". Dots become spaces, and the text is cut one character before each
	 * release marker, dropping the space in front of it.
	 */
	static String parseTitle(String t)
	{
		if (t == null) return "";

		String s = t;
		s = s.replace(".", " ");
		String low = s.toLowerCase();

		int xvid = low.indexOf("xvid");
		int hdtv = low.indexOf("hdtv");
		int bdrip = low.indexOf("bdrip");
		int dvd = low.indexOf("dvd");
		int x264 = low.indexOf("x264");
		int proper = low.indexOf("proper");
		int bracket = low.indexOf("[");
		int divx = low.indexOf("divx");

		// Marker indexes come from the uncut text, so a later cut can run past the shortened
		// string and throw, which ends the cutting. For example, "Show.S01E02.HDTV.XviD" is cut at
		// hdtv to "Show S01E02". The xvid cut then throws, so "Show S01E02" is kept.
		try
		{
			if (hdtv >= 0) s = s.substring(0, hdtv - 1);
			if (xvid >= 0) s = s.substring(0, xvid - 1);
			if (bdrip >= 0) s = s.substring(0, bdrip - 1);
			if (proper >= 0) s = s.substring(0, proper - 1);
			if (dvd >= 0) s = s.substring(0, dvd - 1);
			if (x264 >= 0) s = s.substring(0, x264 - 1);
			if (bracket >= 0) s = s.substring(0, bracket - 1);
			if (divx >= 0) s = s.substring(0, divx - 1);
		}
		catch (Exception ex)
		{

		}

		return stripColorTags(s);
	}
	@Override
	public String toString()
	{
		return title;
	}
}
