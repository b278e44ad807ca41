/*
 * Shows how much storage four media categories use (music, photos, movies, documents) and opens
 * the matching browsers, app manager or download folder. A swipe refresh cancels any running
 * MediaUsageReadTask and starts a new one, which fills the four usage fields off the UI thread and
 * then writes each size and count into its text views. The media buttons start
 * MediaFileListActivity with request code 1; onActivityResult then passes the returned path to the
 * host's FileLocateListener. The download button goes straight to that listener, or through a
 * two-choice dialog whose last pick is saved in preferences.
 */
package org.dalvero.toolbox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.sellatec.app.ApplicationManager;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.astrotheme.widget.MySwipeRefreshLayout;
import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.toolbox.c.ActionCallback;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.AutoDismissChoiceDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.MediaFilesFragment;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;

/**
 * The inherited refreshLayout and baseActivity are used throughout; refreshLayout is first
 * assigned in onViewCreated, so the refresh and task code depend on that having run.
 */
public class MediaUsageFragment extends AbstractFileListFragment implements View.OnClickListener, ActionCallback {

    private ViewGroup musicButton;
    private TextView musicCountText;
    private TextView musicSizeText;
    private ViewGroup photoButton;
    private TextView photoCountText;
    private TextView photoSizeText;
    private ViewGroup movieButton;
    private TextView movieCountText;
    private TextView movieSizeText;
    private ViewGroup documentButton;
    private TextView documentCountText;
    private TextView documentSizeText;
    private ViewGroup appButton;
    private TextView appCountText;   // unused
    private TextView appSizeText;    // unused
    private ViewGroup downloadButton;

    /**
     * Each usage pair holds the total size in bytes as first and the file count as second; it
     * stays null until the task's query for that category returns.
     */
    private Pair<Long, Integer> musicUsage;
    private Pair<Long, Integer> movieUsage;
    private Pair<Long, Integer> photoUsage;
    private Pair<Long, Integer> documentUsage;

    /**
     * Holds only the latest task; onRefresh cancels it before replacing it, so an older task
     * cannot write stale figures.
     */
    private MediaUsageReadTask readTask;

    /**
     * Set in onAttach from the host context; every path that reports a located file checks it for
     * null first.
     */
    private SearchResultFragment.FileLocateListener fileSelectListener;

    /**
     * The arguments bundle is empty; the fragment reads no arguments back in the shown code.
     */
    public static MediaUsageFragment newInstance() {
        MediaUsageFragment fragment = new MediaUsageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Keeps this instance across configuration changes, so the usage pairs and readTask
        // survive a rotation and a new view can be filled again.
        setRetainInstance(true);
        initFileListResource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.media_file_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.refreshView);
        // This fragment's onRefresh is what starts the usage scan, so the swipe gesture is the
        // trigger for loading the figures.
        refreshLayout.setOnRefreshListener(this);

        musicButton = (ViewGroup) view.findViewById(R.id.musicBtn);
        musicCountText = (TextView) view.findViewById(R.id.musicCntTv);
        musicSizeText = (TextView) view.findViewById(R.id.musicSizeTv);

        photoButton = (ViewGroup) view.findViewById(R.id.photoBtn);
        photoCountText = (TextView) view.findViewById(R.id.photoCntTv);
        photoSizeText = (TextView) view.findViewById(R.id.photoSizeTv);

        movieButton = (ViewGroup) view.findViewById(R.id.movieBtn);
        movieCountText = (TextView) view.findViewById(R.id.movieCntTv);
        movieSizeText = (TextView) view.findViewById(R.id.movieSizeTv);

        documentButton = (ViewGroup) view.findViewById(R.id.documentBtn);
        documentCountText = (TextView) view.findViewById(R.id.documentCntTv);
        documentSizeText = (TextView) view.findViewById(R.id.documentSizeTv);

        appButton = (ViewGroup) view.findViewById(R.id.appBtn);
        appCountText = (TextView) view.findViewById(R.id.appCntTv);
        appSizeText = (TextView) view.findViewById(R.id.appSizeTv);

        downloadButton = (ViewGroup) view.findViewById(R.id.downloadBtn);

        musicButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        movieButton.setOnClickListener(this);
        documentButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the scan so its post-execute step does not touch views of a destroyed fragment.
        cancelUsageTask();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FileLocateListener, or this cast throws ClassCastException at
        // attach time.
        fileSelectListener = (SearchResultFragment.FileLocateListener) context;
    }

    @Override
    public void onRefresh2() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.musicBtn: {
                Intent intent = new Intent(baseActivity, MediaFileListActivity.class);
                // The media type is sent as its enum ordinal, so the receiving activity must map
                // it back with the same enum order.
                intent.putExtra("media_type", MediaFilesFragment.MediaType.Music.ordinal());
                // Request code 1 is shared by all four media buttons and is the only code
                // onActivityResult handles.
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.photoBtn: {
                Intent intent = new Intent(baseActivity, MediaFileListActivity.class);
                intent.putExtra("media_type", MediaFilesFragment.MediaType.Photo.ordinal());
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.movieBtn: {
                Intent intent = new Intent(baseActivity, MediaFileListActivity.class);
                intent.putExtra("media_type", MediaFilesFragment.MediaType.Video.ordinal());
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.documentBtn: {
                Intent intent = new Intent(baseActivity, MediaFileListActivity.class);
                intent.putExtra("media_type", MediaFilesFragment.MediaType.Document.ordinal());
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.appBtn: {
                Intent intent = new Intent(baseActivity, ApplicationManager.class);
                startActivity(intent);
            }
            break;
            case R.id.downloadBtn: {
                ToolboxMainActivity activity = (ToolboxMainActivity) baseActivity;

                File srcDir0 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File extSdDir = activity.getExternalSdDir();
                // srcDir1 is null when there is no external SD directory or it does not exist, so
                // later checks must test it for null before calling exists().
                File srcDir1 = extSdDir != null && extSdDir.exists() ? new File(extSdDir, Environment.DIRECTORY_DOWNLOADS) : null;

                // Both folders present opens the chooser; only internal present locates srcDir0;
                // only the external one locates srcDir1; neither present does nothing and gives no
                // feedback.
                if (srcDir0.exists() && srcDir1 != null && srcDir1.exists()) {
                    showDownloadChoice(srcDir0, srcDir1, new ResultCallback<File>() {
                        @Override
                        public void accept(File file) {
                            // A null file is not reported to the listener.
                            if (file != null) {
                                if (fileSelectListener != null) {
                                    fileSelectListener.onFileLocated(file, null);
                                }
                            }
                        }
                    });
                } else if (srcDir0.exists()) {
                    if (fileSelectListener != null) {
                        fileSelectListener.onFileLocated(srcDir0, null);
                    }
                } else if (srcDir1 != null && srcDir1.exists()) {
                    if (fileSelectListener != null) {
                        fileSelectListener.onFileLocated(srcDir1, null);
                    }
                }
            }
            break;
        }
    }

    private void startUsageTask() {
        // A new task object is made every time, since each one runs only once and keeps its own
        // finished flag.
        readTask = new MediaUsageReadTask();
        readTask.startTask(new Void[]{null});
    }

    private void cancelUsageTask() {
        if (readTask != null) {
            readTask.cancelTask();
        }
    }

    /**
     * Inner class so it can write the fragment's usage fields and views directly; results move
     * through those fields, not through the task's return value.
     */
    class MediaUsageReadTask extends CommonTask {
        private final String taskName = "MediaUsageReadTask";
        /**
         * Set once the views are updated or the task is cancelled; together with isCancelled() it
         * stops any further queries or UI writes.
         */
        private boolean finished = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelledOrDone()) {
                // If the task was cancelled before this point, the spinner is not shown, so it is
                // not left spinning with nothing to stop it.
                refreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] inputs) {
            return computeUsage((Void[]) inputs);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateUsageViews((Void) result);
        }

        /**
         * The four queries run in order, music, photo, movie, document, each guarded by a fresh
         * cancellation check. A cancel between queries leaves the later fields as they were: null
         * on the first run, or the previous refresh's values otherwise.
         */
        protected Void computeUsage(Void... params) {
            if (!isCancelledOrDone()) {
                MediaSearcher mediaSearcher = new MediaSearcher();
                musicUsage = mediaSearcher.getTotalSizeAndCount(baseActivity, 2);

                if (!isCancelledOrDone()) {
                    photoUsage = mediaSearcher.getTotalSizeAndCount(baseActivity, 1);

                    if (!isCancelledOrDone()) {
                        movieUsage = mediaSearcher.getTotalSizeAndCount(baseActivity, 3);

                        if (!isCancelledOrDone()) {
                            documentUsage = mediaSearcher.getTotalSizeAndCount(baseActivity, 0);

                            if (!isCancelledOrDone()) {
                            }
                        }
                    }
                }
            }
            // Always null; the results live in the outer fields.
            return null;
        }

        protected void updateUsageViews(Void result) {
            // The superclass post-execute runs first, before the early return, so it runs even
            // when the task was cancelled.
            super.onPostExecute(result);

            try {
                if (isCancelledOrDone()) {
                    return;
                }
                // The spinner is stopped before the text updates, so an exception while formatting
                // cannot leave it spinning.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // A null pair leaves that category's text views showing whatever they held before.
                if (musicUsage != null) {
                    musicSizeText.setText(Formatter.formatFileSize(baseActivity, musicUsage.first));
                    musicCountText.setText(formatCountText((int) musicUsage.second));
                }

                if (photoUsage != null) {
                    photoSizeText.setText(Formatter.formatFileSize(baseActivity, photoUsage.first));
                    photoCountText.setText(formatCountText((int) photoUsage.second));
                }

                if (movieUsage != null) {
                    movieSizeText.setText(Formatter.formatFileSize(baseActivity, movieUsage.first));
                    movieCountText.setText(formatCountText((int) movieUsage.second));
                }

                if (documentUsage != null) {
                    documentSizeText.setText(Formatter.formatFileSize(baseActivity, documentUsage.first));
                    documentCountText.setText(formatCountText((int) documentUsage.second));
                }
            } finally {
                // The finally block marks the task finished even on early return or exception, so
                // a later cancelTask call does nothing.
                this.finished = true;
            }
        }

        private boolean isCancelledOrDone() {
            return finished || isCancelled();
        }

        /**
         * Safe to call repeatedly: the finished guard makes the second call a no-op. cancel(false)
         * asks the task to stop without interrupting the worker, which is why computeUsage polls
         * isCancelledOrDone between queries.
         */
        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }

        private String formatCountText(int count) {
            // Only counts above one use the plural string: 5 gives "5" plus the plural label,
            // while 1 and 0 both use the singular label.
            if (count > 1) {
                return String.format("%d %s", count, getString(R.string.ftp_files));
            }
            return String.format("%d %s", count, getString(R.string.ftp_file));
        }
    }

    @Override
    protected void initAdapter() {
        // not used
    }

    @Override
    protected void onPathChanged(File path) {
        // not used
    }

    @Override
    protected boolean onItemLongClick(View view, int position, Object item) {
        return false;
    }

    @Override
    protected void onItemClick2(View view, int position, Object item) {
        // not used
    }

    @Override
    protected void onHomeClick() {
        // not used
    }

    @Override
    public void onRefresh() {
        cancelUsageTask();
        startUsageTask();
    }

    @Override
    public void onReset() {
        // not used
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 1 and a non-empty "startpath" extra reaches the
        // listener; "file_to_focus" may be absent and is passed on as null.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    if (data != null && data.hasExtra("startpath")) {
                        String startPath = data.getStringExtra("startpath");
                        String focusName = data.getStringExtra("file_to_focus");
                        if (StringUtils.isNotEmpty(startPath) && fileSelectListener != null) {
                            fileSelectListener.onFileLocated(new File(startPath), focusName);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The list order, internal then external, must match the order of the labels and icons below,
     * because the chosen index selects from both.
     */
    private void showDownloadChoice(File source0, File source1, final ResultCallback<File> onCallback) {
        final ArrayList<File> sources = new ArrayList<>();
        sources.add(source0);
        sources.add(source1);
        // A value of -1 means the saved choice has not been loaded yet; it is read once from
        // preferences, defaulting to 0, and then kept in the AppSettings singleton for later
        // dialogs.
        if (AppSettings.getInstance().focusIndex == -1) {
            AppSettings.getInstance().focusIndex = PreferenceStore.getInt3(baseActivity, "fb_choosed_download_folder", 0);
        }
        final String[] items = {getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card)};
        AutoDismissChoiceDialog.create(baseActivity, "", items, new int[]{DialogHelper.getPhoneIcon48(2), DialogHelper.getSdStorageIcon48(2)},
                AppSettings.getInstance().focusIndex,
                new TaskWithExtras() {
                    @Override
                    public void run(Object extra) {
                        onSelected((Integer) extra);
                    }

                    public void onSelected(Integer idx) {
                        // The selection is dropped when isGone() is true.
                        if (isGone()) return;
                        // Indexes outside 0..1 are ignored, so no choice is saved and the callback
                        // is not called.
                        if (idx >= 0 && idx < sources.size()) {
                            // The pick is written both to preferences and to the in-memory
                            // focusIndex, so the next dialog preselects it, including after a
                            // restart.
                            PreferenceStore.setInt(baseActivity, "fb_choosed_download_folder", idx);
                            AppSettings.getInstance().focusIndex = idx;
                            File result = sources.get(idx);
                            onCallback.accept(result);
                        }
                    }
                });
    }
}
