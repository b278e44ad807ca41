package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.test.flashtest.editor.hex.control.HeaderViewListAdapterEx;

/**
 * A ListView that keeps its own header list and wraps every adapter set on it with those headers
 * (HeaderViewListAdapterEx), so a header can be attached before or after the adapter.
 */
public class MyHeaderListView extends ListView {

    private final ArrayList<ListView.FixedViewInfo> headerViews = new ArrayList<ListView.FixedViewInfo>();
    private final ArrayList<ListView.FixedViewInfo> footerViews = new ArrayList<ListView.FixedViewInfo>();
    private ListAdapter wrappedAdapter;

    public MyHeaderListView(Context context) {
        super(context);
    }

    public MyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Puts view above the rows; a view already attached is not added twice. */
    public void attachHeaderView(View view) {
        for (ListView.FixedViewInfo info : headerViews) {
            if (info.view == view) {
                return;
            }
        }
        ListView.FixedViewInfo info = new ListView.FixedViewInfo();
        info.view = view;
        info.data = null;
        info.isSelectable = false;
        headerViews.add(info);
        if (wrappedAdapter != null) {
            setAdapter(wrappedAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrappedAdapter = adapter;
        super.setAdapter(adapter == null ? null
                : new HeaderViewListAdapterEx(getContext(), headerViews, footerViews, adapter));
    }

    @Override
    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    @Override
    public int getFooterViewsCount() {
        return footerViews.size();
    }
}
