/*
 * Holds a site URL and an ignoreLoop flag in public mutable fields.
 */
package amo.castie.app;

public class siteList{

	public siteList(String siteUrl, boolean ignoreLoop){
		this.siteUrl = siteUrl;
		this.ignoreLoop = ignoreLoop;
	}
	public siteList(){

	}

	public String siteUrl;
	public boolean ignoreLoop;


}
