package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.sync.UpdateStatus;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads from the web over HttpURLConnection.
 */
public class PalmHelper {

    public static final String TAG = "PalmHelper";

    /**
     * @return the body of the answer, or null when the url can't be read
     */
    public static String readUrl( Context context, String url ) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // No status, so no progress is reported. catCode 0 is not used.
        if ( !readBinaryUrlToFile( body, url, null, 0 ) ) {
            return null;
        }
        // Always decoded as UTF-8, whatever charset the answer names.
        return new String( body.toByteArray(), StandardCharsets.UTF_8 );
    }

    /**
     * writes the body of the answer to fos, reporting the progress of catCode through status
     * (below 100: the caller reports the end) when the size is known
     * @return true when the whole body arrived
     */
    public static boolean readBinaryUrlToFile( FileOutputStream fos, String url, UpdateStatus status, int catCode, boolean unused ) {
        // unused is ignored. fos is not closed here: the caller owns it.
        return readBinaryUrlToFile( (OutputStream) fos, url, status, catCode );
    }

    private static boolean readBinaryUrlToFile( OutputStream out, String url, UpdateStatus status, int catCode ) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL( url ).openConnection();
            // Any answer but 200 counts as a failure.
            if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                Log.e( TAG, "readUrl: HTTP " + conn.getResponseCode() );
                return false;
            }
            // -1 when the answer gives no length.
            long length = conn.getContentLengthLong();
            long total = 0;
            byte[] buf = new byte[8192];
            InputStream in = conn.getInputStream();
            for ( int n; (n = in.read( buf )) != -1; ) {
                out.write( buf, 0, n );
                total += n;
                // No progress while the length is unknown or 0.
                if ( status != null && length > 0 ) {
                    // Capped at 99, so only the caller reports 100. e.g. 5000 of 10000 bytes gives
                    // 50, and the last byte still gives 99.
                    status.setProg( catCode, (int) Math.min( 99, total * 100 / length ) );
                }
            }
            in.close();
            // An unknown length counts as complete. A known one must match exactly, so a cut-off
            // body returns false.
            return length < 0 || total == length;
        } catch ( IOException e ) {
            Log.e( TAG, "readUrl: " + e );
            return false;
        } finally {
            if ( conn != null ) {
                // Runs on every path, failures included.
                conn.disconnect();
            }
        }
    }
}
