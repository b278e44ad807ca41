/*
 * Runs a folder search as the user types and lists the matches in the drop-down. Each edit cancels
 * pending work and, for a new query at or above the threshold, posts message 100 with a
 * SearchRequest after autoCompleteDelay. The handler stops any running SearchTask and starts a new
 * one. That task searches in the background, sorts by path and, in onPostExecute, pushes results
 * into the FolderSearchAutoCompleteAdapter and opens the drop-down. The listeners cast the adapter
 * to that class, so it must be set before use. The private popup of AutoCompleteTextView is
 * reached by reflection to restyle its background and divider.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.TintTypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.search.newsearch.ParallelFileSearcher;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * auto complete text view for folder search
 *
 */
public class FolderSearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * The task started by the handler. It is stopped on each edit, on a new request and on detach.
     */
    private SearchTask searchTask;
    private ProgressBar loadingIndicator;
    /**
     * Caps both search paths and sets the count quoted in the "limited" toast.
     */
    private final int maxResults = 20;
    /**
     * Debounce delay in milliseconds. Typing three characters less than 750 ms apart starts only
     * one search, 750 ms after the last keystroke.
     */
    private int autoCompleteDelay = 750;
    /**
     * This one list is handed by reference to every SearchRequest and SearchTask. setSearchFolders
     * changes its contents in place.
     */
    private ArrayList<File> searchFolders = new ArrayList<File>();
    private boolean dividerHidden = false;
    /**
     * Used to skip a repeat of the same query, and to clear the adapter only once when the text
     * drops below the threshold.
     */
    private String lastQuery = "";
    /**
     * Makes the drop-down styling run only on the first attach, not on every re-attach.
     */
    private boolean attached = false;

    public FolderSearchAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListeners();
    }

    private void attachListeners() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        // Reopens the existing results on focus. A cast failure from some other
                        // adapter type is caught and logged.
                        if (getAdapter() != null && ((FolderSearchAutoCompleteAdapter) getAdapter()).getCount() > 0) {
                            showDropDown();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Returns false so the touch still reaches normal handling such as cursor
                    // placement.
                    if (getAdapter() != null && ((FolderSearchAutoCompleteAdapter) getAdapter()).getCount() > 0) {
                        showDropDown();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return false;
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String text = s.toString();

                // Removing queued message 100 first means only the newest pending query can start
                // a search.
                handler.removeMessages(100);
                if (searchTask != null) {
                    searchTask.stop();
                }
                // Uses the AutoCompleteTextView threshold as the minimum query length.
                if (text.length() >= getThreshold()) {
                    if (text.equals(lastQuery)) {
                        // same query ...skip
                    } else {
                        lastQuery = text;
                        // The delayed message carries the query and the shared folder list, and is
                        // handled on the handler's thread after the delay.
                        handler.sendMessageDelayed(handler.obtainMessage(100, new SearchRequest(searchFolders, text)), autoCompleteDelay);
                    }
                } else {
                    // Below the threshold, the adapter is emptied once, and lastQuery is reset so
                    // a later query is searched again.
                    if (getAdapter() != null && !"".equals(lastQuery)) {
                        lastQuery = "";
                        ArrayList<File> emptyFiles = new ArrayList<File>();
                        ((FolderSearchAutoCompleteAdapter) getAdapter()).setSearchResults("", emptyFiles);
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            // Applied on attach because the reflective lookup needs the popup created by the
            // superclass.
            styleDropDown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Drops a queued search request and stops a running search so their results are not
        // delivered to a detached view.
        handler.removeMessages(100);
        cancelSearch();
    }

    @Override
    public void showDropDown() {
        try {
            super.showDropDown();
            // The divider is swapped only when dividerHidden is set and the adapter has rows.
            if (dividerHidden) {
                if (getAdapter() != null && getAdapter().getCount() > 0) {
                    hideDivider();
                }
            }
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    /**
     * Because pending requests and running tasks hold this same list, a search that has not yet
     * read it will use the new folders.
     */
    public void setSearchFolders(ArrayList<File> folders) {
        searchFolders.clear();
        searchFolders.addAll(folders);
    }

    /**
     * One-way switch: there is no call that clears it again.
     */
    public void setDividerHide() {
        dividerHidden = true;
    }

    /**
     * Reads the private popup by reflection. If its list has a divider taller than zero, it sets
     * the divider resource; if that resource loads as null, it uses a transparent divider of
     * height zero. Accessibility is reset in finally.
     */
    private void hideDivider() {
        Field field = null;
        try {
            // A missing field or a failed cast lands in the catch below and is only logged.
            field = AutoCompleteTextView.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            ListPopupWindow listPopupWindow = (ListPopupWindow) field.get(this);
            if (listPopupWindow.getListView().getDividerHeight() > 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.abs__list_divider_holo_dark);
                if (drawable != null) {
                    listPopupWindow.getListView().setDivider(drawable);
                } else {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                    listPopupWindow.getListView().setDivider(colorDrawable);
                    listPopupWindow.getListView().setDividerHeight(0);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (field != null) {
                field.setAccessible(false);
            }
        }
    }

    /**
     * Reads the background from the listPopupWindowStyle attributes. Only if it is a
     * GradientDrawable is it wrapped by ViewUtil.createOutlineDrawable and inset by 10dp left,
     * right and bottom, with no top inset.
     */
    private void styleDropDown() {
        Field field = null;
        try {
            field = AutoCompleteTextView.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            ListPopupWindow listPopupWindow = (ListPopupWindow) field.get(this);
            if (listPopupWindow != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                        getContext(), null, android.support.v7.appcompat.R.styleable.PopupWindow, R.attr.listPopupWindowStyle, 0);
                try {
                    Drawable drawable = a.getDrawable(0);
                    if (drawable != null && drawable instanceof GradientDrawable) {
                        Drawable retdrawable = ViewUtil.createOutlineDrawable(getContext(), drawable);
                        // The same value serves as both the left and the right inset.
                        int inset_left = (int) DisplayUtil.dpToPx(10.0F);
                        int inset_bottom = (int) DisplayUtil.dpToPx(10.0F);
                        listPopupWindow.setBackgroundDrawable(new InsetDrawable(retdrawable, inset_left, 0, inset_left, inset_bottom));
                    }
                } finally {
                    a.recycle();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (field != null) {
                field.setAccessible(false);
            }
        }
    }

    /**
     * Stops only the running task. A queued message is removed by onDetachedFromWindow, not here.
     */
    public void cancelSearch() {
        if (searchTask != null) {
            searchTask.stop();
        }
    }

    /**
     * class for searching task
     *
     */
    class SearchTask extends CommonTask<Void, Void, Void> {
        /**
         * cancelled is set by stop, or by onPostExecute when it finds the task stopped.
         * cancelRequested is passed to ParallelFileSearcher so it can see the stop request.
         */
        boolean cancelled;
        AtomicBoolean cancelRequested;
        ArrayList<File> results;
        int resultCount;
        ArrayList<File> folders;
        String query;

        public SearchTask(ArrayList<File> searchFolders, String query) {
            super();
            this.cancelled = false;
            this.cancelRequested = new AtomicBoolean(false);
            this.results = new ArrayList<File>();
            this.resultCount = 0;
            this.folders = searchFolders;
            // The lowercased query is also what the adapter receives, which its case-insensitive
            // highlighting depends on.
            this.query = query.toLowerCase();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task stopped before it ran does no search and no sort.
            if (isStopped()) {
                return null;
            } else {
                if (query.length() > 0) {
                    try {
                        // From Ice Cream Sandwich up, the media store is queried by name when
                        // MediaSearcher reports access to its data column. Otherwise folders are
                        // scanned by ParallelFileSearcher.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            if (MediaSearcher.canAccessDataColumn(getContext())) {
                                searchByName();
                            } else {
                                searchByContent();
                            }
                        } else {
                            searchByContent();
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                // Sorting is skipped if a stop came in during the search.
                if (isStopped()) {
                    return null;
                } else {
                    // Orders results by absolute path with String.compareTo, so "/a/b" comes
                    // before "/a/c", and uppercase letters come before lowercase ones.
                    Comparator<File> compare = new Comparator<File>() {
                        int compareByPath(File lhs, File rhs) {
                            return (lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath()));
                        }
                        @Override
                        public int compare(File lhs, File rhs) {
                            return compareByPath(lhs, rhs);
                        }
                    };
                    Collections.sort(results, compare);
                }
                return null;
            }
        }

        private void searchByName() {
            ArrayList<ImageItem> fList = new ArrayList<ImageItem>();
            MediaSearcher ms = new MediaSearcher();
            // Only the first maxResults entries of the query result are kept. With 35 matches,
            // just the cacheFile of the first 20 is added.
            int count = ms.loadFilesByName(getContext(), fList, query, MediaSearcher.SortOrder.NAME_ASC, MediaSearcher.MatchMode.CONTAINS);
            if (count > 0) {
                for (int i = 0; i < fList.size(); i++) {
                    if (i < maxResults) {
                        ImageItem it = fList.get(i);
                        results.add(it.cacheFile);
                    } else {
                        break;
                    }
                }
            }
        }

        private void searchByContent() {
            ParallelFileSearcher pfs = new ParallelFileSearcher();
            // Results, the cap and the cancellation flag are handed in, so the searcher fills
            // results directly.
            pfs.searchFiles(query, folders, results, maxResults, true, true, cancelRequested);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.GONE);
            }

            // A stopped task shows no toast and does not touch the adapter.
            if (isStopped()) {
                cancelled = true;
            } else {
                // Reaching the cap shows the limit message. Exactly 20 real matches also show it,
                // because the test is >=.
                if (results.size() >= maxResults) {
                    String msg = String.format(getContext().getString(R.string.msg_search_result_is_limited_to_maxcount), maxResults);
                    ToastUtil.showToastWithDuration(getContext(), msg, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showToastResWithDuration(getContext(), R.string.finished, Toast.LENGTH_SHORT);
                }
                // The superclass completion is called directly, not any override in this class.
                FolderSearchAutoCompleteTextView.super.performCompletion();
                if (getAdapter() != null && getAdapter() instanceof FolderSearchAutoCompleteAdapter) {
                    ((FolderSearchAutoCompleteAdapter) getAdapter()).setSearchResults(query, results);
                    try {
                        showDropDown();
                        if (dividerHidden) {
                            hideDivider();
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                // Clearing after the hand-off is only safe because setSearchResults copied the
                // entries.
                results.clear();
            }
        }

        /**
         * Counts as stopped if stop ran, or if the base task reports itself cancelled.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        /**
         * Does nothing on a second call. It raises cancelRequested for the searcher, wakes any
         * thread waiting on this task's monitor, hides the indicator and marks the task cancelled.
         */
        public void stop() {
            if (!cancelled) {
                cancelRequested.set(true);

                synchronized (this) {
                    this.notifyAll();
                }
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                cancelled = true;
                this.cancel(false);
            }
        }

    }

    /**
     * Handles message 100 on the looper of the thread that built the view. Each message replaces
     * the current task with one for the queued request.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SearchRequest newReq = (SearchRequest) msg.obj;

            if (searchTask != null) {
                searchTask.stop();
            }
            searchTask = new SearchTask(newReq.folders, newReq.query);
            searchTask.startTask(new Void[]{null});
        }
    };

    /**
     * Holds the query together with a reference to the shared folder list, not a copy, until the
     * debounce delay ends.
     */
    class SearchRequest {
        private ArrayList<File> folders;
        private String query;

        public SearchRequest(ArrayList<File> folders, String query) {
            this.folders = folders;
            this.query = query;
        }
    }
}
