/*
 * Marks an id as a video id, storing it unchanged through YouTubeId.
 */
package amo.utils;

public class VideoId extends YouTubeId
{
	public VideoId(String id)
	{
		super(id);
	}
}
