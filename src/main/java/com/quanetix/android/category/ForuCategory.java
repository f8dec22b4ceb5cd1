package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

/**
 * The foru feed or the journals, named by their resource's extra.
 */
public class ForuCategory extends Category {

    public enum ForuCatType { foru_feed, foru_journals }

    public ForuCategory( UBActivity activity, String extra, ForuCatType type ) {
        // The name is the extra up to its first '^'. type is not kept.
        super( nameOfExtra( extra ) );
    }
}
