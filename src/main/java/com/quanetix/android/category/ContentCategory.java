package com.quanetix.android.category;

/**
 * A channel whose database is downloaded by the sync, known by its category code.
 */
public class ContentCategory extends Category {

    /**
     * Also the key of the category's row in CategoriesDB and the name of its database file,
     * <catCode>.db.
     */
    private final int catCode;

    public ContentCategory( int catCode, String name ) {
        super( name );
        this.catCode = catCode;
    }

    public int getCatCode() {
        return catCode;
    }
}
