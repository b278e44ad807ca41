/*
 * Lets the user pick an installed app's activity to build a shortcut from. A background task lists
 * installed apps that declare activities as collapsed groups, and expanding a group starts a
 * second task that loads that package's exported activities as its children. Tapping a child saves
 * its icon to a temporary file and opens CreateShortCutEditActivity with the icon path and the
 * component names. A search bar matches app labels in another task and collects matching group
 * indices in searchResults, and the forward and back buttons then move the list selection through
 * them. Progress goes to the hosting CreateShortCutActivity through a Handler, and both loaders
 * drop their results if they were stopped or the fragment has lost its activity.
 */
package org.test.flashtest.shortcutmake.applist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.shortcutmake.ActivityListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.shortcutmake.model.ActivityEntry;
import org.test.flashtest.shortcutmake.model.AppGroup;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;

public class ActivityListFragment extends Fragment implements OnClickListener {
    private final String TAG = "ActivityListFragment";
    /**
     * Name of the single scratch file in StoragePaths.tempDir that receives the clicked activity's
     * icon; each child click deletes and rewrites it before launching the editor.
     */
    private final String tempFileName = "shortcut_tmp.dat";
    private ExpandableListView listView;
    private ProgressBar progressBar;
    private ProgressHandler progressHandler;
    private InstalledAppsLoader installedAppsLoader;
    private PackageActivityLoader packageLoader;
    /**
     * Group positions whose children have been loaded. A position is added only after a load
     * completes, so expanding the group again reuses its children instead of querying the package
     * manager again.
     */
    private HashSet<Integer> expandedGroups;
    private ActivityListAdapter adapter;

    //검색관련
    private ViewGroup searchLayout;
    private ImageView searchIcon;
    private EditText searchEdit;
    private ImageView filterDelIcon;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private ImageButton closeButton;
    /**
     * True once a SearchTask for the current query has completed; navigate then only steps through
     * searchResults instead of starting a new search.
     */
    private boolean searchDone = false;
    private SearchTask searchTask;
    /**
     * Position within searchResults of the currently selected hit; set back to 0 whenever a search
     * completes with hits.
     */
    private int searchIndex = 0;
    /**
     * Group indices of apps whose label matches the query, in list order. The background search
     * adds to it while holding its lock.
     */
    private Vector<Integer> searchResults = new Vector<>();
    /**
     * Text last passed to search or navigate; the text watcher compares against it so that setting
     * the field to the same text does not restart a search.
     */
    private String lastQuery = ""; // 검색어 저장용

    public ActivityListFragment() {
        expandedGroups = new HashSet<>();
    }

