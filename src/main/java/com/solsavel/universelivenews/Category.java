/*
 * Shows the papers of one category in a grid, filled from the local SQLite database and refreshed
 * from the server. onCreate reads the category from the launching intent and starts a network
 * update once. It then loads the first page of 14 rows. Scrolling to the end of the grid appends
 * further pages, and resting at the top asks the server for new rows again. Server results pass
 * from updateCategoryPaper through categoryableJSONArrayProcessing and updateCategoryable to
 * updatePaper, which stores each row and puts new visible papers at the front of the grid. Every
 * path shares papers and paperMap, and paperMap keeps a paper from being added twice.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own grid OnScrollListener: onScroll only records positions, and onScrollStateChanged
 * then acts on them through isScrollCompleted.
 */
public class Category extends AppCompatActivity implements AbsListView.OnScrollListener {

    /**
     * Category id as text from the intent extra "id"; it is parsed with Integer.parseInt for the
     * request and used as it is in database queries and paperMap keys, so it must hold a whole
     * number.
     */
    String id;
    String parentId;
    String title;
    String totalPapers;
    /**
     * Settings keys set in onCreate; they match the keys that updateCategoryable and the response
     * handler write, so each request resumes from what the last response saved.
     */
    String categoryableKey;
    String updateTimeKey;
    /**
     * Maps "category_<id>_paper_<paperId>" to the paper id; only its membership is checked, to
     * skip papers already in the grid.
     */
    Map<String, Integer> paperMap;
    private Map<String, Integer> updateCount;
    /**
     * Keyed by title: 0 while more database pages may exist, 1 once a page query returns no rows,
     * which stops bottom paging for this activity.
     */
    private Map<String, Integer> loadComplete;
    Context context;
    GridView gridView;
    GridViewAdapter gridViewAdapter;
    ArrayList<Paper> papers;
    TextView no_paper_available;
    private ProgressBar progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd interstitialAd;
    /**
     * The first query uses offset 0; later pages use totalItemCount as the offset, and limit sets
     * the page size of 14.
     */
    private int offset = 0;
    private int limit = 14;
    /**
     * The latest values from onScroll, which isScrollCompleted reads; they stay 0 until the first
     * onScroll call.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScroolState;
    private int totalItemCount;
    /**
     * Country filter for the database queries, read in onCreate from the "UserInfo" preferences
     * with 1 as the default.
     */
    private static int countryId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        context = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        parentId = intent.getStringExtra("parentId");
        title = intent.getStringExtra("title");
        totalPapers = intent.getStringExtra("totalPapers");
        setTitle(title);
        SM.smLog("id = "+id+" parentId = "+parentId+" title = "+title+" totalPapers = "+totalPapers);
        paperMap = new HashMap<>();
        no_paper_available = (TextView) findViewById(R.id.no_paper_available);
        gridView = (GridView) findViewById(R.id.paperGrid);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateCount = new HashMap<>();
        updateCount.put(title, 0);
        loadComplete = new HashMap<>();
        loadComplete.put(title, 0);
        SharedPreferences sharedpreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        countryId = sharedpreferences.getInt("countryId", 1);
        papers = new ArrayList<>();
        SMDBHelper dbHelper = new SMDBHelper(context);
        SQLiteDatabase dbr = dbHelper.getReadableDatabase();
        // With id "5" the keys are "m_category_5_update_time" and "m_category_5_categoryable_id".
        updateTimeKey = "m_category_" + id + "_update_time";
        categoryableKey = "m_category_" + id + "_categoryable_id";
        // The flag in SM.initialUpdateDone, keyed by title plus id, makes the network update
        // run only on the first open of this category while SM's static map lives; later opens
        // read only the local database.
        if (SM.initialUpdateDone.get("m_cat_"+title+id) == null) {
            String categoryUpdateTime = dbHelper.getSetting(dbr, updateTimeKey);
            String categoryLastCategoryableId = dbHelper.getSetting(dbr, categoryableKey);
            if (categoryUpdateTime != "") {
                // The stored time is URL-encoded because it becomes one path segment of the
                // request URL.
                categoryUpdateTime = SM.urlEncode(categoryUpdateTime);
            } else {
                // default start time when no update time is stored yet
                categoryUpdateTime = "2016-11-14+19%3A55%3A59";
            }
            // With no stored categoryable id, "0" is sent, so the request starts from the
            // beginning.
            if (categoryLastCategoryableId == "") {
                categoryLastCategoryableId = "0";
            }
            SM.smLog("category update categoryUpdateTime = " + categoryUpdateTime + " categoryLastCategoryableId = " + categoryLastCategoryableId);
            // The request is asynchronous; the database is read below at once, and rows from the
            // response are added later by updatePaper.
            updateCategoryPaper(Integer.parseInt(id), categoryLastCategoryableId, categoryUpdateTime, progressBar);
            SM.initialUpdateDone.put("m_cat_"+title+id, 1);
            SM.smLog("initialUpdateNotDone if");
        } else {
            SM.smLog("initialUpdateNotDone else");
        }

