/*
 * Shows the current country's featured papers in a grid. The grid is filled first from the local
 * SQLite store and then kept current from the server. onCreateView reads the country from the
 * UserInfo preferences, may start one server check per country, and loads the first page of up to
 * limit rows from the database. The scroll callbacks then recheck the server when the grid rests
 * at its top, or page in more rows when it rests at its end. Server results pass through
 * updateFeaturedPaper, paperJSONArrayProcessing and updatePaper, which store each paper and push
 * new ones to the front of the shared papers list, while featurePapers keeps any id from being
 * added twice.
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
 * Registered on its own grid as the scroll listener, so scroll events drive both the server
 * refresh and the database paging.
 */
public class FeaturedFragment extends Fragment implements AbsListView.OnScrollListener {
    GridView gridView;
    /**
     * The same list object is handed to gridViewAdapter, so changes here appear in the grid only
     * after notifyDataSetChanged.
     */
    ArrayList<Paper> papers;
    GridViewAdapter gridViewAdapter;
    TextView no_paper_available;

    Context context;
    /**
     * These positions are the last values reported by onScroll, and isScrollCompleted reads them
     * when the scroll state changes.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScroolState;
    private int totalItemCount;
    /**
     * Used as the map key in loadComplete and updateCount; it is unrelated to the int isFeatured
     * read in updatePaper.
     */
    private static String isFeatured = "yes";
    /**
     * Holds 0 until a database page comes back empty and then 1, which stops further paging until
     * the view is created again.
     */
    private Map<String, Integer> loadComplete;

    /**
     * The first query starts at row 0; each later page starts at the grid's current item count and
     * asks for up to 12 rows.
     */
    private int offset = 0;
    private int limit = 12;
    /**
     * Ids already in papers, keyed "featured_" plus the id, so database pages and server results
     * never add the same paper twice.
     */
    Map<String,Integer> featurePapers;
    private Map<String, Integer> updateCount;
    /**
     * Static, so it holds the value from the most recently created view; the paging query reads
     * it.
     */
    static private int countryId;
    private ProgressBar progressBar;

