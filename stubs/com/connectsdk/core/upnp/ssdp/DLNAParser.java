// Stand-in for the app's ConnectSDK addition com.connectsdk.core.upnp.ssdp.DLNAParser: reads the DIDL-Lite inside a
// ContentDirectory Browse answer (the whole SOAP envelope) into ContentFiles. Containers get itemUrl "";
// items get the first res as URL, its duration (H:MM:SS), upnp:albumArtURI as cover and sec:CaptionInfo(Ex) as subtitle.
package com.connectsdk.core.upnp.ssdp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DLNAParser {

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static Element first(Element e, String localName) {
        NodeList l = e.getElementsByTagNameNS("*", localName);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    static String text(Element e, String localName, String none) {
        Element c = first(e, localName);
        return c != null ? c.getTextContent().trim() : none;
    }

    public static List<ContentFiles> getBrowseFiles(String xml, String controlURL, String postUrl, String airplayid,
            String URI_P, String objectID) throws Exception {
        List<ContentFiles> files = new ArrayList<ContentFiles>();
        Element didl = parse(text(parse(xml), "Result", ""));
        for (Node n = didl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            boolean isItem = e.getLocalName().equals("item");
            if (!isItem && !e.getLocalName().equals("container")) continue;
            Element res = isItem ? first(e, "res") : null;
            String duration = res != null && res.hasAttribute("duration")
                    ? res.getAttribute("duration").replaceAll("\\.\\d*$", "") : null;
            String subUrl = text(e, "CaptionInfoEx", text(e, "CaptionInfo", ""));
            String parentID = e.hasAttribute("parentID") ? e.getAttribute("parentID") : objectID;
            files.add(new ContentFiles(text(e, "title", ""), res != null ? res.getTextContent().trim() : "",
                    text(e, "albumArtURI", ""), text(e, "description", null), e.getAttribute("id"), parentID,
                    duration, controlURL, URI_P, subUrl, text(e, "class", ""),
                    res != null ? res.getAttribute("protocolInfo") : ""));
        }
        return files;
    }
}
