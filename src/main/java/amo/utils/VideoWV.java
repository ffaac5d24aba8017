/*
 * Keeps a data string given to the constructor; the no-argument form leaves it null.
 */
package amo.utils;

public class VideoWV
{
	private String data;

	public VideoWV()
	{

	}
	public VideoWV(String data)
	{
		this.data = data;

	}
}