    public FeaturedFragment() {

    }
    /**
     * These per-country settings keys are read and written by the server callback and by
     * updatePaper, so they must be set before any request starts; country 3 gives
     * "3_featured_update_time" and "3_featured_paper_id".
     */
    String updateTimeKey;
    String featuredPaperKey;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_featured, container, false);

        context = getActivity();
        featurePapers = new HashMap<>();
        updateCount = new HashMap<>();
        updateCount.put(isFeatured, 0);

        loadComplete = new HashMap<>();
        loadComplete.put(isFeatured, 0);
        // Defaults to country 1 when no country has been saved.
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        countryId = sp.getInt("countryId", 1);

        no_paper_available = (TextView) rootView.findViewById(R.id.no_paper_available);

        gridView = (GridView) rootView.findViewById(R.id.paperGrid);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        papers = new ArrayList<>();

        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase readabledb = smdbHelper.getReadableDatabase();

        // Built before the server check below because that request's callbacks use them.
        updateTimeKey = countryId+ "_featured_update_time";
        featuredPaperKey = countryId+"_featured_paper_id";

        // The flag in SM.initialUpdateDone allows only one automatic server check per country
        // while that map keeps its entry; later checks come from scrolling back to the top.
        if(SM.hasInternet(context) && SM.initialUpdateDone.get(countryId+"_featured_update_time")==null) {
            progressBar.setVisibility(View.VISIBLE);
            //Get last time when this function was called
            String featuredPostUpdateTime = smdbHelper.getSetting(readabledb, updateTimeKey);
            String featuredLastInsertId = smdbHelper.getSetting(readabledb, featuredPaperKey);

            if(featuredPostUpdateTime != "") {
                // URL-encoded because the time becomes a path segment of the request URL built in
                // updateFeaturedPaper.
                featuredPostUpdateTime = SM.urlEncode(featuredPostUpdateTime);
            } else {
                // A fixed fallback value is sent when no time has been stored.
                featuredPostUpdateTime = "2016-11-14+19%3A55%3A59";
            }
            if (featuredLastInsertId == "") {
                // Id 0 is sent when no featured position has been stored yet.
                featuredLastInsertId = "0";
            }
            SM.smLog("category update featuredPostUpdateTime = " + featuredPostUpdateTime + " featuredLastInsertId = " + featuredLastInsertId);


            // Returns at once; results arrive later through the Volley listeners, after the local
            // rows below have already been bound.
            updateFeaturedPaper(featuredLastInsertId, featuredPostUpdateTime, this.progressBar);

            // Marked once the request is queued, not once it succeeds, so a failed request is not
            // retried automatically; scrolling back to the top retries it.
            SM.initialUpdateDone.put(countryId+"_featured_update_time",1);

            SM.smLog("initialUpdateNotDone if");
        } else {
            SM.smLog("initialUpdateNotDone else");
        }

        SM.smLog("before featured");
        // First page of featured rows (flag 1) starting at offset 0. Columns 0 to 8 are read in
        // the order of the Paper constructor: id, language, country, featured flag, featured
        // position, title, link, logo, views.
        Cursor cursor = smdbHelper.getFeaturedPapers(readabledb,countryId,1, offset, limit);
        SM.smLog("after featured");
        if (cursor.moveToFirst()) {
            SM.smLog("if featured");
            do {
                SM.smLog("do featured");
                int id = cursor.getInt(0);

                if(featurePapers.get("featured_" + id) ==null) {
                    SM.smLog("do featured null");
                    papers.add(new Paper(id, cursor.getInt(1), cursor.getInt(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getInt(8)));
                    featurePapers.put("featured_" + id, id);
                }
            } while (cursor.moveToNext());
        } else {
            // An empty first page swaps the grid for a localized message; updatePaper swaps back
            // when a server paper arrives.
            SM.smLog("else featured");
            no_paper_available.setText(SM.getLocalizeData(context, "no_paper_available_yet", "No paper available yet"));
            no_paper_available.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

        }

        SM.smLog("end featured");

        // Everything is closed before the adapter is built, because papers already holds the
        // values copied out of the rows.
        cursor.close();
        readabledb.close();
        smdbHelper.close();

        gridViewAdapter = new GridViewAdapter(getActivity(), papers);

        // Hidden once the local rows are bound; a pending server request hides it again when it
        // finishes.
        progressBar.setVisibility(View.GONE);

        gridView.setAdapter(gridViewAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position indexes papers directly, which matches the grid because the adapter
                // reads the same list.
                Paper paper = papers.get(position);
                int paperId = paper.getId();

                // Views are counted only for positive ids.
                if(paperId >0) {
                    SMDBHelper smdbHelper = new SMDBHelper(context);
                    SQLiteDatabase writabledb = smdbHelper.getWritableDatabase();
                    smdbHelper.incrementPaperView(writabledb,paperId);
                    writabledb.close();
                    smdbHelper.close();
                }

                Intent intent = new Intent(context, SMBrowser.class);
                // SMBrowser receives the title and link as a two-element string array under the
                // key "paper".
                String[] string = {paper.getTitle(),paper.getLink()};
                intent.putExtra("paper", string);
                // With CLEAR_TOP plus SINGLE_TOP, an SMBrowser already in the task is reused, and
                // the activities above it are cleared, instead of starting another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                |Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });



        gridView.setOnScrollListener(this);

        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The checks run only on state changes, using the positions stored by the latest onScroll
        // call.
        this.currentScroolState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records positions; the work waits until the scroll becomes idle.
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        SM.smLog("firstVisibleItem = " + firstVisibleItem+", visibleItemCount = " + visibleItemCount + ", totalItemCount = " +totalItemCount);
    }

    /**
     * Runs two independent checks on each idle event. At the top of the grid, with a connection,
     * it asks the server for newer papers; at the end of the grid, it appends the next database
     * page. A short list that fits on screen satisfies both checks at once.
     */
    private void isScrollCompleted() {

        SM.smLog("isScrollCompleted currentVisibleItemCount = " + this.currentVisibleItemCount + " currentFirstVisibleItem " +this.currentFirstVisibleItem+ " currentScroolState = "+currentScroolState);
        // Requiring a positive visible count keeps an empty or not-yet-measured grid from sending
        // a request.
        if (SM.hasInternet(context) && this.currentVisibleItemCount > 0 && this.currentScroolState == SCROLL_STATE_IDLE && this.currentFirstVisibleItem == 0) {
            progressBar.setVisibility(View.VISIBLE);
            SM.smLog("isScrollCompleted first  updating..");

            SMDBHelper smdbHelper = new SMDBHelper(context);
            SQLiteDatabase readabledb = smdbHelper.getReadableDatabase();

            //Get last time when this function was called
            String featuredPostUpdateTime = smdbHelper.getSetting(readabledb, updateTimeKey);
            String featuredLastInsertId = smdbHelper.getSetting(readabledb, featuredPaperKey);

            if(featuredPostUpdateTime != "") {
                featuredPostUpdateTime = SM.urlEncode(featuredPostUpdateTime);
            } else {
                featuredPostUpdateTime = "2016-11-14+19%3A55%3A59";
            }
            if (featuredLastInsertId == "") {
                featuredLastInsertId = "0";
            }
            SM.smLog("category update featuredPostUpdateTime = " + featuredPostUpdateTime + " featuredLastInsertId = " + featuredLastInsertId);


            // Asynchronous, like the call in onCreateView; the database is closed here before the
            // response arrives.
            updateFeaturedPaper(featuredLastInsertId, featuredPostUpdateTime, this.progressBar);
            readabledb.close();
            smdbHelper.close();

        }

        // Checks for the end of the grid: for example, first visible 8 plus 4 visible against 12
        // total gives 12 >= 12, so the next page is read from row 12.
        if (this.currentVisibleItemCount > 0 && this.currentScroolState == SCROLL_STATE_IDLE
                && this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.totalItemCount && loadComplete.get(isFeatured)==0) {
            SM.smLog("isScrollCompleted last featured");
            SMDBHelper smdbHelper = new SMDBHelper(context);
            SQLiteDatabase readabledb = smdbHelper.getReadableDatabase();

            // The grid's item count is the offset, so each page continues after the rows already
            // shown; any repeats are still dropped through featurePapers.
            Cursor cursor = smdbHelper.getFeaturedPapers(readabledb,countryId,1, totalItemCount, limit);
            if (cursor.moveToFirst()) {
                SM.smLog("PapersFragment: cursor moveToFirst");
                do {

                    int id = cursor.getInt(0);

                    if(featurePapers.get("featured_" + id) ==null) {
                        papers.add(new Paper(id, cursor.getInt(1), cursor.getInt(2),
                                cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getInt(8)));
                        SM.smLog("PapersFragment: " + cursor.getInt(0) + " " + cursor.getString(2));
                        featurePapers.put("featured_" + id,id);
                    }

                } while (cursor.moveToNext());
            }  else {
                // An empty page means the store has no more rows, so paging stops for this view.
                Toast.makeText(context, SM.getLocalizeData(context, "all_loaded_successfully", "All loaded successfully!"),Toast.LENGTH_SHORT).show();
                loadComplete.put(isFeatured,1);               
            }
            cursor.close();
            readabledb.close();
            smdbHelper.close();
            // Refreshes the grid even when every row on the page was a duplicate.
            gridViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the relative path papers/{country}/featured/{paperId}/{time}; country 2 with id 5
     * gives papers/2/featured/5/ followed by the encoded time. The country is read from
     * preferences again rather than from the static field.
     */
    public void updateFeaturedPaper(String paperId, String time, final ProgressBar pb) {

        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        int countryId = sp.getInt("countryId", 1);
        String link = "papers/"+countryId+"/featured/"+paperId+"/" + time;
        SM.smLog("updateFeaturedPaper url = " + link);
        SMJsonObjectRequest featuredPaperRequest = new SMJsonObjectRequest(
                Request.Method.GET,
                link,
                (String) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("featuredPaperRequest paperRequest onResponse " + response.toString());
                        try {
                            // Only is_success 1 saves the server's "now" and processes data; any
                            // other value keeps the stored time, so the next request covers the
                            // same window again.
                            int isSuccess = response.getInt("is_success");
                            if (isSuccess == 1) {
                                SM.smLog("updateFeaturedPaper response get return successfully done.");
                                SMDBHelper smdbHelper = new SMDBHelper(context);
                                SQLiteDatabase writabledb = smdbHelper.getWritableDatabase();
                                // The new time is saved before data is read, so a missing data
                                // array still advances it.
                                smdbHelper.updateSettingInfo(writabledb, updateTimeKey, response.getString("now"));
                                smdbHelper.close();
                                writabledb.close();
                                paperJSONArrayProcessing(response.getJSONArray("data"));

                            } else {
                                SM.smLog("featuredPaperRequest response return false.");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after success, after an is_success other than 1, and after a
                        // JSON error.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("featuredPaperRequest onErrorResponse "+ error.toString());
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // Time out after 60 seconds and do not retry on timeout.
        featuredPaperRequest.setRetryPolicy(new DefaultRetryPolicy(SM.soketTimeOut, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        SMSingleton.getSmSingleton(context.getApplicationContext()).addToRequestQueue(featuredPaperRequest);
    }

    /**
     * Stores each element in turn; a malformed element is logged and skipped so the rest still
     * load.
     */
    public void paperJSONArrayProcessing(JSONArray newPapers) {
        int papersLength = newPapers.length();
        SM.smLog("paperJSONArrayProcessing papersLength "+ papersLength);
        if (papersLength > 0) {
            for (int loop = 0; loop < papersLength; loop++) {
                try {
                    JSONObject jsonObject = newPapers.getJSONObject(loop);
                    updatePaper(jsonObject);
                } catch (JSONException e) {
                    SM.smLog("paperJSONArrayProcessing loop " + loop + " JSONException " + e.toString());
                }
            }
        }
        // The request's listeners also hide the spinner on error and when is_success is not 1.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Writes one server paper to the database and records its featured position as the next id to
     * send. It also puts the paper at the front of the grid when its status is 1 and its id is not
     * shown yet.
     */
    public void updatePaper(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");
            int languageId = jsonObject.getInt("language_id");
            int countryId = jsonObject.getInt("country_id");
            // This local int shadows the static isFeatured key string inside this method.
            int isFeatured = jsonObject.getInt("is_featured");
            int featuredPosition = jsonObject.getInt("featured_position");
            
            String title = jsonObject.getString("title");
            String link = jsonObject.getString("link");
            String logo = jsonObject.getString("logo");
            int status = jsonObject.getInt("status");


            SM.smLog("storePaper id = " + id + " isFeatured = " + isFeatured +
                    "languageId = " + languageId + " title = " + title + " link = " + link + " logo = " + logo + " country = " + countryId + " status = " + status);

            // Server papers start with 0 local views.
            int views = 0;

            SMDBHelper smdbHelper = new SMDBHelper(context);
            SQLiteDatabase db = smdbHelper.getWritableDatabase();
            long insertId = smdbHelper.insertPaperInfo(db, id, languageId, countryId, isFeatured, featuredPosition, title, link, logo, views, status);
            // Overwritten by each paper in array order, so the last element's featured position is
            // the id sent by the next request.
            smdbHelper.updateSettingInfo(db, featuredPaperKey, ""+featuredPosition);
            db.close();
            smdbHelper.close();
            SM.smLog("storePaper insertId " + insertId);
            if(status ==1 && featurePapers.get("featured_" + id) ==null ) {
                SM.smLog("updateFeaturedPaper id = " + id + " status= " + status + " featuredPosition = " + featuredPosition + " title = " + title);
                // Inserted at index 0, so within one response the last element ends up first in
                // the grid.
                papers.add(0, new Paper(id, languageId, countryId, isFeatured, featuredPosition, title, link, logo, views));
                featurePapers.put("featured_" + id, id);
                // Reverses the empty-state swap made in onCreateView.
                if (no_paper_available.getVisibility() == View.VISIBLE) {
                    no_paper_available.setVisibility(View.GONE);
                }
                if (gridView.getVisibility() == View.GONE) {
                    gridView.setVisibility(View.VISIBLE);
                }
                // Notified once per added paper rather than once per response.
                gridViewAdapter.notifyDataSetChanged();
            } else {
                SM.smLog("updateFeaturedPaper already exist id = " + id + " status= " + status + " featuredPosition = " + featuredPosition + " title = " + title);
            }

        } catch (JSONException e) {
            SM.smLog("storePaper JSONException " + e.toString());
        }
    }


}
