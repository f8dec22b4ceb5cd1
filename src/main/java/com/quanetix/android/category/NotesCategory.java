/*
 * A fixed list entry named "Notes", with no category code.
 */
package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

public class NotesCategory extends Category {

    public NotesCategory( UBActivity activity ) {
        super( "Notes" );
    }
}
