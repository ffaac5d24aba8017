// Stand-in for the app's ConnectSDK addition com.connectsdk.core.upnp.ssdp.ContentDirectory: one media server's
// UPnP ContentDirectory service. URI_P is the server base (http://host:port), controlURL the path under it.
package com.connectsdk.core.upnp.ssdp;

public class ContentDirectory {
    public String friendlyName, controlURL, iconUrl, URI_P;

    public ContentDirectory(String friendlyName, String controlURL, String iconUrl, String URI_P) {
        this.friendlyName = friendlyName;
        this.controlURL = controlURL;
        this.iconUrl = iconUrl;
        this.URI_P = URI_P;
    }
}
