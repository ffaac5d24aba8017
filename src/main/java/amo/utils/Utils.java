package amo.utils;

import amo.castie.torrents.CastieTorrentFS;
import amo.castie.app.CastieLoader;
import amo.castie.app.CastieUpnpRouterService;
import amo.castie.app.MediaObject;
import amo.castie.toast.ToastCompat;
import amo.smb.SambaServers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.connectsdk.core.upnp.ssdp.ContentFiles;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * Static helpers shared by the app: settings, storage paths, names and MIME types, playlists,
 * Samba, licence and credits. Members without a Context use the application context.
 */
public class Utils {

    // Port of the LAN file server (LocalProxy) and of SambaProxy, which binds 8091.
    private static final int LAN_PORT = 8090;
    private static final int SMB_PORT = 8091;
    // The store's public licence key (base64 X.509) is not part of this source. Without it no
    // purchase signature verifies, so every purchase counts as unverified.
    private static final String STORE_KEY = "";
    /**
     * Copy-on-write, so the shared list handed out by getServerSecurity can be iterated while
     * other threads add to it.
     */
    private static final List<ServerSecurity> serverSecurity = new CopyOnWriteArrayList<ServerSecurity>();
    /**
     * Volatile so a value set on one thread is seen by the others.
     */
    private static volatile String wanIP = "";

    // Extension and MIME type pairs, as MediaFragment.getMime maps them plus the audio and video
    // types MediaFragment lists as playable.
    private static final String[] MIMES = {
        "flv", "video/flv", "mp4", "video/mp4", "m4v", "video/mp4", "avi", "video/avi",
        "mkv", "video/mkv", "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "3gp", "video/3gpp",
        "mpg", "video/mpeg", "mpeg", "video/mpeg", "vob", "video/dvd", "ts", "video/MP2T",
        "m2ts", "video/MP2T", "mts", "video/MP2T", "webm", "video/webm", "swf", "application/x-shockwave-flash",
        "mp3", "audio/mpeg", "wma", "audio/x-ms-wma", "flac", "audio/flac", "ogg", "audio/ogg",
        "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac", "pls", "audio/x-scpls",
        "m3u8", "application/vnd.apple.mpegurl", "m3u", "audio/x-mpegurl",
        "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "bmp", "image/bmp", "gif", "image/gif"};

    public Utils() {
    }

    private static Context appContext() {
        return CastieLoader.mAppContext;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext());
    }

    // ---- network and local servers ----

