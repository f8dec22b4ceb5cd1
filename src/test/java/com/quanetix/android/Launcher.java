package com.quanetix.android;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's host here (not a test; stubs/start runs it): puts the input folder -Dstart.input in
 * place on the device (settings.properties as the settings, versions.sql and resources.sql run on
 * the app's databases, device/<catCode>.sql building that channel's database in the data dir),
 * starts MainActivity, runs the main looper until the sync has ended and prints each row of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // start.input must be set; without it the File constructor throws NullPointerException.
        File input = new File( System.getProperty( "start.input" ) );
        Application app = RuntimeEnvironment.getApplication();
        File settings = new File( input, "settings.properties" );
        if ( settings.exists() ) {
            // Files.copy throws if the settings file already exists in the files dir.
            Files.copy( settings.toPath(), new File( app.getFilesDir(), PropsLoader.SETTINGS_FILE ).toPath() );
        }
        // Runs before the activity starts, so its data is there when MainActivity first reads it.
        // getWritableDatabase creates the tables first.
        runSql( CategoriesDB.getCategoriesDB( app ).getWritableDatabase(), new File( input, "versions.sql" ) );
        runSql( ResourceDB.getResourceDB( app ).getWritableDatabase(), new File( input, "resources.sql" ) );
        File[] channels = new File( input, "device" ).listFiles();
        // A missing device folder means no channel databases.
        for ( File sql : channels == null ? new File[0] : channels ) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                    new File( app.getFilesDir(), sql.getName().replace( ".sql", ".db" ) ), null );
            runSql( db, sql );
            db.close();
        }

        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // The list is printed only after awaitSync returns.
        MainActivityTest.awaitSync( activity );

        ListView list = (ListView) ((ViewGroup) activity.findViewById( android.R.id.content )).getChildAt( 0 );
        for ( int i = 0; i < list.getAdapter().getCount(); i++ ) {
            TextView row = (TextView) list.getAdapter().getView( i, null, list );
            // Disabled rows are marked after four spaces.
            System.out.println( row.getText() + (row.isEnabled() ? "" : "    [disabled]") );
        }
    }

    private static void runSql( SQLiteDatabase db, File sql ) throws IOException {
        // A missing file is not an error: nothing is run.
        if ( !sql.exists() ) {
            return;
        }
        // A ';' followed by whitespace up to a newline always ends a statement. The last statement
        // needs no trailing ';'.
        for ( String statement : new String( Files.readAllBytes( sql.toPath() ), StandardCharsets.UTF_8 ).split( ";\\s*\n" ) ) {
            // Blank pieces, such as the one after the final ';', are skipped.
            if ( !statement.isBlank() ) {
                db.execSQL( statement );
            }
        }
    }
}
