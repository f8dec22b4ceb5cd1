/*
 * A content category with the fixed code 53 and the name "Medline Journals".
 */
package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

public class MedlineCategory extends ContentCategory {

    public static final int CAT_CODE = 53;

    public MedlineCategory( UBActivity activity ) {
        super( CAT_CODE, "Medline Journals" );
    }
}