        // Reads the first page: offset 0, 14 rows.
        Cursor cursor = dbHelper.getCategorisedPapers(dbr, countryId, id, 1, offset, limit); // here 1 specifies status
        if (cursor.moveToFirst()) {
            do {
                int paperId = cursor.getInt(0);
                String paperString = "category_" + id + "_paper_" + paperId;
                if (paperMap.get(paperString) == null) {
                    // Columns 0 to 8 go to the Paper constructor in the order id, language,
                    // country, featured flag, featured position, title, link, logo and views, the
                    // same order updatePaper uses.
                    papers.add(new Paper(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
                    paperMap.put(paperString, paperId);
                    SM.smLog("PapersFragment: " + cursor.getInt(0) + " " + cursor.getString(2));
                }
            } while (cursor.moveToNext());
        } else {
            SM.smLog("PapersFragment: cursor else");
            // When the first page is empty the grid is hidden and a message shows; updatePaper
            // undoes this when a visible paper arrives.
            no_paper_available.setText(SM.getLocalizeData(context,"no_paper_available_yet","No paper available yet"));
            no_paper_available.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
        cursor.close();
        dbr.close();
        dbHelper.close();
        // The adapter is built on the same papers list, so later additions show up after
        // notifyDataSetChanged.
        gridViewAdapter = new GridViewAdapter(Category.this, papers);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes papers directly because the adapter was built on that list.
                Paper p = papers.get(position);
                int paperId = p.getId();
                // The view count is raised only for positive paper ids; the browser opens in every
                // case.
                if (paperId > 0) {
                    SMDBHelper dbHelper = new SMDBHelper(context);
                    SQLiteDatabase dbw = dbHelper.getWritableDatabase();
                    dbHelper.incrementPaperView(dbw, paperId);
                    dbw.close();
                    dbHelper.close();
                }
                Intent intent = new Intent(context, SMBrowser.class);
                String[] paper = {p.getTitle(), p.getLink()};
                intent.putExtra("paper", paper);
                // With both flags an SMBrowser already on top of the task is reused and gets the
                // new intent, rather than a second copy starting.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                |Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
        onBackPressed();
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The state is stored before the check, because isScrollCompleted reads the field rather
        // than the argument.
        currentScroolState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        SM.smLog("firstVisibleItem = " + firstVisibleItem + ", visibleItemCount = " + visibleItemCount + ", totalItemCount = " + totalItemCount);
    }

    /**
     * Runs each time scrolling changes state. At the top of the grid with internet, it asks the
     * server for new papers; at the bottom, until loadComplete is 1, it appends the next page from
     * the database.
     */
    private void isScrollCompleted() {
        SM.smLog("isScrollCompleted currentVisibleItemCount = " + currentVisibleItemCount + " currentFirstVisibleItem " + currentFirstVisibleItem + " currentScroolState = " + currentScroolState);
        // True only when the scroll rests with the first item showing, something is visible and
        // the device is online.
        if (SM.hasInternet(context) && currentVisibleItemCount > 0 && (currentScroolState == SCROLL_STATE_IDLE) && currentFirstVisibleItem == 0) {
            progressBar.setVisibility(View.VISIBLE);
            SM.smLog("isScrollCompleted first " + id + " " + title + " updating..");
            SMDBHelper dbHelper = new SMDBHelper(context);
            SQLiteDatabase dbr = dbHelper.getReadableDatabase();
            // The stored values are read again each time, so this request uses whatever the last
            // response saved.
            String categoryUpdateTime = dbHelper.getSetting(dbr, updateTimeKey);
            String categoryLastCategoryableId = dbHelper.getSetting(dbr, categoryableKey);
            if (categoryUpdateTime != "") {
                categoryUpdateTime = SM.urlEncode(categoryUpdateTime);
            } else {
                // default start time when no update time is stored yet
                categoryUpdateTime = "2016-11-14+19%3A55%3A59";
            }
            if (categoryLastCategoryableId == "") {
                categoryLastCategoryableId = "0";
            }
            SM.smLog("category update categoryUpdateTime = " + categoryUpdateTime + " categoryLastCategoryableId = " + categoryLastCategoryableId);
            // Unlike in onCreate, no initialUpdateDone flag is set here, so each time the scroll
            // rests at the top a new request is sent.
            updateCategoryPaper(Integer.parseInt(id), categoryLastCategoryableId, categoryUpdateTime, progressBar);
            dbr.close();
            dbHelper.close();
        }
        // Resting with the last item visible appends another page until a query returns no rows.
        if (currentVisibleItemCount > 0 && (currentScroolState == SCROLL_STATE_IDLE) && currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && loadComplete.get(title) == 0) {
            SMDBHelper dbHelper = new SMDBHelper(context);
            SQLiteDatabase dbr = dbHelper.getReadableDatabase();
            // totalItemCount from the last onScroll is the offset: with 14 rows shown, rows 14 to
            // 27 are read next. Rows from this page go into paperMap too, as in onCreate.
            Cursor cursor = dbHelper.getCategorisedPapers(dbr, countryId, id, 1, totalItemCount, limit); // here 1 specifies status
            if (cursor.moveToFirst()) {
                do {
                    String paperString = "category_" + id + "_paper_" + cursor.getInt(0);
                    if (paperMap.get(paperString) == null) {
                        papers.add(new Paper(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
                        paperMap.put(paperString, cursor.getInt(0));
                    }
                } while (cursor.moveToNext());
            } else {
                Toast.makeText(context,SM.getLocalizeData(context,"all_loaded_successfully","All loaded successfully!"), Toast.LENGTH_SHORT).show();
                // Paging then stays off until the activity is created again.
                loadComplete.put(title, 1);
            }
            cursor.close();
            dbr.close();
            dbHelper.close();
            // Called on both branches, so the grid redraws after a page is added.
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a relative URL such as "categoryables/1/5/0/<time>" for country 1, category 5 and
     * categoryable id "0"; time must already be URL-encoded. The result arrives later in the
     * listeners, and pb is not used.
     */
    public void updateCategoryPaper(final int catId, String categoryableId, String time, final ProgressBar pb) {
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences sharedpreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The country is read again from the preferences into a local variable that hides the
        // static field.
        int countryId = sharedpreferences.getInt("countryId", 1);
        String url = "categoryables/" + countryId + "/" + catId + "/" + categoryableId + "/" + time;
        SM.smLog("updateCategoryPaper url = " + url);
        SMJsonObjectRequest categoryablePaperRequest = new SMJsonObjectRequest(Request.Method.GET, url, (String) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("categoryablePaperRequest paperRequest onResponse " + response.toString());
                        try {
                            // A missing "is_success" key throws JSONException, which is logged;
                            // the progress bar is hidden in every case.
                            int is_success = response.getInt("is_success");
                            if (is_success == 1) {
                                SM.smLog("categoryablePaperRequest response get return successfully done.");
                                String updateTimeKey = "m_category_" + catId + "_update_time";
                                SMDBHelper dbHelper = new SMDBHelper(context);
                                SQLiteDatabase dbw = dbHelper.getWritableDatabase();
                                // The server's "now" time is saved before the rows are processed,
                                // so the next request starts from it even if some rows fail.
                                dbHelper.updateSettingInfo(dbw, updateTimeKey, response.getString("now"));
                                dbHelper.close();
                                dbw.close();
                                JSONArray data = response.getJSONArray("data");
                                categoryableJSONArrayProcessing(data);
                            } else {
                                SM.smLog("categoryablePaperRequest response return false.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SM.smLog("categoryablePaperRequest onErrorResponse " + error.toString());
                progressBar.setVisibility(View.GONE);
            }
        }
        );
        // Uses SM.soketTimeOut as the timeout, with zero retries, so a timeout goes straight to
        // onErrorResponse.
        categoryablePaperRequest.setRetryPolicy(new DefaultRetryPolicy(SM.soketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is obtained with the application context rather than the activity.
        SMSingleton.getSmSingleton(context.getApplicationContext()).addToRequestQueue(categoryablePaperRequest);
    }

    /**
     * Each element is handled separately; a malformed element is logged and skipped, and the rest
     * are still processed.
     */
    public void categoryableJSONArrayProcessing(JSONArray categories) {
        int categoriesLength = categories.length();
        SM.smLog("categoryableJSONArrayProcessing categoriesLength " + categoriesLength);
        if (categoriesLength > 0) {
            for (int loop = 0; loop < categoriesLength; loop++) {
                try {
                    JSONObject catObject = categories.getJSONObject(loop);
                    updateCategoryable(catObject);
                } catch (JSONException e) {
                    SM.smLog("categoryableJSONArrayProcessing loop " + loop + " JSONException " + e.toString());
                }
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the categoryable row, records its id as the category's last categoryable id, and then
     * stores its nested paper.
     */
    public void updateCategoryable(JSONObject catObject) {
        try {
            // All fields are read before anything is written, so a missing key stores nothing from
            // this row.
            int id = catObject.getInt("id");
            int countryId = catObject.getInt("country_id");
            int categoryId = catObject.getInt("category_id");
            int ccategoryableId = catObject.getInt("categoryable_id");
            String categoryable_type = catObject.getString("categoryable_type");
            SM.smLog("storeCategoryable id = " + id + " categoryId = " + categoryId + " ccategoryableId = " + ccategoryableId + " categoryable_type = " + categoryable_type);
            SMDBHelper dbHelper = new SMDBHelper(context);
            SQLiteDatabase dbw = dbHelper.getWritableDatabase();
            long insertId = dbHelper.insertCategoryableInfo(dbw, id, countryId, categoryId, ccategoryableId, categoryable_type);
            dbw.close();
            dbHelper.close();
            SM.smLog("storeCategoryable insertId " + insertId);
            // The key uses the row's own category_id, and each row overwrites it, so after the
            // loop it holds the id of the last row processed.
            String categoryableKey = "m_category_" + categoryId + "_categoryable_id";
            dbHelper = new SMDBHelper(context);
            dbw = dbHelper.getWritableDatabase();
            dbHelper.updateSettingInfo(dbw, categoryableKey, id + "");
            dbHelper.close();
            dbw.close();
            // If "paper" is missing, the categoryable row and setting are already saved, but no
            // paper is stored.
            JSONObject paperJSONObject = catObject.getJSONObject("paper");
            updatePaper(paperJSONObject);
        } catch (JSONException e) {
            SM.smLog("storeCategoryable JSONException " + e.toString());
        }
    }

    /**
     * Saves the paper to the database; if its status is 1 and it is not already shown, it is also
     * put at the front of the grid.
     */
    public void updatePaper(JSONObject paperObject) {
        try {
            int paperId = paperObject.getInt("id");
            int languageId = paperObject.getInt("language_id");
            int countryId = paperObject.getInt("country_id");
            int isFeatured = paperObject.getInt("is_featured");
            int featuredPosition = paperObject.getInt("featured_position");
            String title = paperObject.getString("title");
            String link = paperObject.getString("link");
            String logo = paperObject.getString("logo");
            int status = paperObject.getInt("status");
            // New papers are stored with a view count of 0.
            int views = 0;
            SM.smLog("storePaper id = " + paperId + " isFeatured = " + isFeatured + "languageId = " + languageId + " title = " + title + " link = " + link + " logo = " + logo + " country = " + countryId + " status = " + status);
            SMDBHelper dbHelper = new SMDBHelper(context);
            SQLiteDatabase dbw = dbHelper.getWritableDatabase();
            long insertId = dbHelper.insertPaperInfo(dbw, paperId, languageId, countryId, isFeatured, featuredPosition, title, link, logo, views, status);
            dbw.close();
            dbHelper.close();
            SM.smLog("storePaper insertId " + insertId);
            // Builds the same key form as onCreate, with this activity's category id rather than
            // the row's.
            String paperString = "category_" + id + "_paper_" + paperId;
            // Papers with any other status are stored but never added to the grid.
            if (status == 1) {
                if (paperMap.get(paperString) == null) {
                    // Index 0 puts the newest papers first; database pages are appended at the end
                    // instead.
                    papers.add(0, new Paper(paperId, languageId, countryId, isFeatured, featuredPosition, title, link, logo, views));
                    paperMap.put(paperString, paperId);
                    // Undoes the empty state set in onCreate once the first visible paper arrives.
                    if(no_paper_available.getVisibility() == View.VISIBLE)
                        no_paper_available.setVisibility(View.GONE);
                    if(gridView.getVisibility() == View.GONE)
                        gridView.setVisibility(View.VISIBLE);
                    gridViewAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            SM.smLog("storePaper JSONException " + e.toString());
        }
    }
}
