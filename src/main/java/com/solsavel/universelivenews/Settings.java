/*
 * Lets the user pick a news language and country and saves both choices. It reads language and
 * country rows from the local SQLite database. It shows their names in two spinners, translated
 * into the current SM.languageId where a translation exists. It preselects the ids stored in the
 * "UserInfo" preferences. For each list, one map turns a displayed name back into an id, and
 * another turns an id into its spinner position. Saving looks up the chosen names, stores their
 * ids, and relaunches the app in a new process.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is filled once in onCreate and read by the save listener, so the maps and lists must
 * stay in step with the spinner adapters.
 */
public class Settings extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    Spinner language_spinner,country_spinner;
    int languageId,countryId;
    List<String> languageArrayList;
    List<String> countryArrayList;

    /**
     * Maps each displayed (possibly translated) language name to its id. If two rows show the same
     * name, the later row's id overwrites the earlier one.
     */
    Hashtable<String, Integer> langHash = new Hashtable<>();
    /**
     * Maps a language id to its index in languageArrayList, which is also its spinner position.
     */
    Hashtable<Integer, Integer> langHashOposite = new Hashtable<>();

    Hashtable<String, Integer> countryHash = new Hashtable<>();
    /**
     * Country counterpart of langHashOposite, giving the spinner index for a country id.
     */
    Hashtable<Integer, Integer> countryHashOposite = new Hashtable<>();

    Context context;
    LinearLayout setting_layout;
    TextView notification;
    Timer tm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;

        if (getSupportActionBar() != null) { //show back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

         getSupportActionBar().setTitle(SM.getLocalizeData(context,"settings","Settings"));
        setting_layout = (LinearLayout) findViewById(R.id.setting_layout);
        notification = (TextView)findViewById(R.id.notification);
        languageArrayList = new ArrayList<>();

        SMDBHelper smdbHelper = new SMDBHelper(context);
        SQLiteDatabase sqLiteDatabase = smdbHelper.getReadableDatabase();
        Cursor cursor = smdbHelper.getLanguages(sqLiteDatabase, 1);

        // Column 0 is the id, column 2 the default name and column 4 an optional JSON object of
        // names keyed by language id as a string; loop counts rows so it equals each name's list
        // index.
        if (cursor.moveToFirst()) {
            int loop = 0;
            do {
                int languageId = cursor.getInt(0);
                String languageFullName = cursor.getString(2);
                String transTitle = cursor.getString(4);
                SM.smLog("language translate " + transTitle);
                if (transTitle != null) {
                    try {
                        // For example, with SM.languageId 3 and {"3":"Anglais"}, the name becomes
                        // "Anglais". A missing key or an empty value keeps the column 2 name, and
                        // malformed JSON is logged and also keeps it.
                        JSONObject jsonObject = new JSONObject(transTitle);
                        if (jsonObject.has("" + SM.languageId)) {
                            String newTitle = jsonObject.getString("" + SM.languageId);
                            if (!newTitle.equals("")) {
                                languageFullName = newTitle;
                            }
                        }
                    } catch (JSONException e) {
                        SM.smLog("language translate failed on menu " + e.toString());
                        e.printStackTrace();
                    }
                }
                langHash.put(languageFullName,languageId);
                // This stays in step with the adapter because the add below happens in the same
                // iteration, after loop was last incremented.
                langHashOposite.put(languageId,loop);
                languageArrayList.add(languageFullName);

                loop++;

            } while (cursor.moveToNext());

        }
        cursor.close();

        language_spinner = (Spinner) findViewById(R.id.language_spinner);
        // The adapter shows languageArrayList in cursor order, so positions match langHashOposite
        // values.
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.settings_item, languageArrayList);

        TextView language_tv = (TextView) findViewById(R.id.language_tv);
        language_tv.setText(SM.getLocalizeData(context,"language","Language"));

        languageAdapter.setDropDownViewResource(R.layout.settings_item);
        language_spinner.setAdapter(languageAdapter);



        countryArrayList = new ArrayList<>();

        Cursor countryCursor = smdbHelper.getCountries(sqLiteDatabase, 1);

        if (countryCursor.moveToFirst()) {
            int loop = 0;
            do {
                int countryId = countryCursor.getInt(0);
                String countryFullName = countryCursor.getString(2);
                String transTitle = countryCursor.getString(4);
                SM.smLog("country translate " + transTitle);
                if (transTitle != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(transTitle);
                        if (jsonObject.has("" + SM.languageId)) {
                            String newTitle = jsonObject.getString("" + SM.languageId);
                            if (!newTitle.equals("")) {
                                countryFullName = newTitle;
                            }
                        }
                    } catch (JSONException e) {
                        SM.smLog("country translate failed on menu " + e.toString());
                        e.printStackTrace();
                    }
                }
                // Same translation and mapping scheme as the language loop, applied to country
                // rows.
                countryHash.put(countryFullName,countryId);
                countryHashOposite.put(countryId,loop);
                countryArrayList.add(countryFullName);

                loop++;

            } while (countryCursor.moveToNext());

        }
        countryCursor.close();
        // The database is closed only after both cursors have been fully read, since each cursor
        // needs it open.
        sqLiteDatabase.close();
        smdbHelper.close();

        TextView country_tv = (TextView) findViewById(R.id.country_tv);
        country_tv.setText(SM.getLocalizeData(context,"country","Country"));

        country_spinner = (Spinner) findViewById(R.id.country_spinner);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, R.layout.settings_item, countryArrayList);
        countryAdapter.setDropDownViewResource(R.layout.settings_item);
        country_spinner.setAdapter(countryAdapter);


        sharedPreferences = this.getSharedPreferences("UserInfo", MODE_PRIVATE);

        // Reading from SharedPreferences
        languageId = sharedPreferences.getInt("languageId",2);
        // The stored id, or 2 when none is saved, must be among the loaded languages, because the
        // map value is unboxed into the int selection.
        language_spinner.setSelection(langHashOposite.get(languageId));

        // Defaults to 1 when no country has been saved; like the language id, it must be present
        // in countryHashOposite.
        countryId = sharedPreferences.getInt("countryId",1);
        country_spinner.setSelection(countryHashOposite.get(countryId));

        Button submitSetting = (Button)findViewById(R.id.submitSetting);
        submitSetting.setText(SM.getLocalizeData(context,"save_setting","Save Setting"));
        // set on-click listener for Save button
        submitSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get selected items
                String selectedCountry = country_spinner.getSelectedItem().toString();
                String selectedLanguage = language_spinner.getSelectedItem().toString();
                // look up their ids
                int selectedCountryId = countryHash.get(selectedCountry);
                int selectedLanguageId = langHash.get(selectedLanguage);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("countryId", selectedCountryId);
                editor.putInt("languageId", selectedLanguageId);
                // commit() writes to disk before returning, since the process is killed below.
                editor.commit();

                // restart the app so the new settings take effect
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                // The launch intent restarts the package's entry activity, clearing any copy above
                // it and starting it as a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Toast.makeText(Settings.this.context, SM.getLocalizeData(Settings.this.context,"successfully_saved","Successfully Saved!"), Toast.LENGTH_LONG).show();
                // This activity is finished before the relaunch so that it is not left on the back
                // stack.
                finish();
                startActivity(i);
                // Ending the process means static state, such as SM.languageId, is rebuilt from
                // scratch when the relaunched activity starts.
                System.exit(0);

            }
        });

    }

    @Override
    public void onBackPressed() {
                // Plain delegation to the default back behaviour, which finishes this activity
                // without saving.
                super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow acts like back; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }







    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports connected or connecting; no
        // active network yields false. It needs the network-state permission to query the
        // ConnectivityManager.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();

    }

}
