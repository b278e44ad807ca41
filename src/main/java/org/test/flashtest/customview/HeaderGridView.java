/*
 * Adds full-width header rows to a GridView by putting a HeaderViewGridAdapter between the grid
 * and the caller's adapter. setAdapter remembers the caller's adapter and wraps it only when at
 * least one header exists. attachHeaderView re-runs setAdapter with the remembered adapter, so a
 * header added later still shows. The wrapper reserves header count × columns positions ahead of
 * the data and maps each later position back by subtracting that count. FullWidthLayout makes the
 * first cell of a header row span the grid, and PlaceholderView makes the rest of the row match
 * its height.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the cells. Each header fills a whole row: it takes the first
 * cell of the row, drawn across the grid's width, and the row's other cells stay empty. So with
 * headers present the data starts numColumns cells later per header.
 */
public class HeaderGridView extends GridView {

    /**
     * Held in attach order; header i takes row i.
     */
    private final ArrayList<View> headerViews = new ArrayList<View>();
    /**
     * The caller's own adapter, never the wrapper, so attachHeaderView can wrap it again.
     */
    private ListAdapter wrappedAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Puts view above the cells; a view already attached is not added twice. */
    public void attachHeaderView(View view) {
        if (headerViews.contains(view)) {
            return;
        }
        headerViews.add(view);
        // With no adapter yet, the header appears once setAdapter is called.
        if (wrappedAdapter != null) {
            setAdapter(wrappedAdapter);
        }
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrappedAdapter = adapter;
        // A null adapter, or one with no headers to add, goes to the grid unwrapped.
        if (adapter != null && !headerViews.isEmpty()) {
            super.setAdapter(new HeaderViewGridAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private int columns() {
        int columns = getNumColumns();
        // A column count of zero or less is treated as one, so the header arithmetic never divides
        // by zero.
        return columns > 0 ? columns : 1;
    }

    /** Holds a header and measures it across the whole grid. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the cell width the grid offers and uses the grid's inner width, so the
            // header spans every column although it sits in the first cell.
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as tall as the header. */
    private static class PlaceholderView extends View {
        private final View header;

        PlaceholderView(Context context, View header) {
            super(context);
            this.header = header;
            // INVISIBLE still takes up space in the row but draws nothing.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the height the header last measured, so the empty cells line up with the
            // header row.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(header.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    /** Lays the headers' rows before the wrapped adapter's cells. */
    public class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the wrapped adapter's changes to the grid through super. Calling this
            // object's notifyDataSetChanged would tell the wrapped adapter again and loop forever.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    HeaderViewGridAdapter.super.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    HeaderViewGridAdapter.super.notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // E.g. 2 headers in 3 columns reserve 6 cells.
            return headerViews.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        /** Tells the wrapped adapter too, when it can be told. */
        @Override
        public void notifyDataSetChanged() {
            // A BaseAdapter tells its observers, including the one registered in the constructor,
            // which passes the change on to the grid. Any other adapter cannot be told, so only
            // the grid is notified.
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            } else {
                super.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header and placeholder cells are disabled, so any header makes this false.
            return headerViews.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headers = headerCells();
            if (position < headers) {
                return false;
            }
            return adapter.isEnabled(position - headers);
        }

        @Override
        public Object getItem(int position) {
            int headers = headerCells();
            if (position < headers) {
                return null;
            }
            return adapter.getItem(position - headers);
        }

        @Override
        public long getItemId(int position) {
            int headers = headerCells();
            if (position < headers) {
                // Header cells report -1 as their id.
                return -1;
            }
            return adapter.getItemId(position - headers);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which the grid does not recycle,
            // so they need no type of their own in this count.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = headerCells();
            if (position < headers) {
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - headers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headers = headerCells();
            if (position >= headers) {
                // E.g. 2 headers in 3 columns: position 7 becomes data item 1.
                return adapter.getView(position - headers, convertView, parent);
            }
            // Position / columns picks the header row, and position % columns the cell within it.
            // E.g. with 3 columns, position 4 is cell 1 of header 1, so it gets a placeholder.
            View header = headerViews.get(position / columns());
            if (position % columns() != 0) {
                // A new placeholder is made on every call; convertView is not reused here.
                return new PlaceholderView(getContext(), header);
            }
            // A header already wrapped is returned in the same holder. A view can have only one
            // parent, so a header that sits in any other parent is detached first.
            ViewGroup holder = (ViewGroup) header.getParent();
            if (holder instanceof FullWidthLayout) {
                return holder;
            }
            if (holder != null) {
                holder.removeView(header);
            }
            FullWidthLayout layout = new FullWidthLayout(getContext());
            layout.addView(header);
            return layout;
        }
    }
}
