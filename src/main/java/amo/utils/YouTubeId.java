/*
 * Base for typed ids, holding the id string that getId returns unchanged.
 */
package amo.utils;

public abstract class YouTubeId
{
	protected String mId;

	public YouTubeId(String id)
	{
		mId = id;
	}
	public String getId()
	{
		return mId;
	}
}
