/*
 * Runs delete, send, copy/move and open-folder actions for a list of start page items, and each
 * action first gathers the paths of the chosen entries. ImageItem entries count when selected is
 * set, FileItem entries when marked is set, and other element types are ignored. Every entry point
 * gets the activity through a weak reference and returns early once it has been collected. The
 * paths then go to a confirmation dialog, a progress dialog or another activity through an Intent.
 * An empty selection shows a short no-selection toast and stops.
 */
package org.test.flashtest.startpage;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class FileOperations {

    /**
     * Chooses how sendFilesWithMode sets the invokeSendAll flag passed to SendConfirmDialog: Auto
     * decides from the selection, AllType forces it on, and FileExtType forces it off.
     */
    public enum SendMode {
        Auto,
        AllType,
        FileExtType
    }

    /**
     * Held weakly so a pending dialog callback does not keep the activity reachable; each use
     * calls get() again.
     */
    private WeakReference<StartPageActivity> activityRef;

    public FileOperations(StartPageActivity activity) {
        activityRef = new WeakReference<StartPageActivity>(activity);
    }

    /**
     * Collects the selected paths and asks for confirmation, then either moves the files to the
     * trash or deletes them through a progress dialog. onDone runs only when the chosen job
     * reports true. The confirmation dialog and both completion callbacks share the same names
     * list, and the callbacks clear it when the job ends.
     */
    public <T> void deleteSelected(final ArrayList<T> items, final Runnable onDone) {
        if (activityRef == null || activityRef.get() == null) return;


        ArrayList<T> arrayList = items;

        // 선택된 삭제할 목록을 체크한다.
        final ArrayList<String> names = new ArrayList<String>();
        if(arrayList!=null) {
            for(T titem : arrayList) {
                if(titem instanceof ImageItem) {
                    ImageItem item = (ImageItem) titem;
                    if(item.selected) names.add(item.path);
                } else if(titem instanceof FileItem) {
                    FileItem item = (FileItem) titem;
                    if(item.marked) names.add(item.path);
                }
            }
        }
        if(names.size()==0) {
            ToastUtil.showToastWithDuration(activityRef.get(), activityRef.get().getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        DeleteConfirmDialog dlg = new DeleteConfirmDialog(activityRef.get(), new Callback2<Boolean, Boolean>() {
            @Override
            public void accept(Boolean result1, Boolean result2) {
                // A null or false first result ends here, so nothing is touched.
                if(activityRef.get() == null || result1 == null || !result1) {
                    return;
                }
                // A true second result picks the trash-can path; false or null falls through to
                // the delete job.
                if(result2!=null && result2) {
                    // The trash dialog takes File objects, so each collected path string is
                    // wrapped in the same order.
                    File [] fNames = new File[names.size()];
                    for(int i=0; i<names.size(); i++) {
                        fNames[i] = new File(names.get(i));
                    }
                    MoveTrashCanProgressDialog2.createAndShow(activityRef.get(), activityRef.get().getString(R.string.to_trash_job), fNames, new TaskWithExtras<Boolean>(){
                        @Override
                        public void run(Boolean result) {
                            if(result!=null && result && onDone != null){
                                onDone.run();
                            }
                            names.clear();
                        }
                    });
                } else {
                    // The delete job gets the shared names list itself, not a copy, and the
                    // callback clears that list once the job reports back.
                    CmdProgressDialog2.open(activityRef.get(), 3, activityRef.get().getString(R.string.delete_job) , "", names, new TaskWithExtras<Boolean>(){
                        @Override
                        public void run(Boolean result) {
                            if(result!=null && result && onDone != null){
                                onDone.run();
                            }
                            names.clear();
                        }
                    });
                }
            }
        });
        // The dialog is given the same list that the completion callbacks later clear.
        dlg.setPaths(names);
        dlg.show();

    }

    /**
     * Shortcut for sending with SendMode.Auto.
     */
    public <T> void sendSelected(ArrayList<T> items) {
        sendFilesWithMode(items, SendMode.Auto);
    }

    /**
     * Gathers the sendable paths, builds a confirmation message that lists their names, and
     * decides the all-types flag. differentExt records whether the chosen entries carry more than
     * one type value: position for ImageItem and fileType for FileItem. firstExt holds the first
     * value seen, with -1 meaning none seen yet.
     */
    public <T> void sendFilesWithMode(ArrayList<T> items, SendMode defaultMode) {
        if (activityRef == null || activityRef.get() == null) return;

        StartPageActivity activity = activityRef.get();

        ArrayList<T> arrayList = items;

        boolean invokeSendAll = false;
        // 선택된 목록을 체크한다.
        ArrayList<String> names = new ArrayList<String>();
        int firstExt = -1;
        boolean differentExt = false;
        StringBuilder message = new StringBuilder();
        message.append(activity.getString(R.string.msg_sendall_selected_files)).append("\n");

        if(arrayList!=null) {
            for(T titem : arrayList) {
                if( titem instanceof ImageItem) {
                    ImageItem item = (ImageItem) titem;
                    // ImageItem entries whose position is 2 are never sent; for the rest, position
                    // is the value compared below.
                    if(item.selected == true && item.position != 2) {
                        names.add(item.path);

                        // The comparison stops once a mismatch is found; for example, values 5, 5,
                        // 7 set differentExt at the third item.
                        if(!differentExt) {
                            if(firstExt == -1) firstExt = item.position;
                            else if(firstExt != item.position) differentExt = true;
                        }

                        // A name goes into the message only while the list holds fewer than 200
                        // entries after this add.
                        if(names.size()<200){
                            message.append(item.name).append("\n");
                        }
                    }
                } else if( titem instanceof FileItem) {
                    FileItem item = (FileItem) titem;
                    // Only FileItem entries whose itemType is 1 are sent.
                    if(item.marked && item.itemType == 1) {
                        names.add(item.path);

                        if(!differentExt) {
                            if(firstExt == -1) firstExt = item.fileType;
                            else if(firstExt != item.fileType) differentExt = true;
                        }

                        if(names.size()<200){
                            message.append(item.name).append("\n");
                        }
                    }
                }
            }
        }
        if(names.size() == 0) {
            ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        } else {
            switch (defaultMode) {
                // Auto turns invokeSendAll on only for mixed type values; a single-type selection
                // of any size leaves it false.
                case Auto:
                    if( differentExt ) invokeSendAll = true;
                    else if( names.size() > 1 ) invokeSendAll = false;
                    break;
                case FileExtType:
                    invokeSendAll = false;
                    break;
                case AllType:
                    invokeSendAll = true;
                    break;
            }
        }

        String title = activity.getString(R.string.popup_menitem_sendto);
        if( invokeSendAll ) title = activity.getString(R.string.popup_menitem_sendto_all);
        if(names.size()>=200){
            // 대량의 파일들을 선택한경우 200개까지만 이름을 표시하도록한다.
            message.append("...more...").append("\n");
        }

        ArrayList<File> sendFiles = new ArrayList<File>();
        for(int i=0; i<names.size(); i++) {
            sendFiles.add(new File(names.get(i)));
        }
        // The collected files and the flag go to SendConfirmDialog, which shows the chosen title
        // and the built message.
        SendConfirmDialog dlg = new SendConfirmDialog(activity, sendFiles, invokeSendAll);
        dlg.show(title, message.toString());
    }

    /**
     * Opens the browser activity with folder's absolute path as both root and start path and
     * fileName as the entry to focus; nothing happens when folder is missing or is not a
     * directory.
     */
    public void openFolder(File folder, String fileName) {
        if (activityRef == null || activityRef.get() == null) return;

        if(folder.exists() && folder.isDirectory()) {
            Intent intent = new Intent(activityRef.get(), ScrollMain.class);
            intent.putExtra("browserroot", folder.getAbsolutePath());
            intent.putExtra("startpath", folder.getAbsolutePath());
            intent.putExtra("file_to_focus", fileName);
            activityRef.get().startActivity(intent);
        }
    }

    /**
     * Copy variant of copyOrMove.
     */
    public <T> void copyFiles(String currentFolder, ArrayList<T> items) {
        copyOrMove(currentFolder, items, true);
    }

    /**
     * Move variant of copyOrMove, sending false as the copy flag.
     */
    public <T> void moveFiles(String currentFolder, ArrayList<T> items) {
        copyOrMove(currentFolder, items, false);
    }

    /**
     * Builds the path list and starts FileCopyMoveActivity with the current folder and the copy
     * flag (true to copy, false to move).
     */
    private <T> void copyOrMove(String currentFolder, ArrayList<T> items, boolean copy) {
        if (activityRef == null || activityRef.get() == null) return;

        StartPageActivity activity = activityRef.get();

        ArrayList<T> arrayList = items;

        // 선택된 목록을 체크한다.
        ArrayList<String> names = new ArrayList<String>();
        if(arrayList!=null) {
            for(T titem : arrayList) {
                if( titem instanceof ImageItem) {
                    ImageItem item = (ImageItem) titem;
                    if(item.selected) {
                        names.add(item.path);
                    }
                } else if( titem instanceof FileItem) {
                    FileItem item = (FileItem) titem;
                    if(item.marked) {
                        names.add(item.path);
                    }
                }
            }
        }
        if(names.size() == 0) {
            ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        String[] fNames = new String[names.size()];
        names.toArray(fNames);

        Intent intent = new Intent(activity, FileCopyMoveActivity.class);
        intent.putExtra("extra_current_folder", currentFolder);
        // More than 10 paths are written to CacheStore under filecopymove_cache instead of
        // travelling in the Intent; 10 or fewer go as extra_file_name_array. If saving fails, the
        // error is logged, its message is toasted when not empty, and the activity is not started.
        if(fNames.length>10) {
            try {
                CacheStore.saveStringArray(activity, "filecopymove_cache", fNames);
            } catch(IOException e) {
                ErrorLogger.log(e);
                String msg = e.getMessage();
                if(StringUtils.isNotEmpty(msg)) {
                    ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_SHORT);
                }
                return;
            }
        } else {
            intent.putExtra("extra_file_name_array", fNames);
        }
        intent.putExtra("extra_is_copy", copy);
        activity.startActivity(intent);
    }

}
