/*
 * Runs the two-pane compare screen. Two FileListView panes share one ItemSelector, which tracks
 * the focused pane, and the buttons act on the marked entries of that pane. Compare hides the
 * panes, shows the compare layout and starts a CompareTask2 that fills FolderCompareView. The busy
 * flag keeps a second comparison from starting until onComparisonDone or stopComparison clears it.
 * Copy, move and delete go through a choice or confirm dialog and then CmdProgressDialog, and
 * finished or declined transfers reload both panes. Each pause writes the state of both panes to
 * the activity's private preferences.
 */
package filecompare.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import fc.core.CompareOptions;
import fc.core.DisplaySettings;
import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCContextMenuDialog;
import fc.dialogs.FCFileCopyDialog;
import fc.dialogs.FCFileCopyMoveDialog;
import fc.dialogs.FCFileDeleteDialog;
import fc.dialogs.FCOkDialog;
import fc.filecomparator.CompareTask2;
import fc.filecomparator.ProgressCounter;
import fc.util.FilePaths;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

/**
 * The two-pane folder compare screen, shown inside FolderCompareWrapperAct between the two folder
 * trees. Each pane browses a folder; "compare" lines both folders' entries up side by side and
 * marks each pair same or different (FolderCompareView); files are copied, moved (also by drag
 * and drop) and deleted between the panes.
 */
public class FolderCompare extends Activity implements View.OnClickListener {

    /**
     * The numbers 1 and 2 given to the panes are the side codes that copyListTo and transfer use
     * as well.
     */
    public FileListView leftSide;
    public FileListView rightSide;
    /** true while a comparison or a listing runs */
    public final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Both panes and the compare view share this selector, and it records which pane is current;
     * focusedSide and the Back key read that choice.
     */
    private ItemSelector selection;
    private FolderCompareView compareView;
    private View panesLayout;
    private View compareLayout;
    private TextView statusView;
    /**
     * Holds the running comparison, or null when none runs; compareSubFolders sets it and
     * onComparisonDone or stopComparison clears it.
     */
    private CompareTask2 compareTask;
    /**
     * This single options object and this single display settings object go to every CompareTask2,
     * so all comparisons on this screen share them.
     */
    private final CompareOptions options = new CompareOptions();
    private final DisplaySettings displaySettings = new DisplaySettings();

