/*
 * Starts a loopback HTTP server that serves a gateway description and answers SOAP port-mapping
 * actions from an in-memory table, plus a UDP socket that answers gateway searches with that
 * description's location, then launches the app pointed at them. The main looper's clock is
 * advanced to fire the service's checks. Between steps the test joins the worker thread tupnp or
 * polls maps, because the SOAP handler and the SSDP thread read and change maps and refuseDelete
 * on other threads. In order, it checks the first mapping and takeover, the ten-minute back-off, a
 * retry after a refused delete, and that no check runs after the services stop.
 */
package amo.castie.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import amo.utils.Utils;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** CastieUpnpRouterService against a stand-in Internet gateway on loopback (SSDP over UDP, SOAP over HTTP). */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    /**
     * Service type that appears both in the description's service list and as the namespace of
     * every SOAP response, so the app finds the control URL under it.
     */
    static final String WAN = "urn:schemas-upnp-org:service:WANIPConnection:1";
    /** The gateway's port mappings: external port to internal client. */
    final Map<String, String> maps = new ConcurrentHashMap<>();
    /** The gateway's entry requests so far (the third fails); whether it refuses to delete a mapping. */
    final AtomicInteger entries = new AtomicInteger();
    volatile boolean refuseDelete;

    /**
     * Returns the text of the first element with this name, using a lazy regex, or an empty string
     * when the element is absent.
     */
    static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Adds an XML declaration and sends the status with the length of the UTF-8 bytes rather than
     * characters. Closing the exchange ends the response.
     */
    static void reply(HttpExchange x, int code, String xml) throws java.io.IOException {
        byte[] b = ("<?xml version=\"1.0\"?>" + xml).getBytes(UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * Dispatches on the action name and applies it to maps. A non-zero fault becomes HTTP 500 with
     * that error code in a SOAP fault; otherwise the reply is a 200 wrapping an <Action>Response.
     * Branch order matters: the unknown-port check comes before GetSpecific and Delete, so both
     * fault on a port not in the table. AddPortMapping skips that check and faults only when the
     * port is already taken.
     */
    void soap(HttpExchange x) throws java.io.IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8), out = "", port = arg(body, "NewExternalPort");
        // Keeps only the text after '#' and drops the quotes, so a header ending in
        // "WANIPConnection:1#AddPortMapping" gives AddPortMapping.
        String action = x.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*#|\"", "");
        int fault = 0;
        // Listing entries works like this: the third listing request of the whole test gets 501
        // whatever its index. Any other request succeeds for an index below the table size and
        // gets 713 once the index reaches it, which ends the app's walk through the table.
        if (action.equals("GetExternalIPAddress")) out = "<NewExternalIPAddress>203.0.113.5</NewExternalIPAddress>";
        else if (action.equals("GetGenericPortMappingEntry"))
            fault = entries.incrementAndGet() == 3 ? 501 : Integer.parseInt(arg(body, "NewPortMappingIndex")) < maps.size() ? 0 : 713;
        else if (!maps.containsKey(port) && !action.equals("AddPortMapping")) fault = 714;
        else if (action.equals("GetSpecificPortMappingEntry")) out = "<NewInternalClient>" + maps.get(port) + "</NewInternalClient>";
        else if (action.equals("DeletePortMapping")) {
            // While refuseDelete is set, the mapping stays and fault 606 is returned.
            if (refuseDelete) fault = 606; else maps.remove(port);
        } else if (maps.containsKey(port)) fault = 718;
        else maps.put(port, arg(body, "NewInternalClient"));
        reply(x, fault == 0 ? 200 : 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + (fault == 0
                ? "<u:" + action + "Response xmlns:u=\"" + WAN + "\">" + out + "</u:" + action + "Response>"
                : "<s:Fault><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + fault
                + "</errorCode></UPnPError></detail></s:Fault>") + "</s:Body></s:Envelope>");
    }

    @Test
    public void appMapsItsPortsOnTheGatewayReplacingOthersAndBacksOff() throws Exception {
        // Port 0 lets the system pick a free port. The SSDP reply reads that port back for its
        // LOCATION.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String desc = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><modelName>Loopback IGD</modelName>"
                + "<serviceList><service><serviceType>" + WAN + "</serviceType><controlURL>/ctl</controlURL></service></serviceList></device></root>";
        http.createContext("/desc.xml", x -> reply(x, 200, desc));
        http.createContext("/ctl", this::soap);
        http.start();
        // The app's search is sent to this loopback UDP socket through the amo.upnp.ssdp property
        // set below.
        DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Answers each datagram that names an Internet gateway device and ignores all others. The
        // loop ends when closing the socket in the finally block makes receive throw.
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    ssdp.receive(p);
                    if (!new String(p.getData(), 0, p.getLength(), UTF_8).contains("device:InternetGatewayDevice:1")) continue;
                    byte[] b = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes(UTF_8);
                    ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
        try {
            System.setProperty("amo.upnp.ssdp", "127.0.0.1:" + ssdp.getLocalPort());
            CastieUpnpRouterService.gatewayTimeout = 1000;
            // Another host holds the SMB port before launch, so the first check has to replace
            // that mapping rather than add a new one.
            maps.put("" + Utils.getSMBPort(), "127.0.0.2");
            AppStart.launch();
            String lan = "" + Utils.getLANPort(), smb = "" + Utils.getSMBPort();
            // the first check, 1.5 s after the start, adds the LAN port and takes the SMB port over, though an entry of
            // the gateway's table listing fails
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // Mappings are made off the test thread, so this polls up to 200 times at 50 ms
            // intervals (10 s) until both ports point at 127.0.0.1.
            for (int i = 0; i < 200 && !("127.0.0.1".equals(maps.get(lan)) && "127.0.0.1".equals(maps.get(smb))); i++)
                Thread.sleep(50);
            assertEquals("127.0.0.1", maps.get(lan));
            assertEquals("127.0.0.1", maps.get(smb));
            // wanIP is private to Utils. Reflection reads it to confirm that the
            // GetExternalIPAddress answer was stored.
            Field wan = Utils.class.getDeclaredField("wanIP");
            wan.setAccessible(true);
            assertEquals("203.0.113.5", wan.get(null));
            // the check a minute later finds both in place and waits 10 minutes before the next
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // delayMillis of 600000 ms is the ten-minute wait before the next check.
            for (int i = 0; i < 200 && !CastieUpnpRouterService.portsMapped; i++) Thread.sleep(50);
            assertEquals(600000, CastieUpnpRouterService.delayMillis);
            // Waits for the check's thread to finish so the next step starts from a settled table.
            CastieUpnpRouterService.tupnp.join();

            // after a Wi-Fi reconnect another host holds the SMB port and the gateway will not delete it: the check
            // 10 minutes later tries again and takes the port over
            maps.put(smb, "127.0.0.2");
            refuseDelete = true;
            // A Wi-Fi connected broadcast makes the service schedule a check. The first idle
            // delivers the broadcast and the second runs 1.5 s of delayed work.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            CastieUpnpRouterService.tupnp.join();
            // The delete is allowed again only after that failed check, so the takeover can only
            // come from the check delayMillis later.
            refuseDelete = false;
            ShadowLooper.idleMainLooper(CastieUpnpRouterService.delayMillis, TimeUnit.MILLISECONDS);
            CastieUpnpRouterService.tupnp.join();
            assertEquals("127.0.0.1", maps.get(smb));

            // once the service is destroyed no check runs and the gateway's table stays as it is
            AppStart.stopServices();
            // Cleared after stopping: any later check would map the ports again, so a table still
            // empty an hour on shows that none ran.
            maps.clear();
            ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
            CastieUpnpRouterService.tupnp.join();
            assertTrue(maps.isEmpty());
        } finally {
            // Stopping again here also cleans up when an earlier assertion threw.
            AppStart.stopServices();
            ssdp.close();
            http.stop(0);
        }
    }
}
