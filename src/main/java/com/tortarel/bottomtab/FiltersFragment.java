/*
 * Lists filter previews for an image in a horizontal strip and passes the chosen filter to the
 * host activity. The image path comes in through newInstance's arguments. onCreateView decodes it
 * and calls generateThumbnails, which runs a FilterGenerationTask that builds the thumbnails in
 * the background and fills the shared filters list when it finishes. FilterAdapter draws that list
 * and reports taps back here, and onFilterSelected relays them to the FilterListener taken from
 * the attached context. A running task is stopped when a new one starts and when the fragment is
 * destroyed.
 */
package com.tortarel.bottomtab;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import com.tortarel.bottomtab.adapter.FilterAdapter;
import com.tortarel.bottomtab.base.BaseTabFragment;
import com.tortarel.bottomtab.util.ItemSpacingDecoration;
import com.zomato.photofilters.utils.ThumbnailItem;
import com.zomato.photofilters.utils.ThumbnailsManager;

public class FiltersFragment extends Fragment implements FilterAdapter.OnFilterClickListener, BaseTabFragment {

    private RecyclerView recyclerView;

    private FilterAdapter adapter;

    private List<ThumbnailItem> filters;

    private FilterListener listener;
    private FilterGenerationTask filterTask;
    /**
     * Read from the "img_path" argument in onCreate; when it is null or empty, no thumbnails are
     * generated.
     */
    private String imagePath;

    public static FiltersFragment newInstance(String imgPath) {
        Bundle args = new Bundle();
        args.putString("img_path", imgPath);
        FiltersFragment fragment = new FiltersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("img_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ph_ed_fragment_filters_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The adapter keeps this same list object, so the task's changes to filters show once
        // notifyDataSetChanged is called.
        filters = new ArrayList<>();
        adapter = new FilterAdapter(getActivity(), filters, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Converts 8 dp to pixels for the current screen density, giving the gap between
        // thumbnails.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new ItemSpacingDecoration(spacing));
        recyclerView.setAdapter(adapter);
        if (StringUtils.isNotEmpty(imagePath)) {
            Bitmap bitmap = BitmapUtils.decodeFileOriented(getContext(), imagePath, 100);
            generateThumbnails(bitmap);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (filterTask != null) {
            filterTask.stopTask();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FilterListener; any other context makes this cast throw
        // ClassCastException.
        listener = (FilterListener) context;
    }

    public void generateThumbnails(Bitmap bitmap) {
        // The previous task is stopped first because showFilters drops the results of a stopped
        // task, so only the newest bitmap's thumbnails are meant to reach the list.
        if (filterTask != null) {
            filterTask.stopTask();
        }
        filterTask = new FilterGenerationTask();
        filterTask.startTask(new Bitmap[]{bitmap});
    }

    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter) {
        if (listener != null) {
            listener.onFilterSelected(filter);
        }
    }

    public void scrollToTop() {
        if (adapter != null) {
            adapter.clearSelection();
        }
        // Resets the highlight to the first entry and scrolls back to it. recyclerView must
        // already exist, so this needs onCreateView to have run.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabUnselected() {
    }

    public interface FilterListener {
        void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter);
    }

    /**
     * Background job that turns one source bitmap into the list of filter thumbnails and hands
     * that list to showFilters when it completes.
     */
    class FilterGenerationTask extends CommonTask2 {
        /** Set when the list has been shown or dropped. */
        private boolean finished;

        @Override
        protected Object doInBackground(Object[] bitmaps) {
            List<ThumbnailItem> filters = createFilterList((Bitmap[]) bitmaps);
            return filters;
        }

        @Override
        protected void onPostExecute(Object payload) {
            showFilters((List<ThumbnailItem>) payload);
        }

        protected List<ThumbnailItem> createFilterList(Bitmap... sourceBitmap) {
            if (isStopped()) {
                return null;
            }
            List<ThumbnailItem> filterList = null;
            try {
                filterList = new ArrayList<>();
                // All thumbnails share one 100 by 100 copy of the source, scaled without keeping
                // its aspect ratio and without bilinear filtering.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        sourceBitmap != null && sourceBitmap.length > 0 ? sourceBitmap[0] : null, 100, 100, false);
                if (scaledBitmap == null) {
                    return null;
                }
                ThumbnailsManager thumbnailsManager = new ThumbnailsManager();
                // The first entry has no image filter; its filter is not set here, so selecting it passes
                // that field on as it is.
                ThumbnailItem normalFilter = new ThumbnailItem();
                normalFilter.image = scaledBitmap;
                normalFilter.filterName = getString(R.string.filter_normal);
                thumbnailsManager.addThumb(normalFilter);

                // One thumbnail is queued for each filter in the pack, after the unfiltered one;
                // processThumbs then produces the list that is copied into filterList.
                for (com.zomato.photofilters.imageprocessors.Filter imageFilter : com.zomato.photofilters.FilterPack.getFilterPack(getActivity())) {
                    ThumbnailItem thumbnailItem = new ThumbnailItem();
                    thumbnailItem.image = scaledBitmap;
                    thumbnailItem.filter = imageFilter;
                    thumbnailItem.filterName = imageFilter.getName();
                    thumbnailsManager.addThumb(thumbnailItem);
                }
                filterList.addAll(thumbnailsManager.processThumbs(getActivity()));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                filterList = null;
            }
            return filterList;
        }

        protected void showFilters(List<ThumbnailItem> filterList) {
            super.onPostExecute(filterList);
            try {
                if (isStopped()) {
                    return;
                }

                // On a null list, the old entries are kept as they are.
                if (filterList == null) {
                    return;
                }
                // The old entries are replaced as a whole, not merged.
                filters.clear();
                filters.addAll(filterList);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            } finally {
                finished = true;
                // Clearing the payload after its items were copied into filters leaves the shown
                // list intact; this step also runs when the task was stopped.
                if (null != filterList) {
                    filterList.clear();
                }
            }
        }
    }

}
