/*
 * A list view that keeps its own header and footer lists and wraps any adapter it is given in a
 * HeaderViewListAdapterEx built from them. Both constructors add a 90dp blank footer, and
 * addFooter keeps that first footer at the end of the list, so the blank view stays the final row.
 * The header and footer counts reported to callers come from these lists.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import org.test.flashtest.util.DisplayUtil;

public class HeaderListView extends ObservableListView {
    private final String tag = "HeaderListView";

    private ArrayList<ListView.FixedViewInfo> headerViews = new ArrayList<ListView.FixedViewInfo>();
    private ArrayList<ListView.FixedViewInfo> footerViews = new ArrayList<ListView.FixedViewInfo>();

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSpacer(context);
    }

    public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addSpacer(context);
    }

    /**
     * Height is 90dp converted to pixels for this context; width fills the list.
     */
    private void addSpacer(Context context) {
        int fabSize = (int) DisplayUtil.dpToPx(context, 90.0f);
        View v = new View(context);
        AbsListView.LayoutParams absParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fabSize);
        v.setLayoutParams(absParams);
        addFooter(v);
    }

    public void addFooter(View view) {
        ListView.FixedViewInfo info = new ListView.FixedViewInfo();
        info.view = view;
        info.data = null;
        info.isSelectable = false;
        // Insertion keeps the first footer last: [S] plus A gives [A,S], and then B gives [A,B,S].
        if (footerViews.size() == 0) {
            footerViews.add(info);
        } else if (footerViews.size() == 1) {
            footerViews.add(0, info);
        } else {
            footerViews.add(footerViews.size() - 1, info);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        HeaderViewListAdapterEx adapterEx = new HeaderViewListAdapterEx(
                this.getContext(), headerViews, footerViews, adapter);
        super.setAdapter(adapterEx);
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
