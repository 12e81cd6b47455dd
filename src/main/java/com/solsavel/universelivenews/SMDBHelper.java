/*
 * Keeps a local SQLite copy of info entries, categories, category links, languages, countries,
 * paper records and key/value settings, with upsert and query methods for each table. Every method
 * works on an SQLiteDatabase passed in by the caller rather than one it opens itself, so the
 * caller chooses the handle and owns its lifetime. Each insert method first runs the matching
 * single-id getter, closes that cursor, then updates the existing row or inserts a new one. Query
 * methods return open Cursors for the caller to close, and page through results with an "offset,
 * count" limit string.
 */
package com.solsavel.universelivenews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Extends SQLiteOpenHelper, so the framework runs onCreate the first time the database file is
 * opened without a schema, and compares the stored version with databaseVersion on each later
 * open.
 */
public class SMDBHelper extends SQLiteOpenHelper{

    /**
     * File name handed to the helper; the file sits in the app's private database directory, so a
     * different name here would start an empty database while the old file stays where it is.
     */
    private static final String databaseName = "SOLSAVEL_UNIVERSELIVENEWS.DB";
    /**
     * Schema version given to the helper; raising it makes the framework call onUpgrade for
     * databases created at a lower version, while onCreate runs only for a file that has no schema
     * yet.
     */
    private static final int databaseVersion = 1;
    
    // tables
    private static final String tableInfo = "solsavel_unl_static_infos";
    private static final String tableCategories = "solsavel_uln_categories";
    /**
     * The two getCategorisedPapers queries spell this table name and the papers table name out
     * literally instead of using these constants, so renaming either constant also means editing
     * those query strings.
     */
    private static final String tableCategoryables = "solsavel_unl_categoryables";
    private static final String tableLanguages = "solsavel_unl_languages";
    private static final String tableCountries = "solsavel_unl_countries";
    private static final String tablePapers = "solsavel_unl_papers";
    private static final String tableSettings = "solsavel_unl_settings";
        // Table info
    private static final String infoId = "id";
    private static final String infoKey = "key";
    private static final String infoValue = "value";
    private static final String infoTransTitle = "trans_title";
    private static final String infoStatus = "status";
        // Table category
    private static final String categoryId = "id";
    private static final String categoryParentId = "parent_id";
    private static final String categoryPosition = "category_position";
    private static final String categoryTitle = "title";
    private static final String categoryTransTitle = "trans_title";
    private static final String categoryTotalPapers = "total_papers";    
    private static final String categoryStatus = "status";
        // Table Categoryable
    private static final String categoryableId = "id";
    private static final String categoryableCategoryId = "category_id";
    private static final String categoryableCountryId = "country_id";
    private static final String categoryableCategoryableId = "categoryable_id";
    private static final String categoryableCategoryableType = "categoryable_type";
        // Table Language
    private static final String languageId = "id";
    private static final String languageShortName = "short_name";
    private static final String languageFullName = "full_name";
    private static final String languageTransTitle = "trans_title";
    private static final String languageTotalPapers = "total_papers";
    private static final String languageStatus = "status";
        // Table Country
    private static final String countryId = "id";
    private static final String countryShortName = "short_name";
    private static final String countryFullName = "full_name";
    private static final String countryTransTitle = "trans_title";
    private static final String countryTotalPapers = "total_papers";
    private static final String countryStatus = "status";
        // Table Paper
    private static final String paperDeviceId = "device_paper_id"; // work as primary key
    /**
     * Id that every paper lookup, update, view increment and join matches on; the schema does not
     * make it unique, so one row per id depends on insertPaperInfo checking getPaper before it
     * inserts.
     */
    private static final String paperId = "id";
    private static final String paperLanguageId = "language_id";
    private static final String paperCountryId = "country_id";
    private static final String paperIsFeatured = "is_featured"; // 0 = no, 1 = yes
    private static final String paperFeaturedPosition = "featured_position";
    private static final String paperTitle = "title";
    private static final String paperLink = "link";
    private static final String paperLogo = "logo";
    private static final String paperViews = "views";
    private static final String paperStatus = "status";
        // Setting
    private static final String settingId = "id";
    private static final String settingKey = "key";
    private static final String settingValue = "value";
    
    /**
     * SQLite takes these declared types through its affinity rules: names containing INT store
     * integers, VARCHAR and LONGTEXT store text, and UNSIGNED adds no range check. Key is UNIQUE,
     * so inserting a new id with a key another row already holds fails and db.insert returns -1.
     */
    private static final String createTableInfo = "CREATE TABLE " + tableInfo + "( "
            + infoId + " INTEGER UNSIGNED NOT NULL PRIMARY KEY, "
            + infoKey + " VARCHAR NOT NULL UNIQUE, "
            + infoValue + " VARCHAR NOT NULL, "
            + infoTransTitle  + " LONGTEXT NULL, "
            + infoStatus  + " TINYINTEGER NOT NULL DEFAULT 1 );";
    
    /**
     * Categories form a tree through parent_id, and getCategories selects the children of one
     * parent. category_position defaults to 100 only when a row omits it, which insertCategoryInfo
     * never does.
     */
    private static final String createTableCategories = "CREATE TABLE " + tableCategories + "( "
            + categoryId + " INTEGER UNSIGNED NOT NULL PRIMARY KEY, "
            + categoryParentId + " INTEGER UNSIGNED NOT NULL, "
            + categoryPosition + " INTEGER UNSIGNED DEFAULT 100, "
            + categoryTitle + " VARCHAR NOT NULL, "
            + categoryTransTitle + " LONGTEXT NULL, "
            + categoryTotalPapers  + " INTEGER NOT NULL DEFAULT 0, "
            + categoryStatus  + " TINYINTEGER NOT NULL DEFAULT 1 );";
    
    /**
     * Link rows tie a category to another record through categoryable_id plus a type string;
     * country_id is declared before category_id, but ContentValues writes by column name, so that
     * order does not matter to the insert and update code.
     */
    private static final String createTableCategoryables = "CREATE TABLE " + tableCategoryables + "( "
            + categoryableId + " INTEGER UNSIGNED NOT NULL PRIMARY KEY, "
            + categoryableCountryId + " INTEGER UNSIGNED NOT NULL, "
            + categoryableCategoryId + " INTEGER UNSIGNED NOT NULL, "
            + categoryableCategoryableId + " INTEGER UNSIGNED NOT NULL, "
            + categoryableCategoryableType  + " VARCHAR NOT NULL);";
    
