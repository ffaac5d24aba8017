/*
 * Marks an id as a playlist id, storing it unchanged through YouTubeId.
 */
package amo.utils;

public class PlaylistId extends YouTubeId
{
	public PlaylistId(String id)
	{
		super(id);
	}
}