    /**
     * Inflates the layout, sends the search bar buttons to onClick and installs listeners for
     * group expansion, child clicks and search text. These listeners use adapter, which is only
     * created later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quick_shortcut_make_actlist_activity, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.loadingPb);
        listView = (ExpandableListView) view.findViewById(R.id.activityListview);

        //검색관련
        searchLayout = (ViewGroup) view.findViewById(R.id.searchLayout);
        searchIcon = (ImageView) view.findViewById(R.id.searchIconIv);
        searchEdit = (EditText) view.findViewById(R.id.edtSearchWord);
        filterDelIcon = (ImageView) view.findViewById(R.id.filterDelIv);
        filterDelIcon.setOnClickListener(this);

        forwardButton = (ImageButton) view.findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        backwardButton = (ImageButton) view.findViewById(R.id.btnBackward);
        backwardButton.setOnClickListener(this);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        // A group's activities are fetched the first time it expands. A loader still running for
        // another group is stopped first, so only the latest expansion fills in children. A
        // stopped loader does not record its group, so that group is loaded again on its next
        // expansion.
        listView.setOnGroupExpandListener(new OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // activities of a group are loaded only once
                if (!expandedGroups.contains(groupPosition)) {
                    if (packageLoader != null) {
                        packageLoader.stopTask();
                    }
                    AppGroup clickedGroup = (AppGroup) adapter.getGroup(groupPosition);
                    if (clickedGroup != null) {
                        packageLoader = new PackageActivityLoader(groupPosition, clickedGroup.getPackageName());
                        packageLoader.startTask();
                    }
                }
            }
        });
        listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Writes the child's icon to the scratch file, deleting any previous copy first,
                // and opens the editor only when the save reports success. The editor gets the
                // label, package, class and icon path as extras. Returning true marks the click as
                // handled either way.
                try {
                    ActivityEntry child = (ActivityEntry) adapter.getChild(groupPosition, childPosition);
                    if (child != null) {
                        File dir = new File(StoragePaths.tempDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File f = new File(dir, tempFileName);
                        f.delete();
                        boolean created = ImageUtils.saveBitmap(getActivity(), f, child.getIcon(), false, false);
                        if (created) {
                            Intent intent = new Intent(getActivity(), CreateShortCutEditActivity.class);
                            intent.putExtra("extra_app_name", child.getLabel());
                            intent.putExtra("extra_package_name", child.getPackageName());
                            intent.putExtra("extra_class_path", child.getClassName());
                            intent.putExtra("extra_image_file_path", f.getAbsolutePath());
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                return true;
            }
        });

        // Pressing the keyboard's search action acts like the forward button, so the first press
        // runs the search and later presses step to the next hit.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forwardButton.performClick();
                    ret = true;
                }
                return ret;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each edit that changes the text starts a new search, and search stops the previous
            // task first.
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!lastQuery.equals(text)) {
                    search(text);
                }
            }
        });

        return view;
    }

    /**
     * The handler, adapter and loader are built here rather than in onCreateView because they need
     * the hosting activity. The casts mean this fragment only works inside CreateShortCutActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //처리 핸들러
        progressHandler = new ProgressHandler((CreateShortCutActivity) getActivity());

        // The adapter is given the same searchResults vector that the search methods fill and
        // clear, and each change is followed by notifyDataSetChanged.
        adapter = new ActivityListAdapter(getActivity(), searchResults);

        listView.setAdapter(adapter);

        //data loading
        installedAppsLoader = new InstalledAppsLoader();
        installedAppsLoader.startTask((Void) null);

        //for search
        ((CreateShortCutActivity) getActivity()).setActivityFragment(this);
    }

    /**
     * Stops all three background tasks so their results are not applied to views being torn down,
     * and empties the search hits.
     */
    @Override
    public void onDestroyView() {
        if (installedAppsLoader != null) installedAppsLoader.stopTask();
        if (packageLoader != null) packageLoader.stopTask();
        if (searchTask != null) searchTask.stop();
        searchResults.clear();
        super.onDestroyView();
    }

    /**
     * The tasks check this before touching views or calling getActivity, because their results can
     * arrive after the fragment has lost its activity.
     */
    public boolean isFragmentGone() {
        return (getActivity() == null) || isDetached();
    }

    /**
     * Receives progress messages from InstalledAppsLoader's background loop on the main thread. It
     * holds the activity through a WeakReference, so queued messages do not keep a closed activity
     * alive, and it ignores messages once the activity is gone or finishing.
     */
    static class ProgressHandler extends Handler {
        WeakReference<CreateShortCutActivity> activityRef;

