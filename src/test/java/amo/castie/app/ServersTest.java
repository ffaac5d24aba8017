/*
 * Exercises the LAN HTTP server, the SMB proxy and the self-test screen over real loopback sockets
 * after AppStart launches the app. start() waits until both services report running. Requests go
 * through HttpURLConnection: lan() adds the Wi-Fi PIN the servers check, and body() reads error
 * streams as well as normal ones. The tests cover byte ranges, the playlist, receiver reports,
 * DLNA relaying, per-host SMB logins, services coming back after destruction and the self-test's
 * retry. stopServers shuts both servers down once after the class's last test.
 */
package amo.castie.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.LocalProxyService;
import amo.smb.SambaProxyService;
import amo.smb.SambaServers;
import amo.utils.Utils;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The LAN server, the SMB proxy and the self-test screen, as the app starts them (one JVM per class). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    static CastieGUI start() throws InterruptedException {
        CastieGUI gui = AppStart.launch();
        await(() -> LocalProxyService.getRunning() && SambaProxyService.getRunning());
        return gui;
    }

    @AfterClass
    public static void stopServers() {
        LocalProxyService.stopServer();
        SambaProxyService.stopServer();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        AppStart.await(c, 300, 0);
    }

    /**
     * Calling getResponseCode sends the request at once, so headers can be read directly. A null
     * range sends no Range header.
     */
    static HttpURLConnection get(int port, String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        c.getResponseCode();
        return c;
    }

    /**
     * Codes of 400 and above come with an error stream, which can be null for an empty reply; that
     * case returns "".
     */
    static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Appends the PIN with & when the path already has a query, otherwise with ?.
     */
    static HttpURLConnection lan(String path, String range) throws Exception {
        return get(Utils.getLANPort(), path + (path.contains("?") ? "&" : "?") + "pin=" + Utils.getWifiPIN(), range);
    }

    @Test
    public void lanServerServesFilesPlaylistWelcomeMediaServersAndRelaysReports() throws Exception {
        CastieGUI gui = start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        // A ten-byte file keeps the ranges easy to trace. bytes=2-5 gives "2345" with
        // Content-Range bytes 2-5/10, and bytes=7- runs to the end for "789". bytes=10- starts
        // past the last index, 9, so it gets 416.
        Files.writeString(new File(dir, "my clip.mp4").toPath(), "0123456789");
        // The space in the name is encoded with the app's own encoder, the form the server has to
        // decode.
        String path = "/Movies/" + Utils.doEncodeLS("my clip.mp4");

        HttpURLConnection c = lan(path, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        assertEquals("0123456789", body(c));
        assertTrue(c.getHeaderField("contentFeatures.dlna.org").endsWith("FLAGS=01700000000000000000000000000000"));
        c = lan(path, "bytes=2-5");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
        assertEquals("2345", body(c));
        c = lan(path, "bytes=7-");
        assertEquals("789", body(c));
        assertEquals(416, lan(path, "bytes=10-").getResponseCode());
        assertEquals(404, lan("/Movies/none.mp4", null).getResponseCode());
        // The same path without the PIN is forbidden.
        assertEquals(403, get(Utils.getLANPort(), path, null).getResponseCode());

        c = lan("/castie/welcome.jpg", null);
        assertEquals("image/jpeg", c.getContentType());
        assertTrue(body(c).length() > 100);

        // the playlist the app writes for a folder lists each file by a URL this server answers
        Utils.generateM3U8(dir, gui);
        String m3u = body(lan("/castie/castie.m3u8", null));
        assertTrue(m3u, m3u.startsWith("#EXTM3U"));
        // Takes line index 2 of the playlist as a file URL and fetches it directly, without the
        // lan() helper.
        String item = m3u.split("\n")[2];
        assertEquals("0123456789", body((HttpURLConnection) new URL(item).openConnection()));

        // a receiver's report reaches the main screen's listeners
        assertEquals("OK", body(lan("/castie/report?state=paused&dur=90&pos=42&url=http://x/a.mp4&title=Clip", null)));
        // Waits until the report has reached the main screen before reading its fields.
        await(() -> !gui.lastPStates.isEmpty() && "Clip".equals(CastieGUI.curTitle));
        assertEquals("Paused", gui.lastPStates.get(0));
        // pos=42 and dur=90 seconds show as 00:42 / 01:30. The later report with only seek=75
        // moves the time to 01:15 and keeps the duration.
        assertEquals("00:42 / 01:30", gui.pbTime.getText().toString());
        assertEquals("http://x/a.mp4", LocalProxyService.getLastMI().getUrl());
        assertEquals("OK", body(lan("/castie/report?seek=75", null)));
        await(() -> "01:15 / 01:30".equals(gui.pbTime.getText().toString()));

        // /dlna/<host:port>/<path> is fetched from that media server, with the Range passed on
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getRawPath() + " " + x.getRequestHeaders().getFirst("Range")).getBytes(UTF_8);
            x.sendResponseHeaders(206, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        media.start();
        c = lan("/dlna/127.0.0.1:" + media.getAddress().getPort() + "/MediaItems/a%20b.mp3", "bytes=1-2");
        assertEquals(206, c.getResponseCode());
        assertEquals("/MediaItems/a%20b.mp3 bytes=1-2", body(c));
        media.stop(0);
    }

    @Test
    public void smbProxyUsesTheLoginOfItsHostAndEndsRangesAtTheFileEnd() throws Exception {
        SmbTest.startSmbd();
        try {
            start();
            // The host in the path picks the stored server with that address, so the first entry's
            // wrong login for another address is not used.
            String url = "/stream.smb/" + SmbTest.host + "/media/Movies/film.mp4?pin=" + Utils.getWifiPIN();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sambaservers",
                    new Gson().toJson(Arrays.asList(new SambaServers("Other", "127.0.0.2:1445", SmbTest.USER, "wrong", ""),
                            new SambaServers("Box", SmbTest.host, SmbTest.USER, "secret", "")))).commit();
            // The range end is cut at the file end: 199990-299999 on a 200000-byte file becomes
            // 199990-199999, which is ten bytes.
            HttpURLConnection c = get(Utils.getSMBPort(), url, "bytes=199990-299999");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 199990-199999/200000", c.getHeaderField("Content-Range"));
            // ISO-8859-1 maps each byte to one char, so the random bytes compare exactly.
            assertEquals(new String(SmbTest.film, 199990, 10, ISO_8859_1), new String(c.getInputStream().readAllBytes(), ISO_8859_1));
            assertTrue(c.getHeaderField("contentFeatures.dlna.org").endsWith("FLAGS=01700000000000000000000000000000"));
            // Once the stored list holds a wrong password, the same request is forbidden.
            SmbTest.servers("wrong");
            assertEquals(403, get(Utils.getSMBPort(), url, null).getResponseCode());
        } finally {
            // This test starts smbd through SmbTest's setup itself, so it also stops it.
            SmbTest.smbd.destroy();
            SmbTest.smbd.waitFor();
        }
    }

    @Test
    public void serversStartAgainWhenTheSystemCreatesTheirServicesAgain() throws Exception {
        start();
        // Calls onDestroy directly, as the system would, which leaves both services not running.
        LocalProxyService.getInstance().onDestroy();
        SambaProxyService.getInstance().onDestroy();
        assertFalse(LocalProxyService.getRunning() || SambaProxyService.getRunning());
        // sticky services come back in the same process
        Robolectric.buildService(LocalProxyService.class).create().startCommand(0, 1);
        Robolectric.buildService(SambaProxyService.class).create().startCommand(0, 1);
        await(() -> LocalProxyService.getRunning() && SambaProxyService.getRunning());
    }

    @Test
    public void selfTestScreenFailsWithSmbProxyDownAndPassesOnRetry() throws Exception {
        start();
        PreferenceActivity settings = Robolectric.buildActivity(EditSettings.class).setup().get();
        Preference test = settings.findPreference("testServers");
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == test) list.performItemClick(null, i, i);
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(TestServers.class.getName(), i.getComponent().getClassName());

        // Stopping the SMB proxy just before the screen runs makes Test #2 fail while Test #1
        // still passes.
        SambaProxyService.stopServer();
        TestServers ts = Robolectric.buildActivity(TestServers.class, i).setup().get();
        TextView result = ts.findViewById(R.id.warning_text);
        await(() -> result.getText().length() > 0);
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("Test #1 SUCCESS!\r\nTest #2 FAILED!"));

        // the service's own watchdog brings the stopped proxy back after 30 s
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(SambaProxyService::getRunning);
        ts.findViewById(R.id.next_first).performClick();
        await(() -> result.getText().length() > 0);
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("All tests completed"));
        assertTrue(result.isShown());

        // Retry tests the device's address as it is now: here the loopback broadcast address, which nothing answers on.
        String ip = System.setProperty("castie.lan.ip", "127.255.255.255");
        try {
            ts.findViewById(R.id.next_first).performClick();
            await(() -> result.getText().length() > 0);
        } finally {
            System.setProperty("castie.lan.ip", ip);
        }
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("Test #1 FAILED!\r\nTest #2 FAILED!"));
    }
}
