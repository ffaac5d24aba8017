/*
 * Decides whether a URL a page requests should be blocked, using three static concurrent sets that
 * are filled in the background from the app's private files or from bundled assets. isAd checks
 * allow rules first, by exact host and then by root host. It then checks keywords anywhere in the
 * URL, and finally the host and each of its dot-suffixes against list entries and fixed
 * substrings. The sets are shared by all callers, so isAd answers only from whatever has been
 * loaded so far; destroy empties them and reloadFromAssets refills them. isOddUrl separately
 * scores a host's main label for generated-looking names.
 */
package amo.castie.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdBlocker {

    /**
     * Holds every line of the block list. That includes "allow:" lines, "*"-prefixed endings such
     * as "*.com" and dot-bounded fragments such as ".example." that the rule checks look up.
     * Concurrent sets let the background loader add entries while other threads read.
     */
    private static final Set<String> blockedHosts = ConcurrentHashMap.newKeySet();
    private static final Set<String> blockedKeywords = ConcurrentHashMap.newKeySet();
    /**
     * Holds only the "allow:" lines, and every load path also puts each of them into blockedHosts.
     */
    private static final Set<String> allowedRules = ConcurrentHashMap.newKeySet();


    public AdBlocker() {}

    public static void init(final Context context) {

        // execute returns at once, so isAd can run while the sets are still partly filled. Any
        // exception from loading is caught and printed, and whatever was added before it stays.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {

                return loadLists();
            }

            private Void loadLists() {
                try {
                    AdBlocker.loadBlockLists(context);
                    if (Constants.isDebug) Log.i("CastieADB", "AD Block Loaded Assets");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public static boolean isAd(String url) {

        String host = getHost(url);
        // Any host containing this text, anywhere in it, is never blocked.
        if (host != null && host.contains("castie.net")) return false;

        boolean isAllowed = false;
        if (host != null && !TextUtils.isEmpty(host)) {
            if (allowedRules.contains("allow:" + host)) {
                Log.i("CastieADB", "ADHA: " + host);
                isAllowed = true;
            } else {
                String rootHost = getRootHost(host);
                if (allowedRules.contains("allow:" + rootHost)) {
                    Log.i("CastieADB", "ADRHA: " + rootHost);
                    isAllowed = true;
                }
            }
        }
        if (isAllowed) return false;

        // Keywords are matched against the whole URL, path and query included, so they can block a
        // request whose host passes every host rule.
        boolean isBlocked = matchesKeyword(url);
        if (isBlocked) return true;

        // An empty host makes isHostBlocked return false straight away.
        return isHostBlocked(host != null ? host : "");
    }

    /**
     * Recurses on the part after the first dot, so "a.b.c.com" is tested as "a.b.c.com",
     * "b.c.com", "c.com" and "com". At each step isBlockedByRules runs and blockedHosts is checked
     * for an exact match. A part with no dot, such as "com", gets only isBlockedByRules and ends
     * the recursion.
     */
    private static boolean isHostBlocked(String host) {
        if (TextUtils.isEmpty(host)) return false;
        if (isBlockedByRules(host)) return true;

        int index = host.indexOf(".");
        if (index >= 0) {
            if (blockedHosts.contains(host)
                    || (index + 1 < host.length() && isHostBlocked(host.substring(index + 1)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns on the first keyword found anywhere in the full URL. The set's order is unspecified,
     * so which keyword gets logged can vary between runs.
     */
    private static boolean matchesKeyword(String url) {
        for (String kw : blockedKeywords) {
            if (url.contains(kw)) {
                // Even when "ads" is skipped here the loop goes on, so another keyword can still
                // block the URL.
                if (kw.equals("ads")) {
                    if (url.contains("uploads") || url.contains("loads") || url.contains("video") || url.contains("ttvnw.net"))
                        continue;
                }

                if (Constants.isDebug) Log.i("CastieADB", "BlockingKWU: " + kw);
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run in this order: a wildcard ending via checkDomain, a dot-bounded middle part via
     * checkKWDot, the part between the first and last dots, and finally fixed substrings. The
     * fixed substrings need no loaded list, so they block even before loading finishes.
     */
    private static boolean isBlockedByRules(String host) {
        if (checkDomain(host)) return true;
        if (checkKWDot(host)) return true;

        int lastDotIndex = host.lastIndexOf(".");
        int firstDotIndex = host.indexOf(".");
        if (lastDotIndex > 0) {
            String cutHost;
            if (lastDotIndex > firstDotIndex) {
                // For "ads.example.com" the dots are at 3 and 11, giving ".example"; a single-dot
                // host like "example.com" takes the else branch and gives "example". Because this
                // slice begins at the first dot, the indexOf below finds 0 and leaves it
                // unchanged.
                cutHost = host.substring(firstDotIndex, lastDotIndex);
                int firstDot = cutHost.indexOf(".");
                if (firstDot >= 0) cutHost = cutHost.substring(firstDot);
            } else {
                cutHost = host.substring(0, lastDotIndex);
            }
            if (blockedHosts.contains(cutHost)) {
                if (Constants.isDebug) Log.i("CastieADB", "BlockingKW: " + cutHost);
                return true;
            }
        }

        // These match anywhere in the host, so "myads.example.com" is blocked by "ads" whatever
        // the lists hold. Through the recursion in isHostBlocked they are also tested on every
        // suffix.
        return (host.contains("campaign") ||
                host.contains("reward") ||
                host.contains("auction") ||
                host.contains("user_city") ||
                host.contains("ads") ||
                host.contains("=openload"));
    }

    public static boolean checkDomain(String host) {
        String rhost = host.replace("www.", "");
        int lastDotIndex = rhost.lastIndexOf(".");

        if (lastDotIndex > 0) {
            try {
                String lastWords = rhost.substring(lastDotIndex);
                if (blockedHosts.contains("*" + lastWords)) {
                    if (Constants.isDebug) Log.i("CastieADB", "Blocking*: " + lastWords);
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    public static boolean checkKWDot(String host) {
        String rhost = host.replace("www.", "");
        int lastDotIndex = rhost.lastIndexOf(".");

        if (lastDotIndex > 0) {
            try {
                String lastWords = "";
                int firstDotIndex = rhost.indexOf(".");
                if (lastDotIndex > firstDotIndex) {
                    lastWords = rhost.substring(firstDotIndex, lastDotIndex + 1);
                } else {
                    lastWords = rhost.substring(0, lastDotIndex + 1);
                }
                if (blockedHosts.contains(lastWords)) {
                    if (Constants.isDebug) Log.i("CastieADB", "BlockingKWD: " + lastWords);
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Each call builds a fresh stream over a zero-length body, served as UTF-8 text/plain.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Reads the stored app version under "lastVer" (default "first"); when it differs from the
     * installed versionName, the run counts as an upgrade and the new version is saved. Without an
     * upgrade, the saved lists in private storage are read, and a list's bundled asset is used
     * only when its file is missing. On an upgrade, both saved files are ignored and deleted and
     * both assets are read. Nothing is cleared first, so entries add to what the sets already
     * hold.
     */
    private static Void loadBlockLists(Context context) throws IOException {

        boolean isUpgrade = false;
        // If anything in the version lookup throws, isUpgrade stays false and any saved files are
        // used.
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            final String lastVersion = prefs.getString("lastVer", "first");
            final String newVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (!newVersion.equals(lastVersion)) {
                isUpgrade = true;
                try {
                    editor.putString("lastVer", newVersion).commit();
                    Log.i("CastieADB", "Using bundled assets...");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        boolean loadAssets = true;
        boolean loadKWAssets = true;
        try {
            File file = context.getFileStreamPath("adblock.txt");
            if (Constants.isDebug) Log.i("CastieADB", "Last ADBM: " + new Date(file.lastModified()));
            File kwdFile = context.getFileStreamPath("adb_kwd.txt");
            if (file.exists() && !isUpgrade) {
                loadAssets = false;
                FileInputStream finAds = context.openFileInput("adblock.txt");
                InputStreamReader inAds = new InputStreamReader(finAds);
                BufferedReader in = new BufferedReader(inAds);
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        blockedHosts.add(line);
                        // Allow lines go into both sets.
                        if (line.startsWith("allow:")) {
                            allowedRules.add(line);
                            Log.i("CastieADB", line);
                        }
                    }
                } finally {
                    in.close();
                }
            }
            if (kwdFile.exists() && !isUpgrade) {
                loadKWAssets = false;
                FileInputStream finKwd = context.openFileInput("adb_kwd.txt");
                InputStreamReader inKwd = new InputStreamReader(finKwd);
                BufferedReader in = new BufferedReader(inKwd);
                String line;
                try {
                    while ((line = in.readLine()) != null) blockedKeywords.add(line);
                } finally {
                    in.close();
                }
            }

            // On an upgrade the files were skipped above, and deleting them means the next start,
            // no longer an upgrade, also finds no file and loads the assets.
            if (file.exists() && isUpgrade) file.delete();
            if (kwdFile.exists() && isUpgrade) kwdFile.delete();

            if (Constants.isDebug) Log.i("CastieADB", "inCAB: LA: " + loadAssets + " : " + loadKWAssets);
        } catch (Exception e) {
            if (Constants.isDebug) e.printStackTrace();
            // A failure part way through a file keeps the lines already added and merges both
            // assets on top of them.
            loadAssets = true;
            loadKWAssets = true;
        }

        if (loadAssets || isUpgrade) {
            BufferedReader in = null;
            String line;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("adblock.txt")));
                while ((line = in.readLine()) != null) {
                    // Lines already present are skipped; a missing or unreadable asset is ignored
                    // and the set stays as it was.
                    if (!blockedHosts.contains(line)) {
                        blockedHosts.add(line);
                        if (line.startsWith("allow:") && !allowedRules.contains(line)) {
                            allowedRules.add(line);
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (loadKWAssets || isUpgrade) {
            BufferedReader in = null;
            String line;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("keywords.txt")));
                while ((line = in.readLine()) != null) {
                    if (!blockedKeywords.contains(line)) {
                        blockedKeywords.add(line);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Empties all three sets, then refills each list from its saved file when one exists and from
     * the bundled asset otherwise, with no version check and no deletion. It runs on the caller's
     * thread, and isAd sees empty sets from destroy until the reads finish.
     */
    public static Void reloadFromAssets(Context context) throws IOException {

        destroy();
        boolean mLoadAssets = true;
        boolean mLoadKwAssets = true;
        try {
            File file = context.getFileStreamPath("adblock.txt");
            File kwdFile = context.getFileStreamPath("adb_kwd.txt");

            if (file.exists()) {
                mLoadAssets = false;
                FileInputStream finAds = context.openFileInput("adblock.txt");
                InputStreamReader inAds = new InputStreamReader(finAds);
                BufferedReader in = new BufferedReader(inAds);
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        blockedHosts.add(line);
                        if (line.startsWith("allow:")) {
                            allowedRules.add(line);
                            Log.i("CastieADB", line);
                        } else if (line.length() < 30) {
                            Log.i("CastieADB", line);
                        }
                    }
                } finally {
                    in.close();
                }
            }
            if (kwdFile.exists()) {
                mLoadKwAssets = false;
                FileInputStream finKwd = context.openFileInput("adb_kwd.txt");
                InputStreamReader inKwd = new InputStreamReader(finKwd);
                BufferedReader in = new BufferedReader(inKwd);
                String line;
                try {
                    while ((line = in.readLine()) != null) blockedKeywords.add(line);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            if (Constants.isDebug) e.printStackTrace();
            // As in loadBlockLists, a read failure keeps the partial file contents and adds both
            // assets.
            mLoadAssets = true;
            mLoadKwAssets = true;
        }

        if (mLoadAssets) {
            BufferedReader in = null;
            String line;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("adblock.txt")));
                while ((line = in.readLine()) != null) {
                    blockedHosts.add(line);
                    if (line.startsWith("allow:") && !allowedRules.contains(line)) {
                        allowedRules.add(line);
                        Log.i("CastieADB", line);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (mLoadKwAssets) {
            BufferedReader in = null;
            String line;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("keywords.txt")));
                while ((line = in.readLine()) != null) blockedKeywords.add(line);
            } catch (IOException ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return null;
    }

    public static String getRootHost(String in) {
        String mReturn = new String(in);
        try {
            String[] dom = in.split("\\.");
            if (dom.length >= 3) {
                mReturn = dom[(dom.length - 2)] + "." + dom[(dom.length - 1)];
                if (mReturn.length() > 5) return mReturn;
                if (dom.length >= 4) {
                    mReturn = dom[(dom.length - 3)] + "." + dom[(dom.length - 2)] + "." + dom[(dom.length - 1)];
                    return mReturn;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mReturn;
    }

    public static String getHost(String in) {
        String link = new String(in);
        try {
            int index;
            index = link.indexOf("://");
            if (index != -1) link = link.substring(index + 3);
            else {
                index = link.indexOf("./");
                if (index > 0) link = link.substring(index + 2);
                else if (link.startsWith("//")) link = link.substring(link.indexOf("//") + 2);
            }
            index = link.indexOf('/');
            if (index != -1) link = link.substring(0, index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return link;
    }

    /**
     * Subtracts date1 from date2, so the result is negative when date2 is earlier.
     * TimeUnit.convert truncates, so 90 minutes in HOURS gives 1.
     */
    public static long getDateDiff(java.util.Date date1, java.util.Date date2, java.util.concurrent.TimeUnit timeUnit) {
        long diffInMilliSec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMilliSec, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Each set is cleared in its own try, so a failure on one does not stop the others.
     */
    public static void destroy() {
        try {
            if (blockedHosts != null) blockedHosts.clear();
        } catch (Exception e) {
        }
        try {
            if (allowedRules != null) allowedRules.clear();
        } catch (Exception e) {
        }
        try {
            if (blockedKeywords != null) blockedKeywords.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the last label of the URI host, removes hyphens and keeps only the label before it.
     * That label is flagged if it looks machine-made and has no "allow:" rule. A URL that fails to
     * parse or has no host returns false through the outer catch.
     */
    public static boolean isOddUrl(String in) {
        String dirtyDomain;
        int count = 0;
        int lastNumber = 0;
        int lastDot;
        try {
            URI uri = new URI(in);
            dirtyDomain = uri.getHost();

            lastDot = dirtyDomain.lastIndexOf(".");
            if (lastDot < 0) return false;
            dirtyDomain = dirtyDomain.substring(0, lastDot);
            dirtyDomain = dirtyDomain.replace("-", "");
            lastDot = dirtyDomain.lastIndexOf(".");
            if (lastDot >= 0) dirtyDomain = dirtyDomain.substring(lastDot + 1);

            int max = dirtyDomain.length();
            // Labels of six characters or fewer are never flagged.
            if (max <= 6) return false;
            Boolean wasAlpha = false, wasNumeric = false;
            String lastPart = "";
            int lastNum = -1;
            String strPart = "";
            int i = 0;
            int repeatedNums = 0, sameStr = 0, totalCount = 0, alternate = 0;
            // Count digits, repeated characters and letter/digit switches to spot generated domain names
            try {
                do {
                    if (i == max) break;
                    if (i == (max - 1)) strPart = dirtyDomain.substring(i);
                    else strPart = dirtyDomain.substring(i, i + 1);
                    lastNum = -1;
                    try {
                        // parseInt throws on a non-digit character, which leaves lastNum at -1, so
                        // the character counts as a letter.
                        lastNum = Integer.parseInt(strPart);
                    } catch (Exception e) {
                    }
                    if (lastNum != -1) {
                        totalCount++;
                        if (lastNum != lastNumber) lastNumber = lastNum;
                        else {
                            // A repeat on the final character is not counted, so "abcdef11" ends
                            // with repeatedNums 0.
                            if ((max - 1) != i) repeatedNums++;
                        }
                        if (wasAlpha) alternate++;
                        wasAlpha = false;
                        wasNumeric = true;
                        // Resetting lastPart here, and lastNumber in the letter branch, means only
                        // directly adjacent characters count as repeats.
                        lastPart = "";
                    } else {
                        count++;
                        if (!strPart.equals(lastPart)) lastPart = strPart;
                        else {
                            sameStr++;
                        }
                        if (wasNumeric) alternate++;
                        wasNumeric = false;
                        wasAlpha = true;
                        lastNumber = -1;
                    }
                    i++;
                } while (true);
            } catch (Exception e) {
                return false;
            }
            // Any single threshold is enough. The counts are logged whenever one is met, and the
            // allow rule is checked last.
            if (alternate >= 3 || totalCount >= 4 || sameStr >= 2 || repeatedNums >= 2) {
                Log.i("CastieADB", "TN: " + totalCount + " NN: " + repeatedNums + " TS: " + count + " SS: " + sameStr + " AC: " + alternate);
                if (Constants.isDebug) Log.i("CastieADB", "BlockingODN: " + dirtyDomain);
                return (!allowedRules.contains("allow:" + dirtyDomain));
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }
}
