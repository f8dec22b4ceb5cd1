/*
 * Adapter that shows each Category of the given list as a TextView holding its name, using the
 * position as item id.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.category.Category;

import java.util.ArrayList;

/**
 * The categories in a horizontal strip: one name each.
 */
public class CatsHorizontalAdapter extends BaseAdapter {

    private final ArrayList<Category> cats;

    public CatsHorizontalAdapter( ArrayList<Category> cats ) {
        // The caller's list is kept as is, so later changes to it show after notifyDataSetChanged.
        this.cats = cats;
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
    public long getItemId( int position ) {
        // The id is the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView( parent.getContext() );
        view.setText( cats.get( position ).getName() );
        return view;
    }
}
