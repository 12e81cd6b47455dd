/*
 * Shows one country's newspapers in a grid, read page by page from the local SQLite store through
 * SMDBHelper. onCreate takes the country id, title and paper count from the launching intent. When
 * online it asks SM to sync that country's papers, then polls every 500 ms until
 * SM.countryPaperUpdateCount turns positive before calling showPapers; offline it calls showPapers
 * at once. showPapers loads the first page and wires item clicks and scrolling. The scroll
 * callbacks store the grid position, and isScrollCompleted uses it to request newer papers once
 * when idle at the top and to append the next page when idle at the bottom.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity becomes the grid's scroll listener only inside showPapers, so the scroll callbacks
 * below start after the first page is shown.
 */
public class Country extends AppCompatActivity implements AbsListView.OnScrollListener {
    Context context;
    Timer tm;
    private FirebaseAnalytics mFirebaseAnalytics;
    String id,title,totalPapers;
    /**
     * Saved country from the UserInfo preferences, 1 when unset; compared with id to choose the
     * sync setting key and request path.
     */
    private static int countryId;
    GridViewAdapter gridViewAdapter;
    GridView gridView;
    ArrayList<Paper> papers;
    private InterstitialAd interstitialAd;
    /**
     * offset is never changed here, so the first page always starts at row 0; limit is the page
     * size of 14 rows per query.
     */
    private int offset = 0, limit = 14;
    /**
     * Last values reported by onScroll, read by isScrollCompleted when the scroll state changes.
     */
    private int currentFirstVisibleItem,currentVisibleItemCount,currentScroolState,totalItemCount;
    /**
     * Holds 0 under the title key until the top-of-list update has been requested, then 1, so it
     * is requested at most once per activity instance.
     */
    private Map<String,Integer> updateCount;
    /**
     * Set to 1 under the title key when a bottom page query returns no rows, which stops further
     * paging.
     */
    private Map<String,Integer> loadComplete;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        context = this;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        title = intent.getStringExtra("title");
        totalPapers = intent.getStringExtra("totalPapers");
        setTitle(title);

        SM.smLog("id = "+id+" title = "+title+" totalPapers = "+totalPapers);

        gridView = (GridView) findViewById(R.id.paperGrid);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        updateCount = new HashMap<>();
        updateCount.put(title, 0);
        loadComplete = new HashMap<>();
        loadComplete.put(title, 0);
        countryId = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("countryId",1);

        papers = new ArrayList<>();

