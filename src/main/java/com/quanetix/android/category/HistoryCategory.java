/*
 * A fixed list entry named "History", with no category code.
 */
package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

public class HistoryCategory extends Category {

    public HistoryCategory( UBActivity activity ) {
        super( "History" );
    }
}
