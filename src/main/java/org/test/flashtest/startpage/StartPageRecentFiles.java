/*
 * Drives the start page's list of recently used files. It sets up a RecyclerView with a
 * TimelineAdapter and loads entries through a background task, either shortly after the list's
 * first layout or when the switch is turned on. Tapping an entry opens the file with a viewer
 * picked from its type code, falling back to the file browser activity; tapping a title opens that
 * folder in the browser. Multi-selection runs through a support ActionMode kept in the host
 * activity's actionMode field, which this class creates, titles and finishes, and whose menu hands
 * move, copy, send, delete, detail and open-folder actions to FileOperations and the detail tasks.
 * The activity is reached only through a weak reference, so methods that need it check that it is
 * still there.
 */
package org.test.flashtest.startpage;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.astrotheme.model.FileEntry;
import org.dalvero.astrotheme.sub.MainFragmentRecentFileTask;
import org.dalvero.astrotheme.widget.FastScrollRecyclerView;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class StartPageRecentFiles implements View.OnClickListener, TimelineAdapter.ItemActionListener,
        TimelineAdapter.SelectionCallback
{

    /**
     * Shared loader singleton; it is handed to the adapter together with the three option sets
     * built in setupRecentView.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Default icon options show the default icon for an empty URI or a failed load, and cache in
     * memory and on disk; the audio and movie sets also show their icon while loading, but cache
     * in memory only.
     */
    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions audioIconOptions;
    private DisplayImageOptions movieIconOptions;

    /**
     * Only the latest recent-file load is kept; loadRecentFiles cancels the previous one before it
     * starts another.
     */
    private MainFragmentRecentFileTask recentFileTask;
    /**
     * Encoding check for the text file being opened; detectEncodingAndOpen stops the previous one
     * before it starts a new one.
     */
    private EncodingCheckerTask encodingTask;

    private TimelineAdapter adapter;
    /**
     * Select-all toggle state; each press of the select-all menu item flips it, and creating or
     * dismissing the action mode resets it to false.
     */
    private boolean allSelected = false;

    protected DetailFileTask detailTask;
    protected DetailFileListTask detailListTask;

    /**
     * Stays null until setupRecentView runs; FirstLayoutLoader also reads it to remove its
     * listener.
     */
    FastScrollRecyclerView recentRecyclerView;
    private SwitchCompat showLatestSwitch;

    /**
     * The weak reference does not stop the activity from being collected, so get() can return null
     * at any callback, which is why nearly every method rechecks it.
     */
    WeakReference<StartPageActivity> activityRef;
    private FileOperations fileOperator;

    /**
     * FileOperations receives the activity directly, while this class itself keeps only the weak
     * reference.
     */
    public StartPageRecentFiles(StartPageActivity activity)
    {
        activityRef = new WeakReference<>(activity);
        fileOperator = new FileOperations(activity);
    }

    /**
     * Must run before the list can load or be selected, because it creates the adapter that the
     * rest of the class uses; the other methods guard against a null adapter for the case where
     * setup returned early.
     */
    public void setupRecentView(View view)
    {
        recentRecyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recentRv);
        // Returning here leaves the switch, the icon options and the adapter unset, so later calls
        // fall through their null checks.
        if (recentRecyclerView == null || activityRef.get() == null)
            return;

        showLatestSwitch = (SwitchCompat) view.findViewById(R.id.recentSWitch);
        showLatestSwitch.setOnClickListener(this);

        defaultIconOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        audioIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_audio_icon)
                .showImageForEmptyUri(R.drawable.file_audio_icon)
                .showImageOnFail(R.drawable.file_audio_icon)
                .cacheInMemory(true)
                .build();

        movieIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();

        // setChecked does not call the click listener, so this unchecks the switch without hiding
        // the list or saving the preference.
        showLatestSwitch.setChecked(false);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activityRef.get());
        // Auto-measure and disabled nested scrolling let the list size itself to its items inside
        // the page's own scrolling layout; setHasFixedSize(false) allows the size to change on
        // each reload.
        layoutManager.setAutoMeasureEnabled(true);
        recentRecyclerView.setLayoutManager(layoutManager);
        recentRecyclerView.setNestedScrollingEnabled(false);
        recentRecyclerView.setHasFixedSize(false);

        // This object is passed twice, as the item action listener and as the selection callback.
        adapter = new TimelineAdapter(activityRef.get(), this,
                imageLoader, defaultIconOptions, audioIconOptions, movieIconOptions, this);
        recentRecyclerView.setAdapter(adapter);
        // The first load is deferred until the list has been laid out; FirstLayoutLoader removes
        // itself after one call.
        recentRecyclerView.addOnLayoutChangeListener(new FirstLayoutLoader(this));
    }

    /**
     * Returns true only when an action mode was open and has now been finished, so the caller can
     * treat the back press as consumed.
     */
    public boolean handleBackPressed()
    {
        return dismissActionMode();
    }

    /**
     * Starts an action mode only if the activity has none; in both cases the title is refreshed to
     * match the current selection count.
     */
    @Override
    public void enterSelectionMode()
    {
        if (activityRef == null || activityRef.get() == null)
            return;

        StartPageActivity activity = activityRef.get();

        if (activity.actionMode == null)
        {
            activity.actionMode = activity.startSupportActionMode(new ActionMode.Callback()
            {
                @Override
                public boolean onCreateActionMode(final ActionMode mode, Menu menu)
                {
                    // Clearing first keeps the inflated selection menu from stacking on items
                    // already in the menu.
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.startpage_on_selectmode, menu);

                    allSelected = false;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    boolean ret = false;
                    AppSettings ts = AppSettings.getInstance();
                    // The icons are swapped only when the clickCount setting is at least 2, and
                    // the return value reports whether the menu was changed.
                    if (ts.clickCount >= 2)
                    {
                        menu.findItem(R.id.menu_delete)
                                .setIcon(R.drawable.ic_clear_black_24dp);

                        menu.findItem(R.id.menu_select_all)
                                .setIcon(R.drawable.ic_done_all_black_24dp);
                        ret = true;
                    }
                    return ret;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        // Toggles between select all and deselect all: the first press selects
                        // everything, the next clears it, and the title is then recounted.
                        case R.id.menu_select_all:
                            if (!allSelected)
                            {
                                allSelected = true;
                                if (adapter != null)
                                    adapter.selectAll();
                            }
                            else
                            {
                                allSelected = false;
                                if (adapter != null)
                                    adapter.deselectAll();
                            }
                            updateSelectionUi();
                            return true;

                        case R.id.menu_move:
                            if (adapter != null && adapter.countSelected() > 0)
                            {
                                // Move, copy and send act on the adapter's current selection and
                                // leave the action mode open.
                                fileOperator.moveFiles(null,
                                        adapter.getSelectedItems());
                            }
                            return true;

                        case R.id.menu_copy:
                            if (adapter != null && adapter.countSelected() > 0)
                            {
                                fileOperator.copyFiles(null,
                                        adapter.getSelectedItems());
                            }
                            return true;

                        case R.id.menu_send:
                            if (adapter != null && adapter.countSelected() > 0)
                            {
                                fileOperator.sendSelected(
                                        adapter.getSelectedItems());
                            }
                            return true;

                        case R.id.menu_delete:
                            if (adapter != null && adapter.countSelected() > 0)
                            {
                                // After deletion the runnable closes selection mode and reloads
                                // the list, unless the activity has gone in the meantime.
                                fileOperator.deleteSelected(
                                        adapter.getSelectedItems(),
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (activityRef == null || activityRef.get() == null)
                                                    return;

                                                dismissActionMode();
                                                loadRecentFiles();
                                            }
                                        });
                            }
                            return true;

                        case R.id.menu_detail:
                        {
                            if (adapter != null)
                            {
                                // Any running detail task is stopped first. One selected item
                                // shows its own detail, several show a list detail, and an empty
                                // selection shows nothing.
                                cancelDetailTask();
                                stopDetailTask();

                                final ArrayList<?> selectedItems = adapter.getSelectedItems();
                                if (selectedItems.size() == 1)
                                {
                                    Object obj = selectedItems.get(0);
                                    showDetail(obj);
                                }
                                else if (selectedItems.size() > 1)
                                {
                                    showDetailList(selectedItems);
                                }
                            }
                            return true;
                        }

                        case R.id.menu_open_filepos:
                            if (adapter != null && adapter.countSelected() > 0)
                            {
                                if (adapter.getSelectedItems().size() > 0)
                                {
                                    // Only the first selected item is used; its cacheFile's parent
                                    // folder is opened with the file name passed along for focus.
                                    ImageItem item2 = adapter.getSelectedItems().get(0);
                                    File dir = item2.cacheFile.getParentFile();
                                    if (dir != null)
                                    {
                                        fileOperator.openFolder(dir, item2.cacheFile.getName());
                                    }
                                    // The action mode is finished even when the file has no parent
                                    // folder and nothing was opened.
                                    dismissActionMode();
                                }
                            }
                            return true;

                        default:
                            return false;
                    }
                }

                // Runs on every end of the mode, including the close button and back. Clearing the
                // activity field lets enterSelectionMode start a fresh mode next time.
                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    if (activityRef == null || activityRef.get() == null)
                        return;

                    activityRef.get().actionMode = null;
                    if (adapter != null)
                    {
                        adapter.deselectAll();
                    }
                }
            });
        }
        // The title is refreshed even when the mode already existed, so a new selection updates
        // the counter.
        if (adapter != null)
            setActionTitle(adapter.countSelected());
    }

    @Override
    public void updateSelectionUi()
    {
        if (activityRef == null || activityRef.get() == null || adapter == null)
            return;

        setActionTitle(adapter.countSelected());
    }

    /**
     * Title format is selected/total, with total taken from countImages; for example 3 selected
     * out of 12 gives "3/12". Without an adapter the title is blank.
     */
    protected void setActionTitle(int selCount)
    {
        if (activityRef == null || activityRef.get() == null)
            return;

        StartPageActivity activity = activityRef.get();
        if (activity.actionMode != null)
        {
            if (adapter != null)
            {
                activity.actionMode.setTitle(selCount + "/"
                        + adapter.countImages());
            }
            else
            {
                activity.actionMode.setTitle("");
            }
        }
    }

    /**
     * Selection mode lasts exactly as long as the activity holds a non-null action mode.
     */
    @Override
    public boolean isSelectionMode()
    {
        return (activityRef != null && activityRef.get() != null
                && activityRef.get().actionMode != null);
    }

    /**
     * Always returns false and takes no action for this event.
     */
    @Override
    public boolean onFileAction(File parent, ImageItem items, File cacheFile, View view,
            AbstractFileComparator comparator)
    {
        return false;
    }

    /**
     * A null file is ignored, and a missing file only shows a short toast when the activity is
     * still there.
     */
    @Override
    public void onFileClick(File file)
    {
        if (file != null)
        {
            if (file.exists())
                openFile(file);
            else
                if (activityRef != null && activityRef.get() != null)
                {
                    ToastUtil .showToastResWithDuration(activityRef.get(),
                            R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
                }
        }
    }

    /**
     * Only an existing directory opens the browser, rooted at and starting from that path; a
     * non-empty selItemName is passed so the browser can focus that entry.
     */
    @Override
    public void onTitleClick(String path, String selItemName)
    {
        if (StringUtils.isNotEmpty(path) && activityRef != null && activityRef.get() != null)
        {
            File f = new File(path);
            if (f.exists() && f.isDirectory())
            {
                Intent i = new Intent(activityRef.get(), ScrollMain.class);
                i.putExtra("browserroot", path);
                i.putExtra("startpath", path);
                if (StringUtils.isNotEmpty(selItemName))
                    i.putExtra("file_to_focus", selItemName);
                activityRef.get().startActivity(i);
            }
        }
    }

    /**
     * The previous task is cancelled before the activity check, so an early return does not leave
     * an older load running.
     */
    final void loadRecentFiles()
    {
        if (recentFileTask != null)
        {
            recentFileTask.cancelTask();
        }
        if (activityRef.get() == null)
            return;

        // The selection is dropped before the list contents are replaced.
        dismissActionMode();

        recentFileTask = new MainFragmentRecentFileTask(activityRef.get(), new TaskWithExtras()
        {
            public void run(Object obj)
            {
                // The task result is cast unchecked to a FileEntry list and applied only while the
                // activity is alive and not finishing; requestLayout lets the auto-measured list
                // resize to the new item count.
                List<FileEntry> list = (List<FileEntry>)obj;
                if (activityRef.get() != null && !activityRef.get().isFinishing())
                {
                    adapter.setItems(list);
                    recentRecyclerView.requestLayout();
                }
            }
        });
        recentFileTask.startTask((Void) null);

    }

    /**
     * Tries a viewer matched to the file type first; when none claims the file it opens the
     * browser at the file's folder.
     */
    private void openFile(File file)
    {
        if (activityRef == null || activityRef.get() == null)
        {
            return;
        }

        // open By type
        boolean opened = openFileByType(activityRef.get(), file);
        if (!opened)
            openInBrowser(file);
    }

    /**
     * A directory opens as both root and start path. A file opens its parent instead, with the
     * name passed as "lauchfile"; for example dir/notes.txt starts at dir with "lauchfile" set to
     * notes.txt.
     */
    private void openInBrowser(File file)
    {
        if (activityRef == null || activityRef.get() == null)
        {
            return;
        }

        boolean isDir = false;
        String dir = null;
        if (file.isDirectory())
        {
            isDir = true;
            dir = file.getAbsolutePath();
        }
        else
        {
            isDir = false;
            dir = file.getParent();
        }

        Intent i = new Intent();
        i.setClass(activityRef.get(), ScrollMain.class);
        i.putExtra("startpath", dir);
        i.putExtra("browserroot", dir);

        if (!isDir)
            i.putExtra("lauchfile", file.getName());

        activityRef.get().startActivity(i);
    }

    /**
     * Returns true when a viewer or an asynchronous open took the file, and false to make openFile
     * fall back to the browser. Exact codes are tested in a fixed order against the masked groups:
     * 96 and 97 are checked before the 96 group, so 96 opens as text while 98 goes to the office
     * viewer. A code such as 34 matches no exact value and no tested group, so it reaches the
     * preview branch.
     */
    private boolean openFileByType(Context context, File file)
    {
        boolean handled = true;

        StringBuilder mimeType = new StringBuilder();
        // type codes are grouped by their high nibble
        int type = FileUtils2.getFileTypeCode(file, mimeType);
        if (type == 32)
        {
            FileIntentHelper.openFlash(context, file, true);
        }
        else
            if ((type & 0xF0) == 16)
            {
                FileIntentHelper.openImageViewer(context, file, true);
            }
            else
                if ((type & 0xF0) == 48)
                {
                    FileIntentHelper.openAudio(context, file, true);
                }
                else
                    if ((type & 0xF0) == 64)
                    {
                        FileIntentHelper.openVideo(context, file, true);
                    }
                    else
                        if ((type & 0xF0) == 80)
                        {
                            // Files in this group are left unhandled on purpose, so they open in
                            // the browser.
                            handled = false;
                        }
                        else
                            if (type == 96 || type == 97)
                            {
                                FileIntentHelper.openTextDirect(context, file, true);
                            }
                            else
                                if ((type & 0xF0) == 96)
                                {
                                    FileIntentHelper.openOfficeDocument(context, file, type, true);
                                }
                                else
                                    if (type == 33)
                                    {
                                        FileIntentHelper.openPdf(context, file, true);
                                    }
                                    else
                                        if (type == 35)
                                        {
                                            // The APK and chooser paths pass false as the last
                                            // flag, unlike the viewers above.
                                            FileIntentHelper.openApk(context, file, false);
                                        }
                                        else
                                            if (type == 36)
                                            {
                                                FileIntentHelper.openWithChooser(context, file, false);
                                            }
                                            else
                                                if (AppSettings.getInstance().showPreview)
                                                {
                                                    if (FileIntentHelper.isCodeFile(mimeType.toString()))
                                                    {
                                                        detectEncodingAndOpen(file);
                                                    }
                                                    else
                                                        handled = false;
                                                }
                                                else
                                                {
                                                    handled = false;
                                                }
        return handled;
    }

    /**
     * The check's result reaches the callback as a String encoding, and the text is opened with it
     * only if the activity is still alive and not finishing.
     */
    void detectEncodingAndOpen(final File file)
    {
        if (encodingTask != null)
        {
            encodingTask.stop();
        }
        if (activityRef == null || activityRef.get() == null)
            return;

        encodingTask = new EncodingCheckerTask(activityRef.get(), file, new TaskWithExtras()
        {
            public void run(Object context)
            {
                String enc = (String) context;
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing())
                {
                    FileIntentHelper.openTextWithEncoding(activityRef.get(), file, enc, false);
                }
            }
        });
        encodingTask.start();
    }

    /**
     * Finishes the mode and clears the activity field at once, so isSelectionMode turns false
     * right away. allSelected is reset even when no mode was open, and only an open mode makes the
     * result true.
     */
    protected boolean dismissActionMode()
    {
        boolean handled = false;
        if (activityRef != null && activityRef.get() != null && activityRef.get().actionMode != null)
        {
            StartPageActivity activity = activityRef.get();
            activity.actionMode.finish();
            activity.actionMode = null;

            if (adapter != null)
            {
                adapter.deselectAll();
            }
            handled = true;
        }
        allSelected = false;
        return handled;
    }

    /**
     * Only ImageItem and FileItem get a detail task; any other object type is ignored.
     */
    protected <T extends Object> void showDetail(T file)
    {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (file instanceof ImageItem)
        {
            detailTask = new DetailFileTask(activityRef.get(), (ImageItem) file);
            detailTask.startTask((Void) null);
        }
        else if (file instanceof FileItem)
        {
            detailTask = new DetailFileTask(activityRef.get(), (FileItem) file);
            detailTask.startTask((Void) null);
        }
    }

    /**
     * Stops any running list detail task before replacing it with one for this selection.
     */
    protected <T extends Object> void showDetailList(ArrayList<T> fileList)
    {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (detailListTask != null)
        {
            detailListTask.stop();
        }

        detailListTask = new DetailFileListTask(activityRef.get(), fileList);
        detailListTask.startTask((Void) null);
    }

    private void cancelDetailTask()
    {
        if (detailTask != null)
            detailTask.stop();
    }

    private void stopDetailTask()
    {
        if (detailTask != null)
            detailTask.stop();
    }

    /**
     * Turning the switch on shows the list and reloads it, and turning it off hides it. The new
     * state is stored under "show_latest_files" whenever the activity is still there.
     */
    @Override
    public void onClick(View view)
    {
        if (showLatestSwitch == view)
        {
            if (showLatestSwitch.isChecked())
            {
                recentRecyclerView.setVisibility(View.VISIBLE);
                loadRecentFiles();
            }
            else
                recentRecyclerView.setVisibility(View.GONE);

            if (activityRef.get() != null)
            {
                PreferenceStore .setBoolean( activityRef.get(),
                        "show_latest_files", showLatestSwitch.isChecked());
            }
        }
    }

    /**
     * Static helper holding a strong reference to the owning StartPageRecentFiles; it runs the
     * first load once the list has been laid out.
     */
    static class FirstLayoutLoader implements View.OnLayoutChangeListener {
        final StartPageRecentFiles recentFiles;

        FirstLayoutLoader(StartPageRecentFiles recentFiles) {
            this.recentFiles = recentFiles;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removing itself first makes this run for the first layout change only, so later
            // relayouts do not trigger reloads.
            recentFiles.recentRecyclerView.removeOnLayoutChangeListener(this);
            // The load is posted to the app's UI handler with a 500 ms delay and is skipped if the
            // activity is gone or finishing by then.
            ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recentFiles.activityRef.get() != null && !recentFiles.activityRef.get().isFinishing()) {
                        recentFiles.loadRecentFiles();
                    }
                }
            }, 500);
        }
    }
}
