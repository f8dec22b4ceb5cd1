/*
 * Builds the main screen as one ListView backed by MainCategoryListModel, filled by initCats. When
 * a settings file exists, it also starts SQLiteDB.syncSQLiteDBs on its own thread, with an
 * UpdateStatus that allows two downloads at once and forwards each category's progress to the list
 * model. The static activityIsActive flag, set in onResume and cleared in onPause, lets the sync
 * see through UpdateStatus.getActivityIsActive whether this screen is showing.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.widget.ListView;

import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.MainCategoryListModel;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.UpdateStatus;
import com.quanetix.android.utility.PropsLoader;

/**
 * The start: the category list, and the sync of the categories' databases when there are settings.
 */
public class MainActivity extends UBActivity {

    public static boolean activityIsActive = false;

    private static final int MAX_DOWNLOADS_AT_ONCE = 2;

    private CategoryListModel listModel;
    Thread syncThread;
    UpdateStatus updateStatus;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        listModel = new MainCategoryListModel( this );
        listModel.initCats();
        ListView list = new ListView( this );
        list.setAdapter( listModel );
        setContentView( list );

        PropsLoader props = PropsLoader.getProperties( this );
        // Without settings the list still shows, but no sync starts and updateStatus and
        // syncThread stay null.
        if ( props == null ) {
            return;
        }
        updateStatus = new UpdateStatus( MAX_DOWNLOADS_AT_ONCE ) {
            @Override
            public void setProg( final int catCode, final int percent ) {
                // setProg is called from the download threads, so the adapter change is posted to
                // the UI thread.
                runOnUiThread( () -> listModel.setUpdateProgress( catCode, percent ) );
            }
        };
        SQLiteDB sync = new SQLiteDB( props.getSyncUrl(), getFilesDir().getPath(), props.getCustomerKey(),
                PropsLoader.getCreatorId( this ), this, updateStatus );
        syncThread = new Thread( sync::syncSQLiteDBs );
        syncThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityIsActive = true;
        // while active, databases downloaded into the loading dir are moved into place
        listModel.initCatDownloadStates();
        listModel.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so the sync sees the screen as inactive as
        // early as possible.
        activityIsActive = false;
        super.onPause();
    }
}
