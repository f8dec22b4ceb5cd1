package com.quanetix.android.model;

import android.widget.BaseAdapter;

/**
 * The base of the app's list adapters.
 */
public abstract class ListModel extends BaseAdapter {
}
