// Stand-in for the app's ConnectSDK addition com.connectsdk.core.upnp.ssdp.ContentFiles: one entry of a
// ContentDirectory Browse result. itemUrl is "" for a container.
package com.connectsdk.core.upnp.ssdp;

public class ContentFiles {
    public String dcTitle, itemUrl, dcAlbumArt, dcDesc, objectID, parentID, duration, controlURL, URI_P, subUrl,
            upnpClass, protocolInfo;

    public ContentFiles(String dcTitle, String itemUrl, String dcAlbumArt, String dcDesc, String objectID,
            String parentID, String duration, String controlURL, String URI_P, String subUrl, String upnpClass,
            String protocolInfo) {
        this.dcTitle = dcTitle;
        this.itemUrl = itemUrl;
        this.dcAlbumArt = dcAlbumArt;
        this.dcDesc = dcDesc;
        this.objectID = objectID;
        this.parentID = parentID;
        this.duration = duration;
        this.controlURL = controlURL;
        this.URI_P = URI_P;
        this.subUrl = subUrl;
        this.upnpClass = upnpClass;
        this.protocolInfo = protocolInfo;
    }
}
