package com.quanetix.android.category;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

/**
 * A web link, named by the extra of its ICL resource.
 */
public class WebCategory extends Category {

    public WebCategory( UBActivity activity, int iclResourceId, String customerKey ) {
        // Throws when no resource has iclResourceId, since getResourceByID then returns null.
        // customerKey is not used.
        super( nameOfExtra( ResourceDB.getResourceDB( activity ).getResourceByID( activity, iclResourceId ).getExtra() ) );
    }
}
