/*
 * Holds the helpers every test calls. reset puts SM's static fields back to fixed values and can
 * take the network away, and prefs writes the saved language and country. db and setting open an
 * SMDBHelper on the application context for one piece of work, then close it. storeDirectory and
 * paper insert fixed rows. start, idleUntil and idleFor run the main looper until MainActivity's
 * pager or other posted work is ready. The remaining helpers read titles from the pager, the menu
 * and lists of papers.
 */
package com.solsavel.universelivenews;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: static state reset, network on or off, rows stored through
 * SMDBHelper, and idling the main looper while Volley's answers arrive.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset(boolean online) {
        // Language 2 is where each test starts unless prefs or the test itself sets another.
        SM.languageId = 2;
        SM.updateCount = 0;
        SM.countryPaperUpdateCount = 0;
        SM.progressBar = null;
        SM.initialUpdateDone.clear();
        if (!online) {
            ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, the app sees itself as offline.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    static void prefs(int languageId, int countryId) {
        // commit writes synchronously, so the values are stored before the activity reads them.
        context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putInt("languageId", languageId).putInt("countryId", countryId).commit();
    }

    /** Idles the main looper with short sleeps until the condition holds; fails after 20 s. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Four hundred rounds of a 50 ms sleep gives the 20 s limit.
        for (int i = 0; i < 400; i++) {
            // Due tasks run before each check, so a condition met by posted work is seen in the
            // same round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep lets work on other threads post its results to the looper.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    static void idleFor(long millis) throws Exception {
        // Idles for a fixed wall-clock time, for when there is no condition to wait on.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** MainActivity started, its pager built. */
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() can return before the pager has its adapter, so this waits for the adapter to be
        // set.
        idleUntil(() -> activity.viewPager.getAdapter() != null);
        return activity;
    }

    static List<String> titles(List<Paper> papers) {
        List<String> titles = new ArrayList<>();
        for (Paper paper : papers) {
            titles.add(paper.getTitle());
        }
        return titles;
    }

    static List<String> pageTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.viewPager.getAdapter().getCount(); i++) {
            titles.add(activity.viewPager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The options menu as the activity fills it. */
    static Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static List<String> entries(Menu menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        return entries;
    }

    static Fragment page(AppCompatActivity activity, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; a page the
        // pager has not yet created gives null.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    interface DbWork {
        void run(SMDBHelper helper, SQLiteDatabase db);
    }

    /**
     * A writable database is opened per call, and both it and the helper are closed after the
     * work.
     */
    static void db(DbWork work) {
        SMDBHelper helper = new SMDBHelper(context());
        SQLiteDatabase db = helper.getWritableDatabase();
        work.run(helper, db);
        db.close();
        helper.close();
    }

    /**
     * The read-only counterpart of db, returning one setting's value.
     */
    static String setting(String key) {
        SMDBHelper helper = new SMDBHelper(context());
        SQLiteDatabase db = helper.getReadableDatabase();
        String value = helper.getSetting(db, key);
        db.close();
        helper.close();
        return value;
    }

    /** Languages 1 French, 2 English, 3 Spanish (4 Latin inactive); countries 1 all, 2 UK, 3 Spain. */
    static void storeDirectory(SMDBHelper h, SQLiteDatabase db) {
        h.insertLanguageInfo(db, 1, "fr", "French", "{\"3\":\"Francés\"}", 1, 1);
        h.insertLanguageInfo(db, 2, "en", "English", "{\"3\":\"Inglés\"}", 2, 1);
        h.insertLanguageInfo(db, 3, "es", "Spanish", "{\"3\":\"Español\"}", 1, 1);
        h.insertLanguageInfo(db, 4, "la", "Latin", null, 0, 0);
        h.insertCountryInfo(db, 1, "all", "All Countries", "{\"3\":\"Todos\"}", 3, 1);
        h.insertCountryInfo(db, 2, "gb", "United Kingdom", "{\"3\":\"Reino Unido\"}", 2, 1);
        h.insertCountryInfo(db, 3, "es", "Spain", "{\"3\":\"España\"}", 1, 1);
        h.insertCountryInfo(db, 4, "xx", "Closed Land", null, 0, 0);
        // Football's parent is Sports and Archive is inactive, so only Sports and News are top
        // level; the pager and menu list Sports first.
        h.insertCategoryInfo(db, 1, 0, 2, "News", null, 2, 1);
        h.insertCategoryInfo(db, 2, 0, 1, "Sports", null, 1, 1);
        h.insertCategoryInfo(db, 3, 2, 1, "Football", null, 1, 1);
        h.insertCategoryInfo(db, 4, 0, 3, "Archive", null, 0, 0);
    }

    /** A paper with no logo to fetch ("#"). */
    static void paper(SMDBHelper h, SQLiteDatabase db, int id, int languageId, int countryId, int featured,
                      int position, String title, int views, int status) {
        // The link is example.com/<id>, which the browser assertions rely on; "#" is the logo.
        h.insertPaperInfo(db, id, languageId, countryId, featured, position, title,
                "https://www.example.com/" + id, "#", views, status);
    }
}
