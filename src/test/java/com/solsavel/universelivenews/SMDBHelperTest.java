/*
 * Runs SMDBHelper against Robolectric's SQLite database. It checks that each insert method adds a
 * row for a new id and changes the same row for a known id. It checks that the paper queries
 * filter by country, featured flag, status and category, and page by offset and limit. It checks
 * that settings are kept as one row per key. Each test does its work inside TestSupport.db, which
 * opens the helper for that work and closes it afterwards.
 */
package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * SMDBHelper's writes and the queries the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SMDBHelperTest {

    @Before
    public void setUp() {
        // Offline reset, so nothing from the network lands in the tables under test.
        reset(false);
    }

    /** Column 0 of every row, then the cursor closed. */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Takes the count and closes the cursor, so one-line assertions leave no cursor open.
     */
    private static int rows(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void eachTableInsertsANewIdAndUpdatesAKnownOne() {
        db((h, d) -> {
            assertTrue(h.insertStaticInfo(d, 1, "search", "Search", null, 1) > 0);
            // The repeat call with the same id must return 1, and the reads below show it replaced
            // the fields instead of adding a second row.
            assertEquals(1, h.insertStaticInfo(d, 1, "search", "Find", null, 1));
            assertTrue(h.insertCategoryInfo(d, 1, 0, 1, "News", null, 1, 1) > 0);
            // The last argument drops from 1 to 0 here, so the query given the extra 1 below finds
            // no row while the one without it still finds this one.
            assertEquals(1, h.insertCategoryInfo(d, 1, 0, 1, "Headlines", null, 1, 0));
            assertTrue(h.insertCategoryableInfo(d, 1, 1, 1, 5, "paper") > 0);
            // The third argument changes from 1 to 2; it is read back as column 1 of
            // getCategoryable below.
            assertEquals(1, h.insertCategoryableInfo(d, 1, 1, 2, 5, "paper"));
            assertTrue(h.insertLanguageInfo(d, 1, "fr", "French", null, 1, 1) > 0);
            // The last argument becomes 0, which is why getLanguages(d, 1) later returns no rows.
            assertEquals(1, h.insertLanguageInfo(d, 1, "fr", "Français", null, 1, 0));
            assertTrue(h.insertCountryInfo(d, 1, "all", "All", null, 1, 1) > 0);
            assertEquals(1, h.insertCountryInfo(d, 1, "all", "Everywhere", null, 1, 1));
            paper(h, d, 5, 2, 1, 0, 0, "World Wire", 4, 1);
            // This update passes 0 views, yet column 8 still reads 4 afterwards, so updating a
            // paper leaves its view count alone.
            assertEquals(1, h.insertPaperInfo(d, 5, 2, 1, 1, 3, "World Wire Daily", "https://www.example.com/5", "#", 0, 1));

            Cursor info = h.getStaticInfos(d);
            assertEquals(1, info.getCount());
            info.moveToFirst();
            // Column 2 now holds "Find", and the count of 1 shows the same row was replaced.
            assertEquals("Find", info.getString(2));
            info.close();
            assertEquals(0, rows(h.getCategories(d, 0, 1)));
            assertEquals(1, rows(h.getCategories(d, 0)));
            Cursor categoryable = h.getCategoryable(d, 1);
            categoryable.moveToFirst();
            assertEquals(2, categoryable.getInt(1));
            categoryable.close();
            assertEquals(0, rows(h.getLanguages(d, 1)));
            Cursor country = h.getCountry(d, 1);
            country.moveToFirst();
            assertEquals("Everywhere", country.getString(2));
            country.close();

            Cursor paper = h.getPaper(d, 5);
            assertEquals(1, paper.getCount());
            paper.moveToFirst();
            assertEquals("World Wire Daily", paper.getString(5));
            assertEquals("an update keeps the counted views", 4, paper.getInt(8));
            paper.close();
            // Two increments take the stored 4 views to the 6 asserted below.
            h.incrementPaperView(d, 5);
            h.incrementPaperView(d, 5);
            paper = h.getPaper(d, 5);
            paper.moveToFirst();
            assertEquals(6, paper.getInt(8));
            paper.close();
        });
    }

    @Test
    public void featuredAndCategorisedQueriesKeepTheCountryRuleAndPage() {
        db((h, d) -> {
            // featured positions 1 to 5 over countries 1, 2, 3; paper 6 is inactive, paper 7 not featured
            paper(h, d, 1, 2, 1, 1, 5, "All One", 0, 1);
            paper(h, d, 2, 2, 2, 1, 4, "UK Two", 0, 1);
            paper(h, d, 3, 2, 3, 1, 3, "Spain Three", 0, 1);
            paper(h, d, 4, 2, 2, 1, 2, "UK Four", 0, 1);
            paper(h, d, 5, 2, 1, 1, 1, "All Five", 0, 1);
            paper(h, d, 6, 2, 2, 1, 6, "UK Closed", 0, 0);
            paper(h, d, 7, 2, 2, 0, 0, "UK Plain", 0, 1);
            // Every paper is linked to category 9, with the linking row's id equal to the paper
            // id.
            for (int id = 1; id <= 7; id++) {
                h.insertCategoryableInfo(d, id, 1, 9, id, "paper");
            }

            // Country 1 takes every active featured paper, in ascending featured position: 5 (1),
            // 4 (2), 3 (3), 2 (4), 1 (5).
            assertEquals(List.of(5, 4, 3, 2, 1), ids(h.getFeaturedPapers(d, 1, 1, 0, 10)));
            // Country 2 takes its own papers plus country 1's, so only the Spanish paper 3 drops
            // out.
            assertEquals(List.of(5, 4, 2, 1), ids(h.getFeaturedPapers(d, 2, 1, 0, 10)));
            // Offset 2 and limit 2 over [5, 4, 2, 1] leave [2, 1].
            assertEquals(List.of(2, 1), ids(h.getFeaturedPapers(d, 2, 1, 2, 2)));

            // The category list ignores the featured flag, so 7 appears, but the inactive 6 does
            // not; the rows come back in id order here.
            assertEquals(List.of(1, 2, 3, 4, 5, 7), ids(h.getCategorisedPapers(d, 1, "9", 1, 0, 10)));
            // Country 3 gets its own paper 3 plus papers 1 and 5 from country 1.
            assertEquals(List.of(1, 3, 5), ids(h.getCategorisedPapers(d, 3, "9", 1, 0, 10)));
            // Country 2's list is [1, 2, 4, 5, 7]; offset 2 and limit 2 give [4, 5].
            assertEquals(List.of(4, 5), ids(h.getCategorisedPapers(d, 2, "9", 1, 2, 2)));

            assertEquals("a country's own papers only", List.of(2, 4, 7), ids(h.getCountryPapers(d, 2, 1, 0, 10)));
            // Country 1 here means every active paper: 1, 2, 3, 4, 5 and 7, so offset 5 leaves
            // only 7.
            assertEquals(List.of(7), ids(h.getCountryPapers(d, 1, 1, 5, 10)));
        });
    }

    @Test
    public void settingsAreWrittenOnceAndReadBack() {
        db((h, d) -> {
            // A key never written reads back as the empty string.
            assertEquals("", h.getSetting(d, "update_time_in_papers"));
            h.updateSettingInfo(d, "update_time_in_papers", "2026-11-06 09:00:00");
            h.updateSettingInfo(d, "update_time_in_papers", "2026-12-01 10:30:00");
            assertEquals("2026-12-01 10:30:00", h.getSetting(d, "update_time_in_papers"));
            // Two writes to one key leave a single row in the settings table.
            assertEquals(1, rows(d.rawQuery("SELECT * FROM solsavel_unl_settings", null)));
        });
    }
}
