/*
 * A fixed list entry named "Favorites", with no category code.
 */
package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

public class FavoritesCategory extends Category {

    public FavoritesCategory( UBActivity activity ) {
        super( "Favorites" );
    }
}
