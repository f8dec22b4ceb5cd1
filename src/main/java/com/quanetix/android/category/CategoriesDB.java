package com.quanetix.android.category;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The categories known on the device, in the table categories of SQLiteDB.CONTROL_DB_NAME: each
 * with its download status (0 downloading, 1 downloaded into the loading dir, 2 installed in the
 * data dir) and the version of its database on the device.
 */
public class CategoriesDB extends SQLiteOpenHelper {

    /**
     * One helper per application context. Asking with a different application context replaces it.
     */
    private static CategoriesDB categoriesDB;

    private final Context context;

    private CategoriesDB( Context context ) {
        super( context, SQLiteDB.CONTROL_DB_NAME, null, 1 );
        this.context = context;
    }

    public static synchronized CategoriesDB getCategoriesDB( Context context ) {
        Context app = context.getApplicationContext();
        // Identity test on the application context, so the helper never holds an activity.
        if ( categoriesDB == null || categoriesDB.context != app ) {
            categoriesDB = new CategoriesDB( app );
        }
        return categoriesDB;
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        db.execSQL( "CREATE TABLE categories (cat_code INTEGER PRIMARY KEY, name TEXT NOT NULL, "
                + "status INTEGER NOT NULL DEFAULT 0, version TEXT)" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }

    /**
     * @return the category, or null when it is unknown
     */
    public ContentCategory getCategory( Activity activity, int catCode ) {
        try ( Cursor c = getReadableDatabase().rawQuery( "SELECT name FROM categories WHERE cat_code = ?",
                new String[] { "" + catCode } ) ) {
            return c.moveToFirst() ? new ContentCategory( catCode, c.getString( 0 ) ) : null;
        }
    }

    /**
     * @param clickable gets filled: a category can be opened once installed
     * @return the download status of each category code
     */
    public HashMap<Integer, Integer> getCatDownloadStatuses( HashMap<Integer, Boolean> clickable ) {
        HashMap<Integer, Integer> statuses = new HashMap<>();
        try ( Cursor c = getReadableDatabase().rawQuery( "SELECT cat_code, status FROM categories", null ) ) {
            while ( c.moveToNext() ) {
                statuses.put( c.getInt( 0 ), c.getInt( 1 ) );
                // Only status 2 makes a category clickable. Statuses 0 and 1 do not.
                clickable.put( c.getInt( 0 ), c.getInt( 1 ) == 2 );
            }
        }
        return statuses;
    }

    /**
     * adds a ContentCategory per category to cats when it is given
     * @return the number of categories
     */
    public int collectListModelItems( UBActivity activity, ArrayList<Category> cats, boolean unused ) {
        try ( Cursor c = getReadableDatabase().rawQuery( "SELECT cat_code, name FROM categories", null ) ) {
            // With cats null nothing is read or added, so the call serves as a count of the
            // categories.
            while ( cats != null && c.moveToNext() ) {
                cats.add( new ContentCategory( c.getInt( 0 ), c.getString( 1 ) ) );
            }
            // The cursor's row count, however many rows the loop read.
            return c.getCount();
        }
    }

    /**
     * @return whether every category's database is installed in the data dir
     */
    public boolean areAllCatsDownloaded() {
        // Also true when the table has no rows.
        return DatabaseUtils.queryNumEntries( getReadableDatabase(), "categories", "status <> 2" ) == 0;
    }

    /**
     * moves catCode's database from the loading dir into the data dir, and records it installed
     * with its version
     * @return false when there is no database to move
     */
    public boolean moveFromLoadingDir( Context context, String catCode ) {
        String dataDir = context.getFilesDir().getPath();
        File loaded = new File( UBActivity.getLoadingDir( dataDir ) + catCode + ".db" );
        File installed = new File( dataDir, catCode + ".db" );
        // The installed file is deleted before the rename. If the rename then fails, no installed
        // database is left, and the row keeps its old status.
        installed.delete();
        if ( !loaded.renameTo( installed ) ) {
            return false;
        }
        // getVersion reads the database's user_version. e.g. user_version 7 is stored as the text
        // "7".
        SQLiteDatabase catDb = SQLiteDatabase.openDatabase( installed.getPath(), null, SQLiteDatabase.OPEN_READWRITE );
        ContentValues values = new ContentValues();
        values.put( "status", 2 );
        values.put( "version", "" + catDb.getVersion() );
        catDb.close();
        // When no row has this code, nothing is updated, yet the call still returns true.
        getWritableDatabase().update( "categories", values, "cat_code = ?", new String[] { catCode } );
        return true;
    }

    /**
     * Status as in the class comment: 0 downloading, 1 in the loading dir, 2 installed.
     */
    public void updateCatInfoStatus( String catCode, int status ) {
        ContentValues values = new ContentValues();
        values.put( "status", status );
        getWritableDatabase().update( "categories", values, "cat_code = ?", new String[] { catCode } );
    }

    /**
     * @return a record of each database on the device: its category code as name key, its version
     */
    public ArrayList<SQLiteRec> getSQLiteRecs() {
        ArrayList<SQLiteRec> recs = new ArrayList<>();
        try ( Cursor c = getReadableDatabase().rawQuery(
                "SELECT cat_code, version FROM categories WHERE version IS NOT NULL", null ) ) {
            while ( c.moveToNext() ) {
                String nameKey = c.getString( 0 );
                // e.g. code 12 with version "3" gives ("12.db", "db", "12", "12", "3", -1).
                recs.add( new SQLiteRec( nameKey + ".db", "db", nameKey, nameKey, c.getString( 1 ), -1 ) );
            }
        }
        return recs;
    }
}
