/*
 * Shows one language's papers from the local database in a grid, twelve at a time. onCreateView
 * reads the language id from the arguments set by newInstance, loads the first page into papers,
 * and shows a notice instead of the grid when that page is empty. onScroll records the visible
 * window, and onScrollStateChanged uses those values to append the next page once scrolling stops
 * at the bottom. A tap adds one to the paper's view count in the database, then opens SMBrowser
 * with the title and link. loadPage, the grid and the adapter all share the one papers list.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One language's page: that language's active papers from the local database, paged on scroll;
 * a tap counts a view and opens the paper in the browser.
 */
public class LanguagePaperFragment extends Fragment implements AbsListView.OnScrollListener {
    Context context;
    GridView gridView;
    GridViewAdapter gridViewAdapter;
    /**
     * Backing list shared with gridViewAdapter. loadPage only appends to it and never clears it,
     * and click positions index straight into it.
     */
    ArrayList<Paper> papers;
    private int languageId;
    /**
     * offset stays 0 and only seeds the first load, because later pages start at totalItemCount.
     * limit is the page size passed to every query.
     */
    private int offset = 0, limit = 12;
    /**
     * Latest values from onScroll, which onScrollStateChanged reads because it is not handed them
     * itself.
     */
    private int currentFirstVisibleItem, currentVisibleItemCount, currentScroolState, totalItemCount;
    /**
     * Set once a page comes back empty; after that, stopping at the bottom runs no more queries.
     */
    private boolean loadComplete = false;

    public static LanguagePaperFragment newInstance(int languageId) {
        LanguagePaperFragment fragment = new LanguagePaperFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("languageId", languageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_papers, container, false);
        context = getActivity();
        languageId = getArguments().getInt("languageId");
        gridView = (GridView) view.findViewById(R.id.paperGrid);
        papers = new ArrayList<>();

        // An empty first page hides the grid and shows the localized notice. The adapter and the
        // listeners are still attached below.
        if (!loadPage(offset)) {
            TextView no_paper_available = (TextView) view.findViewById(R.id.no_paper_available);
            no_paper_available.setText(SM.getLocalizeData(context, "no_paper_available_yet", "No paper available yet"));
            no_paper_available.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        gridViewAdapter = new GridViewAdapter(getActivity(), papers);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Paper paper = papers.get(position);
                int paperId = paper.getId();
                // Only ids above 0 are counted; a paper with any other id still opens in the
                // browser.
                if (paperId > 0) {
                    SMDBHelper smdbHelper = new SMDBHelper(context);
                    SQLiteDatabase db = smdbHelper.getWritableDatabase();
                    smdbHelper.incrementPaperView(db, paperId);
                    db.close();
                    smdbHelper.close();
                }

                Intent intent = new Intent(context, SMBrowser.class);
                String[] paperInfo = {paper.getTitle(), paper.getLink()};
                intent.putExtra("paper", paperInfo);
                // CLEAR_TOP with SINGLE_TOP reuses an SMBrowser already on top of the task instead
                // of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        gridView.setOnScrollListener(this);
        return view;
    }

    /**
     * Adds the language's active papers from the given offset; false when there were none.
     */
    private boolean loadPage(int from) {
        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase db = smdbHelper.getReadableDatabase();
        Cursor cursor = smdbHelper.getLanguagePapers(db, languageId, 1, from, limit);
        boolean found = cursor.moveToFirst();
        if (found) {
            do {
                // Columns 0 to 8 map by position onto Paper's constructor, so a change in the
                // query's column order must be matched here.
                papers.add(new Paper(cursor.getInt(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3),
                        cursor.getInt(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7), cursor.getInt(8)));
            } while (cursor.moveToNext());
        }
        // The cursor, database and helper are closed on every call, whether or not rows were
        // found.
        cursor.close();
        db.close();
        smdbHelper.close();
        return found;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScroolState = scrollState;
        // Resting at the bottom loads the next page, until a page comes back empty.
        if (currentVisibleItemCount > 0 && currentScroolState == SCROLL_STATE_IDLE && currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && !loadComplete) {
            // The next page starts at the grid's current item count. For example, after two full
            // pages totalItemCount is 24, so rows from 24 onward are asked for, up to limit.
            if (!loadPage(totalItemCount)) {
                Toast.makeText(context, SM.getLocalizeData(context, "all_loaded_successfully", "All loaded successfully!"), Toast.LENGTH_SHORT).show();
                loadComplete = true;
            }
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This only stores the values. Loading waits for the idle state, so a fling past the
        // bottom queries once rather than on every scroll callback.
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }
}
