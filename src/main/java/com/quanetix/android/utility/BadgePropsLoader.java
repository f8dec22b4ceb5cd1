package com.quanetix.android.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The icon badge of each category (by category code), kept in the properties file BADGES_FILE in
 * the app's files dir.
 */
public class BadgePropsLoader {

    public static final String BADGES_FILE = "badges.properties";

    public enum Status { NEW, UPDATED }

    private final Properties badges;

    private BadgePropsLoader( Properties badges ) {
        this.badges = badges;
    }

    public static BadgePropsLoader getProperties( Context context ) {
        Properties badges = PropsLoader.load( new File( context.getFilesDir(), BADGES_FILE ) );
        // A missing or unreadable file gives an empty set of badges, never null.
        return new BadgePropsLoader( badges == null ? new Properties() : badges );
    }

    /**
     * @return the category's badge, or null when it has none
     */
    public Status getBadgeStatus( String catCode ) {
        String status = badges.getProperty( catCode );
        // Any value but NEW or UPDATED makes Enum.valueOf throw IllegalArgumentException.
        return status == null ? null : Status.valueOf( status );
    }

    public void setBadgeStatus( String catCode, Status status, Context context ) {
        // downloads end on several threads: each re-reads the file so that no badge is lost
        synchronized ( BadgePropsLoader.class ) {
            // Read again under the class lock, so another thread's badge written since this
            // instance loaded is kept.
            Properties saved = getProperties( context ).badges;
            saved.setProperty( catCode, status.name() );
            // This instance is set too, so its reader sees the badge without reloading.
            badges.setProperty( catCode, status.name() );
            try ( OutputStream out = new FileOutputStream( new File( context.getFilesDir(), BADGES_FILE ) ) ) {
                // store rewrites the whole file, with no comment line.
                saved.store( out, null );
            } catch ( IOException e ) {
                // A failed write is only logged. This instance still holds the badge.
                android.util.Log.e( "BadgePropsLoader", "setBadgeStatus: " + e );
            }
        }
    }
}
