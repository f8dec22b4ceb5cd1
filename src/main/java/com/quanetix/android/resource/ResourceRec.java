package com.quanetix.android.resource;

import java.nio.charset.StandardCharsets;

/**
 * A resource: its type (e.g. SRT, MLC, ICL), its extra text and its blob.
 */
public class ResourceRec {

    private final String extra;
    /**
     * The array is kept as given.
     */
    private final byte[] blob;

    public ResourceRec( String extra, byte[] blob ) {
        this.extra = extra;
        this.blob = blob;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * @return the blob as text, or null when there is no blob
     */
    public String getBlobAsString() {
        // Decoded as UTF-8. Malformed bytes become replacement characters.
        return blob == null ? null : new String( blob, StandardCharsets.UTF_8 );
    }
}
