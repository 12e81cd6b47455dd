/*
 * Starts the app by restoring the saved language and country and, when online, firing six table
 * syncs through SM whose results arrive asynchronously. A Timer polls SM.updateCount every 500 ms
 * and builds the pager on the UI thread once the count reaches syncSteps. Offline, the pager is
 * built at once from whatever the database holds. showPager reads languages, top-level categories
 * and countries from the database to make the pages, and fills menuInfos. onCreateOptionsMenu and
 * onOptionsItemSelected turn menuInfos into menu items and screen launches by index.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The start: reads the saved language, syncs the tables from the API when online, then shows the
 * pager (Featured, Popular, Languages, one page per language, one per top-level category) and the
 * options menu (categories, countries, Settings, Content Copyright Policy).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static info counts twice toward SM.updateCount, the other five syncs once each.
     */
    private static final int syncSteps = 7;
    public ViewPager viewPager;
    Context context;
    /**
     * Polling timer, cancelled by its own task once every sync has been counted.
     */
    Timer tm;
    /**
     * Filled by showPager with top-level categories first, then countries. A menu item's id is its
     * index in this list.
     */
    ArrayList<MenuInfo> menuInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        SharedPreferences userInfoSP = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Language 2 and country 1 are used when nothing is saved. SM.languageId is static, so
        // other screens read the same value.
        SM.languageId = userInfoSP.getInt("languageId", 2);
        int countryId = userInfoSP.getInt("countryId", 1);

        if (SM.hasInternet(this)) {
            SMDBHelper smdbHelper = new SMDBHelper(this);
            SQLiteDatabase db = smdbHelper.getReadableDatabase();
            // Reset before any request goes out, since the sync callbacks add to it.
            SM.updateCount = 0;
            // The database is only read here, to build each request path from that table's stored
            // update time.
            SM.initializeStaticInfo(this, syncParams(smdbHelper, db, SM.updateTimeInStaticInfo));
            SM.initializeCategory(this, syncParams(smdbHelper, db, SM.updateTimeInCategories));
            SM.initializeCategoryable(this, syncParams(smdbHelper, db, SM.updateTimeInCategoryables));
            SM.initializeLanguage(this, syncParams(smdbHelper, db, SM.updateTimeInLanguages));
            SM.initializeCountry(this, syncParams(smdbHelper, db, SM.updateTimeInCountries));
            // Papers are requested for the saved country. For example, country 2 with no stored
            // time gives "/2/all". The update-time key is handed on along with the path.
            SM.initializePaper(this, "/" + countryId + syncParams(smdbHelper, db, SM.updateTimeInPapers), SM.updateTimeInPapers);
            db.close();
            smdbHelper.close();

            // Poll until every sync has stored its rows or failed, then build the pager on the UI
            // thread.
            tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Using >= means a count that has gone past syncSteps still builds the pager.
                    if (SM.updateCount >= syncSteps) {
                        // Cancelling inside its own task stops all later runs, so showPager is
                        // posted only once.
                        tm.cancel();
                        tm.purge();
                        // Timer threads must not touch views, so the pager is built on the UI
                        // thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPager();
                            }
                        });
                    }
                }
            }, 0, 500);
        } else {
            showPager();
        }
    }

    /**
     * "/all" when the table was never synced, else the rows changed after its stored time.
     */
    private String syncParams(SMDBHelper smdbHelper, SQLiteDatabase db, String updateTimeKey) {
        String updateTime = smdbHelper.getSetting(db, updateTimeKey);
        // Any stored value is URL-encoded, so the spaces and colons of a stored time fit into one
        // path segment.
        return updateTime.equals("") ? "/all" : "/after_time/" + SM.urlEncode(updateTime);
    }

    private void showPager() {
        // Parallel lists: fragments[i] has its tab title at titles[i], and the adapter reads both
        // by position.
        final ArrayList<Fragment> fragments = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        // The three fixed pages come first, and the category pages follow the last language page.
        fragments.add(new FeaturedFragment());
        titles.add(SM.getLocalizeData(context, "featured", "Featured"));
        fragments.add(new FavoriteFragment());
        titles.add(SM.getLocalizeData(context, "popular", "Popular"));
        fragments.add(new LanguageFragment());
        titles.add(SM.getLocalizeData(context, "languages", "Languages"));

        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase db = smdbHelper.getReadableDatabase();
        // Same query and order as LanguageFragment, so list position + 3 is the language's page.
        Cursor cursor = smdbHelper.getLanguages(db, 1);
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is the language id and column 2 the tab title.
                fragments.add(LanguagePaperFragment.newInstance(cursor.getInt(0)));
                titles.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Cleared so that a repeat call does not duplicate the menu entries.
        menuInfos.clear();
        cursor = smdbHelper.getCategories(db, 0, 1);
        if (cursor.moveToFirst()) {
            do {
                Bundle arguments = new Bundle();
                arguments.putInt("catId", cursor.getInt(0));
                arguments.putInt("catParentId", cursor.getInt(1));
                arguments.putString("catTitle", cursor.getString(2));
                arguments.putInt("catTotalPapers", cursor.getInt(4));
                PapersFragment papersFragment = new PapersFragment();
                papersFragment.setArguments(arguments);
                fragments.add(papersFragment);
                titles.add(cursor.getString(2));
                // Category entries use the row's parent id and the count from column 4; country
                // entries below use parent 0 and the count from column 3.
                menuInfos.add(new MenuInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), "category", cursor.getInt(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = smdbHelper.getCountries(db, 1);
        if (cursor.moveToFirst()) {
            do {
                menuInfos.add(new MenuInfo(cursor.getInt(0), 0, cursor.getString(2), "country", cursor.getInt(3)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        smdbHelper.close();

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // The menu may already have been built from an empty menuInfos before the syncs finished,
        // so it is rebuilt now.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids: the position in menuInfos, then Settings, then Content Copyright Policy.
        for (int i = 0; i < menuInfos.size(); i++) {
            menu.add(Menu.NONE, i, i, menuInfos.get(i).getTitle());
        }
        menu.add(Menu.NONE, menuInfos.size(), menuInfos.size(), SM.getLocalizeData(context, "settings", "Settings"));
        menu.add(Menu.NONE, menuInfos.size() + 1, menuInfos.size() + 1, SM.getLocalizeData(context, "content_copyright_title", "Content Copyright Policy"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        // Ids below menuInfos.size() are entries from showPager; the next two ids are the fixed
        // items.
        if (itemId < menuInfos.size()) {
            MenuInfo menuInfo = menuInfos.get(itemId);
            if (menuInfo.getType().equals("category")) {
                intent = new Intent(context, Category.class);
                // Extras go as strings. For example, a top-level category sends parentId "0", and
                // only categories send a parentId at all.
                intent.putExtra("parentId", "" + menuInfo.getParentId());
            } else {
                intent = new Intent(context, Country.class);
            }
            intent.putExtra("id", "" + menuInfo.getId());
            intent.putExtra("title", menuInfo.getTitle());
            intent.putExtra("totalPapers", "" + menuInfo.getTotalPapers());
        } else if (itemId == menuInfos.size()) {
            intent = new Intent(context, Settings.class);
        } else if (itemId == menuInfos.size() + 1) {
            intent = new Intent(context, ContentCopyrightPolicy.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
