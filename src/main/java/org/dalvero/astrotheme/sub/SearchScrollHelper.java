/*
 * Finds list rows whose names contain a query, ignoring case, and scrolls the RecyclerView from
 * one match to the next. search cancels any earlier task, clears the matches and starts a
 * SearchTask that scans the adapter's items in the background. When the task delivers, the
 * positions go into a sorted set, the adapter receives the query, and the first match is scrolled
 * into view. selectNext and selectPrevious step through that set and wrap around at either end;
 * reset cancels the task and drops the matches. Only items of a FileListAdapter or a
 * TimelineAdapter are searched.
 */
package org.dalvero.astrotheme.sub;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.startpage.TimelineAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

/**
 * helper class that will take care of searching items in current list
 */
public class SearchScrollHelper extends HostViewHolder {

    private RecyclerView.Adapter adapter;
    private SearchTask searchTask;
    /**
     * Kept sorted ascending and without duplicates, so stepping follows list order.
     */
    private SortedSet<Integer> selectedPositions = new TreeSet<>();
    /**
     * -1 means no match is selected; scrollToMatch ignores negative positions.
     */
    private int currentPosition = -1;

    public SearchScrollHelper(AbstractFileListFragment host, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        super(host, recyclerView);
        this.adapter = adapter;
    }

    public void search(final String query) {
        selectedPositions.clear();
        currentPosition = -1;
        // The cancelled task's deliverResult sees it is stopped and never reaches the callback, so
        // an older query cannot overwrite these results.
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
        // Without a RecyclerView no task starts, and the matches stay cleared.
        if (getRecyclerView() != null) {
            searchTask = new SearchTask(query, adapter, new TaskWithExtras<List<Integer>>() {
                @Override
                public void run(List<Integer> data) {
                    onResults(data);
                }
                public void onResults(List<Integer> result) {
                    // An empty result leaves the selection empty and leaves the adapter without
                    // the new query.
                    if (result != null && result.size() > 0) {
                        try {
                            selectedPositions.clear();
                            selectedPositions.addAll(result);
                            if (selectedPositions.size() > 0) {
                                if (adapter instanceof FileListAdapter) {
                                    ((FileListAdapter) adapter).setFilter(query);
                                } else if (adapter instanceof TimelineAdapter) {
                                    ((TimelineAdapter) adapter).setSearchQuery(query);
                                }
                                currentPosition = selectedPositions.first();
                                scrollToMatch(currentPosition);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        // This clears the task's own position list, after its contents have been
                        // copied into the set.
                        result.clear();
                    }
                }

            });
            searchTask.startTask(new Void[]{null});
        }
    }

    public void reset() {
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
        selectedPositions.clear();
        currentPosition = -1;
    }

    public void selectNext() {
        int size = selectedPositions.size();
        try {
            // For example, with {3, 8, 15}: from 8 the next is 15, and from 15 it wraps to 3. A
            // position not in the set, such as -1, moves to 3.
            if (size > 0) {
                // find next
                if (selectedPositions.contains(currentPosition)) {
                    Iterator<Integer> iterator = selectedPositions.iterator();
                    while (iterator.hasNext()) {
                        // The Integer from the iterator is unboxed here, so this compares values,
                        // not references.
                        if (iterator.next() == currentPosition) {
                            if (iterator.hasNext()) {
                                currentPosition = iterator.next();
                            } else {
                                currentPosition = selectedPositions.first();
                            }
                            break;
                        }
                    }
                } else {
                    currentPosition = selectedPositions.first();
                }

                scrollToMatch(currentPosition);

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void selectPrevious() {
        int size = selectedPositions.size();
        try {
            if (size > 0) {
                // find previous
                if (selectedPositions.contains(currentPosition)) {
                    // last starts at the largest position, so the first element wraps to the end.
                    // For example, with {3, 8, 15}: from 3 the previous is 15, and from 15 it is
                    // 8.
                    int last = selectedPositions.last();
                    loop: {
                        for (int pos : selectedPositions) {
                            if (pos == currentPosition) {
                                currentPosition = last;
                                break loop;

                            }
                            last = pos;
                        }
                    }

                } else {
                    currentPosition = selectedPositions.first();
                }

                scrollToMatch(currentPosition);

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Scrolling happens only with a LinearLayoutManager or a subclass of it. It places the match
     * 50 dp below the top edge.
     */
    private void scrollToMatch(int poistion) {
        if (getRecyclerView() != null && poistion >= 0) {
            if (getRecyclerView().getLayoutManager() instanceof LinearLayoutManager) {
                // will scroll to right point...
                ((LinearLayoutManager)getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(poistion, (int)DisplayUtil.dpToPx(50.0F));
            }
        }
    }

    /**
     * Holds the matching indexes in the list returned by the adapter's getItems or getAllImages;
     * scrollToMatch uses them directly as RecyclerView positions.
     */
    class SearchTask extends CommonTask {
        private boolean cancelled = false;

        private RecyclerView.Adapter adapter;
        private ArrayList<Integer> matchPositions = new ArrayList<>();
        private String query;
        private TaskWithExtras<List<Integer>> callback;
        private int pendingIndex = -1;


        public SearchTask(String searchText, RecyclerView.Adapter adapter, TaskWithExtras<List<Integer>> callback) {
            this.query = searchText.toLowerCase();
            this.adapter = adapter;
            this.callback = callback;
        }

        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        /**
         * Only the first call acts: it may interrupt the worker and clears any positions found so
         * far.
         */
        public void cancelSearch() {
            if (!cancelled) {
                cancelled = true;
                cancel(true);
                matchPositions.clear();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * An empty query or a null adapter gives no positions. Items that are neither FileItem nor
         * ImageItem are skipped, and the scan checks for cancellation before each item.
         */
        protected Void searchItems(Void...voids) {
            if (isStopped()) {
                return null;
            }

            try {
                if (StringUtils.isNotEmpty(query) && adapter != null) {
                    ArrayList<?> items = null;
                    if (adapter instanceof FileListAdapter) {
                        items = ((FileListAdapter) adapter).getItems();
                    } else if (adapter instanceof TimelineAdapter) {
                        items = ((TimelineAdapter) adapter).getAllImages();
                    }
                    if (items != null) {
                        for (int i = 0; i < items.size() && !isStopped(); i++) {
                            Object item = items.get(i);
                            if (item instanceof FileItem) {
                                if (matches(((FileItem) item).name, query)) {
                                    matchPositions.add(i);
                                }
                            } else if (item instanceof ImageItem) {
                                if (matches(((ImageItem) item).name, query)) {
                                    matchPositions.add(i);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        private boolean matches(String name, String query) {
            return StringUtils.containsIgnoreCase(name, query);
        }


        /**
         * Runs on the main thread; a stopped task never calls the callback.
         */
        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            if (isStopped()) {
                return;
            }
            try {
                callback.run(matchPositions);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return searchItems((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Void) o);
        }
    }
}
