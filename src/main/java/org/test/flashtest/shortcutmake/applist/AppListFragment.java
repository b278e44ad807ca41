/*
 * Shows a searchable list of launcher apps and turns a tapped app into the input for a
 * shortcut-editing screen. When the activity is created, AppLoadTask queries launcher activities
 * in the background, converts each icon to a bitmap, and posts progress counts through
 * ResultHandler to the host activity's title; it then sorts by label and hands the list to the
 * adapter. Typing starts a SearchTask that scans the adapter's labels case-insensitively and fills
 * matchedPositions, a Vector also given to the adapter, with matching row positions. The forward
 * and backward buttons cycle through those positions. searchFinished, lastQuery and selectedIndex
 * coordinate the text watcher, buttons and tasks, so a stale or unfinished search is restarted
 * rather than navigated.
 */
package org.test.flashtest.shortcutmake.applist;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.shortcutmake.AppListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.shortcutmake.model.IconEntry;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.KeyboardUtils;

public class AppListFragment extends Fragment implements OnClickListener {
    private final String TAG = "AppListFragment";

    /**
     * Every tap deletes and rewrites this one file, so it only ever holds the icon of the most
     * recent tap.
     */
    private final String tempFileName = "shortcut_tmp.dat";

    private AppLoadTask appLoadTask;

    private ListView listView;

    private ProgressBar loadingBar;

    private ResultHandler resultHandler;

    private AppListAdapter adapter;

    private ViewGroup searchLayout;

    private ImageView searchIcon;

    private EditText searchEdit;

    private ImageView filterDelView;

    private ImageButton forwardButton, backwardButton, closeButton;

    private SearchTask searchTask;

    /**
     * Set true only when a SearchTask's results are shown without cancellation; while false,
     * navigateMatch starts a new search instead of moving between matches.
     */
    private boolean searchFinished = false;

    /**
     * Index into matchedPositions, not a list position; navigateMatch wraps it at both ends and
     * showResults resets it to 0.
     */
    private int selectedIndex = 0;

    /**
     * Row positions whose label contains the query, added in ascending order because search scans
     * from row 0 upward. The background search adds to it while the UI thread reads and clears it.
     */
    private Vector<Integer> matchedPositions = new Vector<Integer>();

