/*
 * A list entry named by its resource's extra, cut at the first '^'.
 */
package com.quanetix.android.category;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceRec;

public class GraspCategory extends Category {

    public GraspCategory( UBActivity activity, ResourceRec rec ) {
        super( nameOfExtra( rec.getExtra() ) );
    }
}
