/*
 * Drives the activities, fragments and SM sync calls under Robolectric against ApiServer, a local
 * stub that serves a JSON data file and records each request path. setUp calls TestSupport's
 * reset, starts a fresh stub and points SMJsonObjectRequest.baseUrl at it; tearDown stops the
 * stub. The tests assert on the recorded paths, on rows and settings in the local database, and on
 * what the screens hold. They use the idle helpers to wait, because responses arrive
 * asynchronously. addRow makes server data newer than anything the app has stored, so that
 * after-time syncs have something to return.
 */
package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ApiServer;

/**
 * The screens and calls that talk to the API, against the API stub, and the sync rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSyncTest {
    /**
     * The already URL-encoded time segment that the featured and categoryable requests carry while
     * no update time is stored.
     */
    private static final String DEFAULT_SINCE = "2016-11-14+19%3A55%3A59";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        reset(true);
        // Each test gets its own stub, so rows added by addRow do not carry into the next test.
        server = new ApiServer(0, "stubs/api-data.json");
        // A static field, so every request built afterwards goes to this stub.
        SMJsonObjectRequest.baseUrl = server.apiUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A row for the stub's table, changed now (after every time the app has stored). */
    private JSONObject addRow(String table, String json) throws Exception {
        // Sleeps until ApiServer.now() moves on, so the row's updated_at differs from every time
        // taken before this call.
        String now = ApiServer.now();
        while (ApiServer.now().equals(now)) {
            Thread.sleep(50);
        }
        JSONObject row = new JSONObject(json).put("updated_at", ApiServer.now());
        // Appended to the stub's live data, so the next request for that table can serve it.
        server.data.getJSONArray(table).put(row);
        return row;
    }

    /**
     * Builds a language-2 paper row whose link ends in its id; featured and position fill
     * is_featured and featured_position.
     */
    private static String newPaper(int id, int countryId, int featured, int position, String title) {
        return "{\"id\":" + id + ",\"language_id\":2,\"country_id\":" + countryId + ",\"is_featured\":" + featured
                + ",\"featured_position\":" + position + ",\"title\":\"" + title + "\",\"link\":\"https://www.example.com/"
                + id + "\",\"logo\":\"#\",\"status\":1}";
    }

    private static int count(String table) {
        // A one-element array, so the lambda can write its result out.
        int[] count = new int[1];
        db((h, d) -> {
            Cursor c = d.rawQuery("SELECT COUNT(*) FROM " + table, null);
            c.moveToFirst();
            count[0] = c.getInt(0);
            c.close();
        });
        return count[0];
    }

    @Test
    public void startSyncsSixTablesThenBuildsPagerAndMenuAndNextStartAsksAfterStoredTimes() throws Exception {
        // As the request paths below show, the second value is the saved country id.
        prefs(2, 2);
        MainActivity activity = start();
        // The first start, with an empty database, asks every table for /all, and papers go under
        // the saved country 2.
        for (String path : new String[]{"info/all", "categories/all", "categoryables/all", "languages/all", "countries/all", "papers/2/all"}) {
            assertTrue(path, server.requests.contains(path));
        }
        // Nine pages: the three fixed ones, then three languages, then three categories.
        assertEquals(List.of("Featured", "Popular", "Languages", "English", "French", "Spanish", "News", "Sports", "Business"), pageTitles(activity));
        assertEquals(List.of("News", "Sports", "Business", "All Countries", "France", "Spain", "United Kingdom", "Settings", "Content Copyright Policy"),
                entries(optionsMenu(activity)));
        // papers of the saved country and of country 1 only
        assertEquals(5, count("solsavel_unl_papers"));

        // The stored time has the form yyyy-mm-dd hh:mm:ss, which is why the next request
        // URL-encodes it.
        String papersTime = setting(SM.updateTimeInPapers);
        assertTrue(papersTime, papersTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String languagesTime = setting(SM.updateTimeInLanguages);
        server.requests.clear();
        SM.initialUpdateDone.clear();
        // With tables and times now stored, the second start must ask only for rows after each
        // table's time.
        start();
        assertTrue(server.requests.toString(), server.requests.contains("papers/2/after_time/" + SM.urlEncode(papersTime)));
        assertTrue(server.requests.contains("languages/after_time/" + SM.urlEncode(languagesTime)));

        // with the API down, the start goes on with the stored rows
        server.stop();
        // Nine pages again, built from the rows stored by the earlier starts.
        assertEquals(9, pageTitles(start()).size());
    }

    @Test
    public void featuredShowsLocalRowsThenPrependsNewerServerRowsAndSendsStoredPositionNext() throws Exception {
        prefs(2, 3);
        MainActivity activity = start();
        FeaturedFragment featured = (FeaturedFragment) page(activity, 0);
        // Featured settings are keyed by the country, here 3. The first request sends 0 and the
        // default time, and after it the stored value is "3".
        idleUntil(() -> !setting("3_featured_paper_id").isEmpty());
        assertTrue(server.requests.contains("papers/3/featured/0/" + DEFAULT_SINCE));
        assertEquals(List.of("World Wire", "Diario Madrid"), titles(featured.papers));
        assertEquals("3", setting("3_featured_paper_id"));

        addRow("papers", newPaper(40, 3, 1, 7, "Barcelona Brief"));
        String time = setting("3_featured_update_time");
        // Calls the idle-scroll handler directly. The refresh sends the stored 3 and the stored
        // time, and the newer row lands first in the list.
        featured.onScrollStateChanged(featured.gridView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> featured.papers.size() == 3);
        assertTrue(server.requests.contains("papers/3/featured/3/" + SM.urlEncode(time)));
        assertEquals("Barcelona Brief", featured.papers.get(0).getTitle());
        // The stored value follows the new row's featured_position 7, not its id 40.
        assertEquals("7", setting("3_featured_paper_id"));
    }

    @Test
    public void categoryTabSyncsItsCategoryablesAndShowsTheirPapers() throws Exception {
        prefs(2, 2);
        MainActivity activity = start();
        // Links paper 41 to category 1 in country 2; this row and the paper row are both newer
        // than anything stored.
        addRow("categoryables", "{\"id\":20,\"country_id\":2,\"category_id\":1,\"categoryable_id\":41,\"categoryable_type\":\"paper\"}");
        addRow("papers", newPaper(41, 2, 0, 0, "Leeds Letter"));
        // Page 6 is the first category page: three fixed pages plus three languages.
        activity.viewPager.setCurrentItem(6);
        idleUntil(() -> page(activity, 6) != null && ((PapersFragment) page(activity, 6)).papers.size() == 3);
        PapersFragment news = (PapersFragment) page(activity, 6);
        assertTrue(server.requests.contains("categoryables/2/1/0/" + DEFAULT_SINCE));
        assertEquals(List.of("Leeds Letter", "World Wire", "London Ledger"), titles(news.papers));
        // The key is country 2, then category 1, and it holds the last categoryable id 20.
        assertEquals("20", setting("2_category_1_categoryable_id"));

        String time = setting("2_category_1_update_time");
        news.onScrollStateChanged(news.gridView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next request sends the stored id 20 and the stored time instead of 0 and the
        // default.
        idleUntil(() -> server.requests.contains("categoryables/2/1/20/" + SM.urlEncode(time)));
    }

    @Test
    public void categoryScreenFromTheMenuSyncsAndShowsItsPapers() throws Exception {
        prefs(2, 3);
        // Stores category 2, Sports, locally; the assertions below expect it as the first menu
        // entry.
        db((h, d) -> h.insertCategoryInfo(d, 2, 0, 1, "Sports", null, 2, 1));
        reset(false);
        MainActivity main = start();
        Menu menu = optionsMenu(main);
        main.onOptionsItemSelected(menu.getItem(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Menu extras are strings: id 2, parent 0 for a top-level category, and its paper count 2.
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals("0", intent.getStringExtra("parentId"));
        assertEquals("2", intent.getStringExtra("totalPapers"));

        Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
        assertEquals("Sports", category.getTitle().toString());
        idleUntil(() -> category.papers.size() == 1);
        assertTrue(server.requests.contains("categoryables/3/2/0/" + DEFAULT_SINCE));
        assertEquals("Sevilla Sport", category.papers.get(0).getTitle());
        // A screen opened from the menu keeps its settings under an m_ prefix, apart from the
        // tab's country-keyed ones.
        assertEquals("5", setting("m_category_2_categoryable_id"));
    }

    @Test
    public void countryScreenSyncsThenShowsItsPapersAndRefreshesAtTheTop() throws Exception {
        prefs(2, 3);
        // Country 3 is also the saved country, so this screen syncs through the shared papers
        // time.
        Intent intent = new Intent(context(), Country.class).putExtra("id", "3").putExtra("title", "Spain").putExtra("totalPapers", "2");
        Country country = Robolectric.buildActivity(Country.class, intent).setup().get();
        GridView grid = (GridView) country.findViewById(R.id.paperGrid);
        idleUntil(() -> grid.getAdapter() != null);
        assertTrue(server.requests.contains("papers/3/all"));
        assertEquals(List.of("Diario Madrid", "Sevilla Sport"), titles(country.papers));

        String time = setting(SM.updateTimeInPapers);
        addRow("papers", newPaper(42, 3, 0, 0, "Valencia Voice"));
        idleFor(300);
        country.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> count("solsavel_unl_papers") == 5);
        // The path carries the saved country 3, then the screen's country, then the stored time.
        assertTrue(server.requests.contains("papers/3/with/country/3/" + SM.urlEncode(time)));
        assertEquals("Papers Update Done!", ShadowToast.getTextOfLatestToast());

        // a country other than the saved one refreshes after its own sync time
        intent = new Intent(context(), Country.class).putExtra("id", "2").putExtra("title", "United Kingdom").putExtra("totalPapers", "2");
        Country other = Robolectric.buildActivity(Country.class, intent).setup().get();
        GridView otherGrid = (GridView) other.findViewById(R.id.paperGrid);
        idleUntil(() -> otherGrid.getAdapter() != null);
        // Country 2 is not the saved one, so its time is kept under its own key.
        String otherTime = setting("update_time_in_papers_for_country_2");
        other.onScrollStateChanged(otherGrid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> server.requests.contains("papers/3/with/country/2/" + SM.urlEncode(otherTime)));

        // with the API down, the screen shows the stored rows
        idleFor(500);
        server.stop();
        Country down = Robolectric.buildActivity(Country.class, intent).setup().get();
        idleUntil(() -> ((GridView) down.findViewById(R.id.paperGrid)).getAdapter() != null);
        // Offline, the screen lists the same papers that the online screen for country 2 did.
        assertEquals(titles(other.papers), titles(down.papers));
    }

    @Test
    public void logoIsDrawnFromTheCachedFileElseLoadedByPicasso() throws Exception {
        // The activity is only created, not started; that is enough for it to serve as the
        // adapter's context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        String logo = server.root() + "logos/2e7d32.png";
        ArrayList<Paper> papers = new ArrayList<>();
        papers.add(new Paper(77, 2, 1, 0, 0, "Green Gazette", "https://www.example.com/77", logo, 0));
        GridViewAdapter adapter = new GridViewAdapter(activity, papers);
        LinearLayout parent = new LinearLayout(activity);

        // without storage permission the adapter does not read the file: Picasso, splash first
        ImageView picasso = (ImageView) adapter.getView(0, null, parent).findViewById(R.id.paperImage);
        assertEquals(R.drawable.splash, shadowOf(picasso.getDrawable()).getCreatedFromResId());
        // the missing permissions are asked for in one request
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The adapter writes the logo to a path derived from paper id 77, and the test waits until
        // that file has bytes.
        File cached = new File(SM.imageFileString(77));
        idleUntil(() -> cached.length() > 0);
        // With write permission granted, the next getView reads the logo from that file.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView fromFile = (ImageView) adapter.getView(0, null, parent).findViewById(R.id.paperImage);
        // the stub's logos are 64 px squares, the splash 48 px
        assertEquals(64, ((BitmapDrawable) fromFile.getDrawable()).getBitmap().getWidth());

        // a cell still loading another paper's logo, rebound to this one, keeps the cached logo
        papers.add(new Paper(78, 2, 1, 0, 0, "Red Review", "https://www.example.com/78", server.root() + "logos/c62828.png", 0));
        View cell = adapter.getView(1, null, parent);
        // Rebinding cell 1's view to position 0 checks that the pending load for paper 78 does not
        // later replace the cached logo. The loop below allows twenty rounds of looper time and
        // real sleep for that load.
        ImageView recycled = (ImageView) adapter.getView(0, cell, parent).findViewById(R.id.paperImage);
        Drawable cachedLogo = recycled.getDrawable();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertSame(cachedLogo, recycled.getDrawable());
    }

    @Test
    public void updateCategoryPaperStoresTheCategoryablesTheirPapersAndNextRequestSettings() throws Exception {
        prefs(2, 2);
        // Category 2 with last categoryable "0" and the default time, as a first request would
        // send.
        SM.updateCategoryPaper(context(), 2, "0", DEFAULT_SINCE, null);
        idleUntil(() -> count("solsavel_unl_categoryables") == 1);
        assertTrue(server.requests.contains("categoryables/2/2/0/" + DEFAULT_SINCE));
        // These keys carry no country prefix; the stub's one categoryable for category 2 has id 6.
        assertEquals("6", setting("category_2_categoryable_id"));
        assertFalse(setting("category_2_update_time").isEmpty());
        db((h, d) -> {
            // Column 5 is the title, as in the Paper mapping of the fragments.
            Cursor c = h.getCategorisedPapers(d, 2, "2", 1, 0, 10);
            assertTrue(c.moveToFirst());
            assertEquals("Thames Times", c.getString(5));
            c.close();
        });
    }

    @Test
    public void answersOtherThanSuccessStoreNothing() throws Exception {
        // A time the stub cannot use, and a country segment that is not a number.
        SM.initializeLanguage(context(), "/after_time/yesterday");
        SM.initializePaper(context(), "/abc/all", SM.updateTimeInPapers);
        // Both requests must have arrived before the extra half second gives any handler time to
        // run.
        idleUntil(() -> server.requests.size() == 2);
        idleFor(500);
        assertEquals(0, count("solsavel_unl_languages"));
        assertEquals(0, count("solsavel_unl_papers"));
        assertEquals("", setting(SM.updateTimeInLanguages));
        assertEquals("", setting(SM.updateTimeInPapers));
    }

    @Test
    public void rowsMissingAFieldAreSkipped() throws Exception {
        SM.context = context();
        SM.languageJSONArrayProcessing(new JSONArray("[{\"id\":1,\"short_name\":\"fr\",\"full_name\":\"French\",\"trans_title\":\"{}\",\"total_papers\":1,\"status\":1},"
                + "{\"id\":2,\"short_name\":\"en\",\"full_name\":\"English\",\"total_papers\":1,\"status\":1}]"));
        assertEquals(1, count("solsavel_unl_languages"));
        assertEquals("a processed batch still counts", 1, SM.updateCount);
        // a category paper row without its paper keeps the categoryable, stores no paper
        SM.categoryableJSONArrayProcessing(new JSONArray("[{\"id\":3,\"country_id\":1,\"category_id\":1,\"categoryable_id\":9,\"categoryable_type\":\"paper\"}]"), true);
        assertEquals(1, count("solsavel_unl_categoryables"));
        assertEquals(0, count("solsavel_unl_papers"));
        // The categoryable id is still stored, under the country-less key, as the start of the
        // next request.
        assertEquals("3", setting("category_1_categoryable_id"));
    }
}