    /** The device's LAN IPv4 address (Wi-Fi first, then any other interface), or null. */
    public static String getLocalIpAddress() {
        // A setting for runs on one machine: -Dcastie.lan.ip=127.0.0.1 keeps every URL on loopback.
        if (System.getProperty("castie.lan.ip") != null) return System.getProperty("castie.lan.ip");
        try {
            WifiManager wm = (WifiManager) appContext().getSystemService(Context.WIFI_SERVICE);
            // 0 means no Wi-Fi address, and the interfaces are tried instead.
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip != 0)
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
        }
        try {
            // The first non-loopback IPv4 address in enumeration order; it need not be the LAN
            // one.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
        } catch (Exception e) {
        }
        return null;
    }

    /** The PIN the LAN server wants as ?pin=; made once and kept in the preferences. */
    public static synchronized String getWifiPIN() {
        SharedPreferences p = prefs();
        String pin = p.getString("wifiPIN", "");
        if (pin.equals("")) {
            // Always four digits, 1000 to 9999.
            pin = String.valueOf(1000 + new SecureRandom().nextInt(9000));
            // Under the class lock and committed at once, so two threads cannot both create and
            // store different PINs.
            p.edit().putString("wifiPIN", pin).commit();
        }
        return pin;
    }

    public static int getLANPort() {
        return LAN_PORT;
    }

    public static int getSMBPort() {
        return SMB_PORT;
    }

    public static void setWAN(String externalIP) {
        wanIP = externalIP;
    }

    public static boolean isWiFi(Context ctx) {
        return CastieUpnpRouterService.getConnectivityStatus(ctx) == CastieUpnpRouterService.TYPE_WIFI;
    }

    public static List<ServerSecurity> getServerSecurity() {
        return serverSecurity;
    }

    // ---- display settings ----

    public static boolean getSubtitleAuto() {
        return prefs().getBoolean("subtitleAuto", true);
    }

    public static boolean getThumbs() {
        return prefs().getBoolean("thumbs", true);
    }

    public static boolean getAnimation() {
        return prefs().getBoolean("animation", true);
    }

    // ---- storage ----

    /** The app's own files dir (external when mounted); downloads go under /Castie/Downloads. */
    public static String getFilesDirString(Context ctx) {
        Context c = ctx != null ? ctx : appContext();
        // null when external storage is not mounted; then internal files are used.
        File f = c.getExternalFilesDir(null);
        if (f == null) f = c.getFilesDir();
        return f.getAbsolutePath();
    }

    /** The shared storage root; the LAN server serves paths relative to it. */
    public static String getFilesDirStringAbsolute(Context ctx) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Creates Castie/Downloads in the files dir; "true" when it is there. */
    public static String createFolders(Context ctx) {
        try {
            File d = new File(getFilesDirString(ctx) + "/Castie/Downloads");
            // "true" when the folder was already there or mkdirs made it.
            return String.valueOf(d.isDirectory() || d.mkdirs());
        } catch (Exception e) {
            return "false";
        }
    }

    // ---- names, MIME types, encoding ----

    // The text after the last dot of the last path segment, without any query; "" when none.
    private static String getExt(String url) {
        // The query is cut before looking for the dot: "a.mp4?x=1.2" gives "mp4".
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        int d = url.lastIndexOf('.');
        // A dot before the last slash does not count: "dir.v2/file" gives "".
        return d > url.lastIndexOf('/') ? url.substring(d + 1) : "";
    }

    private static String mimeOfExt(String ext) {
        // Locale.US keeps lower-casing the same on every device locale.
        ext = ext.toLowerCase(Locale.US);
        for (int i = 0; i < MIMES.length; i += 2)
            if (MIMES[i].equals(ext)) return MIMES[i + 1];
        return "";
    }

    /** MIME type from the name or URL; "" when unknown. */
    public static String getMime(String url) {
        if (url == null) return "";
        String u = url.toLowerCase(Locale.US);
        // These host and scheme checks come before the extension and win over it.
        if (u.contains("googlevideo")) return "video/flv";
        if (u.contains("&type=flv&") || u.contains("bitgravity.com")) return "video/x-flv";
        if (u.startsWith("mms://") || u.startsWith("mmsh://")) return "video/x-ms-asf";
        return mimeOfExt(getExt(u));
    }

    /** The media extension without the dot, or "" when the name has no known media type. */
    public static String getMimeExt(String url) {
        String ext = getExt(url);
        // Returns the extension as written: "A.MP4" gives "MP4".
        return mimeOfExt(ext).equals("") ? "" : ext;
    }

    /** True when the location is playable or viewable media. */
    public static boolean validateMime(String url) {
        return !getMime(url).equals("");
    }

    /** A readable title from a file name: dots as spaces, release tags and colour tags cut. */
    public static String stripTitle(String name) {
        String s = PlaylistItem.parseTitle(name);
        return s == null ? "" : s.trim();
    }

    /** The dn= name of a magnet link, or the link itself when it has none. */
    public static String getMagnetTitle(String magnet) {
        for (String part : magnet.substring(magnet.indexOf('?') + 1).split("&"))
            if (part.startsWith("dn=") && part.length() > 3) return doDecode(part.substring(3).replace("+", " "));
        return magnet;
    }

    public static String doEncode(String s) {
        try {
            // URLEncoder gives form encoding with '+' for a space; %20 is used instead in paths. A
            // literal '+' is already "%2B".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    /** Encodes a path but leaves its slashes. */
    public static String doEncodeLS(String path) {
        // URLEncoder writes '/' as upper-case "%2F", which is what this replace matches.
        return doEncode(path).replace("%2F", "/");
    }

    /** Percent-decodes; a '+' stays a '+' (SambaProxy's server has already turned form '+' into spaces). */
    public static String doDecode(String s) {
        try {
            // A malformed percent sequence throws and the input comes back unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---- playlists ----

    // An attribute value of an #EXTINF line, "" when missing.
    private static String attr(String info, String name) {
        // group-title="News" gives News; a missing attribute or closing quote gives "".
        int i = info.indexOf(name + "=\"");
        if (i < 0) return "";
        i += name.length() + 2;
        int e = info.indexOf('"', i);
        return e < 0 ? "" : info.substring(i, e);
    }

    /** Parses an M3U/M3U8 body: every URL line, with title, logo, group and length of its #EXTINF. */
    public static List<M3u8Item> getM3u8Items(String text) {
        List<M3u8Item> items = new ArrayList<M3u8Item>();
        String info = "";
        // info keeps the last #EXTINF until a URL line uses it; a URL with none gets a title from
        // its file name.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                info = line;
            } else if (!line.equals("") && !line.startsWith("#")) {
                // The title follows the first comma outside the quoted attribute values.
                int c = -1;
                boolean quoted = false;
                // In `#EXTINF:-1 group-title="A, B",Name` the quoted comma is skipped and the
                // title is "Name".
                for (int i = 0; i < info.length() && c < 0; i++) {
                    if (info.charAt(i) == '"') quoted = !quoted;
                    else if (info.charAt(i) == ',' && !quoted) c = i;
                }
                String title = c >= 0 ? info.substring(c + 1).trim() : "";
                if (title.equals("")) {
                    String name = line.substring(line.lastIndexOf('/') + 1);
                    // Only the last extension is cut: "my.movie.mkv" becomes "my.movie".
                    if (!getExt(name).equals("")) name = name.substring(0, name.lastIndexOf("." + getExt(name)));
                    title = stripTitle(name);
                }
                // Text after "#EXTINF:" up to the first space or comma: "#EXTINF:120,Title" gives
                // "120", "#EXTINF:-1 tvg-logo=..." gives "-1".
                String dur = info.equals("") ? "" : info.substring(8).split("[ ,]")[0];
                String group = attr(info, "group-title");
                // An empty group becomes null; a missing logo stays "".
                items.add(new M3u8Item(line, title, group.equals("") ? null : group, dur, attr(info, "tvg-logo")));
                // Reset so the next URL line does not reuse this #EXTINF.
                info = "";
            }
        }
        return items;
    }

    private static String path(JsonObject o, String key) {
        // "" when the key is missing or not an object with a path.
        return o.has(key) && o.get(key).isJsonObject() && o.getAsJsonObject(key).has("path")
                ? o.getAsJsonObject(key).get("path").getAsString() : "";
    }

    /** Channels of Pluto TV's channels.json: name, summary, logo and the first stitched stream URL. */
    public static List<M3u8Item> getPlutoTV(String json) {
        List<M3u8Item> items = new ArrayList<M3u8Item>();
        for (JsonElement el : new Gson().fromJson(json, JsonArray.class)) {
            try {
                JsonObject ch = el.getAsJsonObject();
                // A channel without a stitched URL, or with any other missing field, throws and is
                // skipped by the catch below.
                String url = ch.getAsJsonObject("stitched").getAsJsonArray("urls").get(0).getAsJsonObject().get("url").getAsString();
                String img = path(ch, "logo");
                if (img.equals("")) img = path(ch, "colorLogoPNG");
                String desc = ch.has("summary") ? ch.get("summary").getAsString() : null;
                items.add(new M3u8Item(url, ch.get("name").getAsString(), desc, "", img));
            } catch (Exception e) {
            }
        }
        return items;
    }

    // 6 for video, 11 for audio (the kinds MediaFragment gives them), 0 for anything else.
    private static int playKind(String name) {
        String m = getMime(name);
        // Images and unknown names give 0 and are left out of playlists.
        return m.startsWith("video") ? 6 : m.startsWith("audio") ? 11 : 0;
    }

    /** The playable files of a local folder, each with its LAN-server URL; null when none. */
    public static List<MediaObject> generatePlayList(File folder, Context ctx) {
        File[] files = folder.listFiles();
        if (files == null) return null;
        // File order is by path and case-sensitive; the Samba list below sorts names ignoring
        // case.
        Arrays.sort(files);
        String root = getFilesDirStringAbsolute(ctx);
        List<MediaObject> list = new ArrayList<MediaObject>();
        for (File f : files) {
            int kind = playKind(f.getName());
            // A directory named like media, e.g. "x.mp4", is skipped as well.
            if (kind == 0 || f.isDirectory()) continue;
            MediaObject mo = new MediaObject(f.getAbsolutePath(), false, false, false, kind);
            mo.setItemUrl("http://" + getLocalIpAddress() + ":" + getLANPort()
                    + doEncodeLS(f.getAbsolutePath().replace(root, "")) + "?pin=" + getWifiPIN());
            list.add(mo);
        }
        return list.isEmpty() ? null : list;
    }

    /** The playable files of a Samba folder, each with its SambaProxy URL; null when none. */
    public static List<MediaObject> generatePlayList(SmbFile folder, Context ctx) {
        List<MediaObject> list = new ArrayList<MediaObject>();
        try {
            SmbFile[] files = folder.listFiles();
            // Any listing failure returns null for the whole folder.
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (SmbFile f : files) {
                int kind = playKind(f.getName());
                if (kind == 0 || f.isDirectory()) continue;
                MediaObject mo = new MediaObject(f.getPath(), true, false, false, kind);
                mo.setItemUrl("http://" + getLocalIpAddress() + ":" + getSMBPort() + "/stream.smb/"
                        + doEncode(f.getPath().replace("smb://", "")) + "?pin=" + getWifiPIN());
                list.add(mo);
            }
        } catch (Exception e) {
            return null;
        }
        return list.isEmpty() ? null : list;
    }

    /** The playable items of one DLNA Browse result; null when none. */
    public static List<MediaObject> generatePlayList(List<ContentFiles> files, Context ctx) {
        List<MediaObject> list = new ArrayList<MediaObject>();
        for (ContentFiles cf : files) {
            // The kind comes from the item URL, not the title, so a URL without a known extension
            // is skipped.
            int kind = playKind(cf.itemUrl);
            if (kind == 0) continue;
            MediaObject mo = new MediaObject(cf.dcTitle, false, false, true, kind);
            mo.setLocation(cf.itemUrl);
            mo.setItemUrl(cf.itemUrl);
            mo.setURIP(cf.URI_P);
            mo.setCoverLocation(cf.dcAlbumArt);
            mo.setHasCover(cf.dcAlbumArt != null && !cf.dcAlbumArt.equals(""));
            mo.setDesc(cf.dcDesc);
            mo.setDuration(cf.duration);
            list.add(mo);
        }
        return list.isEmpty() ? null : list;
    }

    /** Writes the folder's playlist to <files dir>/Castie/castie.m3u8. */
    public static void generateM3U8(File folder, Context ctx) {
        writeM3U8(generatePlayList(folder, ctx), ctx);
    }

    public static void generateM3U8(List<ContentFiles> files, Context ctx) {
        writeM3U8(generatePlayList(files, ctx), ctx);
    }

    private static void writeM3U8(List<MediaObject> list, Context ctx) {
        // With no playable files nothing is written, and an earlier castie.m3u8 stays as it was.
        if (list == null) return;
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (MediaObject mo : list)
            sb.append("#EXTINF:-1,").append(mo.getReadableTitle()).append('\n').append(mo.getItemURL()).append('\n');
        // Makes Castie/Downloads and with it the Castie folder the file goes into.
        createFolders(ctx);
        try (FileOutputStream out = new FileOutputStream(getFilesDirString(ctx) + "/Castie/castie.m3u8")) {
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Samba ----

    /** The SMB servers SambaConfig saved; a fresh, modifiable list, empty when none. */
    public static List<SambaServers> getSambaServers() {
        try {
            List<SambaServers> ss = new Gson().fromJson(prefs().getString("sambaservers", ""),
                    new TypeToken<ArrayList<SambaServers>>() {}.getType());
            if (ss != null) return ss;
        } catch (Exception e) {
        }
        return new ArrayList<SambaServers>();
    }

    public static String getSambaUsername() {
        return prefs().getString("sambaUser", "");
    }

    public static String getSambaPassword() {
        return prefs().getString("sambaPass", "");
    }

    /** Stores the chosen Samba location (archive folder). */
    public static void setSAMBA(String location) {
        prefs().edit().putString("samba", location).commit();
    }

    /** Lists the server root: the share count on success, "AuthException", or "" when unreachable. */
    public static String returnRootSamba(SmbFile root) {
        try {
            return "Shares: " + root.list().length;
        } catch (SmbAuthException e) {
            // An authentication failure is told apart from every other failure, which gives "".
            return "AuthException";
        } catch (Exception e) {
            return "";
        }
    }

    /** Lists the shares of every host of the device's /24 network, one thread a host, as "host:::share". */
    public ArrayList<String> sambaScanner() {
        final ArrayList<String> found = new ArrayList<String>();
        String ip = getLocalIpAddress();
        if (ip == null) return found;
        List<Thread> threads = new ArrayList<Thread>();
        // Hosts 1 to 254 are tried, the device's own address included, with all threads started at
        // once.
        for (int i = 1; i < 255; i++) {
            // Keeps everything up to the last dot, so "a.b.c.d" scans "a.b.c.1" to "a.b.c.254"
            // whatever the real netmask.
            final String host = ip.substring(0, ip.lastIndexOf('.') + 1) + i;
            Thread t = new Thread(() -> {
                try {
                    for (SmbFile share : new SmbFile("smb://" + host + "/").listFiles()) {
                        String name = share.getName().replace("/", "");
                        // Shares ending in '$' are left out; the list is locked because all scan
                        // threads add to it.
                        if (!name.endsWith("$")) synchronized (found) {
                            found.add(host + ":::" + name);
                        }
                    }
                } catch (Exception e) {
                }
            });
            t.start();
            threads.add(t);
        }
        for (Thread t : threads) {
            try {
                // Waits for every thread, so the scan takes as long as the slowest host; an
                // interrupt is ignored.
                t.join();
            } catch (InterruptedException e) {
            }
        }
        // Plain string order: host "…10" sorts before "…2".
        Collections.sort(found);
        return found;
    }

    // ---- licence and credits ----

    /** The device part of the licence key (amoUpgrade appends the install token). */
    public static String getCredentials() {
        String id = Settings.Secure.getString(appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; "" keeps the licence key a string.
        return id == null ? "" : id;
    }

    /** True when "amoPaid" holds what amoUpgrade writes for a validated licence purchase. */
    public static boolean checkIsValid() {
        try {
            SharedPreferences p = prefs();
            String key = getCredentials() + p.getString("installToken", "");
            // Any failure here, a missing or unreadable value included, counts as not valid.
            return flipperCrypto.decrypt(p.getString("amoPaid", ""), key).equals("isValid");
        } catch (Exception e) {
            return false;
        }
    }

    /** A purchase counts only when its signature verifies against the store's licence key. */
    public static boolean randomPurchaseValidatorB(Purchase purchase) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(STORE_KEY, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the original JSON; any changed byte
            // fails verification.
            sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** A purchased and verified purchase. */
    public static boolean randomPurchaseValidatorG(Purchase purchase) {
        // The state is checked first, so a purchase that is not PURCHASED never reaches signature
        // checking.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && randomPurchaseValidatorB(purchase);
    }

    /** Adds bought playback and download credits. */
    public static synchronized void setPBPacks(int playbacks, int downloads) {
        SharedPreferences p = prefs();
        // Adds to the current totals and writes both in one commit.
        p.edit().putInt("pbPacks", p.getInt("pbPacks", 0) + playbacks)
                .putInt("dlPacks", p.getInt("dlPacks", 0) + downloads).commit();
    }

    /** Takes back the playback and download credits. */
    public static synchronized void revokePAND() {
        prefs().edit().putInt("pbPacks", 0).putInt("dlPacks", 0).commit();
    }

    /** Uses up one download credit, if any is left. */
    public static synchronized void subtractAndSaveDL() {
        SharedPreferences p = prefs();
        int left = p.getInt("dlPacks", 0);
        // Never goes below zero.
        if (left > 0) p.edit().putInt("dlPacks", left - 1).commit();
    }

    /** The download credits left. The callers' flags only tell why they ask (after a download, after a purchase). */
    public static int curDownloads(boolean a, boolean b, boolean afterDownload, boolean afterPurchase) {
        return prefs().getInt("dlPacks", 0);
    }

    // ---- device and UI ----

    public static String getDeviceName() {
        String model = Build.MODEL;
        // Manufacturer "Acme" with model "Acme X1" gives "Acme X1"; with model "X1" it also gives
        // "Acme X1". The prefix test ignores case.
        return model.toLowerCase(Locale.US).startsWith(Build.MANUFACTURER.toLowerCase(Locale.US)) ? model : Build.MANUFACTURER + " " + model;
    }

    /** True when battery optimisation is already off for the app. */
    public static boolean detectBO(Context ctx) {
        // Below API 23 there is no battery optimisation, so it counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Opens the system list where the user can turn battery optimisation off for the app. */
    public static void askBatteryPermission(Context ctx) {
        try {
            // NEW_TASK lets a non-activity Context start the screen; a device without it is
            // ignored.
            ctx.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    /** Creates the channel the player, download and torrent notifications post to. */
    public static void createNotificationChannel(Context ctx) {
        CastieTorrentFS.createNotificationChannel(ctx);
    }

    /** Shows a toast from any thread; a null Context uses the application context. */
    public static void sendToast(Context ctx, final String msg, final int duration) {
        final Context c = ctx != null ? ctx : appContext();
        // No Context at all yet: the toast is dropped.
        if (c == null) return;
        Runnable r = () -> ToastCompat.makeText(c, msg, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
