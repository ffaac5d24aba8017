package amo.utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class VideoStream
{
	protected String mUrl;

	/**
	 * Parses an &-separated key=value string of percent-encoded values; pairs without "=" are
	 * skipped, a value runs to the end of its pair and a repeated key keeps the last value.
	 */
	public VideoStream(String urlEncodingMap)
	{
		String[] pairs = urlEncodingMap.split("&");

		Map<String, String> parts = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i++)
		{
			String[] kvpair = pairs[i].split("=", 2);
			if (kvpair != null && kvpair.length >= 2)
			{
				parts.put(kvpair[0], URLDecoder.decode(kvpair[1]));
			}
		}
		// A missing url or sig key puts the text "null" into the URL.
		mUrl = parts.get("url") + "&signature=" + parts.get("sig");
	}
	public String getUrl()
	{
		return mUrl;
	}
}
