package amo.utils;

import amo.castie.app.CastieBookmark;
import amo.castie.app.CastieLoader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookmarks, kept oldest first as Gson JSON in the preference "castieBookmarks".
 */
public class BookmarkUtil {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CastieLoader.mAppContext);
    }

    /** A fresh, modifiable list; empty when there are none. */
    public static synchronized List<CastieBookmark> getCastieBookmarks() {
        try {
            // No saved value gives "", which Gson turns into null; malformed JSON throws. Both end
            // in a new empty list.
            List<CastieBookmark> list = new Gson().fromJson(prefs().getString("castieBookmarks", ""),
                    new TypeToken<ArrayList<CastieBookmark>>() {}.getType());
            if (list != null) return list;
        } catch (Exception e) {
        }
        return new ArrayList<CastieBookmark>();
    }

    public static synchronized void setCastieBookMarks(List<CastieBookmark> bookmarks) {
        // Held under the class lock like the reads, so concurrent addBookMark calls in this
        // process cannot lose each other's entries.
        prefs().edit().putString("castieBookmarks", new Gson().toJson(bookmarks)).commit();
    }

    /** Appends the bookmark; false when one with the same URL is already there. */
    public static synchronized boolean addBookMark(CastieBookmark bookmark) {
        List<CastieBookmark> list = getCastieBookmarks();
        for (CastieBookmark b : list)
            if (b.getUrl() != null && b.getUrl().equals(bookmark.getUrl())) return false;
        list.add(bookmark);
        setCastieBookMarks(list);
        return true;
    }
}
