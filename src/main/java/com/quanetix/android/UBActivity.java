/*
 * Base activity that caches the tab-mode setting in a static field on each create, and gives
 * static helpers for the download folder, the multi-channel setting and whether a notes resource
 * exists.
 */
package com.quanetix.android;

import android.app.Activity;
import android.os.Bundle;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;

/**
 * The base of the app's activities.
 */
public class UBActivity extends Activity {

    public static final String NOTES_RESOURCE_TYPE = "NTS";

    private static boolean tabMode = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        PropsLoader props = PropsLoader.getProperties( this );
        // False when there is no settings file; being static, the value from the most recently
        // created activity holds for all activities.
        tabMode = props != null && props.getTabMode();
    }

    /**
     * @return the folder that downloads are written to before they are moved into dataDir
     */
    public static String getLoadingDir( String dataDir ) {
        // For dataDir "/files" this gives "/files/loading/"; the trailing separator lets callers
        // append a file name, as CategoriesDB does with catCode + ".db".
        return dataDir + File.separator + "loading" + File.separator;
    }

    public static boolean getTabMode() {
        return tabMode;
    }

    public static boolean getForceMultiChannel( UBActivity activity ) {
        // Reads the settings file again on each call; false without settings.
        PropsLoader props = PropsLoader.getProperties( activity );
        return props != null && props.getForceMultiChannel();
    }

    public static boolean hasNotesResource( UBActivity activity ) {
        // True when the resources table has a row of type "NTS".
        return ResourceDB.getResourceDB( activity ).getResourceByType( activity, NOTES_RESOURCE_TYPE ) != null;
    }
}
