/*
 * Collects the top-level index nodes of one channel, chosen by name. read lists the categories in
 * the categories table, and for each one whose name matches and whose <catCode>.db exists in the
 * files dir, opens that file read-only. It then adds every index_nodes row with no parent, in id
 * order, as a tab. getNumberOfTabs and getIndexNode serve those tabs by position, so read must run
 * first.
 */
package com.quanetix.android.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;

import java.io.File;
import java.util.ArrayList;

/**
 * The index of a channel: its top-level nodes (tabs), read from the table index_nodes of the
 * channel's downloaded database, <catCode>.db in the data dir.
 */
public class IndexManager {

    private final ArrayList<IndexNode> tabs = new ArrayList<>();

    public void read( UBActivity activity, String channelName, boolean unused, String creatorId ) {
        // Each read replaces the tabs of the previous one.
        tabs.clear();
        ArrayList<Category> channels = new ArrayList<>();
        CategoriesDB.getCategoriesDB( activity ).collectListModelItems( activity, channels, true );
        for ( Category channel : channels ) {
            // The cast holds because collectListModelItems adds only ContentCategory objects.
            File dbFile = new File( activity.getFilesDir(), ((ContentCategory) channel).getCatCode() + ".db" );
            // When two categories share the name, the tabs of both are appended, in table order.
            if ( channel.getName().equals( channelName ) && dbFile.exists() ) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase( dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY );
                try ( Cursor c = db.rawQuery( "SELECT name FROM index_nodes WHERE parent_id IS NULL ORDER BY id", null ) ) {
                    while ( c.moveToNext() ) {
                        tabs.add( new IndexNode( c.getString( 0 ) ) );
                    }
                }
                db.close();
            }
        }
    }

    public int getNumberOfTabs() {
        return tabs.size();
    }

    public IndexNode getIndexNode( int tab ) {
        // tab counts from 0; a value outside 0 to getNumberOfTabs() - 1 throws
        // IndexOutOfBoundsException.
        return tabs.get( tab );
    }
}
