package com.quanetix.android.index;

/**
 * A node of a channel's index.
 */
public class IndexNode {

    private final String name;

    public IndexNode( String name ) {
        // The name column of an index_nodes row.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
