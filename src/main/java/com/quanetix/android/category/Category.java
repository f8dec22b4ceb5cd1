package com.quanetix.android.category;

/**
 * An entry of the main screen's category list.
 */
public abstract class Category {

    private final String name;

    protected Category( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return a resource extra's category name: its part before '^' ("Name^..." gives "Name")
     */
    static String nameOfExtra( String extra ) {
        // Without '^' the whole extra is the name; "^x" gives "". A null extra throws.
        return extra.contains( "^" ) ? extra.substring( 0, extra.indexOf( "^" ) ) : extra;
    }
}
