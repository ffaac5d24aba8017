// Stand-in for ConnectSDK's DiscoveryManager (com.connectsdk.discovery) with the app's getAllCDs() addition.
// No multicast: what it finds is named by Java system properties.
//   connectsdk.stub.device    friendly name of a stand-in renderer (com.connectsdk.service.DeviceService);
//                             unset means no devices. Its id is the UDN "uuid:" + a name-based UUID.
//   connectsdk.stub.duration  seconds the renderer plays media whose MediaInfo has no duration (default 10).
//   connectsdk.stub.servers   comma-separated URLs of UPnP media server device descriptions, loopback hosts only.
//                             They are read on a background thread by init()/start(), and again by getAllCDs()
//                             while none has been found.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.upnp.ssdp.ContentDirectory;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class DiscoveryManager {
    private static DiscoveryManager instance;
    private final Map<String, ConnectableDevice> devices = new HashMap<String, ConnectableDevice>();
    private volatile List<ContentDirectory> cds = new ArrayList<ContentDirectory>();

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
            instance.start();
        }
    }

    public static DiscoveryManager getInstance() {
        init(null);
        return instance;
    }

    public synchronized Map<String, ConnectableDevice> getAllDevices() {
        String name = System.getProperty("connectsdk.stub.device");
        if (name != null && !name.equals("")) {
            String id = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes());
            if (!devices.containsKey(id)) {
                long dur = Long.parseLong(System.getProperty("connectsdk.stub.duration", "10"));
                devices.put(id, new ConnectableDevice(id, name, new DeviceService(dur)));
            }
        }
        return new HashMap<String, ConnectableDevice>(devices);
    }

    public List getAllCDs() {
        if (cds.isEmpty()) start();
        return new ArrayList<ContentDirectory>(cds);
    }

    // Reads the media server descriptions named by connectsdk.stub.servers in the background.
    public void start() {
        final String servers = System.getProperty("connectsdk.stub.servers", "");
        if (servers.equals("")) return;
        new Thread(() -> {
            List<ContentDirectory> found = new ArrayList<ContentDirectory>();
            for (String s : servers.split(",")) {
                try {
                    ContentDirectory cd = readDescription(new URL(s.trim()));
                    if (cd != null) found.add(cd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cds = found;
        }).start();
    }

    static String text(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }

    static boolean loopback(URL u) throws Exception {
        return InetAddress.getByName(u.getHost()).isLoopbackAddress();
    }

    // Only descriptions, control URLs and icons on this machine are used.
    static ContentDirectory readDescription(URL desc) throws Exception {
        if (!loopback(desc)) return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(desc.openStream()).getDocumentElement();
        URL base = text(root, "URLBase").equals("") ? desc : new URL(text(root, "URLBase"));
        NodeList services = root.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            URL control = new URL(base, text(service, "controlURL"));
            if (!text(service, "serviceType").contains("ContentDirectory") || !loopback(control)) continue;
            NodeList icons = root.getElementsByTagNameNS("*", "icon");
            URL icon = icons.getLength() > 0 ? new URL(base, text((Element) icons.item(0), "url")) : null;
            return new ContentDirectory(text(root, "friendlyName"), control.getFile(),
                    icon != null && loopback(icon) ? icon.toString() : "",
                    control.getProtocol() + "://" + control.getAuthority());
        }
        return null;
    }
}
