/*
 * Finds UPnP Internet gateways and drives their port-mapping service. getDevices sends one SSDP
 * search, reads the Location header of each reply until the timeout runs out, and builds a device
 * from each new location. The constructor fetches that description, records the model name and
 * presentation page, and picks the first WAN IP or PPP connection service, whose type and control
 * URL every later action uses. Each action goes through call, which posts a SOAP envelope and
 * turns the reply into the out arguments or a UPNPResponseException carrying the device's error
 * code; the port-mapping methods turn selected codes into null or false.
 */
package amo.upnp.impls;

import amo.upnp.messages.ActionResponse;
import amo.upnp.messages.UPNPResponseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An Internet gateway (UPnP IGD) found with SSDP, and the SOAP actions of its WANIPConnection (or
 * WANPPPConnection) service. The search goes to the "host:port" in the system property amo.upnp.ssdp,
 * by default the SSDP multicast group; runs and tests set it to a loopback address.
 */
public class InternetGatewayDevice {
    /**
     * Sent as the search target (ST), so the search is aimed at devices of this type.
     */
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    private final RootDevice root = new RootDevice();
    /**
     * One value in milliseconds serves as the SSDP search window and as the connect and read
     * timeout for the description fetch and every SOAP call.
     */
    private final int timeout;
    /**
     * Set together with controlURL in the constructor; it becomes the u: namespace of each request
     * body and the prefix of its SOAPAction header.
     */
    private String serviceType;
    private URL controlURL;

    /** The root device's description. */
    public static class RootDevice {
        private String modelName;
        private URL presentationURL;

        public String getModelName() {
            return modelName;
        }

        /** The device's presentation page, or its description's address when it names none. */
        public URL getPresentationURL() {
            return presentationURL;
        }
    }

