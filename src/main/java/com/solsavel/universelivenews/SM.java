/*
 * Fetches reference data from a server and mirrors it into the local SQLite store, and keeps a
 * handful of app-wide static values alongside it. Each initialize method queues a GET request
 * through SMSingleton. On success its listener saves the response's "now" time under a setting
 * key, then a matching processing method walks the "data" array and hands each element to an
 * update method that inserts one row through SMDBHelper. Progress is reported only through static
 * counters, which rise on success and failure alike, so a caller polling them can tell when
 * requests have finished. Every network method first stores its Context in the shared context
 * field, and the listeners and row writers read that field later, so the most recent call decides
 * which Context pending callbacks use. getLocalizeData rebuilds the translated string table from
 * the database on each lookup, and the remaining helpers check permissions, validate input and
 * download images to external storage.
 */
package com.solsavel.universelivenews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SM {
    /**
     * Shared by every network method and its callbacks: each initialize, updatePaper and
     * updateCategoryPaper call overwrites it, and the listeners and update methods open the
     * database with whatever value it holds when they run.
     */
    static Context context;
    /**
     * Runtime permissions that verifyPermissions checks and requests; checkIfAlreadyhavePermission
     * tests only the write-storage one before falling back to this list.
     */
    private static String[] SM_PERMISSIONS ={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Maps each static-info key to its display text for the current languageId; loadStaticData
     * swaps in a new table on every call, and it is null until the first load.
     */
    public static Hashtable<String, String> hashtable;
    public static final String staticInfo = "static_info";
    /**
     * Setting keys handed to SMDBHelper.updateSettingInfo; after a successful fetch each
     * initialize method stores the server's "now" value under its own key.
     */
    public static final String updateTimeInStaticInfo = "update_time_in_static_info";
    public static final String updateTimeInCategories = "update_time_in_categories";
    public static final String updateTimeInCategoryables = "update_time_in_categoryables";
    public static final String updateTimeInLanguages ="update_time_in_languages";
    public static final String updateTimeInCountries ="update_time_in_countries";
    public static final String updateTimeInPapers ="update_time_in_papers";
    public static final int limit = 12;
    /**
     * Initial timeout in milliseconds for every request built here, 60000 ms being 60 seconds;
     * each retry policy pairs it with zero retries.
     */
    public static final int soketTimeOut = 60000;

    public static Cursor languageCursor;
    /**
     * Number of offline toasts already shown; hasInternet stops showing them once this reaches 3,
     * and nothing in this class resets it.
     */
    public static int hasNotInterNetNotificationCount = 0;
    /**
     * Gates smLog; while it is false, smLog writes nothing.
     */
    static boolean isEnableLog = false;
    /**
     * Completion counter for the reference-data sync. Each initializeCategory,
     * initializeCategoryable, initializeLanguage or initializeCountry request adds 1 whatever its
     * outcome, a static-info request adds 2, a categoryable batch from updateCategoryPaper adds 1,
     * and every paper batch or failed initializePaper request adds 1 through countPaperSync. For
     * example, one successful call each to those four methods plus initializeStaticInfo and
     * initializePaper raises it by 1 + 1 + 1 + 1 + 2 + 1 = 7.
     */
    public static int updateCount =0;
    /**
     * Raised only by countPaperSync, in step with countryLanguagePaperUpdateCount and updateCount.
     */
    public static int countryPaperUpdateCount =0;
    public static int countryLanguagePaperUpdateCount =0;

    /**
     * Key looked up in each row's translation JSON by loadStaticData; the number is matched as
     * text, so 2 selects the "2" entry.
     */
    public static int languageId = 2;

    /**
     * Writes under the tag "smlog" only while isEnableLog is true.
     */
    public static void smLog(String logdata){
        if(isEnableLog){
            Log.d("smlog", logdata);
        }
    }

    /**
     * Asks once for whichever of the three permissions are missing; the answer reaches the
     * activity's onRequestPermissionsResult later, and when all three are already granted no
     * request is made.
     */
    public static void verifyPermissions(Activity activity){
        if(SM_PERMISSIONS.length > 0){
            // The platform handles one request at a time, so every permission not yet granted goes
            // into a single request, with request code 1.
            int _permissionCode = 1;
            ArrayList<String> missing = new ArrayList<>();
            for(String aPermission:SM_PERMISSIONS){
                int permission = ActivityCompat.checkSelfPermission(activity, aPermission);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    missing.add(aPermission);
                }
            }
            if(!missing.isEmpty()){
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), _permissionCode);
            }
        }
    }

    /**
     * new URL rejects a missing or unknown protocol and toURI rejects characters URI syntax
     * forbids, such as a space; any exception, including the one null input causes, yields false.
     * For example, "news/today" fails for lacking a protocol.
     */
    public static boolean isValidUrl(String url)  {
        boolean isValid = true;
        try {
            URL u = new URL(url);
            u.toURI();

        } catch (Exception e) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean isValidateEmail(String emailAddress) {

        String expression = "^[a-zA-Z0-9_+.-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$";
        Pattern regexPattern = Pattern.compile(expression);
        Matcher regMatcher = regexPattern.matcher(emailAddress);
        if (regMatcher.matches()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Form-encodes with UTF-8, so a space becomes "+" and "&" becomes "%26": "a b&c" gives
     * "a+b%26c". Every Java platform must support UTF-8, so the empty-string fallback cannot come
     * from an unsupported charset here.
     */
    public static String urlEncode(String string)  {
        String encodeUrl = "";
        try {
            encodeUrl =  URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return encodeUrl;

    }
    /**
     * True when an active network is connected or connecting. When offline it returns false and
     * shows a localized toast for the first three offline checks only; the message lookup goes
     * through getLocalizeData, so every offline check also reads the database.
     */
    public static boolean hasInternet(Context context){
        boolean hasInternet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()){
            //there is internet
            hasInternet = true;
        }
        else{
            String no_internet = SM.getLocalizeData(context, "no_internet", "No internet connection available!");
            // Starting from 0, the toast shows while the counter is 0, 1 and 2, three times in
            // all.
            if(SM.hasNotInterNetNotificationCount <3) {
                Toast.makeText(context, no_internet, Toast.LENGTH_SHORT).show();
                SM.hasNotInterNetNotificationCount++;
            }
        }
        return hasInternet;
    }

    /**
     * Reads every static-info row as columns id, key, value and translation JSON, and keeps the
     * value unless the translation holds a non-empty entry for languageId. For example, value
     * "Home" with translation {"2":"Inicio"} gives "Inicio" while languageId is 2 and "Home" for
     * any other id. Translation text that is not a JSON object is logged and the plain value kept.
     * When two rows share a key the later one wins. Cursor, database and helper are all closed at
     * the end, so the method can run repeatedly.
     */
    public static void loadStaticData(Context context) {
        SMDBHelper sMDBHelper = new SMDBHelper(context);
        SQLiteDatabase sQLiteDatabase = sMDBHelper.getReadableDatabase();

        // The table is replaced before the rows are read, so code reading hashtable while this
        // method runs sees a table still being filled.
        hashtable = new Hashtable<String, String>();
        Cursor cursor = sMDBHelper.getStaticInfos(sQLiteDatabase);


        // An empty table only logs, leaving hashtable empty, so every getLocalizeData lookup then
        // returns its default.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String key = cursor.getString(1);
                String value = cursor.getString(2);
                String translate = cursor.getString(3);
                SM.smLog("static translate " +translate);
                if(translate != null){
                    try{
                        JSONObject translateJsonObject = new JSONObject(translate);
                        // The language id is turned into text because translation keys are JSON
                        // object names.
                        if(translateJsonObject.has(""+SM.languageId)){
                            String translateValue = translateJsonObject.getString(""+SM.languageId);
                            if(translateValue != null && !translateValue.equals("") ){
                                value = translateValue;
                            }
                        }
                    }
                    catch (JSONException e){
                        SM.smLog("loadStaticData translate failed on menu "+ e.toString());
                        e.printStackTrace();
                    }

                }
                hashtable.put(key, value);
                SM.smLog("loadStaticData " + key + " " + value);

            } while (cursor.moveToNext());
        } else {
            SM.smLog("loadStaticData: Cursor info data not found");
        }
        cursor.close();
        sQLiteDatabase.close();
        sMDBHelper.close();


    }

    /**
     * Returns defaultValue when the key is absent, or when its stored text is empty or the literal
     * "null". Each call reloads the whole table through loadStaticData first, so a change of
     * languageId takes effect on the very next lookup, at the cost of one database read per call.
     */
    public static String getLocalizeData(Context context, String key, String defaultValue){
        String value = defaultValue;
       SM.loadStaticData(context);
        if(SM.hashtable.containsKey(key)){
            value = SM.hashtable.get(key);
            SM.smLog("getLocalizeData "+value);
            if(value.equals("") || value.equals("null") || value == null){
                value = defaultValue;
            }
        }
        else{
            SM.smLog("getLocalizeData else");
        }

        return value;
    }

    /**
     * Builds the local path for an image keyed by id and creates the hidden folder under external
     * storage when it is missing, so a download into the returned path has a parent directory.
     */
    public static String imageFileString(int id) {
        String root = Environment.getExternalStorageDirectory() + "/.universeLiveNews";
        File image_path = new File(root);
        if (!image_path.exists()) {
            image_path.mkdirs();
        }
        // The file name depends only on id, so the same id always maps to the same path and a new
        // download overwrites it. For example, id 7 gives <external
        // storage>/.universeLiveNews/.solsavel_7.mrks.
        String filname = "/.solsavel_" + id + ".mrks";
        String FileWithPath = root + filname;
        return FileWithPath;
    }

    /**
     * text is the image URL and fileName the target path from imageFileString; "#" means no image,
     * and then nothing is deleted or fetched. Otherwise the old file is removed and the download
     * runs on a new thread, so the method returns before the file is written and callers cannot
     * rely on it being complete yet.
     */
    public static void saveTextToImage(final String text, final String fileName){
        SM.smLog("saveTextToImage text = "+text+" fileName = "+fileName);

        File oldFile = new File(fileName);
        // Deleting first makes the exists check below pass, so each call with a real URL downloads
        // a fresh copy instead of keeping the stored one.
        if(!text.equals("#") && oldFile.exists()){
            oldFile.delete();
            SM.smLog("saveTextToImage oldFile.delete "+ text);
        }

        File newFile = new File(fileName);
        // If the delete above did not succeed, the file still exists and no download starts.
        if(!text.equals("#") && !newFile.exists()){
            SM.smLog("saveTextToImage !newFile.exists "+ text);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        URL url = new URL(text);
                        input = url.openStream();
                        output = new FileOutputStream(fileName);
                        // Reads into a 500000-byte buffer and writes each chunk as read; read
                        // returns -1 only at end of stream, which ends the loop.
                        byte data[] = new byte[500000];
                        int count;
                        while ((count = input.read(data, 0, data.length)) >= 0) {
                            output.write(data, 0, count);
                        }
                    } catch (MalformedURLException e) {
                        SM.smLog("saveTextToImage " + e.toString());
                        e.printStackTrace();
                    } catch (IOException e) {
                        SM.smLog("saveTextToImage " + e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Reports only whether write-storage access is granted. When it is not, it starts a request
     * for every missing permission but returns false at once; any grant arrives later through the
     * activity callback, so callers must check again afterwards.
     */
    public static boolean checkIfAlreadyhavePermission(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission =  result == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission) {
            verifyPermissions(activity);
        }
        return hasPermission;
    }

    /**
     * Requests static info from the path "info" plus params. Every outcome raises updateCount by
     * exactly 2, so a caller waiting on that counter must count two steps for this request.
     */
    public static void initializeStaticInfo(Context mContext, String params){
        context = mContext;
        String url = "info"+params;
        SM.smLog("initializeStaticInfo url ="+url);
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("initializeStaticInfo onResponse " + response.toString());
                        try {
                            // A missing "is_success", "data" or "now" throws JSONException, which
                            // lands in the catch below and still counts the request.
                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializeStaticInfo response get return successfully done.");
                                JSONArray info = response.getJSONArray("data");
                                SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
                                // The server time is saved before the rows are processed, so it is
                                // recorded even when some rows fail to parse.
                                sMDBHelper.updateSettingInfo(sQLiteDatabase, updateTimeInStaticInfo, response.getString("now"));
                                sQLiteDatabase.close();
                                sMDBHelper.close();
                                staticInfoJSONArrayProcessing(info);
                            }
                            else{
                                SM.smLog("initializeStaticInfo response return false.");
                                SM.updateCount++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SM.updateCount++;
                        }
                        // This response counts twice toward updateCount: once in
                        // staticInfoJSONArrayProcessing (or above, when nothing is stored) and
                        // once here.
                        SM.updateCount++;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("staticInfoRequest onErrorResponse " + error.toString());
                        // A failed sync counts as done too, so a screen waiting on updateCount
                        // goes on with the rows it has.
                        SM.updateCount += 2;
                    }
                });

        // Zero retries with a 60 second timeout: a slow or failed request is not resent, and the
        // error listener logs it and counts it as done.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        // The queue gets the application context, which lives as long as the process rather than
        // the calling activity.
        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);




    }
    /**
     * Stores each element on its own; one that is not an object is logged and skipped while the
     * rest continue. updateCount rises once at the end, even for an empty array.
     */
    public static void staticInfoJSONArrayProcessing(JSONArray info){
        int infoLength = info.length();
        SM.smLog("staticInfoJSONArrayProcessing infoLength "+infoLength);
        if(infoLength > 0){
            for(int i=0; i< infoLength; i++) {
                JSONObject infoObject = null;
                try {
                    infoObject = info.getJSONObject(i);
                    updateStaticInfo(infoObject);
                } catch (JSONException e) {
                    SM.smLog("staticInfoJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        SM.updateCount++;
    }

    /**
     * All five fields must be present: a missing one throws before the database is opened, so that
     * row writes nothing. Each call opens and closes its own database handle, so a batch of n rows
     * opens n handles in turn.
     */
    public static void updateStaticInfo(JSONObject infoObject){
        try {
            int id = infoObject.getInt( "id");
            String key = infoObject.getString( "key");
            String value = infoObject.getString( "value");
            String transTitle = infoObject.getString( "trans_title");
            int status = infoObject.getInt( "status");

            SM.smLog("updateStaticInfo id = "+id+" key = "+key+" value = "+value+" transTitle = "+transTitle+" status = "+status);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertStaticInfo(sQLiteDatabase, id, key, value, transTitle, status);

            sQLiteDatabase.close();
            sMDBHelper.close();
            SM.smLog("updateStaticInfo insertId " + insertId);
        } catch (JSONException e) {
            SM.smLog("updateStaticInfo JSONException " + e.toString());
        }
    }

    /**
     * Fetches categories from "categories" plus params; success, a false is_success, a parse error
     * and a network error each raise updateCount by 1.
     */
    public static void initializeCategory(Context mContext, String params){
        context = mContext;
        String url = "categories"+params;
        SM.smLog("initializeCategory url = "+url);

        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("categoryRequest onResponse "+response.toString());
                        try {

                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializeCategory response get return successfully done.");
                                JSONArray categories = response.getJSONArray("data");
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, updateTimeInCategories, response.getString("now"));
                                smdbHelper.close();
                                sQLiteDatabase.close();
                                categoryJSONArrayProcessing(categories);
                            }
                            else{
                                SM.smLog("initializeCategory response return false.");
                                SM.updateCount++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SM.updateCount++;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("categoryRequst onErrorResponse " + error.toString());
                        SM.updateCount++;
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Same per-element pattern as the static-info batch: bad elements are logged and skipped, and
     * updateCount rises once at the end.
     */
    public static void categoryJSONArrayProcessing(JSONArray categories){
        int categoriesLength = categories.length();
        SM.smLog("categoryJSONArrayProcessing categoriesLength "+categoriesLength);
        if(categoriesLength > 0){
            for(int i=0; i< categoriesLength; i++) {
                JSONObject catObject = null;
                try {
                    catObject = categories.getJSONObject(i);
                    updateCategory(catObject);
                } catch (JSONException e) {
                    SM.smLog("categoryJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        SM.updateCount++;
    }

    /**
     * Needs all seven fields; a missing one skips the whole row before the database is opened.
     */
    public static void updateCategory(JSONObject catObject){
        try {
            int id = catObject.getInt( "id");
            int parent_id = catObject.getInt( "parent_id");
            int category_position = catObject.getInt("category_position");
            String title = catObject.getString( "title");
            String trans_title = catObject.getString( "trans_title");
            int total_papers = catObject.getInt( "total_papers");
            int status = catObject.getInt( "status");

            SM.smLog("storeCategory id = "+id+" parent_id = "+parent_id+" title = "+title+" total_papers = "+total_papers+" status = "+status);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertCategoryInfo(sQLiteDatabase, id, parent_id, category_position, title, trans_title, total_papers, status);
            sQLiteDatabase.close();
            sMDBHelper.close();
            SM.smLog("storeCategory insertId " + insertId);
        } catch (JSONException e) {
            SM.smLog("storeCategory JSONException " + e.toString());
        }
    }

    /**
     * Fetches the general categoryable list and passes false, so rows are stored without their
     * nested paper and no per-category setting is written.
     */
    public static void initializeCategoryable(Context mContext, String params){
        context = mContext;
        SM.smLog("initializeCategoryable");
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                "categoryables"+params,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("categoryableRequest onResponse " + response.toString());
                        try {

                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializeCategoryable response get return successfully done.");
                                JSONArray paper_categories = response.getJSONArray("data");
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, updateTimeInCategoryables, response.getString("now"));
                                smdbHelper.close();
                                sQLiteDatabase.close();
                                categoryableJSONArrayProcessing(paper_categories, false);
                            }
                            else{
                                SM.smLog("initializeCategoryable response return false.");
                                SM.updateCount++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SM.updateCount++;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("categoryableRequst onErrorResponse "
                                + error.toString());
                        SM.updateCount++;
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Shared by the general sync and updateCategoryPaper, which differ only in the flag. After the
     * loop, a progress bar left in SM.progressBar by updatePaper or updateCategoryPaper is hidden
     * and a localized "done" toast is shown; the field is not cleared here, so later batches hide
     * the same bar and show the toast again.
     */
    public static void categoryableJSONArrayProcessing(JSONArray categories, boolean isCategoryablePaper){
        int categoriesLength = categories.length();
        SM.smLog("categoryableJSONArrayProcessing categoriesLength "+categoriesLength);
        if(categoriesLength > 0){
            for(int i=0; i< categoriesLength; i++) {
                JSONObject catObject = null;
                try {
                    catObject = categories.getJSONObject(i);
                    updateCategoryable(catObject, isCategoryablePaper);
                } catch (JSONException e) {
                    SM.smLog("categoryableJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        if(SM.progressBar != null){
            SM.progressBar.setVisibility(View.GONE);

            Toast.makeText(SM.context, SM.getLocalizeData(SM.context, "paper_update_done", "Papers Update Done!"), Toast.LENGTH_SHORT).show();

        }
        SM.updateCount++;
    }

    /**
     * Stores the categoryable row. With the flag set it then saves the row's id under
     * "category_<categoryId>_categoryable_id" and stores the nested "paper" object too. For
     * categoryId 5 and id 40 the key is "category_5_categoryable_id" with value "40"; each later
     * row of the same category overwrites it, so the last row in the batch wins. A missing "paper"
     * throws after the row and setting are written, so those stay and only the paper is skipped.
     */
    public static void updateCategoryable(JSONObject catObject, boolean isCategoryablePaper){
        try {
            int id = catObject.getInt( "id");
            int countryId = catObject.getInt( "country_id");
            int categoryId = catObject.getInt( "category_id");
            int ccategoryableId = catObject.getInt( "categoryable_id");
            String categoryable_type = catObject.getString( "categoryable_type");

            SM.smLog("storeCategoryable id = "+id+" categoryId = "+categoryId+" ccategoryableId = "+ccategoryableId+" categoryable_type = "+categoryable_type);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertCategoryableInfo(sQLiteDatabase, id, countryId, categoryId, ccategoryableId, categoryable_type);
            sQLiteDatabase.close();
            sMDBHelper.close();
            SM.smLog("storeCategoryable insertId " + insertId);
            if(isCategoryablePaper){
                String categoryableKey = "category_"+categoryId+"_categoryable_id";
                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                SQLiteDatabase sqLiteDatabase = smdbHelper.getWritableDatabase();
                smdbHelper.updateSettingInfo(sqLiteDatabase, categoryableKey, id+"");
                smdbHelper.close();
                sqLiteDatabase.close();
                JSONObject paperJSONObject = catObject.getJSONObject("paper");
                updatePaper(paperJSONObject);
            }
        } catch (JSONException e) {
            SM.smLog("storeCategoryable JSONException " + e.toString());
        }
    }


    /**
     * Fetches languages from "languages" plus params; every outcome adds 1 to updateCount.
     */
    public static void initializeLanguage(Context mContext, String params){
        context = mContext;
        String url = "languages"+params;
        SM.smLog("initializeLanguage url = "+url);
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("languageRequest onResponse "+response.toString());
                        try {
                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializeLanguage response get return successfully done.");
                                JSONArray languages = response.getJSONArray("data");
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, updateTimeInLanguages, response.getString("now"));
                                sQLiteDatabase.close();
                                smdbHelper.close();
                                languageJSONArrayProcessing(languages);
                            }
                            else{
                                SM.smLog("initializeLanguage response return false.");
                                SM.updateCount++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SM.updateCount++;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("languageRequest onErrorResponse "
                                + error.toString());
                        SM.updateCount++;
                    }
                });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Stores each language independently, skipping and logging bad elements; updateCount rises
     * once afterwards, empty array included.
     */
    public static void languageJSONArrayProcessing(JSONArray languages){
        int languagesLength = languages.length();
        SM.smLog("languageJSONArrayProcessing languagesLength "+languagesLength);
        if(languagesLength > 0){
            for(int i=0; i< languagesLength; i++) {
                JSONObject langObject = null;
                try {
                    langObject = languages.getJSONObject(i);
                    updateLanguage(langObject);
                } catch (JSONException e) {
                    SM.smLog("languageJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        SM.updateCount++;
    }

    /**
     * Needs all six fields; a missing one skips the row before the database is opened.
     */
    public static void updateLanguage(JSONObject langObject){
        try {
            int id = langObject.getInt( "id");
            String short_name = langObject.getString( "short_name");
            String full_name = langObject.getString( "full_name");
            String trans_title = langObject.getString( "trans_title");
            int total_papers = langObject.getInt( "total_papers");
            int status = langObject.getInt( "status");

            SM.smLog("storeLanguage id = "+id+" shortName = "+short_name+" fullName = "+full_name+" total_papers = "+total_papers+" status = "+status);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertLanguageInfo(sQLiteDatabase, id, short_name, full_name, trans_title, total_papers, status);
            sQLiteDatabase.close();
            sMDBHelper.close();
            SM.smLog("storeLanguage insertId " + insertId);
        } catch (JSONException e) {
            SM.smLog("storeLanguage JSONException " + e.toString());
        }
    }


    /**
     * Fetches countries from "countries" plus params, adding 1 to updateCount for each outcome.
     */
    public static void initializeCountry(Context mContext, String params){
        context = mContext;
        String url = "countries"+params;
        SM.smLog("initializeCountry url = "+url);
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("countryRequest onResponse "+response.toString());

                        try {
                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializeCountry response get return successfully done.");

                                JSONArray countries = response.getJSONArray("data");
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, updateTimeInCountries, response.getString("now"));
                                smdbHelper.close();
                                sQLiteDatabase.close();
                                countryJSONArrayProcessing(countries);
                            }
                            else{
                                SM.smLog("initializeCountry response return false.");
                                SM.updateCount++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SM.updateCount++;
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("countryRequest onErrorResponse "
                                + error.toString());
                        SM.updateCount++;
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Same loop as the other batches; the single updateCount step at the end comes even when
     * nothing was stored.
     */
    public static void countryJSONArrayProcessing(JSONArray countries){
        int countriesLength = countries.length();
        SM.smLog("countryJSONArrayProcessing countriesLength "+countriesLength);
        if(countriesLength > 0){
            for(int i=0; i< countriesLength; i++) {
                JSONObject countryObject = null;
                try {
                    countryObject = countries.getJSONObject(i);
                    updateCountry(countryObject);
                } catch (JSONException e) {
                    SM.smLog("countryJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        SM.updateCount++;
    }

    /**
     * Requires all six fields; any missing one means nothing is written for that country.
     */
    public static void updateCountry(JSONObject countryObject){
        try {
            int id = countryObject.getInt( "id");
            String short_name = countryObject.getString( "short_name");
            String full_name = countryObject.getString( "full_name");
            String trans_title = countryObject.getString( "trans_title");
            int total_papers = countryObject.getInt( "total_papers");
            int status = countryObject.getInt( "status");

            SM.smLog("updateCountry id = "+id+" shortName = "+short_name+" fullName = "+full_name+" total_papers = "+total_papers+" status = "+status);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertCountryInfo(sQLiteDatabase, id, short_name, full_name, trans_title, total_papers, status);
            sQLiteDatabase.close();
            sMDBHelper.close();
            SM.smLog("updateCountry insertId " + insertId);
        } catch (JSONException e) {
            SM.smLog("updateCountry JSONException " + e.toString());
        }
    }

    // cond is the setting key that stores the server's "now" time after a successful fetch
    public static void initializePaper(Context mContext, String params, final String cond){
        // Every outcome of this request ends in exactly one countPaperSync call, through the batch
        // method on success or directly otherwise, so all three counters move by 1 per response or
        // failure.
        context = mContext;
        String url = "papers" + params;
        SM.smLog("initializePaper url = "+url);
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        SM.smLog("paperRequest onResponse "+response.toString());

                        try {
                            if(response.getInt("is_success") == 1){
                                SM.smLog("initializePaper response get return successfully done.");
                                JSONArray papers = response.getJSONArray("data");
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, cond, response.getString("now"));
                                smdbHelper.close();
                                sQLiteDatabase.close();
                                paperJSONArrayProcessing(papers);
                            }
                            else{
                                SM.smLog("initializePaper response return false.");
                                countPaperSync();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            countPaperSync();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("paperRequest onErrorResponse "
                                + error.toString());
                        countPaperSync();
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }
    /**
     * Progress bar supplied by updatePaper or updateCategoryPaper; their listeners and the two
     * batch-processing methods hide it when set, and this class never resets it to null.
     */
    public static ProgressBar progressBar;
    /**
     * Fetches papers filtered by one field for the user's saved country: countryId 3, feildName
     * "language", fieldValue 2 and params "x" give "papers/3/with/language/2/x". No server time is
     * saved. Only a successful batch reaches countPaperSync, through paperJSONArrayProcessing; a
     * false is_success, a parse error or a network error just hide the bar and leave every counter
     * unchanged.
     */
    public static void updatePaper(Context mContext,String feildName, int fieldValue, String params, ProgressBar progressBar2){
        context = mContext;
        SM.progressBar = progressBar2;
        SharedPreferences userInfoSP = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The country comes from the "UserInfo" preferences and falls back to 1 when none has been
        // saved.
        int countryId = userInfoSP.getInt("countryId", 1);
        smLog("initializePaper");
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                "papers/"+countryId+"/with/"+feildName+"/"+fieldValue+"/"+params,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        smLog("updatePaper paperRequest onResponse "+response.toString());

                        try {
                            if(response.getInt("is_success") == 1){
                                SM.smLog("updatePaper response get return successfully done.");
                                JSONArray papers = response.getJSONArray("data");

                                paperJSONArrayProcessing(papers);
                            }
                            else{
                                SM.smLog("updatePaper response return false.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after every outcome of the response; on success the batch method
                        // has already hidden the bar, so this second call changes nothing.
                        if(SM.progressBar != null) SM.progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("paperRequest onErrorResponse "
                                + error.toString());
                        if(SM.progressBar != null) SM.progressBar.setVisibility(View.GONE);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Fetches the papers linked to one category for the saved country, from
     * "categoryables/<country>/<categoryId>/<categoryableId>/<params>". On success it saves the
     * server time under "category_<categoryId>_update_time", which is "category_5_update_time" for
     * categoryId 5, then stores the rows with their nested papers. Failures only hide the bar, and
     * no counter moves.
     */
    public static void updateCategoryPaper(Context mContext, final int categoryId, String categoryableId, String params, ProgressBar progressBar2){
        context = mContext;
        SM.progressBar = progressBar2;
        SharedPreferences userInfoSP = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        int countryId = userInfoSP.getInt("countryId", 1);
        String url = "categoryables/" + countryId + "/" + categoryId +"/"+categoryableId+"/"+params;
        smLog("updateCategoryPaper url = "+url);
        SMJsonObjectRequest jsonObjectRequest = new SMJsonObjectRequest(
                Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        smLog("categoryablePaperRequest paperRequest onResponse "+response.toString());

                        try {
                            if(response.getInt("is_success") == 1){
                                SM.smLog("categoryablePaperRequest response get return successfully done.");
                                String categoryUpdateTimeKey = "category_"+categoryId+"_update_time";
                                SMDBHelper smdbHelper = new SMDBHelper(SM.context);
                                SQLiteDatabase sQLiteDatabase = smdbHelper.getWritableDatabase();
                                smdbHelper.updateSettingInfo(sQLiteDatabase, categoryUpdateTimeKey, response.getString("now"));

                                smdbHelper.close();
                                sQLiteDatabase.close();
                                JSONArray catAblesOfaCategories = response.getJSONArray("data");
                                categoryableJSONArrayProcessing(catAblesOfaCategories, true);
                            }
                            else{
                                SM.smLog("categoryablePaperRequest response return false.");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(SM.progressBar != null) SM.progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SM.smLog("categoryablePaperRequest onErrorResponse "
                                + error.toString());
                        if(SM.progressBar != null) SM.progressBar.setVisibility(View.GONE);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                SM.soketTimeOut,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        SMSingleton.getSmSingleton(SM.context.getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Stores each paper independently, skipping bad elements. When a progress bar is set it is
     * hidden and a localized toast shown; then countPaperSync runs once for the whole batch, so
     * callers of initializePaper and updatePaper see all three counters move on success.
     */
    public static void paperJSONArrayProcessing(JSONArray papers){
        int papersLength = papers.length();
        SM.smLog("paperJSONArrayProcessing papersLength "+papersLength);
        if(papersLength > 0){
            for(int i=0; i< papersLength; i++) {
                JSONObject paperObject = null;
                try {
                    paperObject = papers.getJSONObject(i);
                    updatePaper(paperObject);
                } catch (JSONException e) {
                    SM.smLog("paperJSONArrayProcessing loop " + i + " JSONException " + e.toString());
                }
            }
        }
        if(SM.progressBar != null){
            SM.progressBar.setVisibility(View.GONE);
            Toast.makeText(SM.context, SM.getLocalizeData(SM.context, "paper_update_done", "Papers Update Done!"), Toast.LENGTH_SHORT).show();
        }
        countPaperSync();
    }

    /**
     * One finished paper batch, or a failed paper request, raises all three counters together,
     * whichever request started it.
     */
    private static void countPaperSync(){
        SM.updateCount++;
        SM.countryPaperUpdateCount++;
        SM.countryLanguagePaperUpdateCount++;
    }

    /**
     * Needs all nine fields; a missing one throws before the database is opened, so nothing is
     * stored for that paper. Called both from the batch loop and for the "paper" nested in a
     * categoryable row.
     */
    public static void updatePaper(JSONObject paperObject){
        try {
            int id = paperObject.getInt( "id");
            int language_id = paperObject.getInt( "language_id");
            int country_id = paperObject.getInt( "country_id");
            int is_featured = paperObject.getInt( "is_featured");
            int featured_position = paperObject.getInt("featured_position");
            String title = paperObject.getString( "title");
            String link = paperObject.getString( "link");
            String logo = paperObject.getString( "logo");
            int status = paperObject.getInt( "status");

            SM.smLog("storePaper id = "+id+" isFeatured = "+is_featured + "languageId = "+language_id +" title = "+title+" link = "+link+" logo = "+logo+" country = "+country_id+" status = "+status);

            SMDBHelper sMDBHelper = new SMDBHelper(SM.context);
            SQLiteDatabase sQLiteDatabase = sMDBHelper.getWritableDatabase();
            long insertId = sMDBHelper.insertPaperInfo(sQLiteDatabase, id, language_id, country_id, is_featured,featured_position, title, link, logo, 0, status);
            sQLiteDatabase.close();
            sMDBHelper.close();

            SM.smLog("storePaper insertId " + insertId );
        } catch (JSONException e) {
            SM.smLog("storePaper JSONException " + e.toString());
        }
    }

    private static InterstitialAd interstitialAd;
    public static boolean isViewedInterstitialAd = false;

    public static  boolean isMainIntent = true;

    /**
     * A plain HashMap, not synchronized, shared through this static field by every caller.
     */
    public static  Map<String, Integer> initialUpdateDone = new HashMap<>();

}
