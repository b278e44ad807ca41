/*
 * Binds filter thumbnails in a RecyclerView and reports the filter of a tapped thumbnail to an
 * OnFilterClickListener. The list passed to the constructor is kept, not copied, so the owner
 * changes it and then calls a notify method. One position at a time is marked as selected with a
 * red label, and both taps and clearSelection move that mark.
 */
package com.tortarel.bottomtab.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;
import com.zomato.photofilters.utils.ThumbnailItem;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ThumbnailViewHolder> {

    private List<ThumbnailItem> filters;
    private OnFilterClickListener listener;
    private Context context;

    /**
     * Starts at 0, so the first entry is highlighted before any tap.
     */
    private int selectedPosition = 0;

    public FilterAdapter(Context context, List<ThumbnailItem> bitmapList, OnFilterClickListener listener) {
        this.context = context;
        this.filters = bitmapList;
        this.listener = listener;
    }

    @Override
    public FilterAdapter.ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ph_ed_thumb_list_item, parent, false);

        FilterAdapter.ThumbnailViewHolder thumbnailViewHolder = new FilterAdapter.ThumbnailViewHolder(v);
        return thumbnailViewHolder;
    }

    @Override
    public void onBindViewHolder(FilterAdapter.ThumbnailViewHolder holder, final int position) {
        final ThumbnailItem item = filters.get(position);
        holder.thumbnail.setImageBitmap(item.image);
        // The click captures the position at bind time, and rebinding all items after the tap
        // turns the old label white and the new one red. The listener is called before the
        // highlight moves, and it gets the entry's filter field even when that field is unset.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFilterSelected(item.filter);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        holder.filterName.setText(item.filterName);
        if (selectedPosition == position) {
            holder.filterName.setTextColor(Color.RED);
        } else {
            holder.filterName.setTextColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView filterName;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            filterName = itemView.findViewById(R.id.filter_name);
        }
    }

    public interface OnFilterClickListener {
        void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter);
    }

    /**
     * Moves the highlight back to the first entry without calling the listener.
     */
    public void clearSelection() {
        selectedPosition = 0;
        notifyDataSetChanged();
    }
}
