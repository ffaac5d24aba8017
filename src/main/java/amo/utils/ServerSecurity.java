/*
 * Stores a record for one file request: a uuid, a filename, the request, expiry and creation
 * times, and a request count. A source IP and a DLNA path are optional. The count, request time,
 * expiry, IP and DLNA path can be changed after construction. The uuid, filename and creation time
 * cannot.
 */
package amo.utils;

import java.util.Date;

public class ServerSecurity
{
	private Date requestTime;
	private Date expires;
	private Date created;
	private String uuid = null;
	private String filename;
	private String sourceIP;
	private String dlnaPath;

	private int requests;

	/**
	 * The three constructors differ only in how many optional fields they take. An IP or DLNA path
	 * that is not passed stays null until its setter is called.
	 */
	public ServerSecurity(String uuid, String filename, Date requestTime, Date expires, Date created, int requests)
	{
		this.uuid = uuid;
		this.filename = filename;
		this.requestTime = requestTime;
		this.expires = expires;
		this.requests = requests;
		this.created = created;
	}
	public ServerSecurity(String uuid, String filename, Date requestTime, Date expires, Date created, int requests, String sourceIP)
	{
		this.uuid = uuid;
		this.filename = filename;
		this.requestTime = requestTime;
		this.expires = expires;
		this.requests = requests;
		this.created = created;
		this.sourceIP = sourceIP;
	}
	public ServerSecurity(String uuid, String filename, Date requestTime, Date expires, Date created, int requests, String sourceIP, String dlnaPath)
	{
		this.uuid = uuid;
		this.filename = filename;
		this.requestTime = requestTime;
		this.expires = expires;
		this.requests = requests;
		this.created = created;
		this.sourceIP = sourceIP;
		this.dlnaPath = dlnaPath;
	}
	public String getUUID()
	{
		return uuid;
	}
	public String getDLNA()
	{
		return dlnaPath;
	}
	public String getFilename()
	{
		return filename;
	}
	public String getSourceIP()
	{
		return sourceIP;
	}
	public Date getRequestTime()
	{
		return requestTime;
	}
	public Date getExpires()
	{
		return expires;
	}
	public Date getCreated()
	{
		return created;
	}
	public int getRequests()
	{
		return requests;
	}
	/**
	 * Only the uuid and filename are printed, so times, IP and count stay out of this text.
	 */
	@Override
	public String toString()
	{
		return String.format("(uuid=%s, filename=%s)", uuid, filename);
	}
	public void setRequests(int requests)
	{
		this.requests = requests;
	}
	public void setRequestTime(Date requestTime)
	{
		this.requestTime = requestTime;
	}
	public void setExpires(Date expires)
	{
		this.expires = expires;
	}
	public void setSourceIP(String sourceIP)
	{
		this.sourceIP = sourceIP;
	}

	public void setDlnaPath(String dlnaPath)
	{
		this.dlnaPath = dlnaPath;
	}
}