    /**
     * The handler is created while the activity is built on the main thread, so handleMessage runs
     * there and may change statusView directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // CompareTask2 sends 1 when both folders are listed and 5 with a status line
            if (msg.what == 5 && msg.obj != null) {
                statusView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                statusView.setText(R.string.msg_it_is_comparing);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, because a theme applies only
        // to views inflated after it.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_main_layout);

        panesLayout = findViewById(R.id.fcPanesLayout);
        compareLayout = findViewById(R.id.fcCompareLayout);
        statusView = (TextView) findViewById(R.id.fcStatusTv);
        for (int id : new int[]{R.id.fcCompareBtn, R.id.fcCopyBtn, R.id.fcMoveBtn, R.id.fcDeleteBtn, R.id.fcDiffBtn, R.id.fcHelpBtn, R.id.fcMenuBtn}) {
            findViewById(id).setOnClickListener(this);
        }

        // The selector is built first so that both panes can share it. setItems then links it back
        // to the panes, and selectSide(1) gives the left pane focus at start.
        selection = new ItemSelector();
        leftSide = new FileListView(this, selection, 1);
        rightSide = new FileListView(this, selection, 2);
        selection.setItems(leftSide, rightSide);
        selection.selectSide(1);
        compareView = new FolderCompareView(this, selection, handler);
        // The screen opens on the panes, with the compare layout gone.
        showCompare(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both panes write into one editor, and a single apply stores their state together in the
        // background.
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        leftSide.saveState(editor);
        rightSide.saveState(editor);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any comparison still running is stopped before the panes are released.
        stopComparison();
        leftSide.release();
        rightSide.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        // Back leaves the comparison first, then climbs a folder in the focused pane
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (compareLayout.getVisibility() == View.VISIBLE) {
                stopComparison();
                showCompare(false);
                return true;
            }
            FileListView current = selection.getCurrent();
            // navigateUp returns false when the pane cannot climb any higher, so Back then falls
            // through to the default handling.
            if (current != null && current.navigateUp()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @return the screen holding this one, whose side pages show the folder trees
     */
    public FolderCompareWrapperAct getTreePane() {
        // getParent is non-null only when this activity is embedded in a parent activity. Any
        // other parent, or none, gives null here, so callers must check the result.
        Activity parent = getParent();
        return parent instanceof FolderCompareWrapperAct ? (FolderCompareWrapperAct) parent : null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While busy is set, only Help works, and every other button shows a toast and does
        // nothing.
        if (busy.get() && id != R.id.fcHelpBtn) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_it_is_comparing), Toast.LENGTH_SHORT);
            return;
        }
        if (id == R.id.fcCompareBtn) {
            compareFolders();
        } else if (id == R.id.fcCopyBtn || id == R.id.fcMoveBtn) {
            FileListView from = focusedSide();
            // The target is always the pane that does not have focus.
            FileListView to = from == leftSide ? rightSide : leftSide;
            ArrayList<FileItem> marked = markedItems(from);
            if (marked.isEmpty()) {
                showMessage(R.string.fc_msg_select_files);
            } else {
                // The buttons pass mode 1 for copy or 2 for move, so they skip the copy-or-move
                // question that a drop (mode 0) asks.
                transfer(marked, new File(to.getCanonicalPath()), to.getSide(), id == R.id.fcCopyBtn ? 1 : 2);
            }
        } else if (id == R.id.fcDeleteBtn) {
            deleteMarked(focusedSide());
        } else if (id == R.id.fcDiffBtn) {
            showTextDiff();
        } else if (id == R.id.fcHelpBtn) {
            startActivity(new Intent(this, FolderCompareTutorialAct.class));
        } else if (id == R.id.fcMenuBtn) {
            showMenu();
        }
    }

    private void showMessage(int message) {
        // The callback is empty because this dialog only informs the user.
        FCOkDialog.create(this, getString(R.string.fc_help), getString(message), new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean ok) {
            }
        });
    }

    /**
     * The panes' menu: select mode on or off, mark or unmark all entries of the focused pane.
     */
    private void showMenu() {
        // Both panes always switch select mode together, so the left pane's flag stands for both
        // of them.
        final boolean selecting = leftSide.isSelectMode();
        ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem(getString(selecting ? R.string.fc_leave_select_mode : R.string.fc_select_mode), 1, null, null));
        items.add(new DialogItem(getString(R.string.select_all), 2, null, null));
        items.add(new DialogItem(getString(R.string.deselect_all), 3, null, null));
        FCContextMenuDialog menu = new FCContextMenuDialog(this, items, new TaskWithExtras<Integer>() {
            @Override
            public void run(Integer code) {
                // A null code is ignored, which also avoids unboxing null in the comparisons
                // below.
                if (code == null) {
                    return;
                }
                if (code == 1) {
                    leftSide.setSelectMode(!selecting);
                    rightSide.setSelectMode(!selecting);
                } else if (code == 2) {
                    // Select all first turns select mode on in both panes, so the marks are set
                    // while in select mode.
                    leftSide.setSelectMode(true);
                    rightSide.setSelectMode(true);
                    focusedSide().selectAll(FolderCompare.this);
                } else if (code == 3) {
                    focusedSide().deselectAll(FolderCompare.this);
                }
            }
        });
        menu.setHeaderText(getString(R.string.fc_menu));
        menu.show();
    }

    private FileListView focusedSide() {
        // Any current value other than the right pane, null included, falls back to the left pane.
        return selection.getCurrent() == rightSide ? rightSide : leftSide;
    }

    private static ArrayList<FileItem> markedItems(FileListView side) {
        ArrayList<FileItem> marked = new ArrayList<FileItem>();
        // If getSelectedItems returns null, the result is an empty list. Only items whose marked
        // flag is set are kept.
        ArrayList<FileItem> items = side.getSelectedItems();
        if (items != null) {
            for (FileItem item : items) {
                if (item.marked) {
                    marked.add(item);
                }
            }
        }
        return marked;
    }

    private void showCompare(boolean show) {
        // The two layouts are exclusive: one is VISIBLE while the other is GONE.
        compareLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        panesLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Compares the folders that the two panes show.
     */
    private void compareFolders() {
        String leftPath = leftSide.getCanonicalPath();
        String rightPath = rightSide.getCanonicalPath();
        // If either pane has no folder path, the compare stops before the current comparison is
        // cleared.
        if (leftPath == null || rightPath == null) {
            return;
        }
        // The view is cleared and given the new roots before the task starts, so rows fill in from
        // empty. parentId -1 with depth 0 marks this as the top level.
        compareView.clearComparison();
        compareView.setRootPaths(leftPath, rightPath);
        showCompare(true);
        compareSubFolders(leftPath, rightPath, -1, 0);
    }

    /**
     * Compares two folders. With parentId -1 the result replaces the comparison; otherwise it opens
     * below the row of that id.
     *
     * @param depth how deep the folders lie below the compared ones
     */
    public void compareSubFolders(String leftPath, String rightPath, int parentId, int depth) {
        // compareAndSet lets only one comparison run at a time. If busy is already true, the call
        // returns without starting a task, so a subfolder request made during a running comparison
        // is dropped.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        // Every comparison uses the same cache folder path.
        String cachePath = new File(getCacheDir(), "fc_compare_cache").getAbsolutePath();
        compareTask = new CompareTask2(compareView, handler, options, displaySettings, cachePath, leftPath, rightPath, parentId, depth) {
            @Override
            protected void onPostExecute(Object result) {
                // The task's own post-execute work runs first; onComparisonDone then clears the
                // task and the busy flag.
                super.onPostExecute(result);
                onComparisonDone();
            }
        };
        compareTask.addProgressListener(new ProgressCounter() {
            @Override
            protected void onProgress() {
                // percent is copied into a final local before posting, because the counter can
                // change before the Runnable runs. runOnUiThread moves the text change to the UI
                // thread whichever thread reports progress.
                final int shown = percent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText(getString(R.string.msg_it_is_comparing) + " " + shown + "%");
                    }
                });
            }
        });
        compareView.attachCompareTask(compareTask);
        compareView.setProgressVisible(true);
        // The task starts last, after the view holds it and shows the progress bar.
        compareTask.startTask(new Integer[]{null});
    }

    private void onComparisonDone() {
        // Clearing compareTask and busy here is what lets the next compareSubFolders call start.
        compareTask = null;
        busy.set(false);
        compareView.clearCompareTask();
        compareView.setProgressVisible(false);
        compareView.refreshList();
        statusView.setText(R.string.fc_compare_done);
    }

    private void stopComparison() {
        if (compareTask != null) {
            // busy is released at once, without waiting for the task to wind down.
            compareTask.stopComparison();
            compareTask.cancel(false);
            compareTask = null;
            compareView.resetCompareTask();
            busy.set(false);
        }
    }

    /**
     * Copies or moves files dropped onto the other pane.
     *
     * @param side the pane that receives them, 1 left, 2 right
     */
    public void copyListTo(ArrayList<FileItem> list, File dir, int side) {
        // Mode 0 makes transfer ask whether to copy or to move, and then ask for confirmation.
        transfer(list, dir, side, 0);
    }

    /**
     * @param mode 1 copy, 2 move, 0 asks which
     */
    private void transfer(final ArrayList<FileItem> items, final File targetDir, final int side, final int mode) {
        // An empty list, or a target that is not an existing folder, ends the call without any
        // message.
        if (items.isEmpty() || !targetDir.isDirectory()) {
            return;
        }
        final String target = FilePaths.getAbsolutePathString(targetDir);
        // A single offending item refuses the whole transfer. Adding "/" to both paths stops a
        // bare name prefix from matching: for item /a/b and target /a/bc, "/a/bc/" does not start
        // with "/a/b/", but the target /a/b/c does.
        for (FileItem item : items) {
            // into the folder they lie in, or a folder into itself: refused
            if (FilePaths.getAbsolutePathString(item.file.getParentFile()).equals(target)
                    || (item.file.isDirectory() && (target + "/").startsWith(FilePaths.getAbsolutePathString(item.file) + "/"))) {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }
        // Transfers from the buttons (mode 1 or 2) go straight to the copy dialog; drops (mode 0)
        // first ask whether to copy or move.
        if (mode != 0) {
            // the marked entries, to unmark any, and what to do with names that exist there
            FCFileCopyDialog.showCopy(this, getString(mode == 1 ? R.string.copy_job : R.string.move_job), mode, target, items, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean yes) {
                    // Only a true answer runs the transfer; false or null reloads the panes
                    // instead.
                    if (yes != null && yes) {
                        runTransfer(items, target, mode);
                    } else {
                        refreshPanes();
                    }
                }
            });
            return;
        }
        FCFileCopyMoveDialog.create(this, getString(R.string.drag_drop_job), target, items, new TaskWithExtras<Integer>() {
            @Override
            public void run(Integer chosen) {
                // Any answer other than 1 or 2, null included, counts as a cancel and only reloads
                // the panes.
                if (chosen != null && (chosen == 1 || chosen == 2)) {
                    confirmTransfer(items, target, side, chosen);
                } else {
                    refreshPanes();
                }
            }
        });
    }

    private void confirmTransfer(final ArrayList<FileItem> items, final String target, final int side, final int mode) {
        FCConfirmDialog.showConfirm(this, getString(mode == 1 ? R.string.copy : R.string.move), getString(R.string.msg_do_you_want_run), new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean yes) {
                if (yes == null || !yes) {
                    refreshPanes();
                    return;
                }
                runTransfer(items, target, mode);
            }
        });
    }

    private void runTransfer(ArrayList<FileItem> items, String target, int mode) {
        // The marked flags are read again here because the dialogs may have unmarked entries. When
        // none remain, nothing runs.
        ArrayList<String> paths = markedPaths(items);
        if (paths.isEmpty()) {
            refreshPanes();
            return;
        }
        // The callback reloads the panes whatever result CmdProgressDialog reports.
        CmdProgressDialog.show(this, mode, getString(mode == 1 ? R.string.copy_job : R.string.move_job), target, paths, new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean result) {
                refreshPanes();
            }
        });
    }

    /** The paths of the items that are still marked. */
    private static ArrayList<String> markedPaths(ArrayList<FileItem> items) {
        ArrayList<String> paths = new ArrayList<String>();
        for (FileItem item : items) {
            if (item.marked) {
                // The progress dialog receives absolute paths, not canonical ones.
                paths.add(item.file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Deletes the marked entries of a pane after the user confirms them.
     */
    private void deleteMarked(FileListView side) {
        final ArrayList<FileItem> items = markedItems(side);
        if (items.isEmpty()) {
            showMessage(R.string.fc_msg_select_files);
            return;
        }
        FCFileDeleteDialog.showDelete(this, getString(R.string.delete_job), items, new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean yes) {
                // A declined delete returns without reloading the panes.
                if (yes == null || !yes) {
                    return;
                }
                ArrayList<String> paths = markedPaths(items);
                if (!paths.isEmpty()) {
                    // Code 3 goes with the delete job, in the same slot where transfers pass 1 for
                    // copy and 2 for move.
                    CmdProgressDialog.show(FolderCompare.this, 3, getString(R.string.delete_job), "", paths, new TaskWithExtras<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            refreshPanes();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the line differences of the marked file of each pane.
     */
    private void showTextDiff() {
        ArrayList<FileItem> left = markedItems(leftSide);
        ArrayList<FileItem> right = markedItems(rightSide);
        // Each pane needs exactly one marked entry, and both must be regular files. Folders, no
        // marks or several marks show the hint instead.
        if (left.size() != 1 || right.size() != 1 || !left.get(0).file.isFile() || !right.get(0).file.isFile()) {
            showMessage(R.string.fc_msg_select_two_files);
            return;
        }
        Intent intent = new Intent(this, TextFileDiffAct.class);
        intent.putExtra("left_path", left.get(0).file.getAbsolutePath());
        intent.putExtra("right_path", right.get(0).file.getAbsolutePath());
        startActivity(intent);
    }

    private void refreshPanes() {
        // Both panes reload, because a copy, move or delete can change either folder.
        leftSide.refresh();
        rightSide.refresh();
    }
}
