package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The screens and calls that run on the local database, reached as the app reaches them, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        reset(false);
        // granted, so the grids ask for no permission: the only started activities are the app's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The grid comes to rest at its bottom, 12 items visible of the given total, as a scroll leaves it. */
    private static void restAt(AbsListView.OnScrollListener listener, GridView grid, int totalItemCount) {
        // The first visible item is total minus 12 and 12 are visible, so the last one held is on
        // screen; the idle state that follows is what the tests expect to load the next page.
        listener.onScroll(grid, totalItemCount - 12, 12, totalItemCount);
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Reads column 8 of the paper's row, the view count; the one-element array carries the value
     * out of the lambda.
     */
    private static int views(int paperId) {
        int[] views = new int[1];
        db((h, d) -> {
            Cursor c = h.getPaper(d, paperId);
            c.moveToFirst();
            views[0] = c.getInt(8);
            c.close();
        });
        return views[0];
    }

    /**
     * Takes the next started intent, so each call consumes one start.
     */
    private static void assertOpensBrowser(MainActivity activity, String title, String link) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMBrowser.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{title, link}, intent.getStringArrayExtra("paper"));
    }

    @Test
    public void popularTabPagesViewedPapersMostViewedFirstAndOpensThemOrTheSearch() throws Exception {
        // Papers 1 to 14 have views equal to their id; 15 has none, and 16 is inactive despite 99
        // views.
        db((h, d) -> {
            for (int id = 1; id <= 14; id++) {
                paper(h, d, id, 2, 1, 0, 0, "Paper " + id, id, 1);
            }
            paper(h, d, 15, 2, 1, 0, 0, "Unread", 0, 1);
            paper(h, d, 16, 2, 1, 0, 0, "Closed", 99, 0);
        });
        MainActivity activity = start();
        FavoriteFragment popular = (FavoriteFragment) page(activity, 1);
        // The first page holds 12 papers, most-viewed first: Paper 14 down to Paper 3.
        assertEquals(12, popular.papers.size());
        assertEquals("Paper 14", popular.papers.get(0).getTitle());
        assertEquals("Paper 3", popular.papers.get(11).getTitle());

        activity.viewPager.setCurrentItem(1);
        idleFor(200);
        // Resting at 12 of 12 fetches Papers 2 and 1; the unviewed 15 and the inactive 16 never
        // appear.
        restAt(popular, popular.gridView, 12);
        assertEquals(List.of("Paper 2", "Paper 1"), titles(popular.papers.subList(12, 14)));
        // A second rest at the bottom finds nothing more, so the size stays 14 and the all-loaded
        // toast appears.
        restAt(popular, popular.gridView, 14);
        assertEquals(14, popular.papers.size());
        assertEquals("All loaded successfully!", ShadowToast.getTextOfLatestToast());

        popular.gridView.performItemClick(null, 0, 0);
        assertOpensBrowser(activity, "Paper 14", "https://www.example.com/14");
        // The click raised Paper 14's views from 14 to 15.
        assertEquals(15, views(14));

        EditText search = (EditText) popular.getView().findViewById(R.id.fav_search_et);
        Button button = (Button) popular.getView().findViewById(R.id.fav_search_btn);
        // A one-letter query only shows a toast; nothing is started.
        search.setText("w");
        button.performClick();
        assertEquals("Please write a search text!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        search.setText("world news");
        button.performClick();
        // Text that is not a link still opens SMBrowser, with the text as both title and link.
        assertOpensBrowser(activity, "world news", "world news");
    }

    @Test
    public void languagesTabListsActiveLanguagesAndMovesThePagerToTheLanguagePage() throws Exception {
        db((h, d) -> {
            storeDirectory(h, d);
            paper(h, d, 1, 1, 1, 0, 0, "Le Quotidien", 0, 1);
            paper(h, d, 2, 2, 1, 0, 0, "World Wire", 0, 1);
        });
        MainActivity activity = start();
        activity.viewPager.setCurrentItem(2);
        idleFor(200);
        LanguageFragment languages = (LanguageFragment) page(activity, 2);
        ListView list = languages.listView;
        // Three rows, because Latin is inactive; French at index 1 matches name order: English,
        // French, Spanish.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("French", ((Language) list.getAdapter().getItem(1)).getTitle());

        list.performItemClick(null, 1, 0);
        idleFor(200);
        // Pages run featured, popular, languages, then English, French, Spanish, so choosing
        // French moves the pager to 4.
        assertEquals(4, activity.viewPager.getCurrentItem());
        // Only paper 1 is in language 1, so the French page lists just it.
        assertEquals(List.of("Le Quotidien"), titles(((LanguagePaperFragment) page(activity, 4)).papers));
    }

    @Test
    public void languagePageShowsThatLanguagesActivePapersPagedAndOpensThem() throws Exception {
        db((h, d) -> {
            storeDirectory(h, d);
            for (int id = 1; id <= 13; id++) {
                // Thirteen active Spanish papers alternate between countries 1 and 2 by id; 20 is
                // inactive and 21 is English.
                paper(h, d, id, 3, id % 2 + 1, 0, 0, "Diario " + id, 0, 1);
            }
            paper(h, d, 20, 3, 1, 0, 0, "Cerrado", 0, 0);
            paper(h, d, 21, 2, 1, 0, 0, "World Wire", 0, 1);
        });
        MainActivity activity = start();
        activity.viewPager.setCurrentItem(5);
        idleFor(200);
        assertEquals("Spanish", activity.viewPager.getAdapter().getPageTitle(5).toString());
        LanguagePaperFragment spanish = (LanguagePaperFragment) page(activity, 5);
        // Twelve papers make the first page; the thirteenth comes only after the grid rests at its
        // bottom.
        assertEquals(12, spanish.papers.size());
        restAt(spanish, spanish.gridView, 12);
        assertEquals("Diario 13", spanish.papers.get(12).getTitle());
        restAt(spanish, spanish.gridView, 13);
        assertEquals(13, spanish.papers.size());
        assertEquals("All loaded successfully!", ShadowToast.getTextOfLatestToast());

        // Item 1 is Diario 2 because this page lists papers in ascending id.
        spanish.gridView.performItemClick(null, 1, 0);
        assertOpensBrowser(activity, "Diario 2", "https://www.example.com/2");
        // Paper 2 goes from 0 views to 1.
        assertEquals(1, views(2));
    }

    @Test
    public void copyrightScreenShowsTheSavedLanguagesTextElseTheEnglishDefaults() throws Exception {
        prefs(3, 1);
        db((h, d) -> {
            h.insertStaticInfo(d, 1, "content_copyright_title", "Copyright", "{\"3\":\"Derechos\"}", 1);
            h.insertStaticInfo(d, 2, "content_copyright_policy", "Papers belong to their publishers.", "{\"3\":\"Los periódicos son de sus editores.\"}", 1);
        });
        MainActivity activity = start();
        Menu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started intents, so the test builds the policy screen itself
        // from the recorded intent.
        ContentCopyrightPolicy policy = Robolectric.buildActivity(ContentCopyrightPolicy.class, intent).setup().get();
        assertEquals("Derechos", policy.getTitle().toString());
        assertEquals("Los periódicos son de sus editores.", ((TextView) policy.findViewById(R.id.copyright)).getText().toString());

        // With every static-info row gone, the screen falls back to its English defaults.
        db((h, d) -> d.delete("solsavel_unl_static_infos", null, null));
        policy = Robolectric.buildActivity(ContentCopyrightPolicy.class, intent).setup().get();
        assertEquals("Content Copyright Policy", policy.getTitle().toString());
        assertEquals("Content Copyright text will be here", ((TextView) policy.findViewById(R.id.copyright)).getText().toString());
    }

    @Test
    public void browserLoadsALinkAsIsAndSearchesForOtherText() {
        Intent link = new Intent(context(), SMBrowser.class).putExtra("paper", new String[]{"World Wire", "https://www.example.com/world-wire"});
        SMBrowser browser = Robolectric.buildActivity(SMBrowser.class, link).setup().get();
        assertEquals("World Wire", browser.getTitle().toString());
        // A link is shown under its title and loaded unchanged.
        assertEquals("https://www.example.com/world-wire", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

        Intent search = new Intent(context(), SMBrowser.class).putExtra("paper", new String[]{"world news", "world news"});
        browser = Robolectric.buildActivity(SMBrowser.class, search).setup().get();
        // Text that is not a link becomes a Google search, with the query form-encoded.
        assertEquals("https://www.google.com/search?q=world+news", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
