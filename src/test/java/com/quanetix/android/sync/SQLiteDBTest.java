/*
 * Runs SQLiteDB.syncSQLiteDBs against a local SyncServer or a hand-built HttpServer and checks
 * what happens. It looks at which channel databases are downloaded, at the category status and
 * version rows, at badge states, and at the progress each download reports. The shared
 * UpdateStatus records progress in a map, and sync polls its thread count until every download has
 * finished. stopServers shuts down whichever server a test started.
 */
package com.quanetix.android.sync;

import static com.quanetix.android.TestData.category;
import static com.quanetix.android.TestData.channelDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDBTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File dataDir = app.getFilesDir();
    private final File serverDir = new File( app.getCacheDir(), "server" );
    private final Map<Integer, Integer> progress = new HashMap<>();
    /**
     * setProg is overridden to keep each category's last percent in progress; the test reads the
     * map only after sync's wait loop ends.
     */
    private final UpdateStatus status = new UpdateStatus( 2 ) {
        @Override
        public synchronized void setProg( int catCode, int percent ) {
            progress.put( catCode, percent );
        }
    };
    private SyncServer server;
    private HttpServer crafted;

    @After
    public void stopServers() {
        if ( server != null ) server.stop();
        // Stopping with a delay of 0 closes the server at once, without waiting for open exchanges
        // to finish.
        if ( crafted != null ) crafted.stop( 0 );
    }

    private void sync( String baseUrl, String key ) throws InterruptedException {
        new SQLiteDB( baseUrl, dataDir.getPath(), key, null, app, status ).syncSQLiteDBs();
        // syncSQLiteDBs can return while downloads are still running, so this polls until
        // UpdateStatus counts no threads left.
        while ( status.getThreadsLeftToComplete() > 0 ) {
            Thread.sleep( 20 );
        }
    }

    private String serve( String key ) throws Exception {
        // Port 0 lets the system choose a free port; the server is kept in a field so stopServers
        // can shut it.
        server = new SyncServer( 0, serverDir, key );
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    private BadgePropsLoader.Status badge( int catCode ) {
        return BadgePropsLoader.getProperties( app ).getBadgeStatus( "" + catCode );
    }

    private int statusOf( int catCode ) {
        // get() is unboxed, so a category code with no row would throw; the tests ask only about
        // codes they inserted.
        return CategoriesDB.getCategoriesDB( app ).getCatDownloadStatuses( new HashMap<>() ).get( catCode );
    }

    @Test
    public void syncDownloadsNewAndUpdatedDatabasesIntoTheDataDir() throws Exception {
        MainActivity.activityIsActive = true;
        channelDb( new File( serverDir, "12.db" ), 1, "Drugs" );
        channelDb( new File( serverDir, "14.db" ), 2 );
        channelDb( new File( serverDir, "15.db" ), 1 );
        // On the server, 12 is new (status 0), 14 at version 2 updates the local version 1, 15
        // matches its local version 1, and 99 has no category row.
        channelDb( new File( serverDir, "99.db" ), 1 );
        category( app, 12, "Cardiology", 0, null );
        category( app, 14, "Dermatology", 2, "1" );
        channelDb( new File( dataDir, "14.db" ), 1 );
        category( app, 15, "Oncology", 2, "1" );
        channelDb( new File( dataDir, "15.db" ), 1 );

        sync( serve( "K1" ), "K1" );

        assertEquals( BadgePropsLoader.Status.NEW, badge( 12 ) );
        assertEquals( 2, statusOf( 12 ) );
        // Files.mismatch returns -1 when both files hold the same bytes, so a negative result
        // means the download is exact.
        assertTrue( Files.mismatch( new File( serverDir, "12.db" ).toPath(), new File( dataDir, "12.db" ).toPath() ) < 0 );
        assertEquals( BadgePropsLoader.Status.UPDATED, badge( 14 ) );
        assertEquals( "2", CategoriesDB.getCategoriesDB( app ).getSQLiteRecs().get( 1 ).getVersion() );
        // Category 15 is unchanged and 99 has no category, so neither gets a badge, progress or a
        // file.
        assertNull( badge( 15 ) );
        assertFalse( progress.containsKey( 15 ) );
        assertFalse( progress.containsKey( 99 ) );
        assertFalse( new File( dataDir, "99.db" ).exists() );
        assertEquals( 100, (int) progress.get( 12 ) );
    }

    @Test
    public void withoutUpdateStatusDownloadsStayInTheLoadingDir() throws Exception {
        channelDb( new File( serverDir, "12.db" ), 1 );
        category( app, 12, "Cardiology", 0, null );

        // With a null UpdateStatus, the test expects the download to stay in the loading dir with
        // status 1 and an UPDATED badge.
        new SQLiteDB( serve( "K1" ), dataDir.getPath(), "K1", null, app, null ).syncSQLiteDBs();

        assertEquals( 1, statusOf( 12 ) );
        assertTrue( new File( UBActivity.getLoadingDir( dataDir.getPath() ) + "12.db" ).exists() );
        assertEquals( BadgePropsLoader.Status.UPDATED, badge( 12 ) );
    }

    @Test
    public void badAnswersAndLinesAndDownloadsChangeNothing() throws Exception {
        MainActivity.activityIsActive = true;
        channelDb( new File( serverDir, "12.db" ), 1 );
        category( app, 12, "Cardiology", 0, null );
        category( app, 14, "Dermatology", 0, null );
        category( app, 15, "Oncology", 0, null );

        // a key the server doesn't serve: no OK, nothing downloaded
        sync( serve( "K1" ), "K2" );
        assertTrue( progress.isEmpty() );
        assertNull( badge( 12 ) );

        // a short line and a line without version are skipped, a size that is no number is kept;
        // 15's download fails
        String list = "OK\nheader\nx\n14|db|14|14\n12.db|db|12|12|1|big\n15.db|db|15|15|1|9\n";
        crafted = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        crafted.createContext( "/", exchange -> {
            // A query with type=nall gets the list; any other request gets the bytes of the
            // server's 12.db, whatever its id.
            boolean isList = exchange.getRequestURI().getQuery().contains( "type=nall" );
            byte[] body = isList ? list.getBytes( StandardCharsets.UTF_8 ) : Files.readAllBytes( new File( serverDir, "12.db" ).toPath() );
            boolean fails = exchange.getRequestURI().getQuery().contains( "id=15" );
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders( fails ? 500 : 200, fails ? -1 : body.length );
            try ( OutputStream out = exchange.getResponseBody() ) {
                if ( !fails ) out.write( body );
            }
        } );
        crafted.start();
        sync( "http://127.0.0.1:" + crafted.getAddress().getPort() + "/", "K1" );

        // 12 is still installed as NEW with status 2 despite its non-numeric size, while 14 and 15
        // keep status 0.
        assertEquals( BadgePropsLoader.Status.NEW, badge( 12 ) );
        assertEquals( 2, statusOf( 12 ) );
        assertFalse( progress.containsKey( 14 ) );
        assertEquals( 0, statusOf( 14 ) );
        assertNull( badge( 15 ) );
        assertEquals( 0, statusOf( 15 ) );
    }
}