    /**
     * short_name may be NULL while full_name may not; full_name is the sort key for every language
     * list below, and total_papers starts at 0 when a row omits it.
     */
    private static final String createTableLanguages = "CREATE TABLE " + tableLanguages + "( "
            + languageId + " INTEGER UNSIGNED NOT NULL PRIMARY KEY, "
            + languageShortName + " VARCHAR NULL, "
            + languageFullName + " VARCHAR NOT NULL, "
            + languageTransTitle + " LONGTEXT NULL, "
            + languageTotalPapers + " INTEGER UNSIGNED NOT NULL DEFAULT 0, "
            + languageStatus  + " TINYINTEGER NOT NULL DEFAULT 1 );";
    
    /**
     * Same column layout as the languages table; full_name drives the sort of every country list,
     * and short_name is the one nullable text column besides trans_title.
     */
    private static final String createTableCountries = "CREATE TABLE " + tableCountries + "( "
            + countryId + " INTEGER UNSIGNED NOT NULL PRIMARY KEY, "
            + countryShortName + " VARCHAR NULL, "
            + countryFullName + " VARCHAR NOT NULL, "
            + countryTransTitle + " LONGTEXT NULL, "
            + countryTotalPapers + " INTEGER UNSIGNED NOT NULL DEFAULT 0, "
            + countryStatus  + " TINYINTEGER NOT NULL DEFAULT 1 );";
    
    /**
     * device_paper_id is the only AUTOINCREMENT key, so the device numbers its own paper rows
     * while id holds the value supplied by the caller. featured_position is NOT NULL with no
     * default, so every insert has to set it, which insertPaperInfo does.
     */
    private static final String createTablePapers = "CREATE TABLE " + tablePapers + "( "
            + paperDeviceId + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + paperId + " INTEGER UNSIGNED NOT NULL, "
            + paperLanguageId + " INTEGER UNSIGNED NOT NULL, "
            + paperCountryId + " INTEGER UNSIGNED NOT NULL DEFAULT 1, "
            + paperIsFeatured + " TINYINTEGER NOT NULL DEFAULT 0, "
            + paperFeaturedPosition + " INTEGER UNSIGNED NOT NULL, "
            + paperTitle + " VARCHAR NOT NULL, "
            + paperLink + " VARCHAR NOT NULL, "
            + paperLogo + " VARCHAR NULL, "
            + paperViews + " INTEGER UNSIGNED NOT NULL DEFAULT 0, "
            + paperStatus  + " TINYINTEGER NOT NULL DEFAULT 1 );";
    
    /**
     * Settings rows get an automatic id, and key carries no UNIQUE constraint, so
     * updateSettingInfo's lookup before it inserts is what keeps a key from being stored twice.
     */
    private static final String createTableSettings = "CREATE TABLE " + tableSettings + "( "
            + settingId + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + settingKey + " VARCHAR NOT NULL, "
            + settingValue + " VARCHAR NOT NULL);";