    /**
     * Query the latest search was started for; the text watcher compares against it so that
     * programmatic text changes matching it do not start another search.
     */
    private String lastQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quick_shortcut_make_applist_activity, container,
                false);

        listView = (ListView) rootView.findViewById(R.id.appListview);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingPb);
        searchLayout = (ViewGroup) rootView.findViewById(R.id.searchLayout);
        searchIcon = (ImageView) rootView.findViewById(R.id.searchIconIv);
        searchEdit = (EditText) rootView.findViewById(R.id.edtSearchWord);
        filterDelView = (ImageView) rootView.findViewById(R.id.filterDelIv);
        filterDelView.setOnClickListener(this);
        forwardButton = (ImageButton) rootView.findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        backwardButton = (ImageButton) rootView.findViewById(R.id.btnBackward);
        backwardButton.setOnClickListener(this);
        closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                try {
                    // Writes the app icon to the temp file and passes its path, with the app name,
                    // package and activity class, to the edit screen; if saving fails, no screen
                    // is started.
                    IconEntry item = (IconEntry) adapter.getItem(position);
                    if (item != null) {
                        File tempDir = new File(StoragePaths.tempDir);
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        File tempFile = new File(tempDir, tempFileName);
                        // Removes the previous tap's icon before the new one is written to the
                        // same name.
                        tempFile.delete();
                        if (ImageUtils.saveBitmap(getActivity(), tempFile, item.getIcon(), false, false)) {
                            Intent intent = new Intent(getActivity(),
                                    CreateShortCutEditActivity.class);
                            intent.putExtra("extra_app_name", item.getFileName());
                            intent.putExtra("extra_package_name", item.getPackageName());
                            intent.putExtra("extra_class_path", item.getPath());
                            intent.putExtra("extra_image_file_path", tempFile.getAbsolutePath());
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });

        // The keyboard's search key triggers the forward button, so the first press starts a
        // search and later presses step to the next match.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forwardButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable edit) {
                String query = edit.toString();
                // Skips searching when the text equals the last query, e.g. after hideSearchBar
                // resets lastQuery to "" and then clears the field.
                if (!lastQuery.equals(query)) {
                    startSearch(query);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The handler holds the activity only weakly and is created before the load task, whose
        // background loop posts to it.
        resultHandler = new ResultHandler((CreateShortCutActivity) getActivity());
        adapter = new AppListAdapter(getActivity(), matchedPositions);
        listView.setAdapter(adapter);

        appLoadTask = new AppLoadTask();
        // Started only after the adapter exists, because onLoaded passes the loaded apps to
        // adapter.setItems.
        appLoadTask.startTask(new Void[]{null});

        ((CreateShortCutActivity) getActivity()).setAppFragment(this);
    }

    @Override
    public void onDestroyView() {
        // Cancelling marks the tasks stopped so their completion callbacks skip the list and
        // progress views of the destroyed layout.
        if (appLoadTask != null) {
            appLoadTask.cancelLoad();
        }

        if (searchTask != null) {
            searchTask.cancelSearch();
        }
        matchedPositions.clear();

        super.onDestroyView();
    }

    public boolean isInvalid() {
        // Checked by the delayed selection runnables, which can run after the fragment has lost
        // its activity.
        return getActivity() == null || isDetached();
    }

    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            hideSearchBar();
        } else if (forwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            navigateMatch(query, true);
        } else if (backwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            navigateMatch(query, false);
        } else if (filterDelView == v) {
            // Clearing the field fires the text watcher; with a non-empty lastQuery,
            // startSearch("") then empties the matches and refreshes the list.
            searchFinished = false;
            if (searchTask != null) {
                searchTask.cancelSearch();
            }
            searchEdit.setText("");
        }

    }

    public void showSearchBar() {
        // The search bar opens only when the loading bar is not showing, i.e. once the app list
        // has been loaded.
        if (loadingBar == null || loadingBar.getVisibility() != View.VISIBLE) {
            searchLayout.setVisibility(View.VISIBLE);
            KeyboardUtils.showKeyboard(getActivity(), searchEdit, true);
        }

    }

    public void hideSearchBar() {
        searchLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
        searchFinished = false;
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
        matchedPositions.clear();
        adapter.notifyDataSetChanged();
        lastQuery = "";
        // lastQuery is already "", so this clear does not trigger another search through the
        // watcher.
        searchEdit.setText("");
        KeyboardUtils.hideKeyboard(getActivity(), searchEdit);

    }

    public boolean isSearchBarVisible() {
        return (searchLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Cancels any running search before starting one for the new text; an empty query only clears
     * the highlighted matches.
     */
    private void startSearch(String query) {
        try {
            if (searchTask != null) {
                searchTask.cancelSearch();
            }
            searchFinished = false;
            lastQuery = query;
            if (query.length() > 0) {
                matchedPositions.clear();
                searchTask = new SearchTask();
                searchTask.startTask(new String[]{query});
            } else {
                matchedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void navigateMatch(String query, boolean forward) {
        try {
            // If the field changed since the last search started, its matches are stale. A
            // cancelled task's query is "", so it also counts as stale unless the field is empty.
            if (searchTask != null && !searchTask.getQuery().equals(query)) {
                searchFinished = false;
            }
            // In this case the press only launches the search; showResults later selects the first
            // match and sets searchFinished.
            if (!searchFinished) {
                if (searchTask != null) {
                    searchTask.cancelSearch();
                }
                lastQuery = query;
                if (query.length() > 0) {
                    matchedPositions.clear();
                    searchTask = new SearchTask();
                    searchTask.startTask(new String[]{query});
                }
                return;
            }

            if (forward) {
                // Wraps around: with 3 matches, forward from index 2 goes to 0 and backward from 0
                // goes to 2. With no matches, backward yields -1, and the size check below skips
                // selection.
                if (selectedIndex + 1 >= matchedPositions.size()) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
            } else {
                if (selectedIndex - 1 < 0) {
                    selectedIndex = matchedPositions.size() - 1;
                } else {
                    --selectedIndex;
                }
            }

            if (matchedPositions.size() > 0 && matchedPositions.size() > selectedIndex) {
                adapter.notifyDataSetChanged();
                // select again after a short delay so the refreshed list has been laid out
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isInvalid()) {
                            return;
                        }
                        if (selectedIndex >= 0 && selectedIndex < matchedPositions.size()) {
                            listView.setSelection(matchedPositions.get(selectedIndex));
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            searchFinished = false;
        }
    }

    /**
     * handler
     */
    static class ResultHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected even while progress messages are
         * still queued.
         */
        WeakReference<CreateShortCutActivity> activityRef;

        ResultHandler(CreateShortCutActivity activity) {
            activityRef = new WeakReference<CreateShortCutActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateShortCutActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Message 1 carries the total in arg1 and the 1-based current item in arg2,
                    // e.g. "(3/40)" after the app-name title; it is applied only while the first
                    // pager page is shown.
                    case 1:
                        if (activity.getViewPager().getCurrentItem() == 0) {
                            activity.setActionBarTitle(String.format("%s (%d/%d)",
                                    activity.getString(R.string.create_cut_appname), msg.arg2,
                                    msg.arg1));
                        }
                        break;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Loads launcher activities off the UI thread; onPreExecute shows the loading bar and onLoaded
     * hides it and fills the adapter.
     */
    class AppLoadTask extends CommonTask {
        /**
         * True once loading completes or cancelLoad runs; the query loop polls it to stop early.
         */
        private boolean finished;

        private ArrayList<IconEntry> apps;

        public AppLoadTask() {
            apps = new ArrayList<IconEntry>();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadApps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task cancelled before it starts leaves the loading bar hidden.
            if (!isStopped()) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }

        protected Void loadApps(Void... params) {
            if (!isStopped() && !isInvalid()) {
                queryApps();
            }
            return null;
        }

        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            if (!isStopped()) {
                loadingBar.setVisibility(View.GONE);
                // The adapter receives the already sorted list; search positions refer to this
                // order.
                adapter.setItems(apps);
                ((CreateShortCutActivity) getActivity()).setActionBarTitle(getString(R.string.create_cut_appname));
            }
            finished = true;
        }

        /**
         * cancel(false) does not interrupt the worker thread; the loop notices finished and stops
         * on its next check.
         */
        public void cancelLoad() {
            if (!finished) {
                loadingBar.setVisibility(View.GONE);
                finished = true;
                cancel(false);
            }
        }

        private boolean isStopped() {
            return (finished || isCancelled());
        }

        private void queryApps() {
            PackageManager pm = getActivity().getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

            if (list != null && list.size() > 0) {
                // The loop re-checks finished on each item, so cancelLoad ends a long scan between
                // apps.
                for (int i = 0; i < list.size() && !finished; i++) {
                    ResolveInfo info = list.get(i);

                    // Posts progress before each app is processed; the handler shows it as
                    // current/total in the title.
                    resultHandler.sendMessage(Message.obtain(resultHandler, 1, list.size(), i + 1));

                    // Newlines are stripped so each label stays on one line in the list and in the
                    // search match.
                    String appName = pm.getApplicationLabel(info.activityInfo.applicationInfo)
                            .toString().replaceAll("\n", "");
                    String packageName = info.activityInfo.packageName;
                    String classPath = info.activityInfo.name;
                    String label = info.activityInfo.loadLabel(pm).toString().replaceAll("\n", "");
                    Drawable d = pm.getApplicationIcon(info.activityInfo.applicationInfo);
                    Bitmap bitmapIcon = null;
                    if (d != null) {
                        if (d instanceof BitmapDrawable) {
                            bitmapIcon = ((BitmapDrawable) d).getBitmap();
                        } else {
                            // Drawables with no intrinsic size report -1, so the size is floored
                            // to 1 to get a valid 1x1 bitmap.
                            int width = Math.max(1, d.getIntrinsicWidth());
                            int height = Math.max(1, d.getIntrinsicHeight());
                            bitmapIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(bitmapIcon);
                            d.setBounds(0, 0, width, height);
                            d.draw(canvas);
                        }
                    }
                    ErrorLogger.logDebug(TAG, appName + ", " + packageName + ", " + classPath + ", "
                            + label);

                    IconEntry unit = new IconEntry(appName, classPath, label, packageName,
                            bitmapIcon);
                    apps.add(unit);
                }
            }

            // Drops queued progress messages so that a late count cannot overwrite the plain title
            // set in onLoaded.
            resultHandler.removeMessages(1);
            if (!finished) {
                // Sorts by activity label, the same field search matches on. String.compareTo is
                // case-sensitive, so uppercase labels sort before lowercase ones.
                Collections.sort(apps, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareItems((IconEntry) lhs, (IconEntry) rhs);
                    }

                    public int compareItems(IconEntry o1, IconEntry o2) {
                        return o1.getLabel().compareTo(o2.getLabel());
                    }
                });
            }

        }
    }

    /**
     * Runs one label search: onPreExecute clears old matches, search collects positions in the
     * background, and showResults selects the first match or clears partial results on
     * cancellation.
     */
    class SearchTask extends CommonTask {
        /**
         * Set by cancelSearch so that a task cancelled before it starts does not clear the list in
         * onPreExecute.
         */
        private boolean stopped = false;

        /**
         * Filled in the background from the start argument and reset to "" on cancellation;
         * navigateMatch compares it with the field text.
         */
        private String query = "";

        @Override
        protected void onPreExecute() {
            if (!stopped) {
                // Clears the previous search's highlighting on the UI thread before scanning
                // begins.
                matchedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return search((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Boolean) result);
        }

        protected Boolean search(String... params) {
            // A task cancelled before running reports true, but onCancelled handles the result
            // instead of onPostExecute.
            if (isCancelled()) {
                return true;
            }

            try {
                query = params[0];
                String lowerQuery = query.toLowerCase();
                if (lowerQuery.length() > 0) {
                    // Reads the adapter from the background thread, relying on the list not
                    // changing while the search runs.
                    int count = adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (((IconEntry) adapter.getItem(i)).getLabel().toLowerCase().toLowerCase()
                                .contains(lowerQuery)) {
                            // The cancellation check happens under the lock, so a cancelled task
                            // stops adding positions once cancel has been requested.
                            synchronized (matchedPositions) {
                                if (!isCancelled()) matchedPositions.add(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            // Always returns true, even after an exception; showResults decides the outcome from
            // the cancellation state, not this value.
            return true;
        }

        /**
         * Safe to call repeatedly: cancel is requested only once, and the query is blanked so
         * navigateMatch treats the task as stale.
         */
        public void cancelSearch() {
            stopped = true;
            query = "";
            if (!isCancelled()) {
                cancel(false);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled search clears its partial matches unless a newer search has replaced
            // it, and leaves searchFinished false.
            showResults(false);
        }

        protected void showResults(Boolean result) {
            // Only the current task clears the shared matches; an older cancelled task must not
            // wipe a newer search's results.
            if (isCancelled()) {
                if (searchTask == this) {
                    matchedPositions.clear();
                }
            } else {
                try {
                    if (matchedPositions.size() > 0) {
                        // update UI
                        selectedIndex = 0;
                        // Refreshes rows so matches are highlighted, then jumps to the first
                        // matched position.
                        adapter.notifyDataSetChanged();
                        listView.setSelection(matchedPositions.get(selectedIndex));
                        // select again after a short delay so the refreshed list has been laid out
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isInvalid()) {
                                    return;
                                }
                                if (selectedIndex < matchedPositions.size()) {
                                    listView.setSelection(matchedPositions.get(selectedIndex));
                                }
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                // Set even when nothing matched, so forward/backward presses on the same text do
                // not restart the search.
                searchFinished = true;
            }
        }

        /**
         * Returns "" before the search runs and after cancellation; otherwise it returns the text
         * that was searched.
         */
        public String getQuery() {
            return query;
        }

    }

}
