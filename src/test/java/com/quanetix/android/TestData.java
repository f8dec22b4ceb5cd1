/*
 * Static helpers that seed the app's storage before a test reads it. They write rows to the
 * categories and resources tables through the app's own database helpers, replace the settings
 * file's text, and create standalone SQLite channel files with a chosen user_version and top-level
 * index nodes. Tests call them before they build the activity, model or SQLiteDB that reads this
 * data.
 */
package com.quanetix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Fills the app's databases and settings for the tests. */
public class TestData {

    public static void category( Context context, int catCode, String name, int status, String version ) {
        ContentValues values = new ContentValues();
        values.put( "cat_code", catCode );
        values.put( "name", name );
        values.put( "status", status );
        values.put( "version", version );
        // insertOrThrow throws on a failed insert rather than returning -1, so a bad fixture stops
        // the test at once; a null version is stored as SQL NULL.
        CategoriesDB.getCategoriesDB( context ).getWritableDatabase().insertOrThrow( "categories", null, values );
    }

    public static void resource( Context context, int id, String type, String extra, String blob ) {
        ContentValues values = new ContentValues();
        values.put( "id", id );
        values.put( "type", type );
        values.put( "extra", extra );
        // The blob is stored as UTF-8 bytes; null stays NULL so tests can build the no-blob case.
        values.put( "blob", blob == null ? null : blob.getBytes( StandardCharsets.UTF_8 ) );
        ResourceDB.getResourceDB( context ).getWritableDatabase().insertOrThrow( "resources", null, values );
    }

    public static void settings( Context context, String text ) throws IOException {
        // FileWriter is opened without append, so each call replaces the whole settings file
        // rather than adding to what earlier calls wrote.
        try ( FileWriter out = new FileWriter( new File( context.getFilesDir(), PropsLoader.SETTINGS_FILE ) ) ) {
            out.write( text );
        }
    }

    /** a channel's database at the version, with the top-level index nodes */
    public static void channelDb( File file, int version, String... tabs ) {
        // Creates the server folder or loading dir first; openOrCreateDatabase needs the parent
        // directory to exist.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase( file, null );
        // Sets SQLite's user_version in the file header, which SyncServer reads back as the
        // database's version.
        db.setVersion( version );
        db.execSQL( "CREATE TABLE index_nodes (id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT)" );
        for ( String tab : tabs ) {
            // Each tab gets an auto-assigned id and a NULL parent_id, making it a top-level node.
            db.execSQL( "INSERT INTO index_nodes (name) VALUES (?)", new Object[] { tab } );
        }
        // Closing before return leaves a complete file on disk for the server to serve or for a
        // byte comparison.
        db.close();
    }
}