    /**
     * Passing a null factory selects the default cursor type; SQLiteOpenHelper does not open or
     * create the file here, only when a readable or writable database is first requested.
     */
    public SMDBHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        SM.smLog("SMDBHelper: Database Created or Open.");
    }
    
    /**
     * Runs once, inside a transaction the framework opens, when the file has no schema; if any
     * CREATE TABLE throws, none of the tables are kept. None of the tables declare foreign keys,
     * so the order of these statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableInfo);
        SM.smLog("onCreate: static info table created.");
        db.execSQL(createTableCategories);
        SM.smLog("onCreate: Category table created.");
        db.execSQL(createTableCategoryables);
        SM.smLog("onCreate: Categoryables table created.");
        db.execSQL(createTableLanguages);
        SM.smLog("onCreate: Languages table created.");
        db.execSQL(createTableCountries);
        SM.smLog("onCreate: Countries table created.");
        db.execSQL(createTablePapers);
        SM.smLog("onCreate: Papers table created.");
        db.execSQL(createTableSettings);
        SM.smLog("onCreate: Settings table created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    //currently not need
    }
    
    // insert or update static info by info id.
    public long insertStaticInfo(SQLiteDatabase db, int id, String key,
            String value, String transTitle, int status){
        // Existence is tested by id alone through the one-row getStaticInfo query, ignoring
        // status, so an inactive entry is rewritten in place rather than duplicated.
        Cursor csr = getStaticInfo(db, id);
        // Holds either the rowid returned by insert or the changed-row count returned by update,
        // both widened to long, so an existing id yields 1 here rather than a row id.
        long exitId;
        // moveToFirst is true only when the query found the id; the cursor is closed in both
        // branches before any write, so no lookup cursor stays open.
        if(csr.moveToFirst()){
            csr.close();
            exitId = updateStaticInfo(db, id, key, value, transTitle, status);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(infoId, id);
            values.put(infoKey, key);
            values.put(infoValue, value);
            values.put(infoTransTitle, transTitle);
            values.put(infoStatus, status);
            // db.insert returns the new rowid, or -1 when a constraint fails, for example a key
            // already used by another id or null passed for the NOT NULL value column.
            exitId = db.insert(tableInfo, null, values);
            SM.smLog("insertStaticInfo inserted.");
        }
        return exitId;
    }
    
    // update info by info id.
    public int updateStaticInfo(SQLiteDatabase db, int id, String key,
            String value, String transTitle, int status){
        // id is kept out of the values and used only in the WHERE clause, so an update never moves
        // a row to another id; every other column is overwritten, and a null transTitle stores
        // NULL.
        ContentValues values = new ContentValues();
        values.put(infoKey, key);
        values.put(infoValue, value);
        values.put(infoTransTitle, transTitle);
        values.put(infoStatus, status);
        // update row
        String updateWhereClause = infoId + " = ?";
        // The id goes in as a bound argument; a returned count of 0 means no row had that id, and
        // since id is the primary key the count never exceeds 1.
        String[] updateWhereArgs = {Integer.toString(id)};
        int noChanged = db.update(tableInfo, values, updateWhereClause, updateWhereArgs);
        SM.smLog("Country info updated at id = " + id +" value = " + value);
        return noChanged;
    }
    
    // get info text by info id.
    public Cursor getStaticInfo(SQLiteDatabase db, int id){
        // status is not selected, so the cursor holds id, key, value and trans_title at indexes 0
        // to 3, and readers cannot tell an entry's status from it.
        String[] columns = { infoId, infoKey, infoValue, infoTransTitle };
        // WHERE clause
        String selection = infoId + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        // SQLite reads "0, 1" as offset 0 and count 1, so at most one row comes back.
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableInfo, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getStaticInfo info by id " + id);
        return data;
    }
    
    public Cursor getStaticInfo(SQLiteDatabase db, int id, int status){
        String[] columns = { infoId, infoKey, infoValue, infoTransTitle };
        // WHERE clause
        String selection = infoId + " = ? AND " + infoStatus + " = ?";
        // Status is bound as a string; SQLite converts it to an integer when comparing with the
        // integer-affinity status column, so status 1 matches rows stored as 1. For example, id 4
        // stored with status 0 is found by getStaticInfo(db, 4) but yields an empty cursor from
        // getStaticInfo(db, 4, 1).
        String[] selectionArgs = { Integer.toString(id), Integer.toString(status) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableInfo, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getStaticInfo info by id " + id);
        return data;        
    }
    
    // get info text
    public Cursor getStaticInfos(SQLiteDatabase db){
        // No selection, order or limit: every info row is returned, in whatever order SQLite scans
        // the table.
        String[] columns = { infoId, infoKey, infoValue, infoTransTitle };
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        String limit = null;
        String orderBy = null;
        //fire query
        Cursor data = db.query(tableInfo, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getStaticInfos without limit.");
        return data;
    }
    
    public Cursor getStaticInfos(SQLiteDatabase db, int status){
        String[] columns = { infoId, infoKey, infoValue, infoTransTitle };
        // WHERE clause
        String selection = infoStatus + " = ?";
        // Filters on status alone, with orderBy left null, so the order of the returned rows is
        // not fixed by this query.
        String[] selectionArgs = { Integer.toString(status) };
        String limit = null;
        String orderBy = null;
        //fire query
        Cursor data = db.query(tableInfo, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getStaticInfos without limit.");
        return data;
    }
    
    // get info text with offset and limit
    public Cursor getStaticInfos(SQLiteDatabase db, int offset, int limit){
        String[] columns = { infoId, infoKey, infoValue, infoTransTitle };
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        // Built in SQLite's "offset, count" form; offset 10 with limit 5 gives "10, 5", which
        // skips 10 rows and returns up to 5. With orderBy null, which rows land on a page follows
        // SQLite's scan order.
        String limits = offset + ", " + limit;
        String orderBy = null;
        //fire query
        Cursor data = db.query(tableInfo, columns, selection, selectionArgs, null, null, orderBy, limits);
        // Log
        SM.smLog("getStaticInfos with offset and limit.");
        return data;
    }    
    
    /*----------------------------------------------------------------------------------------------------------
    Category info methods insertCategoryInfo, updateCategoryInfo, getCategory, getCategories, getCategories
    ----------------------------------------------------------------------------------------------------------*/
    
    // insert info on categories table
    public long insertCategoryInfo(SQLiteDatabase db, int id, int parentId,
            int catPosition, String title, String transTitle, int totalPapers, int status){
        // Looks the category up by id only, ignoring status, so an inactive category is updated in
        // place rather than inserted a second time.
        Cursor csr = getCategory(db, id);
        long exitId;
        if(csr.moveToFirst()){
            csr.close();
            // The update branch returns the changed-row count, normally 1, while the insert branch
            // below returns the new rowid, or -1 if the insert fails.
            exitId = updateCategoryInfo(db, id, parentId, catPosition, title, transTitle, totalPapers, status);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(categoryId, id);
            values.put(categoryParentId, parentId);
            values.put(categoryPosition, catPosition);
            values.put(categoryTitle, title);
            values.put(categoryTransTitle, transTitle);
            values.put(categoryTotalPapers, totalPapers);
            values.put(categoryStatus, status);
            exitId = db.insert(tableCategories, null, values);
            SM.smLog("Category info inserted.");
        }
        return exitId;
    }
    
    // update info on categories table
    public int updateCategoryInfo(SQLiteDatabase db, int id, int parentId,
            int catPosition, String title, String transTitle, int totalPapers, int status){
        ContentValues values = new ContentValues();
        // Every column except id is rewritten, so passing a different parentId moves the category
        // under that parent in later getCategories results.
        values.put(categoryParentId, parentId);
        values.put(categoryPosition, catPosition);
        values.put(categoryTitle, title);
        values.put(categoryTransTitle, transTitle);
        values.put(categoryTotalPapers, totalPapers);
        values.put(categoryStatus, status);
        // update row
        String updateWhereClause = categoryId + " = ?";
        String[] updateWhereArgs = {Integer.toString(id)};
        int noChanged = db.update(tableCategories, values, updateWhereClause, updateWhereArgs);
        SM.smLog("Category info updated at id = " + id +" title = " + title);
        return noChanged;
    }
    
    // get info about specific category
    public Cursor getCategory(SQLiteDatabase db, int catId){
        // category_position and status are not selected; index 0 is id, 1 parent_id, 2 title, 3
        // trans_title and 4 total_papers, and the same five columns come back from every category
        // getter.
        String[] columns = { categoryId, categoryParentId, categoryTitle, categoryTransTitle, categoryTotalPapers };
        // WHERE clause
        String selection = categoryId + " = ?";
        String[] selectionArgs = { Integer.toString(catId) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableCategories, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getCategory info");
        return data;
    }
    
    // get info about specific activate category
    public Cursor getCategory(SQLiteDatabase db, int catId, int status){
        String[] columns = { categoryId, categoryParentId, categoryTitle, categoryTransTitle, categoryTotalPapers };
        // WHERE clause
        String selection = categoryId + " = ? AND " + categoryStatus + " = ?";
        // Adds the status test to the id lookup, so a category stored with another status yields
        // an empty cursor instead of its row.
        String[] selectionArgs = { Integer.toString(catId), Integer.toString(status) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableCategories, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getCategory info");
        return data;
    }
    
    // select all info about any Category specific
    public Cursor getCategories(SQLiteDatabase db, int parentId){
        String[] columns = { categoryId, categoryParentId, categoryTitle, categoryTransTitle, categoryTotalPapers };
        // WHERE clause
        String selection = categoryParentId + " = ?";
        // Returns the direct children of one parent only, not deeper descendants; categories
        // stored with that parentId are returned whatever their status.
        String[] selectionArgs = { Integer.toString(parentId) };
        String limits = null; // no limits
        // NOCASE folds only ASCII letter case, so "alpha" and "Beta" sort as a, then b rather than
        // uppercase first.
        String orderBy = categoryTitle + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCategories, columns, selection, selectionArgs, null, null, orderBy, limits);
        // Log
        SM.smLog("getCategories without limit.");
        return data;
    }
    
    // select specific status Category and orderby category position
    public Cursor getCategories(SQLiteDatabase db, int parentId, int status){
        String[] columns = { categoryId, categoryParentId, categoryTitle, categoryTransTitle, categoryTotalPapers };
        // WHERE clause
        String selection = categoryParentId + " = ? AND " + categoryStatus + " = ?";
        String[] selectionArgs = { Integer.toString(parentId), Integer.toString(status) };
        String limits = null; // no limits
        // This overload sorts by category_position rather than title; NOCASE has no effect on
        // integer values, which compare numerically, so positions 5, 20 and 100 come out in that
        // order.
        String orderBy = categoryPosition + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCategories, columns, selection, selectionArgs, null, null, orderBy, limits);
        // Log
        SM.smLog("getCategories without limit.");
        return data;
    }    
    
    // select all info about any Category specific with offset and limit
    public Cursor getCategories(SQLiteDatabase db, int parentId, int offset, int limit){
        String[] columns = { categoryId, categoryParentId, categoryTitle, categoryTransTitle, categoryTotalPapers };
        // WHERE clause
        String selection = categoryParentId + " = ?";
        String[] selectionArgs = { Integer.toString(parentId) };
        // For offset 40 and limit 20 the string is "40, 20": skip the first 40 children in title
        // order and return up to the next 20.
        String limits = offset + ", " + limit;
        String orderBy = categoryTitle + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCategories, columns, selection, selectionArgs, null, null, orderBy, limits);
        // Log
        SM.smLog("getCategories with offset and limit.");
        return data;
    }
    
    /*----------------------------------------------------------------------------------------------------------
    Categoryable methods insertCategoryableInfo, updateCategoryableInfo, getCategoryable
    ----------------------------------------------------------------------------------------------------------*/
    
    // insert or update Categoryable table
    public long insertCategoryableInfo(SQLiteDatabase db, int id, int countryId, int categoryId,
            int ccategoryableId, String categoryableType){
        // Keyed on the link row's own id, not on the category and target pair, so two rows with
        // different ids can still link the same category to the same target.
        Cursor csr = getCategoryable(db, id);
        long exitId;
        if(csr.moveToFirst()){
            csr.close();
            // Returns the changed-row count here, while the insert branch returns the new rowid or
            // -1, so callers get a long of either kind.
            exitId = updateCategoryableInfo(db, id, countryId, categoryId, ccategoryableId, categoryableType);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(categoryableId, id);
            values.put(categoryableCountryId, countryId);
            values.put(categoryableCategoryId, categoryId);
            values.put(categoryableCategoryableId, ccategoryableId);
            values.put(categoryableCategoryableType, categoryableType);
            exitId = db.insert(tableCategoryables, null, values);
            SM.smLog("Categoryable info inserted.");
        }
        return exitId;
    }
    
    // update Categoryable table
    public int updateCategoryableInfo(SQLiteDatabase db, int id, int countryId, int categoryId,
            int ccategoryableId, String categoryableType){
        // Rewrites every column except id, including country_id, which getCategoryable does not
        // read back.
        ContentValues values = new ContentValues();
        values.put(categoryableCountryId, countryId);
        values.put(categoryableCategoryId, categoryId);
        values.put(categoryableCategoryableId, ccategoryableId);
        values.put(categoryableCategoryableType, categoryableType);
        // update row
        String updateWhereClause = categoryableId + " = ?";
        String[] updateWhereArgs = {Integer.toString(id)};
        int noChanged = db.update(tableCategoryables, values, updateWhereClause, updateWhereArgs);
        SM.smLog("updateCategoryableInfo info updated at id = " + id +" categoryId = " + categoryId);
        return noChanged;
    }
    
     // get specific Categoryable info by Categoryable Id
    public Cursor getCategoryable(SQLiteDatabase db, int id){
        // country_id is not in the column list; the cursor holds id, category_id, categoryable_id
        // and categoryable_type at indexes 0 to 3.
        String[] columns = { categoryableId, categoryableCategoryId, categoryableCategoryableId, categoryableCategoryableType };
        // WHERE clause
        String selection = categoryableId + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableCategoryables, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getCategoryable info by id = " + id);
        return data;
    }    
       
    /*----------------------------------------------------------------------------------------------------------
    Language methods insertLanguageInfo, updateLanguageInfo, getLanguage, getLanguages
    ----------------------------------------------------------------------------------------------------------*/
        
    // insert or update Languages table
    public long insertLanguageInfo(SQLiteDatabase db, int id, String shortName, String fullName,
            String transTitle, int totalPapers, int status){
        // Same check-then-write flow as the other insert methods, keyed on language id and
        // ignoring status, with the cursor closed before either write.
        Cursor csr = getLanguage(db, id);
        long exitId;
        if(csr.moveToFirst()){
            csr.close();
            exitId = updateLanguageInfo(db, id, shortName, fullName, transTitle, totalPapers, status);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(languageId, id);
            values.put(languageShortName, shortName);
            values.put(languageFullName, fullName);
            values.put(languageTransTitle, transTitle);
            values.put(languageTotalPapers, totalPapers);
            values.put(languageStatus, status);
            exitId = db.insert(tableLanguages, null, values);
            SM.smLog("Language info inserted.");
        }
        return exitId;
    }

    // update Languages table
    public int updateLanguageInfo(SQLiteDatabase db, int id, String shortName, String fullName, 
            String transTitle, int totalPapers, int status){
        ContentValues values = new ContentValues();
        // shortName may be null because its column allows NULL; a null fullName would break the
        // NOT NULL rule on full_name and the update would fail.
        values.put(languageShortName, shortName);
        values.put(languageFullName, fullName);
        values.put(languageTransTitle, transTitle);
        values.put(languageTotalPapers, totalPapers);
        values.put(languageStatus, status);
        // update row
        String updateWhereClause = languageId + " = ?";
        String[] updateWhereArgs = {Integer.toString(id)};
        int noChanged = db.update(tableLanguages, values, updateWhereClause, updateWhereArgs);
        SM.smLog("Language info updated at id = " + id +" title = " + fullName);
        return noChanged;
    }    
    
    // get one language by id.
    public Cursor getLanguage(SQLiteDatabase db, int id){
        // trans_title and status are not selected; indexes 0 to 3 are id, short_name, full_name
        // and total_papers.
        String[] columns = { languageId, languageShortName, languageFullName, languageTotalPapers};
        // WHERE clause
        String selection = languageId + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableLanguages, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getLanguage info by id " + id);
        return data;
    }
    
    // get one activate language by id.
    public Cursor getLanguage(SQLiteDatabase db, int id, int status){
        String[] columns = { languageId, languageShortName, languageFullName, languageTotalPapers};
        // WHERE clause
        String selection = languageId + " = ? AND " + languageStatus + " = ?";
        // The status argument is compared against the integer status column, so a language stored
        // with another status yields an empty cursor.
        String[] selectionArgs = { Integer.toString(id), Integer.toString(status) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableLanguages, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getLanguage info by id " + id);
        return data;
    }
    
    // get all languages.
    public Cursor getLanguages(SQLiteDatabase db){
        String[] columns = { languageId, languageShortName, languageFullName, languageTotalPapers};
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        String limit = null;
        // Every language is returned regardless of status, sorted by full_name with ASCII case
        // ignored.
        String orderBy = languageFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableLanguages, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getLanguages without limit.");
        return data;
    }
    
    // get all status languages.
    public Cursor getLanguages(SQLiteDatabase db, int status){
        // This overload adds trans_title as a fifth column at index 4, so code reading its cursor
        // by index cannot assume the four-column layout of the other language getters.
        String[] columns = { languageId, languageShortName, languageFullName, languageTotalPapers, languageTransTitle};
        // WHERE clause
        String selection = languageStatus + " = ?";
        String[] selectionArgs = { Integer.toString(status) };
        String limit = null;
        String orderBy = languageFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableLanguages, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getLanguages without limit.");
        return data;
    }

    // get languages with offset and limit.
    public Cursor getLanguages(SQLiteDatabase db, int offset, int limit){
        String[] columns = { languageId, languageShortName, languageFullName, languageTotalPapers};
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        // For offset 0 and limit 10 the string is "0, 10", the first ten languages by full_name.
        String offsetLimit = offset + ", " + limit;
        String orderBy = languageFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableLanguages, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getLanguages with offset and limit.");
        return data;
    }
    
    /*----------------------------------------------------------------------------------------------------------
    Country methods insertCountryInfo, updateCountryInfo, getCountry, getCountries
    ----------------------------------------------------------------------------------------------------------*/
        
    // insert or update Countries table
    public long insertCountryInfo(SQLiteDatabase db, int id, String shortName, String fullName,
            String transTitle, int totalPapers, int status){
        // Same check-then-write flow, keyed on country id and ignoring status; the lookup cursor
        // is closed before either branch writes.
        Cursor csr = getCountry(db, id);
        long exitId;
        if(csr.moveToFirst()){
            csr.close();
            exitId = updateCountryInfo(db, id, shortName, fullName, transTitle, totalPapers, status);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(countryId, id);
            values.put(countryShortName, shortName);
            values.put(countryFullName, fullName);
            values.put(countryTransTitle, transTitle);
            values.put(countryTotalPapers, totalPapers);
            values.put(countryStatus, status);
            exitId = db.insert(tableCountries, null, values);
            SM.smLog("Country info inserted.");
        }
        return exitId;
    }

    // update Countries table
    public int updateCountryInfo(SQLiteDatabase db, int id, String shortName, String fullName, 
            String transTitle, int totalPapers, int status){
        ContentValues values = new ContentValues();
        // Every column except id is overwritten; a null shortName stores NULL, while full_name
        // must stay non-null.
        values.put(countryShortName, shortName);
        values.put(countryFullName, fullName);
        values.put(countryTransTitle, transTitle);
        values.put(countryTotalPapers, totalPapers);
        values.put(countryStatus, status);
        // update row
        String updateWhereClause = countryId + " = ?";
        String[] updateWhereArgs = {Integer.toString(id)};
        int noChanged = db.update(tableCountries, values, updateWhereClause, updateWhereArgs);
        SM.smLog("Country info updated at id = " + id +" title = " + fullName);
        return noChanged;
    }
    
    // get one country by id.
    public Cursor getCountry(SQLiteDatabase db, int id){
        // trans_title and status are not selected; indexes 0 to 3 are id, short_name, full_name
        // and total_papers.
        String[] columns = { countryId, countryShortName, countryFullName, countryTotalPapers};
        // WHERE clause
        String selection = countryId + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableCountries, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getCountry info by id " + id);
        return data;
    }
    
    // get one activate country by id.
    public Cursor getCountry(SQLiteDatabase db, int id, int status){
        String[] columns = { countryId, countryShortName, countryFullName, countryTotalPapers};
        // WHERE clause
        String selection = countryId + " = ? AND " + countryStatus + " = ?";
        // Status is bound next to the id, so this returns the row only when both match.
        String[] selectionArgs = { Integer.toString(id), Integer.toString(status) };
        String limit = "0, 1";
        //fire query
        Cursor data = db.query(tableCountries, columns, selection, selectionArgs, null, null, null, limit);
        // Log
        SM.smLog("getCountry info by id " + id);
        return data;
    }
    
    // get all countries.
    public Cursor getCountries(SQLiteDatabase db){
        String[] columns = { countryId, countryShortName, countryFullName, countryTotalPapers};
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        String limit = null;
        // Every country is returned regardless of status, ordered by full_name with ASCII case
        // ignored.
        String orderBy = countryFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCountries, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getCountries without limit.");
        return data;
    }
    
    // get activate all countries.
    public Cursor getCountries(SQLiteDatabase db, int status){
        // Like the status language list, this overload adds trans_title at index 4, a layout the
        // other country getters do not have.
        String[] columns = { countryId, countryShortName, countryFullName, countryTotalPapers, countryTransTitle};
        // WHERE clause
        String selection = countryStatus + " = ?";
        String[] selectionArgs = { Integer.toString(status) };
        String limit = null;
        String orderBy = countryFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCountries, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getCountries without limit.");
        return data;
    }
    
    // get countries with offset and limit.
    public Cursor getCountries(SQLiteDatabase db, int offset, int limit){
        String[] columns = { countryId, countryShortName, countryFullName, countryTotalPapers};
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        // Same "offset, count" form; offset 25 with limit 25 returns the second block of 25
        // countries by full_name.
        String offsetLimit = offset + ", " + limit;
        String orderBy = countryFullName + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tableCountries, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getCountries with offset and limit.");
        return data;
    }    
    
    /*----------------------------------------------------------------------------------------------------------
    Paper methods insertPaperInfo, updatePaperInfo, incrementPaperView, getPaper, getPapers, getLanguagePapers
    ----------------------------------------------------------------------------------------------------------*/
    
    // insert or update Papers table
    public long insertPaperInfo(SQLiteDatabase db, int paperIdd, int langId, int countryIdd, 
            int isFeatured, int position, String title, String link, String logo, int views, int status){
        // getPaper matches on id regardless of status and returns at most one row, so an existing
        // paper of any status goes to updatePaperInfo.
        Cursor csr = getPaper(db, paperIdd);
        long exitId;
        if(csr.moveToFirst()){
            csr.close();
            // views is passed along, but updatePaperInfo leaves that column out, so the views
            // argument is only stored when the paper is inserted for the first time.
            exitId = updatePaperInfo(db, paperIdd, langId, countryIdd, isFeatured, position, title, link, logo, views, status);
        }else{
            csr.close();
            ContentValues values = new ContentValues();
            values.put(paperId, paperIdd);
            values.put(paperLanguageId, langId);
            values.put(paperCountryId, countryIdd);
            values.put(paperIsFeatured, isFeatured);
            values.put(paperFeaturedPosition, position);
            values.put(paperTitle, title);
            values.put(paperLink, link);
            values.put(paperLogo, logo);
            values.put(paperViews, views);
            values.put(paperStatus, status);
            // device_paper_id is left to AUTOINCREMENT, so the value returned is that new device
            // id, or -1 if a NOT NULL column such as title or link got null. The logo and a name
            // built from paperIdd are handed on after this call whether or not the insert
            // succeeded.
            exitId = db.insert(tablePapers, null, values);
            // save logo
            SM.saveTextToImage(logo, SM.imageFileString(paperIdd));
            SM.smLog("Paper info inserted.");
        }
        return exitId;
    }
    
    // update Papers table
    public int updatePaperInfo(SQLiteDatabase db, int paperIdd, int langId, int countryIdd,
            int isFeatured, int position, String title, String link, String logo, int views, int status){
        ContentValues values = new ContentValues();
        // views is absent from these values, so a count raised by incrementPaperView survives
        // later updates of the same paper.
        values.put(paperLanguageId, langId);
        values.put(paperCountryId, countryIdd);
        values.put(paperIsFeatured, isFeatured);
        values.put(paperFeaturedPosition, position);
        values.put(paperTitle, title);
        values.put(paperLink, link);
        values.put(paperLogo, logo);
        values.put(paperStatus, status);
        // update row
        String updateWhereClause = paperId + " = ?";
        String[] updateWhereArgs = {Integer.toString(paperIdd)};
        // Matches on id, so every row with that id is rewritten; the logo is then handed on with
        // the same arguments as the insert path, even when no row matched.
        int noChanged = db.update(tablePapers, values, updateWhereClause, updateWhereArgs);
        // save logo
        SM.saveTextToImage(logo, SM.imageFileString(paperIdd));
        SM.smLog("Paper info updated at id = " + paperIdd +" title = " + title);
        return noChanged;
    }
    
    // update view for paper.
    public boolean incrementPaperView(SQLiteDatabase db, int id){
        boolean noChanged;
   		// The increment happens inside SQL as views = views + 1, so no read comes first and two
   		// calls in a row add 2; only the id is bound, while table and column names come from
   		// constants.
   		String updateSQL = "UPDATE " + tablePapers + " SET "+paperViews+" = "+ paperViews + "+1 WHERE "+paperId+" = "+"?";
                String[] selectionArgs = {Integer.toString(id)};
                db.execSQL(updateSQL, selectionArgs);
                // execSQL returns no count, so true is set once it returns without throwing, even
                // when no row had that id.
                noChanged = true;
                SM.smLog("incrementPaperView id = " + id);
        return noChanged;
    }
    
    // get paper details.
    public Cursor getPaper(SQLiteDatabase db, int id){
        // Every paper getter and both categorised queries return these nine columns in this order:
        // id, language_id, country_id, is_featured, featured_position, title, link, logo, views;
        // device_paper_id and status are never selected.
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperId + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        String offsetLimit = "0, 1";
        String orderBy = null;
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getPaper info by " + id);
        return data;
    }
    
    // get one activate paper details.
    public Cursor getPaper(SQLiteDatabase db, int id, int status){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperId + " = ? AND " + paperStatus + " = ?";
        // Status is bound next to the id, so an inactive paper yields an empty cursor here but is
        // still found by the overload above.
        String[] selectionArgs = { Integer.toString(id), Integer.toString(status) };
        String offsetLimit = "0, 1";
        String orderBy = null;
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getPaper info by " + id);
        return data;        
    }
    
    // get papers without limit
    public Cursor getPapers(SQLiteDatabase db){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = null;
        String[] selectionArgs = null;
        String limit = null;
        // No status filter, so inactive papers are included; rows come back sorted by title with
        // ASCII case ignored.
        String orderBy = paperTitle + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getCountries without limit.");
        return data;
    }
    
    // get activate papers without limit
    public Cursor getPapers(SQLiteDatabase db, int status){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperStatus + " = ?";
        // Only status filters here, across all languages and countries, still sorted by title.
        String[] selectionArgs = { Integer.toString(status) };
        String limit = null;
        String orderBy = paperTitle + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, limit);
        // Log
        SM.smLog("getCountries without limit.");
        return data;
    }
    
    // get all papers list by language
    public Cursor getLanguagePapers(SQLiteDatabase db, int langId){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperLanguageId + " = ?";
        // No status filter and title ordering here, unlike the two overloads below, which filter
        // by status and sort by id.
        String[] selectionArgs = { Integer.toString(langId) };
        String offsetLimit = null;
        String orderBy = paperTitle + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getLanguagePapers SQLiteDatabase db, int languageId");
        return data;
    }
    
    // get all activate papers list by selection language
    public Cursor getLanguagePapers(SQLiteDatabase db, int langId, int status){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperLanguageId + " = ? AND " + paperStatus + " = ?";
        String[] selectionArgs = { Integer.toString(langId), Integer.toString(status) };
        String offsetLimit = null;
        // id is an integer column, so NOCASE has no effect and ids order numerically, for example
        // 9 before 12.
        String orderBy = paperId + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getLanguagePapers SQLiteDatabase db, int languageId, int status");
        return data;
    }

    // get all activate papers list by selection language with offset and limit
    public Cursor getLanguagePapers(SQLiteDatabase db, int langId, int status, int offset, int limit){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperLanguageId + " = ? AND " + paperStatus + " = ?";
        String[] selectionArgs = { Integer.toString(langId), Integer.toString(status) };
        // Offset and limit apply after the language and status filters and the id ordering, so
        // offset 20 with limit 10 returns the third page of ten.
        String offsetLimit = offset + ", " + limit;
        String orderBy = paperId + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getLanguagePapers by SQLiteDatabase db, languageId " + langId +
                ",  status " + status + ", offset " + offset + ", limit " + limit + ".");
        return data;
    }
    
    // get activate featured papers with offset and limit, filtered by country unless countryID is 1
    public Cursor getFeaturedPapers(SQLiteDatabase db, int countryID, int status, int offset, int limit){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String ifSelected = (countryID == 1) ? "" : "AND ( "+paperCountryId+" = 1 OR "+paperCountryId+" = ? ) ";
        // With countryID 1 the selection carries no country test and covers every country; any
        // other value keeps papers whose country_id is 1 plus those of that country. For countryID
        // 5 it reads "is_featured = ? AND status = ? AND ( country_id = 1 OR country_id = ? ) ".
        String selection = paperIsFeatured + " = ? AND " + paperStatus + " = ? "+ 
                "" + ifSelected;
        String [] columnSelect = {"1",Integer.toString(status)};
        String [] columnSelectForCountryMatching = {"1",Integer.toString(status),Integer.toString(countryID)};
        // Placeholder and argument counts must agree: countryID 1 gives two ?, matched by
        // columnSelect, any other value gives three, matched by the array ending in countryID. The
        // is_featured value 1 is bound as a string and compared against an integer column.
        String[] selectionArgs = (countryID == 1) ? columnSelect : columnSelectForCountryMatching;
        String offsetLimit = offset + ", " + limit;
        // featured_position holds integers, so NOCASE has no effect and the lowest position comes
        // first.
        String orderBy = paperFeaturedPosition + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getFeaturedPapers by SQLiteDatabase db, int status, int offset, int limit.");
        return data;
    }
    
    /**
     * Exact match on country_id with no status filter, so inactive papers are included, sorted by
     * title.
     */
    public Cursor getCountryPapers(SQLiteDatabase db, int countryId){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperCountryId + " = ?";
        String[] selectionArgs = { Integer.toString(countryId) };
        String offsetLimit = null;
        String orderBy = paperTitle + " COLLATE NOCASE ASC";
         //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getFeaturedPapers SQLiteDatabase db.");
        return data;
    }
    
    // get all activate papers list by selection country
    public Cursor getCountryPapers(SQLiteDatabase db, int countryId, int status){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperCountryId + " = ? AND "+paperStatus+" = ?";
        String[] selectionArgs = { Integer.toString(countryId), Integer.toString(status) };
        String offsetLimit = null;
        // Sorted by id, so ids come back in numeric order; only papers of this exact country with
        // the given status are returned.
        String orderBy = paperId + " COLLATE NOCASE ASC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getFeaturedPapers SQLiteDatabase db, int status");
        return data;
    }
    
    // get all activate papers list by selection country with offset and limit
    public Cursor getCountryPapers(SQLiteDatabase db, int countryId, int status, int offset, int limit){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        Cursor data;
        // WHERE clause
        SM.smLog("getFeaturedPapers by SQLiteDatabase db, int status, int offset, int limit.");
        // Here countryId 1 drops the country test altogether, while any other id matches only that
        // country, without the rows of country 1 that getFeaturedPapers adds.
        String offsetLimit = offset + ", " + limit;
        String orderBy = paperId + " COLLATE NOCASE ASC";
        //fire query
        if(countryId != 1){
        String selection = paperCountryId + " = ? AND " + paperStatus + " = ?";
        String[] selectionArgs = { Integer.toString(countryId), Integer.toString(status) };
        data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        }else{ // for 1 = any all
        // Only status filters here, so papers of every country, including those stored with
        // country_id 1, are paged through in id order.
        String selection = paperStatus + " = ?";
        String[] selectionArgs = { Integer.toString(status) };
        data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        }
        return data;
    }
    
    // get top 20 viewed papers ordered by views
    public Cursor getViewsPapers(SQLiteDatabase db, int status){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperViews + " > 0 AND " + paperStatus + " = ?";
        // views > 0 leaves out papers that have never been counted, and only papers with the given
        // status remain.
        String[] selectionArgs = { Integer.toString(status) };
        // "0, 20" returns at most the 20 most viewed papers; with views descending, a paper with
        // 300 views comes before one with 45.
        String offsetLimit = "0, 20";
        String orderBy = paperViews + " COLLATE NOCASE DESC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getViewsPapers without limit.");
        return data;
    }
    
    // get viewed papers ordered by views with offset and limit
    public Cursor getViewsPapers(SQLiteDatabase db, int status, int offset, int limit){
        String[] columns = { paperId, paperLanguageId, paperCountryId, paperIsFeatured, 
        paperFeaturedPosition, paperTitle, paperLink, paperLogo, paperViews};
        // WHERE clause
        String selection = paperViews + " > 0 AND " + paperStatus + " = ?";
        String[] selectionArgs = { Integer.toString(status) };
        // Same filters and descending views order as above, but the caller picks the page; offset
        // 20 with limit 20 gives the 21st to 40th most viewed.
        String offsetLimit = offset + ", " + limit;
        String orderBy = paperViews + " COLLATE NOCASE DESC";
        //fire query
        Cursor data = db.query(tablePapers, columns, selection, selectionArgs, null, null, orderBy, offsetLimit);
        // Log
        SM.smLog("getViewsPapers with limit.");
        return data;
    }

    /*------------------------------------------------------------------------------------------------------------------
    get all Categorised Papers where papers is already added to specific category
    ------------------------------------------------------------------------------------------------------------------*/
    public Cursor getCategorisedPapers(SQLiteDatabase db, String stringCId, int status){    
        Cursor data;
        SM.smLog("getCategorisedPapers without limit id=" + stringCId);
        // Starts from the link table, so the rows returned are the links of one category, each
        // joined to its paper.
        String table = "solsavel_unl_categoryables as c";
        String leftJoin = "solsavel_unl_papers as p";
        String on = "c.categoryable_id = p.id";
        String selection = "c.category_id = ?";
        // The status test sits in WHERE on a LEFT JOIN column, so a link with no matching paper,
        // whose p columns are NULL, fails p.status = ? and is dropped, giving the same rows as an
        // inner join.
        String status1 = "AND p.status = ?";
        String query = "SELECT p.id, p.language_id, p.country_id, p.is_featured, p.featured_position, p.title, p.link, p.logo, p.views FROM " +
                table + " LEFT JOIN " + leftJoin + " ON " + on + " WHERE " + selection + " " + status1;
        // stringCId is bound as text; category_id has integer affinity, so a numeric string such
        // as "7" matches category 7.
        String[] selectionArgs = {stringCId, Integer.toString(status)};
        //fire query
        data = db.rawQuery(query, selectionArgs);
       
        return data;
    }
    
    /**
     * Paged version of the categorised query that also applies the same country rule as
     * getFeaturedPapers and orders by paper id.
     */
    public Cursor getCategorisedPapers(SQLiteDatabase db, int countryID, String stringCId, int status, int offset, int limit){    
        Cursor data;
        SM.smLog("getCategorisedPapers without limit id=" + stringCId);
        String orderBy = "p.id";
        String table = "solsavel_unl_categoryables as c";
        String leftJoin = "solsavel_unl_papers as p";
        String on = "c.categoryable_id = p.id";
        String selection = "c.category_id = ?";
        String status1 = "AND p.status = ? ";
        // countryID 1 adds no country test; any other value keeps papers of country 1 and of that
        // country.
        String ifSelected = (countryID == 1) ? "" : "AND ( p.country_id = 1 OR p.country_id = ? ) ";
        // Limit and offset are concatenated into the SQL as integers rather than bound; limit 10
        // with offset 30 ends the query with "LIMIT 10 OFFSET 30", the 31st to 40th matching
        // links.
        String query = "SELECT p.id, p.language_id, p.country_id, p.is_featured, p.featured_position, p.title, p.link, p.logo, p.views FROM " +
                table + " LEFT JOIN " + leftJoin + " ON " + on + " WHERE " + selection + " " + status1 + 
                ifSelected + "ORDER BY " + orderBy + " LIMIT " + limit + " OFFSET " + offset;
       SM.smLog("query " + query + " countryId =" + countryID);
       String[] countryStringArgs = {stringCId, Integer.toString(status), Integer.toString(countryID)};
       String[] noCountryStringArgs = {stringCId, Integer.toString(status)};
       // With countryID 1 the query has two ?, so only the category id and status are passed; any
       // other value adds the country id as a third argument.
       String[] selectionArgs = (countryID == 1) ? noCountryStringArgs :  countryStringArgs;
        //fire query
        data = db.rawQuery(query, selectionArgs);
        return data;
    }

    /*------------------------------------------------------------------------------------------------------------------
    update and getting any setting key like update time etc 
    ------------------------------------------------------------------------------------------------------------------*/
    public long updateSettingInfo(SQLiteDatabase db, String key, String value){
        long exitId;
        // getSetting returns an empty string when no row has this key, and that result picks the
        // branch below.
        String checkKey = getSetting(db, key);
        ContentValues values = new ContentValues();
        values.put(settingValue, value);
        // The insert branch adds the key next to the value; the update branch writes only value,
        // to every row whose key matches.
        if(checkKey.equals("")){
            values.put(settingKey, key);
            // Returns the new rowid on insert; the update branch stores the changed-row count
            // instead, so exitId means something different in each branch.
            exitId = db.insert(tableSettings, null, values);
            SM.smLog("Setting info inserted key = " + key);
        }else{
            // update row
            String updateWhereClause = settingKey + " = ?";
            String[] updateWhereArgs = {key};
            exitId = db.update(tableSettings, values, updateWhereClause, updateWhereArgs);
            SM.smLog("Setting info updated at key = " + key +" value = " + value);
        }
        return exitId;        
    }
    
    // get specific setting value, empty if the key is missing
    public String getSetting(SQLiteDatabase db, String key){
        SM.smLog("getSetting info key = " + key);
        String[] columns = { settingValue };
        // WHERE clause
        String selection = settingKey + " = ?";
        String[] selectionArgs = { key };
        // A plain "1" is a count with no offset, so at most one value is read even if several rows
        // share the key.
        String limit = "1";
        //fire query
        Cursor data = db.query(tableSettings, columns, selection, selectionArgs, null, null, null, limit);
        String value;
        // Log
        SM.smLog("getSetting.");
        // Only one column is selected, so the value is at index 0; the cursor is closed in both
        // branches, so unlike the other getters this one leaves nothing for the caller to close.
        if(data.moveToFirst()){
            value = data.getString(0);
            data.close();
        }else{
            data.close();
            value = "";
        }
        return value;
    }
}
