/*
 * Starts MainActivity with the network off and checks that its pager tabs and options menu come
 * only from the saved preferences and the locally stored rows. It then checks that choosing a
 * country in the menu starts the Country screen, passing the country's id, title and paper count
 * as string extras.
 */
package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        reset(false);
    }

    @Test
    public void offlineStartBuildsPagerAndMenuFromStoredRows() throws Exception {
        // Language 3 and country 1 are written to UserInfo before the activity starts, so it
        // starts with them already set.
        prefs(3, 1);
        db((h, d) -> {
            storeDirectory(h, d);
            h.insertStaticInfo(d, 1, "featured", "Featured", "{\"3\":\"Destacados\"}", 1);
        });
        MainActivity activity = start();

        assertEquals("the saved language is read", 3, SM.languageId);
        // Featured translated for language 3; active languages by name; active top-level categories by position
        assertEquals(List.of("Destacados", "Popular", "Languages", "English", "French", "Spanish", "Sports", "News"), pageTitles(activity));

        Menu menu = optionsMenu(activity);
        assertEquals(List.of("Sports", "News", "All Countries", "Spain", "United Kingdom", "Settings", "Content Copyright Policy"), entries(menu));

        // Index 3 is "Spain" in the menu list asserted above: Sports, News, All Countries, Spain.
        activity.onOptionsItemSelected(menu.getItem(3));
        Intent country = shadowOf(activity).getNextStartedActivity();
        assertEquals(Country.class.getName(), country.getComponent().getClassName());
        assertEquals("3", country.getStringExtra("id"));
        assertEquals("Spain", country.getStringExtra("title"));
        assertEquals("1", country.getStringExtra("totalPapers"));
    }
}
