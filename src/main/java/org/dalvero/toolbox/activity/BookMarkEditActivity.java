/*
 * Shows the saved bookmarks in a list. Tapping a row returns its folder to the caller, and a
 * selection mode lets the user delete entries. On creation the list and a banner ad are set up,
 * and a ReadBookMarkListTask reads all bookmarks from the main database in the background. The
 * task then hands the list to a callback that fills the adapter or shows the empty image. While a
 * support ActionMode is active, taps and long presses toggle each row's checked flag and the mode
 * title shows selected/total; deleting removes the checked folders from the database and reloads
 * the list through the same task path.
 */
package org.dalvero.toolbox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.astrotheme.widget.PreCachingLinearLayoutManager;
import org.dalvero.toolbox.activity.bookmark.BookmarkEditAdapter;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.BookmarkEntry;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.FileIntentHelper;

public class BookMarkEditActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private DividerItemDecoration dividerDecoration;

    // The Adapter
    private BookmarkEditAdapter adapter;

    /**
     * Shown in place of the list when a load yields no bookmarks, and hidden when at least one
     * arrives.
     */
    private ImageView emptyView;

    /**
     * whether all items were selected with the select-all action
     */
    protected boolean allSelected = false;

    /**
     * Holds only the most recent read task, because loadBookmarks overwrites it on every call and
     * cancelReadTask reaches just this one.
     */
    private ReadBookMarkListTask readTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.bookmark_edit_activity);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.recyclerView = (RecyclerView) findViewById(R.id.bookMarkListRv);
        this.emptyView = (ImageView) findViewById(R.id.emptyView);

        // The adapter is created here, and the load callbacks below call adapter.setItems, so this
        // must run before loadBookmarks.
        setupRecyclerView();

        // Ad setup problems, including Errors, are only logged, so a failing ad never prevents the
        // bookmarks from loading.
        try {
            setupAd();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        // The callback receives the task's list once the background read finishes; on this first
        // load an empty result only shows the empty image and leaves the adapter as it is.
        loadBookmarks(new TaskWithExtras<ArrayList<BookmarkEntry>>() {
            @Override
            public void run(ArrayList<BookmarkEntry> bookmarks) {
                onBookmarksLoaded(bookmarks);
            }

            public void onBookmarksLoaded(ArrayList<BookmarkEntry> bookmarks) {
                if (!ActivityUtils.isActivityAlive(BookMarkEditActivity.this)) {
                    if (bookmarks != null && bookmarks.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        adapter.setItems(bookmarks);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the pending task stopped, so its deliverResult skips the callback even if the read
        // is already done.
        cancelReadTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_mark_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Edit only starts selection when there is at least one row; any open mode is ended
            // first with its selection cleared, so editing starts from nothing checked. The item
            // counts as handled even when no row exists.
            case R.id.menu_edit:
                if (adapter != null && adapter.getItemCount() > 0) {
                    finishActionMode(true);
                    startSelectMode();
                }
                processed = true;
                break;
        }
        // Items other than edit go to the base activity.
        if (!processed)
            processed = super.onOptionsItemSelected(item);
        return processed;
    }

    /********************************/
    /*      Adapter                 */
    /******************************/
    private void setupRecyclerView() {
        // set layoutManager
        recyclerView.setHasFixedSize(true);

        Drawable divider = new ColorDrawable(0xffd9d9d9);
        // Draws a solid-colour divider between rows.
        this.dividerDecoration = new DividerItemDecoration(divider);
        PreCachingLinearLayoutManager mLayoutManger = new PreCachingLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManger);
        recyclerView.addItemDecoration(dividerDecoration);

        // set adapter
        adapter = new BookmarkEditAdapter(this, recyclerView);
        // Inside the action mode a tap toggles the row's checked flag; outside it the tapped
        // bookmark's folder goes back as the "selected_file_on_bookmark" extra with RESULT_OK and
        // the activity closes.
        adapter.setOnItemClickListener(new BookmarkEditAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, BookmarkEntry item) {
                if (actionMode != null) {
                    item.checked = !item.checked;
                    v.setSelected(item.checked);
                    adapter.notifyDataSetChanged();

                    // The title recounts after every toggle, for example going from 1/4 to 2/4.
                    updateActionModeTitle();
                } else {
                    Intent i = new Intent();
                    i.putExtra("selected_file_on_bookmark", item.folder);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        // A long press always toggles the pressed row and opens the mode when none is active, so
        // the first long press both enters selection and checks that row; returning true consumes
        // the event.
        adapter.setOnItemLongClickListener(new BookmarkEditAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position, BookmarkEntry item) {
                item.checked = !item.checked;
                v.setSelected(item.checked);

                // The row is toggled before the mode starts, so the count shown by startSelectMode
                // already includes it.
                if (actionMode == null)
                    startSelectMode();
                adapter.notifyDataSetChanged();

                updateActionModeTitle();
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int getContainerId() {
        // Gives BaseActivity the view id it uses as its container.
        return R.id.fragment;
    }

    /********************/
    /*     AD          */
    /******************/
    private void setupAd() {
        // The banner area appears only when the network type is neither 0 nor -1 and
        // FileIntentHelper reports Gingerbread or later; in every other case it is hidden.
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.adLayout);
        int networkType = NetworkState.getInstance().getNetworkType(this);
        if (networkType != 0 && networkType != -1) {
            if (FileIntentHelper.isGingerbreadOrLater()) {
                adlayout.setVisibility(View.VISIBLE);
                ImageView imgView = (ImageView) findViewById(R.id.selfAdIv);
                // The in-app image is visible from the start and serves as the fallback until a
                // banner actually loads.
                imgView.setVisibility(View.VISIBLE);

                try {
                    AdView adView = new AdView(this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            try {
                                ImageView imgView = (ImageView) findViewById(R.id.selfAdIv);
                                // A failed load brings the fallback image back.
                                imgView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                ImageView imgView = (ImageView) findViewById(R.id.selfAdIv);
                                // INVISIBLE rather than GONE keeps the image's space in the layout
                                // while the banner shows.
                                imgView.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                    // The view is attached to the layout before the request is issued.
                    adlayout.addView(adView);
                    adView.loadAd(new AdRequest.Builder().build());
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                adlayout.setVisibility(View.GONE);
            }
        } else {
            adlayout.setVisibility(View.GONE);
        }
    }

    /*****************************/
    /*        Action Mode       */
    /***************************/
    protected ActionMode actionMode;

    /**
     * Opens the contextual selection mode and keeps a reference to it in actionMode, which the
     * click handlers test to decide between toggling and returning a result.
     */
    protected void startSelectMode() {
        actionMode = this.startSupportActionMode(new ActionMode.Callback() {

            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.book_mark_edit_menu_on_selectmode, menu);
                // Each new mode starts with select-all off, so the first select-all press selects
                // rather than deselects.
                allSelected = false;
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false; // Return false if nothing is done
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // Delete does nothing when no row is selected; otherwise the callback runs
                        // after the database removal and reloads the list.
                        if (adapter != null && adapter.getSelectedCount() > 0) {
                            removeSelected(adapter.getSelectedItems(), new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityUtils.isActivityAlive(BookMarkEditActivity.this)) {
                                        // Unlike the first load, an empty reload also clears the
                                        // adapter, so the rows that were deleted disappear.
                                        loadBookmarks(new TaskWithExtras<ArrayList<BookmarkEntry>>() {
                                            @Override
                                            public void run(ArrayList<BookmarkEntry> bookmarks) {
                                                onBookmarksLoaded(bookmarks);
                                            }

                                            public void onBookmarksLoaded(ArrayList<BookmarkEntry> bookmarks) {
                                                if (!ActivityUtils.isActivityAlive(BookMarkEditActivity.this)) {
                                                    if (bookmarks != null && bookmarks.size() > 0) {
                                                        emptyView.setVisibility(View.GONE);
                                                        adapter.setItems(bookmarks);
                                                    } else {
                                                        emptyView.setVisibility(View.VISIBLE);
                                                        adapter.clearItems();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu_select_all:
                        // Select-all alternates: the first press selects every row, the next
                        // deselects them, and the title is refreshed either way.
                        if (!allSelected) {
                            allSelected = true;
                            if (adapter != null) {
                                adapter.selectAll();
                            }
                        } else {
                            allSelected = false;
                            if (adapter != null) {
                                adapter.deselectAll();
                            }
                        }
                        updateActionModeTitle();
                        break;
                }
                // Nothing here finishes the mode, so it stays open after a delete or a select-all.
                return false;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Reached when the mode closes, including through finishActionMode; it resets the
                // field and the select-all flag and asks the adapter to deselect everything.
                actionMode = null;
                allSelected = false;
                if (adapter != null) {
                    adapter.deselectAll();
                }
            }
        });

        // Sets the initial "selected/total" title as soon as the mode exists.
        if (this.adapter != null) {
            updateActionModeTitle();
        }
    }

    /**
     * Action Mode 를 종료한다.
     *
     * @param adpater true == Adapter에 저장된 slection도 clear
     * @return true if actionMode was started before
     */
    protected boolean finishActionMode(boolean adpater) {
        boolean retVal = false;
        if (actionMode != null) {
            // The field is also nulled here directly, so the activity's state no longer refers to
            // the mode once this method returns.
            actionMode.finish();
            actionMode = null;
            if (adpater && adapter != null) {
                adapter.deselectAll();
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Writes selected/total as the mode title, for example 3 of 10 selected gives "3/10"; nothing
     * happens while no mode is open.
     */
    protected void updateActionModeTitle() {
        if (actionMode != null) {
            // Update The ActionMode Title
            StringBuilder sb = new StringBuilder();
            if (this.adapter != null) {
                sb.append(adapter.getSelectedCount()).append("/").append(adapter.getItemCount());
                actionMode.setTitle(sb.toString());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Each call starts a fresh task and replaces readTask without touching any earlier one.
     */
    private void loadBookmarks(TaskWithExtras<ArrayList<BookmarkEntry>> callback) {
        this.readTask = new ReadBookMarkListTask(this, callback);
        this.readTask.startTask((Void) null);
    }

    private void cancelReadTask() {
        if (this.readTask != null) {
            this.readTask.cancelTask();
        }
    }

    /**
     * Collects the folder of each entry whose checked flag is set and removes them from the main
     * database in one call on the calling thread, then runs the callback synchronously. Null items
     * pass an empty list.
     */
    protected void removeSelected(ArrayList<BookmarkEntry> items, Runnable callback) {
        ArrayList<String> list = new ArrayList<String>();
        if (items != null) {
            for (BookmarkEntry item : items) {
                if (item.checked)
                    list.add(item.folder);
            }
        }
        ImageViewerApp.getMainDatabase().getBookmarks().removeBookmarks(list);
        callback.run();
    }

    /**
     * A task which loads the bookmarks from the database
     */
    public static class ReadBookMarkListTask extends CommonTask<Void, Void, Void> {

        /**
         * Held weakly so the task does not keep the activity reachable; once the reference clears,
         * isAborted is true and progress updates are skipped.
         */
        private WeakReference<Context> contextRef;
        /**
         * Filled in the background and given to the callback, then cleared in deliverResult, so a
         * callback must not rely on this list after it returns.
         */
        private ArrayList<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
        /**
         * Set by cancelTask or after delivery; once true, the background read discards its rows
         * and the callback is skipped.
         */
        private boolean stopped;

        private TaskWithExtras<ArrayList<BookmarkEntry>> callback;

        /**
         * Constructor
         *
         * @param context the Context
         */
        public ReadBookMarkListTask(Context context, TaskWithExtras<ArrayList<BookmarkEntry>> callback) {
            this.contextRef = new WeakReference<Context>(context);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator is shown only when the context is a BaseActivity that is
            // still reachable.
            if (this.contextRef != null && this.contextRef.get() != null && this.contextRef.get() instanceof BaseActivity) {
                ((BaseActivity) this.contextRef.get()).setProgressVisible(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Vector<BookmarkEntry> temp = ImageViewerApp.getMainDatabase().getBookmarks().getAllBookmarks();
                // A cancel that arrives during the database read leaves the list empty.
                if (!this.stopped) {
                    bookmarks.addAll(temp);
                }
            } catch (Exception e) {
                // After a failure, the list stays empty. deliverResult still hides the progress
                // indicator and runs the callback, which shows the empty view.
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            this.deliverResult(result);
        }

        protected void deliverResult(Void result) {
            // The progress indicator is hidden only when the task was not stopped and the context
            // is still a reachable BaseActivity.
            if (this.stopped == false && this.contextRef != null && this.contextRef.get() != null
                    && this.contextRef.get() instanceof BaseActivity) {
                ((BaseActivity) this.contextRef.get()).setProgressVisible(false);
            }
            try {
                // The callback is skipped when the context is gone, the task was stopped or the
                // task was cancelled.
                if (!this.isAborted()) {
                    this.callback.run(this.bookmarks);
                }
            } finally {
                // Runs even if the callback throws, so any later deliverResult call skips the
                // callback.
                this.stopped = true;
                this.bookmarks.clear();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still hides the progress indicator it may have shown.
            if (this.contextRef != null && this.contextRef.get() != null && this.contextRef.get() instanceof BaseActivity) {
                ((BaseActivity) this.contextRef.get()).setProgressVisible(false);
            }
            super.onCancelled();
        }

        /**
         * Cancels only once; after delivery or a previous cancel, stopped is already true and this
         * does nothing.
         */
        public void cancelTask() {
            if (!this.stopped) {
                this.cancel(true);
                this.stopped = true;
            }
        }

        private boolean isAborted() {
            return (this.contextRef == null || this.contextRef.get() == null || this.stopped || this.isCancelled());
        }
    }
}
