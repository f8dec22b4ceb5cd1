/*
 * Checks how MainCategoryListModel builds the category list from the categories and resources
 * tables, the settings file and downloaded channel files. It also checks how CategoryListModel
 * reports whether a single category is present, download states and clickability. newActivity
 * supplies the context. names builds a new model, calls initCats and collects each item's name in
 * order, so every call reflects the data written just before it.
 */
package com.quanetix.android.model;

import static com.quanetix.android.TestData.category;
import static com.quanetix.android.TestData.channelDb;
import static com.quanetix.android.TestData.resource;
import static com.quanetix.android.TestData.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.resource.ResourceDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryListModelTest {

    private UBActivity newActivity() {
        // Only create() runs; the tests use the activity as a context for the databases and the
        // model.
        return Robolectric.buildActivity( UBActivity.class ).create().get();
    }

    private List<String> names( UBActivity activity ) {
        CategoryListModel model = new MainCategoryListModel( activity );
        model.initCats();
        List<String> names = new ArrayList<>();
        for ( int i = 0; i < model.getNumCats(); i++ ) {
            // Every item the model holds, from Favorites to History, is cast to Category.
            names.add( ((Category) model.getItem( i )).getName() );
        }
        return names;
    }

    private void setSrt( UBActivity activity, String extra, String blob ) {
        // Removes any earlier SRT row, so only the row written next decides the ranks.
        ResourceDB.getResourceDB( activity ).getWritableDatabase().delete( "resources", "type = ?", new String[] { "SRT" } );
        resource( activity, 1, "SRT", extra, blob );
    }

    @Test
    public void listHasFavoritesAndNotesFirstThenSrtRanksThenNamesThenHistory() {
        UBActivity activity = newActivity();
        category( activity, 12, "Cardiology", 2, "1" );
        category( activity, 14, "Dermatology", 2, "1" );
        category( activity, 15, "Oncology", 2, "1" );
        // The SRT blob "15,12" ranks Oncology, then Cardiology; the unranked Dermatology follows,
        // and the NTS and MLC resources supply Notes and Medline Journals.
        resource( activity, 1, "SRT", "", "15,12" );
        resource( activity, 2, "NTS", "Notes^", null );
        resource( activity, 3, "MLC", "Medline^", null );

        assertEquals( Arrays.asList( "Favorites", "Notes", "Oncology", "Cardiology", "Dermatology",
                "Medline Journals", "History" ), names( activity ) );
    }

    @Test
    public void srtRanksByBlobCodeResourceIdAnd53ElseByExtra() {
        UBActivity activity = newActivity();
        category( activity, 12, "Cardiology", 2, "1" );
        category( activity, 14, "Dermatology", 2, "1" );
        resource( activity, 7, "FRU", "Feed^x", null );
        resource( activity, 3, "MLC", "Medline^", null );

        // 99 matches nothing and leaves no gap; 7 is the feed's resource id
        setSrt( activity, "Cardiology^Dermatology", "99,7,53,14" );
        assertEquals( Arrays.asList( "Favorites", "Feed", "Medline Journals", "Dermatology", "Cardiology", "History" ),
                names( activity ) );

        // a blob that matches nothing falls back to the extra, as does no blob
        setSrt( activity, "Dermatology^Feed", "99" );
        assertEquals( Arrays.asList( "Favorites", "Dermatology", "Feed", "Cardiology", "Medline Journals", "History" ),
                names( activity ) );
        setSrt( activity, "Medline Journals^Cardiology", null );
        assertEquals( Arrays.asList( "Favorites", "Medline Journals", "Cardiology", "Dermatology", "Feed", "History" ),
                names( activity ) );
        // no extra and no matching blob: no ranks
        setSrt( activity, null, "99" );
        // With nothing ranked, the rows between Favorites and History are ordered by name.
        assertEquals( Arrays.asList( "Favorites", "Cardiology", "Dermatology", "Feed", "Medline Journals", "History" ),
                names( activity ) );
    }

    @Test
    public void webCategoryPerIclResourceOnlyWithCustomerKey() throws Exception {
        UBActivity activity = newActivity();
        category( activity, 12, "Cardiology", 2, "1" );
        category( activity, 14, "Dermatology", 2, "1" );
        // The part of the extra before "^" becomes the row name, Portal.
        resource( activity, 4, "ICL", "Portal^http://x", null );
        List<String> noWeb = Arrays.asList( "Favorites", "Cardiology", "Dermatology", "History" );

        // With no settings file, then with an empty customerKey, no Portal row appears; only a
        // non-empty key adds it.
        assertEquals( noWeb, names( activity ) );
        settings( activity, "customerKey=\n" );
        assertEquals( noWeb, names( activity ) );
        settings( activity, "customerKey=K1\n" );
        assertEquals( Arrays.asList( "Favorites", "Cardiology", "Dermatology", "Portal", "History" ), names( activity ) );
    }

    @Test
    public void singleDownloadedChannelIsReplacedByItsIndexTabs() throws Exception {
        UBActivity activity = newActivity();
        category( activity, 12, "Cardiology", 2, "1" );
        // A downloaded 12.db with the index tabs Drugs and Guides, for the only category.
        channelDb( new File( activity.getFilesDir(), "12.db" ), 1, "Drugs", "Guides" );
        List<String> single = Arrays.asList( "Favorites", "Drugs", "Guides", "History" );
        List<String> channel = Arrays.asList( "Favorites", "Cardiology", "History" );
        assertEquals( single, names( activity ) );

        // Each settings call replaces the file, so tabMode and forceMultiChannel are each tested
        // alone, on a newly built activity.
        settings( activity, "tabMode=true\n" );
        assertEquals( channel, names( newActivity() ) );
        settings( activity, "forceMultiChannel=true\n" );
        assertEquals( channel, names( newActivity() ) );
        // An empty customerKey alone gives the single-channel tabs again; after that, setting 12's
        // status to 0 on the same activity brings back the channel row.
        settings( activity, "customerKey=\n" );
        activity = newActivity();
        assertEquals( single, names( activity ) );
        CategoriesDB.getCategoriesDB( activity ).updateCatInfoStatus( "12", 0 );
        assertEquals( channel, names( activity ) );
    }

    @Test
    public void hasSingleCatOnlyWithOneChannelAndNothingElse() {
        UBActivity activity = newActivity();
        // With empty tables there is no single category; one category alone gives one.
        assertFalse( CategoryListModel.hasSingleCat( activity ) );
        category( activity, 12, "Cardiology", 2, "1" );
        assertTrue( CategoryListModel.hasSingleCat( activity ) );
        for ( String type : new String[] { "MLC", "FRU", "JNL", "FCD", "ICL" } ) {
            resource( activity, 1, type, "X^", null );
            assertFalse( type, CategoryListModel.hasSingleCat( activity ) );
            // Clears every resource so the next type is tested on its own.
            ResourceDB.getResourceDB( activity ).getWritableDatabase().delete( "resources", null, null );
        }
        category( activity, 14, "Dermatology", 2, "1" );
        assertFalse( CategoryListModel.hasSingleCat( activity ) );
    }

    @Test
    public void downloadStatesGiveProgressAndClickability() throws Exception {
        UBActivity activity = newActivity();
        category( activity, 12, "Cardiology", 0, null );
        category( activity, 14, "Dermatology", 1, null );
        category( activity, 15, "Oncology", 2, "1" );
        File loaded = new File( UBActivity.getLoadingDir( activity.getFilesDir().getPath() ) + "14.db" );
        // A version-3 download of category 14, whose status of 1 marks it as downloading.
        channelDb( loaded, 3 );
        CategoryListModel model = new MainCategoryListModel( activity );
        model.initCats();

        // While the activity is inactive, the test expects 14 to stay unclickable and its file to
        // stay in the loading dir.
        MainActivity.activityIsActive = false;
        assertTrue( model.initCatDownloadStates() );
        assertFalse( model.getCatIsClickable( 12 ) );
        assertFalse( model.getCatIsClickable( 14 ) );
        assertTrue( model.getCatIsClickable( 15 ) );
        assertTrue( loaded.exists() );

        MainActivity.activityIsActive = true;
        // Once active, the test expects 14.db moved into the files dir, status set to 2 and
        // version "3" taken from the file.
        assertTrue( model.initCatDownloadStates() );
        assertTrue( model.getCatIsClickable( 14 ) );
        assertTrue( new File( activity.getFilesDir(), "14.db" ).exists() );
        HashMap<Integer, Integer> statuses = CategoriesDB.getCategoriesDB( activity ).getCatDownloadStatuses( new HashMap<>() );
        assertEquals( 2, (int) statuses.get( 14 ) );
        assertEquals( "3", CategoriesDB.getCategoriesDB( activity ).getSQLiteRecs().get( 0 ).getVersion() );

        // A download at 40 percent keeps 12 unclickable; at 100 it becomes clickable.
        model.setUpdateProgress( 12, 40 );
        assertFalse( model.getCatIsClickable( 12 ) );
        model.setUpdateProgress( 12, 100 );
        assertTrue( model.getCatIsClickable( 12 ) );
    }
}