        if(SM.hasInternet(this)){
            SMDBHelper smdbHelper = new SMDBHelper(this);
            SQLiteDatabase db = smdbHelper.getReadableDatabase();
            // The timer below waits for this counter to become positive; resetting it here keeps a
            // value left from an earlier run from ending the wait at once.
            SM.countryPaperUpdateCount = 0;

            // id must be a numeric string, since parseInt throws on null or other text. A country
            // other than the saved one keeps its last-update time under a key ending in its id,
            // while the saved country uses update_time_in_papers. An empty stored time requests
            // the whole list with /all; otherwise only papers after that URL-encoded time are
            // requested.
            if(Integer.parseInt(id) != countryId){
                String SettingKeyForCountry = "update_time_in_papers_for_country_"+id;
                String updateTimeInPapers = smdbHelper.getSetting(db,SettingKeyForCountry);
                if(!updateTimeInPapers.equals("")){
                    SM.initializePaper(this,"/"+id+"/after_time/"+SM.urlEncode(updateTimeInPapers), SettingKeyForCountry);
                }else {
                    SM.initializePaper(this,"/"+id+"/all", SettingKeyForCountry);
                }
            }else {
                String updateTimeInPapers = smdbHelper.getSetting(db,"update_time_in_papers");
                if(!updateTimeInPapers.equals("")){
                    SM.initializePaper(this,"/"+countryId+"/after_time/"+SM.urlEncode(updateTimeInPapers),"update_time_in_papers");
                }else {
                    SM.initializePaper(this,"/"+countryId+"/all","update_time_in_papers");
                }
            }
            db.close();
            smdbHelper.close();

            // Poll until the paper update has finished, then show the papers
            tm = new Timer();
            // A delay of 0 and a period of 500 run the check on the Timer's own thread every half
            // second. Views may only be touched on the main thread, so showPapers is posted with
            // runOnUiThread, and cancel ends the polling so showPapers runs once.
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(SM.countryPaperUpdateCount > 0) {
                        SM.smLog("country hasInternet else");
                        tm.cancel();
                        tm.purge();
                        Country.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPapers();
                            }
                        });
                    }
                }
            }, 0, 500);
        } else{
            SM.smLog("country hasInternet else");
            showPapers();
        }
    }

    /**
     * Appends the first page to papers and attaches the adapter. With no rows it swaps the grid
     * for the no-paper message, and the adapter is still set over the empty list.
     */
    private void showPapers(){
        SM.smLog("showPapers");
        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase db = smdbHelper.getReadableDatabase();
        // Arguments are the country id, 1, offset and limit; with offset 0 this reads rows 0 to
        // 13.
        Cursor cursor = smdbHelper.getCountryPapers(db,Integer.parseInt(id),1,offset, limit);
        if (cursor.moveToFirst()) {
            do {
                // Columns 0 to 4 and 8 are read as ints and 5 to 7 as strings, in the order the
                // Paper constructor takes them, so the query's column order must stay the same.
                papers.add(new Paper(cursor.getInt(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3),
                        cursor.getInt(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7),cursor.getInt(8)));
            } while (cursor.moveToNext());
        } else{
            SM.smLog("PapersFragment: cursor else");

            TextView no_paper_available = (TextView) findViewById(R.id.no_paper_available);
            no_paper_available.setText(SM.getLocalizeData(context, "no_paper_available_yet", "No paper available yet"));
            no_paper_available.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        cursor.close();
        db.close();
        smdbHelper.close();

        gridViewAdapter = new GridViewAdapter(this, papers);
        progressBar.setVisibility(View.GONE);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Paper paper = papers.get(position);

                int paperId = paper.getId();
                // Only papers with a positive id get their view count incremented; the browser
                // opens in either case.
                if(paperId > 0){
                    SMDBHelper smdbHelper = new SMDBHelper(context);
                    SQLiteDatabase db = smdbHelper.getWritableDatabase();
                    smdbHelper.incrementPaperView(db, paperId);
                    db.close();
                    smdbHelper.close();
                }

                Intent intent = new Intent(context, SMBrowser.class);
                // SMBrowser receives title and link as a two-element array under the extra named
                // paper.
                String[] paperInfo = {paper.getTitle(),paper.getLink()};
                intent.putExtra("paper", paperInfo);
                // CLEAR_TOP with SINGLE_TOP reuses an SMBrowser already on the back stack and
                // delivers this intent to it instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        gridView.setOnScrollListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The action-bar up arrow behaves like back; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only state changes run the checks, so loading waits until a scroll settles rather than
        // firing on every onScroll call.
        currentScroolState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        SM.smLog("firstVisibleItem = "+firstVisibleItem+", visibleItemCount = "+visibleItemCount+", totalItemCount = "+totalItemCount);
    }

    private void isScrollCompleted() {
        SM.smLog("isScrollCompleted currentVisibleItemCount = "+currentVisibleItemCount+" currentFirstVisibleItem "+currentFirstVisibleItem+" currentScroolState = "+currentScroolState);

        // Scrolled to the top: fetch newer papers once
        if (SM.hasInternet(context) && currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE
                && currentFirstVisibleItem == 0) {
            // The flag is set right after updatePaper is called with the progress bar shown here,
            // so later returns to the top only log.
            if(updateCount.get(title) == 0){
                progressBar.setVisibility(View.VISIBLE);
                SM.smLog("isScrollCompleted first "+id+" "+title+" updating..");
                SMDBHelper smdbHelper = new SMDBHelper(context);
                SQLiteDatabase db = smdbHelper.getReadableDatabase();
                // The same setting key as the sync in onCreate: this country's own when it is not
                // the saved one.
                String updateTimeInPapers = smdbHelper.getSetting(db, Integer.parseInt(id) != countryId
                        ? "update_time_in_papers_for_country_"+id : "update_time_in_papers");
                db.close();
                smdbHelper.close();
                SM.smLog(" updateTimeInPapers = "+updateTimeInPapers);
                SM.updatePaper(context,"country",Integer.parseInt(id),SM.urlEncode(updateTimeInPapers),progressBar);
                updateCount.put(title, 1);
            } else{
                SM.smLog("isScrollCompleted first "+id+" "+title+" already updated!");
            }
        }

        // At the bottom: load the next page from the local database
        if (currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE && currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && loadComplete.get(title) == 0){
            SMDBHelper smdbHelper = new SMDBHelper(context);
            SQLiteDatabase db = smdbHelper.getReadableDatabase();
            // The grid's item count equals the papers loaded so far, so it serves as the offset of
            // the next page.
            Cursor cursor = smdbHelper.getCountryPapers(db,Integer.parseInt(id),1,totalItemCount, limit);
            if (cursor.moveToFirst()) {
                do {
                    papers.add(new Paper(cursor.getInt(0), cursor.getInt(1),
                            cursor.getInt(2), cursor.getInt(3),
                            cursor.getInt(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7),cursor.getInt(8)));
                } while (cursor.moveToNext());
            } else{
                Toast.makeText(context, SM.getLocalizeData(context, "all_loaded_successfully", "All loaded successfully!"), Toast.LENGTH_SHORT).show();
                // An empty page means everything is loaded; the flag blocks later queries, so the
                // toast shows once.
                loadComplete.put(title,1);
            }
            cursor.close();
            db.close();
            smdbHelper.close();
            // The adapter holds the same papers list, so notifying it shows the appended rows.
            gridViewAdapter.notifyDataSetChanged();
        }

    }
}
