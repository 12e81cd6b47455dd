package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        reset(false);
    }

    @Test
    public void offlineStartBuildsPagerAndMenuFromStoredRows() throws Exception {
        prefs(3, 1);
        db((h, d) -> {
            storeDirectory(h, d);
            h.insertStaticInfo(d, 1, "featured", "Featured", "{\"3\":\"Destacados\"}", 1);
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.viewPager.getAdapter() != null);

        assertEquals("the saved language is read", 3, SM.languageId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.viewPager.getAdapter().getCount(); i++) {
            titles.add(activity.viewPager.getAdapter().getPageTitle(i).toString());
        }
        // Featured translated for language 3; active languages by name; active top-level categories by position
        assertEquals(List.of("Destacados", "Popular", "Languages", "English", "French", "Spanish", "Sports", "News"), titles);

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Sports", "News", "All Countries", "Spain", "United Kingdom", "Settings", "Content Copyright Policy"), entries);

        activity.onOptionsItemSelected(menu.getItem(3));
        Intent country = shadowOf(activity).getNextStartedActivity();
        assertEquals(Country.class.getName(), country.getComponent().getClassName());
        assertEquals("3", country.getStringExtra("id"));
        assertEquals("Spain", country.getStringExtra("title"));
        assertEquals("1", country.getStringExtra("totalPapers"));
    }
}
