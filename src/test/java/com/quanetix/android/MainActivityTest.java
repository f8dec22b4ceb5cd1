/*
 * Runs a full sync through MainActivity against a local SyncServer under Robolectric, then checks
 * the category list row it produces. The test first writes channel databases to the server folder
 * and the app's files dir, adds category rows, and writes a settings file that points at the
 * server's port. It then builds the activity, and awaitSync pumps the main looper until the sync
 * thread and its update threads are done. Last, it reads the list's second row and the loading
 * dir.
 */
package com.quanetix.android;

import static com.quanetix.android.TestData.category;
import static com.quanetix.android.TestData.channelDb;
import static com.quanetix.android.TestData.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** runs the main looper until the activity's sync has ended */
    static void awaitSync( MainActivity activity ) throws InterruptedException {
        // A null syncThread means no sync started, so the loop is skipped and the looper is idled
        // once. Otherwise the loop waits while the thread is alive or UpdateStatus still counts
        // unfinished threads, since those can outlive the sync thread.
        while ( activity.syncThread != null
                && (activity.syncThread.isAlive() || activity.updateStatus.getThreadsLeftToComplete() > 0) ) {
            // Runs whatever the background threads have posted to the main looper so far; without
            // it that work would not run while the test thread waits.
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 20 );
        }
        // One more pass catches anything posted just before the loop's condition turned false.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void syncTurnsADownloadingCategoryIntoAnEnabledRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File serverDir = new File( app.getCacheDir(), "server" );
        // The server has 12.db and 14.db at version 1, and the device already holds 14.db at
        // version 1, so only category 12 (status 0, no version) differs from what is installed.
        channelDb( new File( serverDir, "12.db" ), 1, "Drugs" );
        channelDb( new File( serverDir, "14.db" ), 1 );
        channelDb( new File( app.getFilesDir(), "14.db" ), 1 );
        category( app, 12, "Cardiology", 0, null );
        category( app, 14, "Dermatology", 2, "1" );
        // Port 0 lets the system choose a free port, which getPort reads back for the syncUrl.
        SyncServer server = new SyncServer( 0, serverDir, "K1" );
        settings( app, "customerKey=K1\nsyncUrl=http://127.0.0.1:" + server.getPort() + "/\n" );

        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        awaitSync( activity );
        server.stop();

        ListView list = (ListView) ((ViewGroup) activity.findViewById( android.R.id.content )).getChildAt( 0 );
        // Index 1 is the row the test expects to hold Cardiology, after the list's first row.
        TextView row = (TextView) list.getAdapter().getView( 1, null, list );
        assertEquals( "Cardiology (NEW)", row.getText().toString() );
        assertTrue( row.isEnabled() );
        // Once the sync ends, the downloaded 12.db must no longer be in the loading dir.
        assertFalse( new File( UBActivity.getLoadingDir( app.getFilesDir().getPath() ) + "12.db" ).exists() );
    }
}
