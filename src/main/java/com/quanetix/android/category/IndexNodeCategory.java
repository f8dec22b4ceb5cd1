package com.quanetix.android.category;

import com.quanetix.android.index.IndexNode;

/**
 * One index tab of a single channel, shown in the channel's place.
 */
public class IndexNodeCategory extends Category {

    public IndexNodeCategory( ContentCategory channel, IndexNode node, int tab ) {
        // Takes only the node's name. channel and tab are not kept.
        super( node.getName() );
    }
}
