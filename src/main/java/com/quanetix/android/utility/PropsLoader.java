/*
 * Reads the settings properties file from the app's files dir. getProperties returns null when the
 * file is missing or can't be read, and callers take that as "no settings". The load helper is
 * shared with BadgePropsLoader. Each getter reads one key; the two flags are false unless their
 * value is "true", in any letter case.
 */
package com.quanetix.android.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings: the properties file SETTINGS_FILE in the app's files dir.
 */
public class PropsLoader {

    public static final String SETTINGS_FILE = "settings.properties";

    private final Properties props;

    private PropsLoader( Properties props ) {
        this.props = props;
    }

    /**
     * @return the settings, or null when there is no settings file
     */
    public static PropsLoader getProperties( Context context ) {
        Properties props = load( new File( context.getFilesDir(), SETTINGS_FILE ) );
        // No file, or a read error, gives null rather than empty settings.
        return props == null ? null : new PropsLoader( props );
    }

    static Properties load( File file ) {
        if ( !file.exists() ) {
            return null;
        }
        Properties props = new Properties();
        try ( InputStream in = new FileInputStream( file ) ) {
            props.load( in );
        } catch ( IOException e ) {
            // A file that fails part way is treated like a missing one, so no half-loaded settings
            // are returned.
            return null;
        }
        return props;
    }

    /**
     * Static, so it reads the file again on each call; null without settings or without the key.
     */
    public static String getCreatorId( Context context ) {
        PropsLoader propsLoader = getProperties( context );
        return propsLoader == null ? null : propsLoader.props.getProperty( "creatorId" );
    }

    public String getCustomerKey() {
        return props.getProperty( "customerKey" );
    }

    /** the sync server's base url, ending with '/' */
    public String getSyncUrl() {
        // Null when the key is absent.
        return props.getProperty( "syncUrl" );
    }

    public boolean getTabMode() {
        // parseBoolean: a missing key or "yes" gives false, "TRUE" gives true.
        return Boolean.parseBoolean( props.getProperty( "tabMode" ) );
    }

    public boolean getForceMultiChannel() {
        return Boolean.parseBoolean( props.getProperty( "forceMultiChannel" ) );
    }
}
