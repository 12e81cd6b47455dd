/*
 * Shows the newspapers of one category as a grid, read from the local SQLite store 12 rows at a
 * time, and pulls new category entries from the server. onCreateView reads the fragment arguments,
 * builds the settings keys, may queue one server request, and fills the first page. onScroll
 * records the scroll position and onScrollStateChanged uses it either to ask the server again at
 * the top or to load the next local page at the bottom. A server response flows through
 * updateCategoryPaper, categoryableJSONArrayProcessing, updateCategoryable and updatePaper, which
 * stores rows and puts new papers at the front of the shared papers list. paperMap keeps both
 * paths from showing the same paper twice.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the grid's scroll listener, so paging logic lives in this class and reads
 * the fields cached by onScroll.
 */
public class PapersFragment extends Fragment implements AbsListView.OnScrollListener {
    /**
     * Both keys are built in onCreateView as countryId_category_catId plus a suffix, e.g. country
     * 3 and category 7 give "3_category_7_update_time" and "3_category_7_categoryable_id".
     */
    String catTitle, updateTimeKey, categoryableKey;
    int catId, catParentId, catTotalPapers;
    private int countryId;
    GridView gridView;
    GridViewAdapter gridViewAdapter;
    /**
     * Backing list handed to GridViewAdapter; local paging appends to it and server updates insert
     * at index 0, each followed by notifyDataSetChanged.
     */
    public ArrayList<Paper> papers;
    public Context context;
    /**
     * The first page always starts at offset 0; later pages use the grid's totalItemCount as the
     * offset, with limit as the page size.
     */
    private int offset = 0;
    private int limit = 12;
    private ProgressBar progressBar;
    TextView no_paper_available;
    /**
     * Keys have the form "category_<catId>_paper_<paperId>"; a present key means the paper is
     * already in papers.
     */
    Map<String, Integer> paperMap;
    /**
     * Filled by onScroll and onScrollStateChanged, then read together by isScrollCompleted.
     */
    private int currentFirstVisibleItem, currentVisibleItemCount, currentScroolState, totalItemCount;
    private boolean initialUpdateNotDone = true;
    /**
     * Keyed by catTitle; 0 means further local pages may exist, 1 is set after an empty page and
     * stops bottom loading until the view is created again.
     */
    private Map<String, Integer> loadComplete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_papers, container, false);
        // Kept as a field because the click listener and the Volley callbacks use it after this
        // method returns.
        context = getActivity();
        // The arguments Bundle must be set; a missing int key reads as 0 and a missing catTitle as
        // null.
        catId = getArguments().getInt("catId");
        catParentId = getArguments().getInt("catParentId");
        catTitle = getArguments().getString("catTitle");
        catTotalPapers = getArguments().getInt("catTotalPapers");

        paperMap = new HashMap<String, Integer>();
        loadComplete = new HashMap<String, Integer>();
        loadComplete.put(catTitle,0);

        SharedPreferences sharedpreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Falls back to country 1 when no country has been saved.
        countryId = sharedpreferences.getInt("countryId", 1);

        no_paper_available = (TextView) view.findViewById(R.id.no_paper_available);
        gridView = (GridView) view.findViewById(R.id.paperGrid);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        SM.smLog("PapersFragment: "+catTitle);

        papers = new ArrayList<Paper>();

        /**
         * SQLITE SELECT OPERATION
         **/
        SMDBHelper smdb = new SMDBHelper(context);
        SQLiteDatabase db = smdb.getReadableDatabase();

        updateTimeKey = countryId+"_category_"+catId+"_update_time";
        categoryableKey = countryId+"_category_"+catId+"_categoryable_id";

        // The sync runs at most once per category per process: the SM.initialUpdateDone entry
        // for catTitle+catId is set right after the request is queued, so reopening this tab later
        // only reads from SQLite.
        if (SM.hasInternet(context) && SM.initialUpdateDone.get(catTitle+catId) == null) {
            progressBar.setVisibility(View.VISIBLE);
            String categoryUpdateTime = smdb.getSetting(db, updateTimeKey);

            String categoryLastCategoryableId = smdb.getSetting(db, categoryableKey);

            // A stored time is URL-encoded because it becomes a segment of the request path;
            // without one a fixed, already encoded default is sent.
            if (categoryUpdateTime != "") {
                categoryUpdateTime = SM.urlEncode(categoryUpdateTime);
            } else {
                categoryUpdateTime = "2016-11-14+19%3A55%3A59";
            }

            // With no stored categoryable id, "0" is sent.
            if (categoryLastCategoryableId == "") {
                categoryLastCategoryableId = "0";
            }
            SM.smLog("category update categoryUpdateTime = "+categoryUpdateTime+" categoryLastCategoryableId = "+categoryLastCategoryableId);

            // The request is asynchronous, so the SQLite read below runs at once with whatever is
            // stored; server results arrive later through updatePaper.
            updateCategoryPaper(catId, categoryLastCategoryableId, categoryUpdateTime, progressBar);

            SM.initialUpdateDone.put(catTitle+catId, 1);

            SM.smLog("initialUpdateNotDone if");
        } else {
            SM.smLog("initialUpdateNotDone else");
        }

        // First page: offset 0 and limit 12, with catId passed as a string.
        Cursor cursor = smdb.getCategorisedPapers(db, countryId, catId + "", 1, offset, limit);
        if (cursor.moveToFirst()) {
            SM.smLog("PapersFragment: cursor moveToFirst");
            do {
                int paperId = cursor.getInt(0);
                String key = "category_"+catId+"_paper_"+paperId;
                // Skips any row whose paper is already shown.
                if (paperMap.get(key) == null) {
                    papers.add(new Paper(paperId, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
                    paperMap.put(key, paperId);
                    SM.smLog("PapersFragment: " + cursor.getInt(0) + " " + cursor.getString(2));
                }
            }
            while (cursor.moveToNext());
        } else {
            // empty
            SM.smLog("PapersFragment: cursor else");
            // An empty first page swaps the grid for the message; updatePaper swaps them back when
            // a paper arrives from the server.
            no_paper_available.setText(SM.getLocalizeData(context, "no_paper_available_yet", "No paper available yet"));
            no_paper_available.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        cursor.close();

        // The adapter holds the same papers list, so later changes only need notifyDataSetChanged.
        gridViewAdapter = new GridViewAdapter(getActivity(), papers);
        gridView.setAdapter(gridViewAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes papers directly because the adapter is built on this
                // list.
                Paper paper = papers.get(position);
                int paperId = paper.getId();

                // The view count is only incremented for positive ids.
                if (paperId > 0) {
                    SMDBHelper smdbHelper = new SMDBHelper(context);
                    SQLiteDatabase sqLiteDatabase = smdbHelper.getWritableDatabase();
                    smdbHelper.incrementPaperView(sqLiteDatabase, paperId);
                    sqLiteDatabase.close();
                    smdbHelper.close();
                }

                Intent intent = new Intent(context, SMBrowser.class);
                String[] paperInfo = {paper.getTitle(), paper.getLink()};
                intent.putExtra("paper", paperInfo);
                // CLEAR_TOP with SINGLE_TOP reuses an SMBrowser already on the back stack, passing
                // it this intent instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        smdb.getSetting(db, "update_time_in_papers");

        db.close();
        smdb.close();

        // Set after the adapter, so scroll events are only handled once the grid has data to
        // report.
        gridView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a change of scroll state runs the paging check; the position it uses comes from the
        // latest onScroll call.
        currentScroolState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        SM.smLog("firstVisibleItem = "+firstVisibleItem+", visibleItemCount = "+visibleItemCount+", totalItemCount = "+totalItemCount);
    }

    /**
     * This has two independent triggers. Resting at the top refreshes from the server. Resting at
     * the bottom, while loadComplete for catTitle is still 0, loads the next local page. Both can
     * fire on the same idle event.
     */
    private void isScrollCompleted() {
        SM.smLog("isScrollCompleted currentVisibleItemCount = "+currentVisibleItemCount+" currentFirstVisibleItem "+currentFirstVisibleItem+" currentScroolState = "+currentScroolState);
        // Resting with the first item visible counts as a pull for newer papers. Unlike
        // onCreateView, the SM.initialUpdateDone guard is not checked here, so each such stop
        // sends a request.
        if (SM.hasInternet(context) && currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE && currentFirstVisibleItem == 0) {
            progressBar.setVisibility(View.VISIBLE);
            SM.smLog("isScrollCompleted first "+catId+" "+catTitle+" updating..");

            // The settings are read fresh on each pull, so the time and categoryable id stored by
            // the previous response are the ones sent.
            SMDBHelper smdb = new SMDBHelper(context);
            SQLiteDatabase db = smdb.getReadableDatabase();

            String categoryUpdateTime = smdb.getSetting(db, updateTimeKey);

            String categoryLastCategoryableId = smdb.getSetting(db, categoryableKey);

            if (categoryUpdateTime != "") {
                categoryUpdateTime = SM.urlEncode(categoryUpdateTime);
            } else {
                categoryUpdateTime = "2016-11-14+19%3A55%3A59";
            }

            if (categoryLastCategoryableId == "") {
                categoryLastCategoryableId = "0";
            }
            SM.smLog("category update categoryUpdateTime = "+categoryUpdateTime+" categoryLastCategoryableId = "+categoryLastCategoryableId);

            updateCategoryPaper(catId, categoryLastCategoryableId, categoryUpdateTime, progressBar);

            db.close();
            smdb.close();
        }

        // Bottom check, e.g. first visible 8, visible 4, total 12: 8 + 4 >= 12, so the next page
        // is read starting at offset 12.
        if (currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE && currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && loadComplete.get(catTitle) == 0) {
            SM.smLog("isScrollCompleted last "+catId+" "+catTitle);

            SMDBHelper smdb = new SMDBHelper(context);
            SQLiteDatabase db = smdb.getReadableDatabase();

            // Using totalItemCount as the offset also counts papers prepended from the server, so
            // the page may overlap rows already shown; paperMap drops those.
            Cursor cursor = smdb.getCategorisedPapers(db, countryId, catId + "", 1, totalItemCount, limit);
            if (cursor.moveToFirst()) {
                SM.smLog("PapersFragment: cursor moveToFirst");
                do {
                    int paperId = cursor.getInt(0);
                    String key = "category_"+catId+"_paper_"+paperId;
                    if (paperMap.get(key) == null) {
                        papers.add(new Paper(paperId, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
                        SM.smLog("PapersFragment: " + cursor.getInt(0) + " " + cursor.getString(2));
                        paperMap.put(key, paperId);
                    }
                }
                while (cursor.moveToNext());
            } else {
                // An empty page means the local store has nothing more for this category, so the
                // flag stops further bottom loads.
                Toast.makeText(context, SM.getLocalizeData(context, "all_loaded_successfully", "All loaded successfully!"), Toast.LENGTH_SHORT).show();
                loadComplete.put(catTitle, 1);
            }
            cursor.close();

            db.close();
            smdb.close();

            // Runs even after an empty page, where the list is unchanged.
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * UPDATE DATA AFTER NEW PAPER ADDED IN CATEGORY
     **/
    public void updateCategoryPaper(int catId, String categoryableId, String time, ProgressBar pb) {

        SharedPreferences sharedpreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Reads the country from preferences again instead of the field, and this local hides the
        // field inside the callbacks.
        int countryId = sharedpreferences.getInt("countryId", 1);

        // For example country 1, category 5, categoryable id "0" gives "categoryables/1/5/0/"
        // followed by the encoded time.
        final String categoryablePaperUrl = "categoryables/"+countryId+"/"+catId+"/"+categoryableId+"/"+time;

        SM.smLog("updateCategoryPaper url = "+categoryablePaperUrl);

        SMJsonObjectRequest categoryablePaperRequest = new SMJsonObjectRequest(Request.Method.GET, categoryablePaperUrl, (String) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // display response
                        SM.smLog("categoryablePaperRequest paperRequest onResponse " + response.toString());
                        try {
                            int isSuccess = response.getInt("is_success");
                            // Only is_success == 1 stores the server's "now" as the new update
                            // time and processes the data. Any other value leaves the time as it
                            // was; the progress bar is hidden either way.
                            if (isSuccess == 1) {

                                SM.smLog("categoryablePaperRequest response get return successfully done.");

                                // Rebuilds the same key held in the updateTimeKey field.
                                String updateTimeKey = countryId + "_category_" + catId + "_update_time";

                                SMDBHelper smdbHelper = new SMDBHelper(context);
                                SQLiteDatabase sqLiteDatabase = smdbHelper.getWritableDatabase();
                                // The raw server time is stored; it is URL-encoded only when read
                                // back for the next request.
                                smdbHelper.updateSettingInfo(sqLiteDatabase, updateTimeKey, response.getString("now"));
                                smdbHelper.close();
                                sqLiteDatabase.close();

                                // The time is saved before "data" is read, so if "data" is missing
                                // the JSONException is caught and the new time is kept without any
                                // rows processed.
                                JSONArray categoryablesJSONArray = response.getJSONArray("data");

                                categoryableJSONArrayProcessing(categoryablesJSONArray);
                            } else {
                                SM.smLog("categoryablePaperRequest response return false.");
                            }
                        } catch (JSONException jsonexc) {
                            jsonexc.printStackTrace();
                        }
                        // Volley delivers responses on the main thread, so the view can be changed
                        // here directly.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handle error response
                        SM.smLog("categoryablePaperRequest onErrorResponse " + error.toString());
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // There is a 60 s timeout with zero retries; on error the progress bar set visible by the
        // caller is hidden.
        categoryablePaperRequest.setRetryPolicy(new DefaultRetryPolicy(SM.soketTimeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        SMSingleton.getSmSingleton(context.getApplicationContext()).addToRequestQueue(categoryablePaperRequest);
    }

    /**
     * PROCESS ALL CATEGORYABLES FROM JSON
     **/
    public void categoryableJSONArrayProcessing(JSONArray categories) {
        // Each element is handled on its own; a JSONException in one is logged and the loop goes
        // on with the next.
        int categoriesLength = categories.length();

        SM.smLog("categoryableJSONArrayProcessing categoriesLength " + categoriesLength);

        if (categoriesLength > 0) {

            for (int loop = 0; loop < categoriesLength; loop++) {
                try {
                    JSONObject catObject = categories.getJSONObject(loop);

                    updateCategoryable(catObject);

                } catch (JSONException jsonexc) {
                    SM.smLog("categoryableJSONArrayProcessing loop " + loop + " JSONException " + jsonexc.toString());
                }
            }
        }
        // Hides the progress bar here as well, since this method can be called apart from
        // onResponse.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * STORE CATEGORYABLE IN SQLITE
     */
    public void updateCategoryable(JSONObject catObject) {
        try {
            // All five fields are required; a missing one throws before anything is written for
            // this element.
            int id = catObject.getInt("id");
            int countryId = catObject.getInt("country_id");
            int categoryId = catObject.getInt("category_id");
            int ccategoryableId = catObject.getInt("categoryable_id");
            String categoryable_type = catObject.getString("categoryable_type");

            SM.smLog("storeCategoryable id = " + id + " categoryId = " + categoryId + " ccategoryableId = " + ccategoryableId + " categoryable_type = " + categoryable_type);
            SMDBHelper smdb = new SMDBHelper(context);
            SQLiteDatabase db = smdb.getWritableDatabase();
            long insertId = smdb.insertCategoryableInfo(db, id, countryId, categoryId, ccategoryableId, categoryable_type);
            db.close();
            smdb.close();
            SM.smLog("storeCategoryable insertId " + insertId);

            smdb = new SMDBHelper(context);
            db = smdb.getWritableDatabase();
            // The stored categoryable id advances with each element in array order, so after ids
            // 40, 41, 42 it holds "42", which the next request sends.
            smdb.updateSettingInfo(db,categoryableKey,id+"");
            SM.smLog("updateCategoryPaper categoryableKey = "+categoryableKey+" id "+ id);
            smdb.close();
            db.close();

            // If "paper" is missing, the categoryable row and the advanced id are already stored
            // but no paper is saved or shown.
            JSONObject paperJSONObject = catObject.getJSONObject("paper");
            updatePaper(paperJSONObject);

        } catch (JSONException jsonexc) {
            SM.smLog("storeCategoryable JSONException " + jsonexc.toString());
        }
    }

    /**
     * STORE PAPER IN SQLITE
     */
    public void updatePaper(JSONObject paperObject) {
        try {
            int id = paperObject.getInt("id");
            int languageId = paperObject.getInt("language_id");
            int countryId = paperObject.getInt("country_id");
            int isFeatured = paperObject.getInt("is_featured");
            int featuredPosition = paperObject.getInt("featured_position");
            String title = paperObject.getString("title");
            String link = paperObject.getString("link");
            String logo = paperObject.getString("logo");
            int status = paperObject.getInt("status");

            SM.smLog("storePaper id = " + id + " isFeatured = " + isFeatured + "languageId = " + languageId + " title = " + title + " link = " + link + " logo = " + logo + " country = " + countryId + " status = " + status);

            SMDBHelper smdb = new SMDBHelper(context);
            SQLiteDatabase db = smdb.getWritableDatabase();

            // The paper row is written whatever its status; only the display step below filters on
            // status.
            long insertId = smdb.insertPaperInfo(db, id, languageId, countryId, isFeatured, featuredPosition, title, link, logo, 0, status);
            db.close();
            smdb.close();
            SM.smLog("storePaper insertId " + insertId);

            // The key uses this fragment's catId rather than the category_id in the JSON, matching
            // the keys built by the local paging code.
            String key = "category_"+catId+"_paper_"+id;

            // Only papers with status 1 that are not yet shown are inserted at index 0, putting
            // server updates at the top of the grid.
            if (status == 1 && paperMap.get(key) == null) {
                SM.smLog("updateCategoryPaper id = " + id + " status= " + status + " title = "+title);
                papers.add(0, new Paper(id, languageId, countryId, isFeatured, featuredPosition, title, link, logo, 0));
                paperMap.put(key, id);
                // Reverses the empty state set in onCreateView when the first paper arrives.
                if (no_paper_available.getVisibility() == View.VISIBLE) {
                    no_paper_available.setVisibility(View.GONE);
                }
                if (gridView.getVisibility() == View.GONE) {
                    gridView.setVisibility(View.VISIBLE);
                }
                gridViewAdapter.notifyDataSetChanged();
            } else {
                SM.smLog("updateCategoryPaper already exist id = " + id + " status= " + status + " title = "+title);
            }
        } catch (JSONException jsonexc) {
            SM.smLog("storePaper JSONException " + jsonexc.toString());
        }
    }
}
