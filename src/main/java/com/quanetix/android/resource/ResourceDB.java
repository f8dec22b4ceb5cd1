package com.quanetix.android.resource;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's resources, in the table resources of the database DB_NAME.
 */
public class ResourceDB extends SQLiteOpenHelper {

    public static final String DB_NAME = "resources.db";

    private static ResourceDB resourceDB;

    private final Context context;

    private ResourceDB( Context context ) {
        super( context, DB_NAME, null, 1 );
        this.context = context;
    }

    /**
     * One helper per application context. Asking with a different application context replaces it.
     */
    public static synchronized ResourceDB getResourceDB( Context context ) {
        Context app = context.getApplicationContext();
        if ( resourceDB == null || resourceDB.context != app ) {
            resourceDB = new ResourceDB( app );
        }
        return resourceDB;
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        db.execSQL( "CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT NOT NULL, extra TEXT, blob BLOB)" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }

    /**
     * @return the first resource of the type, or null when there is none
     */
    public ResourceRec getResourceByType( Activity activity, String type ) {
        // "First" is the lowest id, from ORDER BY id LIMIT 1 in getResource.
        return getResource( "type = ?", type );
    }

    /**
     * @return the resource, or null when there is none
     */
    public ResourceRec getResourceByID( Activity activity, int id ) {
        return getResource( "id = ?", "" + id );
    }

    private ResourceRec getResource( String where, String arg ) {
        // where comes from this class's two callers only. The value is always passed as a bound
        // argument.
        try ( Cursor c = getReadableDatabase().rawQuery( "SELECT extra, blob FROM resources WHERE " + where
                + " ORDER BY id LIMIT 1", new String[] { arg } ) ) {
            // A NULL blob gives a record whose blob is null.
            return c.moveToFirst() ? new ResourceRec( c.getString( 0 ), c.isNull( 1 ) ? null : c.getBlob( 1 ) ) : null;
        }
    }

    /**
     * adds to ids the id of each resource of the type, and of the extra when one is given
     */
    public void getResIdsByTypeExtra( String type, String extra, ArrayList<Integer> ids ) {
        // A null extra matches every extra, NULL included. A given extra must match exactly. ids
        // is appended to, never cleared.
        try ( Cursor c = getReadableDatabase().rawQuery( "SELECT id FROM resources WHERE type = ?"
                + ( extra == null ? "" : " AND extra = ?" ) + " ORDER BY id",
                extra == null ? new String[] { type } : new String[] { type, extra } ) ) {
            while ( c.moveToNext() ) {
                ids.add( c.getInt( 0 ) );
            }
        }
    }
}
