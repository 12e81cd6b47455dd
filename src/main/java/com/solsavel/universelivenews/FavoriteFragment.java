/*
 * Lists papers from SMDBHelper.getViewsPapers in a grid, loaded in pages of 12 from the local
 * database, above a search box whose text is opened in SMBrowser. onCreateView wires the search
 * button, loads the first page, and sets the item click and scroll listeners. onScroll records the
 * grid position and onScrollStateChanged calls isScrollCompleted, which appends the next page when
 * the grid settles at the bottom. Opening a paper with a positive id increments its view count in
 * the database before SMBrowser starts.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoriteFragment extends Fragment implements AbsListView.OnScrollListener{
    Context context;
    GridViewAdapter gridViewAdapter;
    GridView gridView;
    String[] paperName;
    ArrayList<Paper> papers;
    /**
     * offset is never changed, so the first page starts at row 0; limit is the page size of 12
     * rows.
     */
    private int offset = 0, limit = 12;
    private int currentFirstVisibleItem,currentVisibleItemCount,currentScroolState,totalItemCount;
    /**
     * Used only as the single key of loadComplete.
     */
    private static String isViewed = "yes";
    /**
     * Holds 0 until a bottom page query returns no rows, then 1, which stops further paging.
     */
    private Map<String,Integer> loadComplete;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        // Keeps the keyboard hidden when the fragment appears, even though the search field is in
        // the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText fav_search_et = (EditText) view.findViewById(R.id.fav_search_et);
        Button fav_search_btn = (Button) view.findViewById(R.id.fav_search_btn);
        fav_search_btn.setText(SM.getLocalizeData(context, "search", "Search"));
        fav_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search_txt = fav_search_et.getText().toString();
                // At least two characters are needed; the search text is passed as both title and
                // link of the paper extra.
                if(search_txt.length() > 1){
                    Intent intent = new Intent(context, SMBrowser.class);
                    String[] paperInfo = {search_txt,search_txt};
                    intent.putExtra("paper", paperInfo);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else{
                    Toast.makeText(context, SM.getLocalizeData(context, "search_text", "Please write a search text!"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        loadComplete = new HashMap<>();
        loadComplete.put(isViewed, 0);

        gridView = (GridView) view.findViewById(R.id.favPaperGrid);
        papers = new ArrayList<>();
        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase db = smdbHelper.getReadableDatabase();
        // The arguments are 1, offset and limit; with offset 0 this reads at most the first 12
        // rows.
        Cursor cursor = smdbHelper.getViewsPapers(db,1,offset, limit);
        if (cursor.moveToFirst()) {
            do {
                // Columns 0 to 4 and 8 are read as ints and 5 to 7 as strings, matching the Paper
                // constructor's order.
                papers.add(new Paper(cursor.getInt(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3),
                        cursor.getInt(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7),cursor.getInt(8)));
                SM.smLog(cursor.getString(2)+" views "+cursor.getInt(6));
            } while (cursor.moveToNext());
        }
        else{
            // With no rows the grid is hidden and the message shown; the adapter below is still
            // set over the empty list.
            TextView no_fav_papers = (TextView) view.findViewById(R.id.no_fav_papers);
            no_fav_papers.setText(SM.getLocalizeData(context, "no_paper_viewed_yet", "No paper viewed yet"));
            no_fav_papers.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        cursor.close();
        db.close();
        smdbHelper.close();
        gridViewAdapter = new GridViewAdapter(getActivity(), papers);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Paper paper = papers.get(position);

                int paperId = paper.getId();
                SM.smLog("setOnItemClickListener paperId = "+paperId);
                // Only positive ids update the view count; the browser opens either way.
                if(paperId > 0){
                    SMDBHelper smdbHelper = new SMDBHelper(context);
                    SQLiteDatabase db = smdbHelper.getWritableDatabase();
                    smdbHelper.incrementPaperView(db, paperId);
                    db.close();
                    smdbHelper.close();
                }

                Intent intent = new Intent(context, SMBrowser.class);
                String[] paperInfo = {paper.getTitle(),paper.getLink()};
                intent.putExtra("paper", paperInfo);
                // CLEAR_TOP with SINGLE_TOP reuses an SMBrowser already on the back stack instead
                // of starting another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        gridView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading waits for a state change, so it runs once the scroll settles rather than on
        // every onScroll call.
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
        SM.smLog("isScrollCompleted");

        // At the bottom: load the next page of viewed papers from the local database
        if (currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE && currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && loadComplete.get(isViewed) == 0){
            SM.smLog("isScrollCompleted last isViewed");

            SMDBHelper smdbHelper = new SMDBHelper(context);
            SQLiteDatabase db = smdbHelper.getReadableDatabase();
            // The grid's item count equals the papers already loaded, so it serves as the offset
            // of the next page.
            Cursor cursor = smdbHelper.getViewsPapers(db,1,totalItemCount, limit);
            if (cursor.moveToFirst()) {
                SM.smLog("FavoriteFragment: cursor moveToFirst");
                do {
                    papers.add(new Paper(cursor.getInt(0), cursor.getInt(1),
                            cursor.getInt(2), cursor.getInt(3),
                            cursor.getInt(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7),cursor.getInt(8)));
                    SM.smLog("FavoriteFragment: "+cursor.getInt(0)+" "+cursor.getString(2));
                } while (cursor.moveToNext());
            } else{
                Toast.makeText(context, SM.getLocalizeData(context, "all_loaded_successfully", "All loaded successfully!"), Toast.LENGTH_SHORT).show();
                // An empty page ends paging; the flag blocks further queries, so the toast appears
                // once.
                loadComplete.put(isViewed,1);
            }
            cursor.close();
            db.close();
            smdbHelper.close();
            // The adapter wraps the same papers list, so notifying it shows the appended rows.
            gridViewAdapter.notifyDataSetChanged();
        }
    }
}