        ProgressHandler(CreateShortCutActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateShortCutActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Message 1 carries the total app count in arg1 and the 1-based current index
                    // in arg2. With 120 apps, the third message shows the app-name string followed
                    // by (3/120). The title changes only while the view pager is on page 1.
                    case 1:
                        if (activity.getViewPager().getCurrentItem() == 1) {
                            activity.setActionBarTitle(String.format("%s (%d/%d)", activity.getString(R.string.create_cut_appname), msg.arg2, msg.arg1));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Loads one package's activities for the group at groupIndex. The progress dialog is created
     * and shown in the constructor, so an instance has to be built on the main thread.
     */
    class PackageActivityLoader extends CommonTask2<Void, Void, List<ActivityEntry>> {
        private String packageName;
        private int groupIndex;
        private ProgressDialog progressDialog;

        PackageActivityLoader(int groupIndex, String packageName) {
            super();
            this.groupIndex = groupIndex;
            this.packageName = packageName;
            progressDialog = ProgressDialogs.createProgressDialog(getContext());
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ActivityEntry> doInBackground(Void... params) {
            return queryActivities(packageName);
        }

        /**
         * The dialog is dismissed before the stopped and fragment checks, so it is closed on every
         * path. Children are stored and the group is marked loaded only for a non-null result, and
         * expandGroup is posted to the list so it runs after setChildren. finished is set in
         * finally so it holds even after an early return.
         */
        @Override
        protected void onPostExecute(List<ActivityEntry> result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                if (isStopped()) return;
                if (isFragmentGone()) return;
                if (result != null) {
                    expandedGroups.add(groupIndex);
                    adapter.setChildren(groupIndex, result);
                    listView.post(new Runnable() {
                        public void run() {
                            listView.expandGroup(groupIndex);
                        }
                    });
                }
            } finally {
                finished.set(true);
            }
        }

        /**
         * Asks the package manager for the package's activities and keeps only exported ones, each
         * paired with the app's icon. Exceptions are logged, and any entries added before the
         * failure are kept. The result is null if the task was stopped, which tells onPostExecute
         * not to mark the group loaded.
         */
        private List<ActivityEntry> queryActivities(String pkgName) {
            List<ActivityEntry> entries = new ArrayList<>();
            PackageManager pm = getActivity().getPackageManager();
            try {
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.getApplicationInfo(pkgName, 0);
                } catch (NameNotFoundException e) {
                    Logger.error(e);
                }
                Logger.debug(TAG, "* " + pkgName);
                ActivityInfo[] activities;
                activities = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
                if (activities != null && activities.length > 0) {
                    String appName = appInfo.name;
                    String appLabel = pm.getApplicationLabel(appInfo).toString().replaceAll("\n", "");
                    Drawable ico = null;
                    Bitmap icon = null;
                    try {
                        ico = pm.getApplicationIcon(appInfo);
                    } catch (OutOfMemoryError e) {
                        Logger.error(e);
                    }
                    // Bitmap drawables are used directly, and any other drawable is drawn into a
                    // new ARGB_8888 bitmap. Intrinsic sizes are clamped to at least 1 because
                    // drawables without an intrinsic size report -1 and createBitmap rejects sizes
                    // below 1.
                    if (ico != null) {
                        if (ico instanceof BitmapDrawable) {
                            icon = ((BitmapDrawable) ico).getBitmap();
                        } else {
                            int w = Math.max(1, ico.getIntrinsicWidth());
                            int h = Math.max(1, ico.getIntrinsicHeight());

                            icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(icon);
                            ico.setBounds(0, 0, w, h);
                            ico.draw(canvas);
                        }
                    }

                    // All entries share the one app-level bitmap. Each entry gets its own label,
                    // with newlines removed.
                    for (ActivityInfo info : activities) {
                        String activityLabel = info.loadLabel(pm).toString().replaceAll("\n", "");
                        if (info.exported) {
                            Logger.debug(TAG, info.name);
                            entries.add(new ActivityEntry(appName, info.name, activityLabel, pkgName, icon));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            if (isStopped()) {
                entries = null;
            } else if (entries.size() > 0) {
                // Orders entries by label joined to class name with an underscore, so two
                // activities both labelled Settings are ordered by their class names.
                Collections.sort(entries, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareEntries((ActivityEntry) o1, (ActivityEntry) o2);
                    }

                    public int compareEntries(ActivityEntry ad1, ActivityEntry ad2) {
                        int result = 0;
                        try {
                            String str1 = ad1.getLabel() + "_" + ad1.getClassName();
                            String str2 = ad2.getLabel() + "_" + ad2.getClassName();
                            result = str1.compareTo(str2);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        return result;
                    }
                });
            }
            return entries;
        }
    }

    /**
     * Builds one AppGroup per installed package that declares activities on a background thread,
     * then hands the list to the adapter on the main thread. Children are not loaded here;
     * PackageActivityLoader supplies them when a group expands.
     */
    class InstalledAppsLoader extends CommonTask2<Void, Void, Void> {
        private ArrayList<AppGroup> groups = new ArrayList<>();
        private HashMap<Integer, ArrayList<ActivityEntry>> childrenByGroup = new HashMap<>();

        public InstalledAppsLoader() {
            super();
        }

        /**
         * The progress bar also serves as a busy flag: showSearchBar will not open while it is
         * visible, and onPostExecute hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isStopped()) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isStopped() && !isFragmentGone()) {
                loadInstalledApps();
            }
            return null;
        }

        /**
         * Results are dropped if the task was stopped or the fragment lost its activity. Otherwise
         * the adapter gets the groups, and the title is reset to the app-name string without a
         * counter.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isStopped() || isFragmentGone()) return;
                progressBar.setVisibility(View.GONE);

                adapter.setData(groups, childrenByGroup);
                ((CreateShortCutActivity) getActivity()).setActionBarTitle(getString(R.string.create_cut_appname));
            } finally {
                finished.set(true);
            }
        }

        /**
         * Apps are sorted by label before the loop, so the groups, and the indices that the search
         * stores, follow label order. Each app sends a progress message before it is queried, and
         * a failure on one app is logged while the loop moves on.
         */
        private void loadInstalledApps() {
            PackageManager pm = getActivity().getPackageManager();
            final List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
            Collections.sort(installedApps, new Comparator<ApplicationInfo>() {
                public int compare(ApplicationInfo o1, ApplicationInfo o2) {
                    return compareApps(o1, o2);
                }

                public int compareApps(ApplicationInfo ad1, ApplicationInfo ad2) {
                    return pm.getApplicationLabel(ad1).toString().compareTo(pm.getApplicationLabel(ad2).toString());
                }
            });

            if (!isStopped() && installedApps != null && installedApps.size() > 0) {
                for (int i = 0; i < installedApps.size(); i++) {
                    try {
                        if (isStopped()) break;
                        ApplicationInfo appInfo = installedApps.get(i);
                        progressHandler.sendMessage(Message.obtain(progressHandler, 1, installedApps.size(), (i + 1)));

                        Logger.debug(TAG, "* " + appInfo.packageName);
                        ActivityInfo[] activities;
                        activities = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES).activities;
                        // Packages without activities produce no group, so group positions do not
                        // line up with positions in installedApps.
                        if (activities != null && activities.length > 0) {
                            String pkgName = appInfo.packageName;
                            String appName = appInfo.name;
                            String appLabel = pm.getApplicationLabel(appInfo).toString().replaceAll("\n", "");
                            Drawable ico = null;
                            Bitmap icon = null;
                            try {
                                ico = pm.getApplicationIcon(appInfo);
                            } catch (OutOfMemoryError e) {
                                Logger.error(e);
                            }
                            if (ico != null) {
                                if (ico instanceof BitmapDrawable) {
                                    icon = ((BitmapDrawable) ico).getBitmap();
                                } else {
                                    int w = Math.max(1, ico.getIntrinsicWidth());
                                    int h = Math.max(1, ico.getIntrinsicHeight());

                                    icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(icon);
                                    ico.setBounds(0, 0, w, h);
                                    ico.draw(canvas);
                                }
                            }
                            AppGroup group = new AppGroup(appName, appLabel, pkgName, icon);
                            groups.add(group);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                // Removing queued progress messages keeps a late count from replacing the plain
                // title that onPostExecute sets.
                progressHandler.removeMessages(1);
            }
        }
    }

    /**
     * The clear icon stops the running search and empties the field. If the field held text, the
     * text watcher then calls search with the empty string, which clears the hits.
     */
    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            hideSearchBar();
        } else if (forwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            navigate(query, true);
        } else if (backwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            navigate(query, false);
        } else if (filterDelIcon == v) {
            searchDone = false;
            if (searchTask != null) searchTask.stop();
            searchEdit.setText("");
        }
    }

    /**
     * Opens only when the loading bar is not showing, so a search cannot start before the groups
     * exist.
     */
    public void showSearchBar() {
        if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) {
            searchLayout.setVisibility(View.VISIBLE);
            KeyboardUtils.showKeyboard(getActivity(), searchEdit, true);
        }
    }

    /**
     * Stops any search, clears the hits and the field, and resets lastQuery before setText. The
     * emptied field then matches lastQuery, so it does not trigger another search.
     */
    public void hideSearchBar() {
        searchLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
        searchDone = false;
        if (searchTask != null) searchTask.stop();
        searchResults.clear();
        adapter.notifyDataSetChanged();
        lastQuery = "";
        searchEdit.setText("");
        KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
    }

    public boolean isSearchBarVisible() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The stopped task's loop checks isCancelled before each add, so its later matches do not mix
     * into the new results. An empty query only clears the hits.
     */
    private void search(String text) {
        try {
            if (searchTask != null) searchTask.stop();
            searchDone = false;
            lastQuery = text;
            if (text.length() > 0) {
                searchResults.clear();
                searchTask = new SearchTask();
                searchTask.startTask(text);
            } else {
                searchResults.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs a fresh search when no search has completed for this text. It compares the text against
     * the task's query, which stop resets to the empty string. Otherwise it steps through the
     * existing hits.
     */
    private void navigate(String text, boolean fwd) {
        try {
            if (searchTask != null && !searchTask.getQuery().equals(text)) {
                searchDone = false;
            }
            if (!searchDone) {
                if (searchTask != null) searchTask.stop();
                lastQuery = text;
                if (text.length() > 0) {
                    searchResults.clear();
                    searchTask = new SearchTask();
                    searchTask.startTask(text);
                }
            } else {
                // Both directions wrap around: with 3 hits, forward from index 2 goes to 0 and
                // back from index 0 goes to 2.
                if (fwd) {
                    // when going forward
                    if ((searchIndex + 1) >= searchResults.size()) {
                        searchIndex = 0;
                    } else {
                        searchIndex++;
                    }
                } else {
                    // when going back
                    if ((searchIndex - 1) < 0) {
                        searchIndex = searchResults.size() - 1;
                    } else {
                        searchIndex--;
                    }
                }

                // perform navigation
                if (searchResults.size() > 0 && searchResults.size() > searchIndex) {
                    // The selection is applied 100 ms later. The delayed code checks the fragment
                    // and the bounds again because the hits can be cleared in the meantime.
                    adapter.notifyDataSetChanged();
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFragmentGone()) return;
                            if (searchIndex < searchResults.size()) listView.setSelection(searchResults.get(searchIndex));
                        }
                    }, 100);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            searchDone = false;
        }
    }

    /**
     * Scans group labels for the query on a background thread and stores matching group indices.
     * stopped and query belong to this task only, while the fragment's searchTask field tells
     * which task is current.
     */
    class SearchTask extends CommonTask<String, Void, Boolean> {
        private boolean stopped = false;
        private String query = "";

        @Override
        protected Boolean doInBackground(String... params) {
            return search(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleSearchResult(result);
        }

        /**
         * Clears old hits on the main thread before the scan starts, unless the task was stopped
         * before it ran.
         */
        @Override
        protected void onPreExecute() {
            if (stopped == false) {
                searchResults.clear();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Does a case-insensitive substring match on each group label: the query map matches
         * Google Maps because both are lowercased. Indices are added in ascending order, so hit 0
         * is the topmost match. Always returns true.
         */
        protected Boolean search(String... params) {
            if (isCancelled()) {
                return true;
            }
            try {
                query = params[0];
                String _lq = query.toLowerCase();
                if (_lq.length() > 0) {
                    int len = adapter.getGroupCount();
                    for (int i = 0; i < len; i++) {
                        AppGroup group = (AppGroup) adapter.getGroup(i);
                        if (group != null && group.getLabel() != null) {
                            String temp = group.getLabel();
                            if (temp.toLowerCase().toLowerCase().contains(_lq)) {
                                synchronized (searchResults) {
                                    if (!isCancelled()) searchResults.add(i);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return true;
        }

        /**
         * cancel(false) lets a running scan finish its loop. onCancelled then runs instead of
         * onPostExecute and clears the results if this is still the current search. The query is
         * reset so navigate sees it as stale.
         */
        public void stop() {
            stopped = true;
            query = "";
            if (!isCancelled()) {
                cancel(false);
            }
        }

        /**
         * Routes cancellation through handleSearchResult, which then takes its cancelled branch.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            handleSearchResult(false);
        }

        protected void handleSearchResult(Boolean result) {
            // A cancelled search clears its hits if it is still current and leaves searchDone false.
            if (isCancelled()) {
                if (searchTask == this) searchResults.clear();
            } else {
                // Selects the first hit now and again after 100 ms. searchDone is set even when
                // there are no hits, so pressing forward again with the same text does not repeat
                // the search.
                try {
                    if (searchResults.size() > 0) {
                        searchIndex = 0;

                        adapter.notifyDataSetChanged();
                        listView.setSelection(searchResults.get(searchIndex));
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFragmentGone()) return;
                                if (searchIndex < searchResults.size()) listView.setSelection(searchResults.get(searchIndex));
                            }
                        }, 100);
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
                searchDone = true;
            }
        }

        /**
         * Returns the text this task searched, or the empty string after stop; navigate treats a
         * mismatch as a reason to search again.
         */
        public String getQuery() {
            return query;
        }
    }

}
