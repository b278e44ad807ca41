/*
 * Wraps HeaderViewListAdapter so that its header- and footer-aware lookups log and absorb
 * exceptions instead of throwing, and lets the owner tell the wrapped adapter to refresh.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.test.flashtest.util.ErrorLogger;

public class HeaderViewListAdapterEx extends HeaderViewListAdapter {

    /**
     * Used only to build the placeholder view in getView.
     */
    private Context context;

    public HeaderViewListAdapterEx(Context context, ArrayList<ListView.FixedViewInfo> mHeaderViewInfos,
                                   ArrayList<ListView.FixedViewInfo> mFooterViewInfos, ListAdapter mAdapter) {
        super(mHeaderViewInfos, mFooterViewInfos, mAdapter);
        this.context = context;
    }

    /**
     * Returns false instead of failing for positions outside the list.
     * @param position The index of the item to check
     * @return whether the item at the position is enabled
     */
    @Override
    public boolean isEnabled(int position) {
        boolean rc = false;
        try {
            if (position < getCount()) {
                rc = super.isEnabled(position);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return rc;
    }

    /**
     * On any exception the error is logged and an empty TextView is returned in place of the row,
     * so the list keeps drawing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rc;
        try {
            rc = super.getView(position, convertView, parent);
        } catch (Exception e) {
            ErrorLogger.log(e);
            rc = new TextView(context);
        }
        return rc;
    }

    /**
     * Forwards a data-change notice to the wrapped adapter when it is a BaseAdapter; other adapter
     * types are left untouched.
     */
    public void notifyWrappedChanged() {
        if (getWrappedAdapter() != null && getWrappedAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getWrappedAdapter()).notifyDataSetChanged();
        }
    }
}
