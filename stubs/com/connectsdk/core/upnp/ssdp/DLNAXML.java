// Stand-in for the app's ConnectSDK addition com.connectsdk.core.upnp.ssdp.DLNAXML: SOAP request bodies.
// BROWSE lists the children of the container whose id replaces the token objID.
package com.connectsdk.core.upnp.ssdp;

public class DLNAXML {
    public static final String BROWSE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
            + "<ObjectID>objID</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
            + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"
            + "</u:Browse></s:Body></s:Envelope>";
}
