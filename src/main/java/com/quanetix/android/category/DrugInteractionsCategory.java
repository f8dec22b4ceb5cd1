/*
 * A content category that passes its code and name straight to ContentCategory.
 */
package com.quanetix.android.category;

public class DrugInteractionsCategory extends ContentCategory {

    public DrugInteractionsCategory( int catCode, String name ) {
        super( catCode, name );
    }
}
