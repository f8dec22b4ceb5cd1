/*
 * Row adapter for MainActivity's list, working on the cats list, catCodeToProgMap and
 * getCatIsClickable inherited from CategoryListModel. Each row is a TextView holding the category
 * name. For a content category, the row also shows the download percent while it is below 100 and
 * the badge from the badges properties file. The badges are reloaded on every
 * notifyDataSetChanged.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.BadgePropsLoader;

/**
 * MainActivity's category list: a row per category with its name, the progress of a content
 * category still downloading, and the badge the sync gave it.
 */
public class MainCategoryListModel extends CategoryListModel {

    /**
     * Not final: it is replaced by the reload in notifyDataSetChanged.
     */
    private BadgePropsLoader badges;

    public MainCategoryListModel( UBActivity activity ) {
        super( activity );
        badges = BadgePropsLoader.getProperties( activity );
    }

    /** the sync sets a badge before it reports the download's end, which ends here */
    @Override
    public void notifyDataSetChanged() {
        badges = BadgePropsLoader.getProperties( activity );
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cats.size();
    }

    @Override
    public Object getItem( int position ) {
        return cats.get( position );
    }

    @Override
    public boolean isEnabled( int position ) {
        Category cat = cats.get( position );
        // Entries without a category code are always enabled; content categories are enabled only
        // once getCatIsClickable allows them.
        return !(cat instanceof ContentCategory) || getCatIsClickable( ((ContentCategory) cat).getCatCode() );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView( activity );
        Category cat = cats.get( position );
        String text = cat.getName();
        if ( cat instanceof ContentCategory ) {
            int catCode = ((ContentCategory) cat).getCatCode();
            Integer prog = catCodeToProgMap.get( catCode );
            // A missing entry or 100 shows no percent; 42 adds " 42%".
            if ( prog != null && prog < 100 ) {
                text += " " + prog + "%";
            }
            BadgePropsLoader.Status badge = badges.getBadgeStatus( "" + catCode );
            if ( badge != null ) {
                // With progress 42 and badge NEW, the row reads "Name 42% (NEW)".
                text += " (" + badge + ")";
            }
        }
        row.setText( text );
        // The look follows isEnabled, so a greyed row is also one the ListView won't let be
        // clicked.
        row.setEnabled( isEnabled( position ) );
        return row;
    }
}
