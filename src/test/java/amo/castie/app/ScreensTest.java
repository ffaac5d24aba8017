/*
 * Drives the app's screens under Robolectric. Each test launches the main screen through AppStart,
 * opens a drawer item and taps preferences, buttons or list rows. It then checks toasts, stored
 * preferences, started intents and the last URL loaded into the main web view. Downloads are
 * answered by a loopback HttpServer that serve() starts and publishes through the castie.web.base
 * property. tearDown stops that server and the app's services, clears the test purchase and
 * removes the stub-device property so the next test starts clean. Work that ends on background
 * threads is awaited with waitFor; main-thread work is flushed by idling the main looper after
 * each click.
 */
package amo.castie.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.*;
import android.webkit.CookieManager;
import android.widget.*;

import amo.utils.*;

import com.android.billingclient.api.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set only by serve(), so it stays null in tests without downloads, which tearDown checks for.
     */
    HttpServer server;
    /**
     * Main screen reused by every open() call within one test, so each drawer item opens from the
     * same instance.
     */
    CastieGUI gui;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        AppStart.stopServices();
        // Removes any purchase a test offered so a later test does not see it.
        BillingClient.setTestPurchase(null);
        System.clearProperty("connectsdk.stub.device");
    }

    /** Starts the app, taps the drawer item and builds the screen the app asked for. */
    <T extends Activity> T open(int item, Class<T> cls) {
        if (gui == null) gui = AppStart.launch();
        return AppStart.open(gui, item, cls);
    }

    /**
     * Polls the condition through AppStart.await with the limits this class uses for background
     * work.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        AppStart.await(c, 200, 0);
    }

    /**
     * Finds the row whose adapter item is the very Preference object for key (an identity check,
     * not equals) and clicks it. It then idles the main looper so click handlers and dialogs run.
     * A key that is not in the list clicks nothing.
     */
    static void click(PreferenceActivity a, String key) {
        ListView lv = a.getListView();
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p) == a.findPreference(key)) lv.performItemClick(null, p, p);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Concatenating with "" turns a missing toast into the text "null", so equals comparisons
     * never throw.
     */
    static String toast() {
        return "" + ShadowToast.getTextOfLatestToast();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext);
    }

    /** Loopback server: path, body, path, body...; the castie.web.base setting points the app at it. */
    void serve(String... pathBody) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the arguments in pairs; an odd count would make pathBody[i + 1] throw.
        for (int i = 0; i < pathBody.length; i += 2) {
            String body = pathBody[i + 1];
            server.createContext("/castie/" + pathBody[i], x -> {
                // Every request replaces each "ID" in the canned body with the current instance
                // ID, so replies can carry the app's own identifier.
                byte[] b = body.replace("ID", FAHelper.getFBInstanceID()).getBytes();
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
        }
        server.start();
        System.setProperty("castie.web.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/castie/");
    }

    @Test
    public void settingsUpdateAdBlockerAndActions() throws Exception {
        // Serves one domain list and one keyword list; before the update neither of them matches.
        serve("adb/adblock.txt", "tracker.test.invalid\n", "adb/adb_kwd.txt", "pixelcount\n");
        prefs().edit().putLong("adsBlocked", 1234L).commit();
        EditSettings es = open(R.id.ni_set, EditSettings.class);
        // The stored 1234 is shown with a grouping separator, as 1,234.
        assertTrue(es.findPreference("wvBlocked").getSummary().toString().contains("1,234 Ad's"));
        assertFalse(AdBlocker.isAd("http://tracker.test.invalid/a.js"));
        click(es, "wvBlocked");
        waitFor(() -> toast().equals("Castie Ad Blocker was updated successfully."));
        waitFor(() -> AdBlocker.isAd("http://tracker.test.invalid/a.js") && AdBlocker.isAd("http://x.org/pixelcount"));
        // A second tap with unchanged lists reports that nothing changed.
        click(es, "wvBlocked");
        waitFor(() -> toast().equals("The Castie Ad Blocker is up to date."));
        // The next start keeps the downloaded lists.
        AdBlocker.destroy();
        AdBlocker.init(CastieLoader.mAppContext);
        waitFor(() -> AdBlocker.isAd("http://tracker.test.invalid/a.js"));

        // Clearing the cache only raises a flag for the main screen, whereas clearing cookies
        // removes the cookie at once.
        click(es, "bCache");
        assertTrue(CastieGUI.clearWVCache);
        CookieManager.getInstance().setCookie("http://a.test", "k=v");
        click(es, "bCookies");
        assertNull(CookieManager.getInstance().getCookie("http://a.test"));
        prefs().edit().putString("webHome", "http://other.test/").commit();
        click(es, "rsHome");
        // Resetting home replaces a custom value with the default page.
        assertEquals("http://streamhub.example/castie/main.html", prefs().getString("webHome", ""));
        click(es, "upgrade");
        assertEquals(amoUpgrade.class.getName(), shadowOf(es).getNextStartedActivity().getComponent().getClassName());

        // Summaries follow the chosen values, also after a garbage collection.
        System.gc();
        click(es, "subtitleLang");
        ListPreference lp = (ListPreference) es.findPreference("subtitleLang");
        // Looks up French by its entry value rather than a fixed position, then clicks that row of
        // the list dialog.
        int fr = Arrays.asList(lp.getEntryValues()).indexOf("fr");
        ((AlertDialog) lp.getDialog()).getListView().performItemClick(null, fr, fr);
        ShadowLooper.idleMainLooper();
        assertEquals("fr", prefs().getString("subtitleLang", ""));
        assertTrue(lp.getSummary().toString().endsWith(lp.getEntries()[fr].toString()));
    }

    /**
     * Opens the code preference's dialog, types the code and presses OK. Idling the looper then
     * lets an immediate rejection appear as a toast without waiting.
     */
    void redeem(EditSettings es, String code) {
        click(es, "rCode");
        EditTextPreference p = (EditTextPreference) es.findPreference("rCode");
        p.getEditText().setText(code);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsRedeemCode() throws Exception {
        serve("castie_redeem.php", "200 Guaranteed:ID:5:3");
        EditSettings es = open(R.id.ni_set, EditSettings.class);
        redeem(es, "abc");
        // The length rule is checked right away, so no waitFor is needed for this toast.
        assertEquals("Please double check your code length, it needs to be 8 characters.", toast());
        redeem(es, "abcd1234");
        waitFor(() -> toast().equals("Congratulations, your code was redeemed."));
        // A second redeem soon after the first is refused with a wait message.
        redeem(es, "abcd1234");
        assertEquals("Please try again in 3 minutes.", toast());
    }

    /**
     * Builds a Purchase from JSON carrying only productId and purchaseToken. The token is "t-"
     * plus the SKU, so the test can tell which purchase was consumed.
     */
    static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}", "c2ln");
    }

    @Test
    public void upgradeAnswersUnpaidAndStaysLocked() throws Exception {
        amoUpgrade up = open(R.id.ni_up, amoUpgrade.class);
        tap(up, R.id.buy_button);
        // With no test purchase set, buying finds nothing to offer.
        assertEquals("Purchase item not found, please try again", toast());
        // Only a test's own call offers a purchase; unsigned, no validator accepts it.
        BillingClient.setTestPurchase(purchase("castie_license"));
        tap(up, R.id.buy_button);
        // The purchase is consumed, yet the licence stays locked: isPaid is false, amoPaid is not
        // stored and the buy button stays enabled.
        assertEquals("t-castie_license", amoUpgrade.consumePurchase.getPurchaseToken());
        assertFalse(up.isPaid);
        assertFalse(prefs().contains("amoPaid"));
        assertTrue(up.findViewById(R.id.buy_button).isEnabled());
        // A download-pack purchase on top of a stored dlPacks of 2 still leaves curDownloads at 0
        // with these flags.
        prefs().edit().putInt("dlPacks", 2).commit();
        BillingClient.setTestPurchase(purchase("castie_pdlp"));
        tap(up, R.id.txt_pbp2);
        assertEquals(0, Utils.curDownloads(false, false, false, true));
        assertFalse(Utils.checkIsValid());
        // A stored value that is not the licence's own does not unlock either.
        prefs().edit().putString("amoPaid", "aXNWYWxpZA==").commit();
        assertFalse(Utils.checkIsValid());
        // The upgrade entry is still offered in settings.
        assertNotNull(open(R.id.ni_set, EditSettings.class).findPreference("upgrade"));
    }

    /**
     * Taps a view and returns the next intent the activity started, or null when it started none.
     */
    static Intent clickFor(Activity a, int id) {
        tap(a, id);
        return shadowOf(a).getNextStartedActivity();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aboutCountsPlaysAndActions() throws Exception {
        // The stub device's name is expected in the support mail body.
        System.setProperty("connectsdk.stub.device", "Screens TV");
        serve("a.mp4", "0123456789", "b.mp4", "9876543210");
        prefs().edit().putInt("downloads", 3).commit();
        gui = AppStart.launch();
        // Plays the two served files one after the other. The play count is captured before each
        // call, so each wait needs exactly one more play.
        for (String f : new String[]{"a.mp4", "b.mp4"}) {
            int played = gui.cMediaP;
            CastieGUI.getReadyToPlay(System.getProperty("castie.web.base") + f, f);
            waitFor(() -> gui.cMediaP == played + 1);
        }
        About a = open(R.id.ni_ab, About.class);
        String v = ((TextView) a.findViewById(R.id.version)).getText().toString();
        // Passing v as the message prints the whole text when the check fails.
        assertTrue(v, v.contains("Media Played: 2") && v.contains("Downloads: 3"));
        Intent mail = clickFor(a, R.id.supportlink_btn);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Castie on: Screens TV"));
        // The free build's subject keeps "f-a".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" " + Constants.castieVer));
        assertEquals("support@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(a.getString(R.string.tell_body), clickFor(a, R.id.tellafriend_btn).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(clickFor(a, R.id.tweet_btn).getData().toString().startsWith("https://twitter.com/intent/tweet"));
        assertEquals("https://app-site.example/castie/castie_ca.html", clickFor(a, R.id.webLink).getDataString());
        assertEquals(amoUpgrade.class.getName(), clickFor(a, R.id.upgrade).getComponent().getClassName());
        TextView faq = a.findViewById(R.id.faqlink_btn);
        assertEquals(a.getString(R.string.faq), faq.getText().toString());
        faq.performClick();
        // The FAQ button closes About and loads the support page, carrying the version, into the
        // main web view.
        assertTrue(a.isFinishing());
        assertEquals("http://app-site.example/castie/support.html?e=" + Constants.castieVer, shadowOf(gui.mScrape).getLastLoadedUrl());
    }

    @Test
    public void bookmarksListOpenDelete() throws Exception {
        // Stored order is Old, Stream, New; the list shows them newest first, so Old is row 2.
        BookmarkUtil.setCastieBookMarks(Arrays.asList(new CastieBookmark("Old", "http://www.one.test/a.html", "", "d1"),
                new CastieBookmark("Stream", "rtmp://live.test/app", "", "d2"), new CastieBookmark("New", "http://two.test/b.html", "", "d3")));
        CastieBookmarks b = open(R.id.ni_bm, CastieBookmarks.class);
        assertEquals("Total Bookmarks: 3", ((TextView) b.findViewById(R.id.bms)).getText().toString());
        ListView lv = b.getListView();
        assertEquals(3, lv.getAdapter().getCount());
        // Newest first; each row stays at its bookmark's place.
        assertTrue(lv.getAdapter().getItem(2).toString().contains("Old - one.test..."));
        // Long-presses Old's row and confirms the deletion.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Deleted Successfully: Old", toast());
        List<CastieBookmark> left = BookmarkUtil.getCastieBookmarks();
        // The remaining bookmarks keep their stored order: Stream, then New.
        assertEquals("Stream New", left.get(0).getTitle() + " " + left.get(1).getTitle());
        // Row 0 is New; tapping it closes the list and loads its URL in the main web view.
        lv.performItemClick(null, 0, 0);
        assertTrue(b.isFinishing());
        assertEquals("http://two.test/b.html", shadowOf(gui.mScrape).getLastLoadedUrl());
    }

    @Test
    public void crashHandlerAndPageViews() throws Exception {
        open(R.id.ni_ab, About.class);
        // Opening any screen installs ErrorHandler as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorHandler);
        // It passes crashes on to the handler it replaced, except timeouts and whisperlink errors.
        List<Throwable> passed = new ArrayList<>();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is the default handler only while eh is constructed, so it becomes the
        // handler eh passes crashes to. The app's handler is put back right after.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        ErrorHandler eh = new ErrorHandler();
        Thread.setDefaultUncaughtExceptionHandler(installed);
        Throwable crash = new RuntimeException("boom");
        // The TimeoutException and the message containing whisperlink are swallowed, so only the
        // plain crash reaches the recorder.
        for (Throwable e : new Throwable[]{new TimeoutException("x"), new RuntimeException("whisperlink gone"), crash})
            eh.uncaughtException(Thread.currentThread(), e);
        assertEquals(Arrays.asList(crash), passed);
        // A page view is logged only after Firebase took it.
        open(R.id.ni_set, EditSettings.class);
        // The settings view is awaited because it is logged later, not during open. The About view
        // opened earlier must also be logged, and no tracking error may appear.
        waitFor(() -> logged("/CastieSettings" + Constants.castieVer));
        assertTrue(logged("/CastieAbout" + Constants.castieVer) && !logged("Error tracking"));
    }

    /**
     * Matches whole messages, not substrings, under FAHelper's log tag.
     */
    static boolean logged(String m) {
        return ShadowLog.getLogsForTag(FAHelper.TAG).stream().anyMatch(l -> l.msg.equals(m));
    }
}