    private InternetGatewayDevice(URL location, int timeout) throws Exception {
        this.timeout = timeout;
        HttpURLConnection c = (HttpURLConnection) location.openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        Document d;
        try {
            d = parse(c.getInputStream());
        } finally {
            c.disconnect();
        }
        // A non-empty URLBase replaces the description's own address as the base for relative
        // presentation and control URLs; a controlURL of /ctl/IPConn keeps the base's host and
        // port and replaces its path.
        String base = text(d.getDocumentElement(), "URLBase");
        URL baseURL = base == null || base.equals("") ? location : new URL(base);
        // In document order the first device element is the outermost one, since any nested device
        // lies inside it.
        Element device = (Element) d.getElementsByTagNameNS("*", "device").item(0);
        root.modelName = text(device, "modelName");
        String presentation = text(device, "presentationURL");
        root.presentationURL = presentation == null ? location : new URL(baseURL, presentation);
        NodeList services = d.getElementsByTagNameNS("*", "service");
        // The search also covers services of embedded devices and stops at the first match,
        // because the loop condition ends once controlURL is set. Matching the colon-delimited
        // name accepts any version, such as WANIPConnection:1 or :2.
        for (int i = 0; i < services.getLength() && controlURL == null; i++) {
            Element s = (Element) services.item(i);
            String type = text(s, "serviceType");
            if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:"))) {
                serviceType = type;
                controlURL = new URL(baseURL, text(s, "controlURL"));
            }
        }
        // A description without such a service throws here; getDevices catches this and skips that
        // location.
        if (controlURL == null) throw new IOException("No WAN connection service at " + location);
    }

    /** Searches for gateways for timeout ms; null when none answers. */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        String target = System.getProperty("amo.upnp.ssdp", "239.255.255.250:1900");
        int colon = target.lastIndexOf(':');
        // MX is the timeout in whole seconds, at least 1: 3000 ms gives 3 and 500 ms gives 1.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nST: " + IGD
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + Math.max(1, timeout / 1000) + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        List<String> locations = new ArrayList<String>();
        List<InternetGatewayDevice> found = new ArrayList<InternetGatewayDevice>();
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long end = System.currentTimeMillis() + timeout;
            // Each receive waits only for the time left, and the loop exits before left reaches 0,
            // which setSoTimeout would treat as waiting forever.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                socket.receive(p);
                for (String line : new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    if (!line.toLowerCase().startsWith("location:")) continue;
                    // 9 is the length of location:, which is matched in any case, so the rest of
                    // the line is the URL.
                    String location = line.substring(9).trim();
                    // A location already seen ends the scan of this reply, so each gateway's
                    // description is fetched once even when it answers several times.
                    if (locations.contains(location)) break;
                    locations.add(location);
                    try {
                        found.add(new InternetGatewayDevice(new URL(location), timeout));
                    } catch (Exception e) {
                        // not a usable gateway
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // search time is over
        } finally {
            socket.close();
        }
        // Null rather than an empty array when no gateway qualified; other I/O errors from send or
        // receive propagate after the socket is closed.
        return found.isEmpty() ? null : found.toArray(new InternetGatewayDevice[found.size()]);
    }

    public RootDevice getIGDRootDevice() {
        return root;
    }

    public String getExternalIPAddress() throws UPNPResponseException, IOException {
        return call("GetExternalIPAddress").getOutActionArgumentValue("NewExternalIPAddress");
    }

    /** The mapping of extPort, or null when there is none. */
    public ActionResponse getSpecificPortMappingEntry(String remoteHost, int extPort, String protocol)
            throws IOException, UPNPResponseException {
        try {
            return call("GetSpecificPortMappingEntry", "NewRemoteHost", remoteHost,
                    "NewExternalPort", "" + extPort, "NewProtocol", protocol);
        } catch (UPNPResponseException e) {
            // Only error code 714 is read as no mapping; every other device error is rethrown.
            if (e.getDetailErrorCode() == 714) return null;
            throw e;
        }
    }

    /** The index-th mapping, or null past the end of the table. */
    public ActionResponse getGenericPortMappingEntry(int index) throws IOException, UPNPResponseException {
        try {
            return call("GetGenericPortMappingEntry", "NewPortMappingIndex", "" + index);
        } catch (UPNPResponseException e) {
            if (e.getDetailErrorCode() == 713) return null;
            throw e;
        }
    }

    /** The number of mappings, counted entry by entry. */
    public Integer getNatTableSize() throws IOException, UPNPResponseException {
        // Indexes are tried from 0 until one returns null: with three mappings, indexes 0 to 3 are
        // queried in four round trips and 3 is returned. Any other error ends the count with an
        // exception.
        int size = 0;
        while (getGenericPortMappingEntry(size) != null) size++;
        return size;
    }

    /** False when the gateway refuses the mapping because it conflicts with another one. */
    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
                                  String internalClient, int leaseDuration, String protocol)
            throws IOException, UPNPResponseException {
        try {
            // The mapping is always sent enabled, with ports and lease duration as decimal text.
            call("AddPortMapping", "NewRemoteHost", remoteHost, "NewExternalPort", "" + externalPort,
                    "NewProtocol", protocol, "NewInternalPort", "" + internalPort, "NewInternalClient", internalClient,
                    "NewEnabled", "1", "NewPortMappingDescription", description, "NewLeaseDuration", "" + leaseDuration);
            return true;
        } catch (UPNPResponseException e) {
            // Only code 718 becomes false; a refusal for any other reason still throws.
            if (e.getDetailErrorCode() == 718) return false;
            throw e;
        }
    }

    /** False when there was no such mapping. */
    public boolean deletePortMapping(String remoteHost, int extPort, String protocol)
            throws IOException, UPNPResponseException {
        try {
            call("DeletePortMapping", "NewRemoteHost", remoteHost, "NewExternalPort", "" + extPort,
                    "NewProtocol", protocol);
            return true;
        } catch (UPNPResponseException e) {
            if (e.getDetailErrorCode() == 714) return false;
            throw e;
        }
    }

    // Posts the action with its in arguments (name, value pairs) and returns the out arguments.
    private ActionResponse call(String action, String... args) throws IOException, UPNPResponseException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + serviceType + "\">");
        // args alternate name and value, such as NewExternalPort then 8080; a null value is sent
        // as an empty element.
        for (int i = 0; i < args.length; i += 2)
            body.append('<').append(args[i]).append('>').append(args[i + 1] == null ? "" : args[i + 1])
                    .append("</").append(args[i]).append('>');
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        HttpURLConnection c = (HttpURLConnection) controlURL.openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The quoted service type and action joined by #, matching the namespace used in the
            // body.
            c.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = c.getResponseCode();
            Document d;
            try {
                // A failed reply is parsed from the error stream, where the device puts its SOAP
                // fault; if that cannot be parsed, only the HTTP code is reported.
                d = parse(code == 200 ? c.getInputStream() : c.getErrorStream());
            } catch (Exception e) {
                throw new IOException("HTTP " + code + " for " + action);
            }
            if (code != 200) {
                // errorCode is searched among all descendants, since it sits nested inside the
                // fault detail; a found code becomes a UPNPResponseException with its description.
                String error = text(d.getDocumentElement(), "errorCode");
                if (error == null) throw new IOException("HTTP " + code + " for " + action);
                throw new UPNPResponseException(Integer.parseInt(error.trim()),
                        text(d.getDocumentElement(), "errorDescription"));
            }
            Map<String, String> outArgs = new LinkedHashMap<String, String>();
            // The first element child of Body is the action's response element; text and
            // whitespace nodes before it are skipped.
            Node answer = d.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
            while (answer != null && answer.getNodeType() != Node.ELEMENT_NODE) answer = answer.getNextSibling();
            for (Node n = answer == null ? null : answer.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE) outArgs.put(n.getLocalName(), n.getTextContent());
            return new ActionResponse(outArgs);
        } finally {
            c.disconnect();
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed: without it getLocalName returns null and the
        // wildcard-namespace lookups in this class do not match.
        f.setNamespaceAware(true);
        try {
            return f.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    // The text of the first element named name under e: a direct child first, else any descendant.
    private static String text(Element e, String name) {
        // A direct child wins over a deeper element of the same name, so a device's own modelName
        // is taken rather than one of an embedded device; otherwise the first descendant in
        // document order is used.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getLocalName())) return n.getTextContent().trim();
        NodeList l = e.getElementsByTagNameNS("*", name);
        // Null when no such element exists; the text is trimmed, so an empty element gives an
        // empty string.
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
    }
}
