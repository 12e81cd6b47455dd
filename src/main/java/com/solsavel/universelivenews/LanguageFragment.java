/*
 * Lists the languages from the local database and, when one is tapped, moves MainActivity's pager
 * to a matching page. Row order from getLanguages sets the numbering: the first row becomes
 * Language 1, the next 2, and so on, and the tapped position plus 3 becomes the pager index.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class LanguageFragment extends Fragment {
    Context context;
    ListView listView;
    ArrayList<Language> languageArrayList;
    /**
     * Replaced on each view creation.
     */
    private LanguageAdapter languageAdapter;
    public LanguageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_language, container, false);
        context = getActivity();
        listView= (ListView) rootView.findViewById(R.id.languagesList);

        languageArrayList = new ArrayList<>();


        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase readabledb = smdbHelper.getReadableDatabase();

        // Ids are list positions starting at 1, not database ids, and only column 2, the title, is
        // read.
        int count = 1;

        Cursor cursor = smdbHelper.getLanguages(readabledb, 1);
        if (cursor.moveToFirst()) {
            do {
                languageArrayList.add(new Language(count, cursor.getString(2)));
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        readabledb.close();
        smdbHelper.close();

        languageAdapter = new LanguageAdapter(languageArrayList, getContext());

        listView.setAdapter(languageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The host must be MainActivity; the cast throws for any other activity.
                MainActivity act = (MainActivity) getActivity();
                // Offset by 3, so tapping the first language (position 0) opens pager page 3.
                act.viewPager.setCurrentItem(position + 3);
            }
        });

        return rootView;
    }


}
