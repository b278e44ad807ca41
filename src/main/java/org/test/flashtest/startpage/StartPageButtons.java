/*
 * Wires the start page tiles to click handling and runs the storage pickers reached from them.
 * initViews must run first: it finds each tile in the given view, registers this object as their
 * listener, and starts a background task. That task finds a non-primary storage path and hides the
 * SD card and USB tiles when there is nothing for them to open. onClick then starts media lists or
 * FTP screens or forwards to activity.handleAction, while the SD card and USB tiles wait for the
 * task to set loaded. The USB tile shows a drive list with usage figures, and a pick maps its
 * index back to a stored path and ends in activity.requestPermission.
 */
package org.test.flashtest.startpage;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.valvolia.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.MediaFilesFragment;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.StorageLocation;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.OtgFileUtils;

public class StartPageButtons implements View.OnClickListener{

    /**
     * Null until initViews assigns them from the layout.
     */
    public ViewGroup primaryStorageBtn;
    public ViewGroup sdcardStorageBtn;
    public ViewGroup usbStorageBtn;
    public ViewGroup systemBtn;
    public ViewGroup rootExplorerBtn;
    public ViewGroup ftpClientBtn;
    public ViewGroup ftpServerBtn;
    public ViewGroup httpServerBtn;
    public ViewGroup sdcardStatusBtn;
    public ViewGroup systemInfoBtn;
    public ViewGroup trashCanBtn;
    public ViewGroup hiddenFolderBtn;
    public ViewGroup launcherBtn;
    /**
     * Drive picker for the USB tile; prepareDialog dismisses the previous one and builds a fresh
     * one on each showDriveDialog call.
     */
    private SystemNewDetailDialog newDetailDialog;
    /**
     * Created once by prepareDialog and handed to every new picker; it reads drives to turn a
     * chosen index into a path.
     */
    private TaskWithExtras<Integer> dialogCallback;
    /**
     * Plain list dialog of AppSettings.storageRoots, rebuilt by showExternalStorageDialog on each
     * call.
     */
    private SystemDetailDialog detailDialog;
    /**
     * Created once by showExternalStorageDialog and reused for every later list dialog.
     */
    private TaskWithExtras<Integer> detailCallback;
    /**
     * Holds the entries last shown by showDriveDialog, so an index returned by the picker selects
     * an entry of this list.
     */
    private List<StorageLocation> drives;
    /**
     * Strong reference, used both on the UI thread and from the background volume check.
     */
    private StartPageActivity activity;

    public StartPageButtons(StartPageActivity activity) {
        this.activity = activity;
    }

    private ViewGroup musicBtn;
    private ViewGroup photoBtn;
    private ViewGroup movieBtn;
    private ViewGroup documentBtn;
    private ViewGroup appBtn;
    private ViewGroup downloadBtn;
    private ViewGroup favoriteBtn;

    /**
     * Must be called with the inflated start page view before any click arrives; if any id is
     * missing, findViewById returns null and the setOnClickListener calls below throw
     * NullPointerException.
     */
    public void initViews(View view) {
        musicBtn = (ViewGroup) view.findViewById(R.id.musicBtn);
        photoBtn = (ViewGroup) view.findViewById(R.id.photoBtn);
        movieBtn = (ViewGroup) view.findViewById(R.id.movieBtn);
        documentBtn = (ViewGroup) view.findViewById(R.id.documentBtn);
        appBtn = (ViewGroup) view.findViewById(R.id.appBtn);
        downloadBtn = (ViewGroup) view.findViewById(R.id.downloadBtn);
        favoriteBtn = (ViewGroup) view.findViewById(R.id.favoriteBtn);

        primaryStorageBtn = (ViewGroup) view.findViewById(R.id.primaryStorageBtn);
        sdcardStorageBtn = (ViewGroup) view.findViewById(R.id.sdcardStorageBtn);
        usbStorageBtn = (ViewGroup) view.findViewById(R.id.usbStorageBtn);
        systemBtn = (ViewGroup) view.findViewById(R.id.systemBtn);
        rootExplorerBtn = (ViewGroup) view.findViewById(R.id.rootExplorerBtn);
        ftpClientBtn = (ViewGroup) view.findViewById(R.id.ftpClientBtn);
        ftpServerBtn = (ViewGroup) view.findViewById(R.id.ftpServerBtn);
        httpServerBtn = (ViewGroup) view.findViewById(R.id.httpServerBtn);
        sdcardStatusBtn = (ViewGroup) view.findViewById(R.id.sdcardStatusBtn);
        systemInfoBtn = (ViewGroup) view.findViewById(R.id.systemInfoBtn);
        trashCanBtn = (ViewGroup) view.findViewById(R.id.trashCanBtn);
        hiddenFolderBtn = (ViewGroup) view.findViewById(R.id.hiddenFolderBtn);
        launcherBtn = (ViewGroup) view.findViewById(R.id.launcherBtn);

        musicBtn.setOnClickListener(this);
        photoBtn.setOnClickListener(this);
        movieBtn.setOnClickListener(this);
        documentBtn.setOnClickListener(this);
        appBtn.setOnClickListener(this);
        downloadBtn.setOnClickListener(this);
        favoriteBtn.setOnClickListener(this);
        primaryStorageBtn.setOnClickListener(this);
        sdcardStorageBtn.setOnClickListener(this);
        usbStorageBtn.setOnClickListener(this);
        systemBtn.setOnClickListener(this);
        rootExplorerBtn.setOnClickListener(this);
        ftpClientBtn.setOnClickListener(this);
        ftpServerBtn.setOnClickListener(this);
        httpServerBtn.setOnClickListener(this);
        sdcardStatusBtn.setOnClickListener(this);
        systemInfoBtn.setOnClickListener(this);
        trashCanBtn.setOnClickListener(this);
        hiddenFolderBtn.setOnClickListener(this);
        launcherBtn.setOnClickListener(this);

        //외부 저장소(OTG/SD카드등)인지 검사하여 버튼 상태를 설정한다.
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

            // The volume scan runs off the UI thread, and the visibility changes are posted back
            // to it through runOnUiThread.
            @Override
            public void run() {
                // If the activity is already finishing, the whole check is skipped and loaded
                // stays false, so the SD card and USB tiles ignore clicks.
                if(activity.isFinishing()==false) {
                    try {
                        // The DeviceInfo volume cache is refreshed before the AppSettings lists
                        // below are read.
                        DeviceInfo.refreshVolumeCache();

                        String inner = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Takes the first entry of AppSettings.selectedFiles whose absolute path
                        // differs from the primary external storage directory; for example, with
                        // the primary path first and a second path after it, the second path
                        // becomes otherStoragePath.
                        for(int i = 0; i < AppSettings.selectedFiles.size(); i++) {
                            File file = AppSettings.selectedFiles.get(i);
                            if (!inner.equals(file.getAbsolutePath())) {
                                otherStoragePath = file.getAbsolutePath();
                                break;
                            }
                        }

                        // Checked again because the activity may have started finishing while the
                        // scan ran.
                        if(activity.isFinishing()==false) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Tiles are only ever hidden here, never shown again, so their
                                    // layout visibility is the starting state.
                                    if(TextUtils.isEmpty(otherStoragePath)) {
                                        sdcardStorageBtn.setVisibility(View.GONE);
                                    }

                                    if(AppSettings.storageRoots.size()==0) {
                                        usbStorageBtn.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    finally {
                        // Set in finally so the storage tiles unlock even when the scan throws.
                        loaded = true;
                    }
                }
            }

        });
    }
    /**
     * Written by the background task and read by onClick on the UI thread.
     */
    private boolean loaded = false;

    /**
     * An empty value means no second storage path was found; both the hide check and onClick test
     * for emptiness.
     */
    private String otherStoragePath = "";
    /**
     * Compares the clicked view with each tile by identity; a view that matches none of them is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if(v==musicBtn) {
            Intent intent = new Intent(activity, MediaFileListActivity.class);
            // The media type travels as the enum ordinal, so reordering
            // MediaFilesFragment.MediaType changes which list opens.
            intent.putExtra("media_type", MediaFilesFragment.MediaType.Music.ordinal());
            activity.startActivity(intent);
        } else if(v==photoBtn) {
            Intent intent = new Intent(activity, MediaFileListActivity.class);
            intent.putExtra("media_type", MediaFilesFragment.MediaType.Photo.ordinal());
            activity.startActivity(intent);
        } else if(v==movieBtn) {
            Intent intent = new Intent(activity, MediaFileListActivity.class);
            intent.putExtra("media_type", MediaFilesFragment.MediaType.Video.ordinal());
            activity.startActivity(intent);
        } else if(v==documentBtn) {
            Intent intent = new Intent(activity, MediaFileListActivity.class);
            intent.putExtra("media_type", MediaFilesFragment.MediaType.Document.ordinal());
            activity.startActivity(intent);
        } else if(v==appBtn) {
            // Tiles without their own screen here forward to activity.handleAction with a resource
            // id and the clicked view.
            activity.handleAction(R.id.app_layout, v);
        } else if(v==downloadBtn) {
            activity.handleAction(R.id.download_tv, v);
        } else if(v==favoriteBtn) {
            activity.handleAction(R.id.favoriate_tv, v);
        } else if(v==primaryStorageBtn) {
            activity.handleAction(R.id.sdcard_layout, v);

        } else if(v==sdcardStorageBtn) {
            // Ignored until the background task has finished and found a second storage path.
            if(loaded && StringUtils.isNotEmpty(otherStoragePath)) {
                activity.requestPermission(otherStoragePath);
            }
        } else if(v==usbStorageBtn) {
            // Requires the scan to be done and at least one storage root to exist.
            if(loaded && AppSettings.storageRoots.size()>0) {
                showOtgStorageDialog();
            }
        } else if(v==systemBtn) {
            activity.handleAction(R.id.system_tv, v);
        } else if(v==rootExplorerBtn) {
            activity.handleAction(R.id.rootexplorer_tv, v);
        } else if(v==ftpClientBtn) {
            Intent intent = new Intent(activity, FtpSelectServerActivity.class);
            activity.startActivity(intent);
        } else if(v==ftpServerBtn) {
            Intent intent = new Intent(activity, FTPServerControlActivity.class);
            activity.startActivity(intent);
        } else if(v==httpServerBtn) {
            activity.handleAction(R.id.httpserver_tv, v);
        } else if(v==sdcardStatusBtn) {
            activity.handleAction(R.id.sdcarduse_tv, v);
        } else if(v==systemInfoBtn) {
            activity.handleAction(R.id.systeminfo_tv, v);
        } else if(v==trashCanBtn) {
            activity.handleAction(R.id.recyclebin_tv, v);
        } else if(v==hiddenFolderBtn) {
            activity.handleAction(R.id.hiddenzone_tv, v);
        } else if(v==launcherBtn) {
            activity.handleAction(R.id.defaultapp_tv, v);
        }
    }

    /**
     * Builds one OTG entry for each readable root directory, with a usage label, and appends a
     * final entry that leads to the plain storage list. If no root qualifies, it goes straight to
     * showExternalStorageDialog. That also happens when the SDK is below HONEYCOMB_MR1, because
     * the loop is then skipped.
     */
    private void showOtgStorageDialog() {
        List<StorageLocation> storageLocations = new ArrayList<StorageLocation>();
        long total;
        long free;
        long used = -1;
        double avail = -1;
        String size="";
        DecimalFormat df = new DecimalFormat("##0.00");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) {
            for(File drivepath : AppSettings.storageRoots) {
                if(drivepath.isDirectory() && drivepath.canRead()) {
                    // Reset for every drive so figures from the previous drive never carry over.
                    used = -1;
                    avail = -1;
                    size = "";
                    total = DeviceInfo.totalBytes(drivepath);
                    free = DeviceInfo.freeBytes(drivepath);

                    // Usage is computed only when both sizes are known (not -1); for example,
                    // total 200 and free 50 give used 150 and avail 75.0, shown as 75.00.
                    if (total != -1 && free != -1) {
                        used = total - free;
                        avail = (double) used / total * 100;
                    }
                    // A label is built whenever total is known, with a negative used clamped to 0;
                    // the percentage is added only when avail was computed.
                    if (-1 != total && total >= 0) {
                        if (used < 0L)
                            used = 0;
                        size = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
                        if (avail >= 0)
                            size += ", " + activity.getString(R.string.used) + ":" + df.format(avail) + "%";
                    }
                    StorageLocation location = new StorageLocation(StorageLocation.StorageType.OTG_STORAGE, drivepath.getName(), drivepath.getAbsolutePath(), size);
                    storageLocations.add(location);
                }
            }
        }
        if(storageLocations.size()>0) {
            String otgMsg = activity.getString(R.string.otg_other_drives);
            // The trailing entry has no path; dialogCallback recognises its type and opens
            // showExternalStorageDialog instead.
            StorageLocation location = new StorageLocation(StorageLocation.StorageType.OTG_STORAGE_POPUP, otgMsg, "", "");
            storageLocations.add(location);

            showDriveDialog(storageLocations);

        } else {
            showExternalStorageDialog();
        }
    }

    /**
     * Shows pathset in the drive picker. Each DialogItem carries its position i in pathset, and
     * drives is refilled with the whole of pathset. The index returned to dialogCallback therefore
     * selects the same StorageLocation, even when an entry of another type was left out of the
     * items.
     */
    public void showDriveDialog(List<StorageLocation> pathset) {
        prepareDialog();

        java.util.ArrayList<org.test.flashtest.browser.dialog.DialogItem> valueset = new java.util.ArrayList<org.test.flashtest.browser.dialog.DialogItem>();

        BitmapDrawable usbIcon = null;
        BitmapDrawable internalPhone = null;
        BitmapDrawable externalSdcard = null;
        // A failed icon load is logged and leaves that icon null, and the items are still built.
        try {
            usbIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getUsbIcon(3));
            internalPhone = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getPhoneIcon72(3));
            externalSdcard = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getSdStorageIcon(3));
        } catch(Exception e) {
            ErrorLogger.log(e);
        }

        for(int i = 0; i < pathset.size(); i++) {
            StorageLocation value = pathset.get(i);
            if (value.type == StorageLocation.StorageType.INNER_STORAGE) {
                valueset.add(new org.test.flashtest.browser.dialog.DialogItem(i, value.name, activity.getString(R.string.internal_sdcard), value.label, internalPhone, null));
            } else if (value.type == StorageLocation.StorageType.EXTERNAL_STORAGE) {
                valueset.add(new org.test.flashtest.browser.dialog.DialogItem(i, value.name, activity.getString(R.string.external_stroage), value.label, externalSdcard, null));
            } else if (value.type == StorageLocation.StorageType.OTG_STORAGE) {
                valueset.add(new org.test.flashtest.browser.dialog.DialogItem(i, value.name, "OTG", value.label, usbIcon, null));
            } else if (value.type == StorageLocation.StorageType.OTG_STORAGE_POPUP) {
                valueset.add(new org.test.flashtest.browser.dialog.DialogItem(i, value.name, "", "", usbIcon, null));
            }
        }
        // drives is only filled here, so the callback always sees the list most recently shown.
        if (drives == null)
            drives = new ArrayList<StorageLocation>();
        else
            drives.clear();
        drives.addAll(pathset);

        // Callback, items and tag are set on the freshly built dialog before it is shown.
        newDetailDialog.setCallback(dialogCallback);
        newDetailDialog.setItems(valueset);
        newDetailDialog.setTag(null);
        newDetailDialog.scrollToTop();
        newDetailDialog.show();

    }

    /**
     * Dismisses any picker still open, creates the shared callback on first use, and builds a new
     * SystemNewDetailDialog; showDriveDialog relies on newDetailDialog being non-null afterwards.
     */
    private void prepareDialog() {
        try {
            if (newDetailDialog != null)
                newDetailDialog.dismiss();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (dialogCallback == null) {

            dialogCallback = new TaskWithExtras<Integer>() {

                @Override
                public void run(Integer idx) {
                    // A null index, or one past the end of drives, does nothing; any exception is
                    // logged rather than rethrown.
                    if (idx == null)
                        return;
                    try {
                        File file = null;
                        if (drives != null && drives.size() > idx) {
                            StorageLocation loc = drives.get(idx);
                            // The trailing popup entry switches to the plain storage list instead
                            // of opening a path.
                            if (loc.type == StorageLocation.StorageType.OTG_STORAGE_POPUP) {
                                showExternalStorageDialog();
                                return;
                            } else {
                                file = new File(loc.path);
                            }
                        }

                        // Permission is requested only for a path that still exists as a
                        // directory.
                        if (file != null && file.exists() && file.isDirectory()) {
                            activity.requestPermission(file.getAbsolutePath());
                        }

                    } catch(Exception e) {
                        ErrorLogger.log(e);
                    }
                }

            };
        }

        newDetailDialog = new SystemNewDetailDialog(activity, dialogCallback);
        // The left-icon window feature is requested on the new dialog before it is shown.
        newDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

    }


    /**
     * Shows every entry of AppSettings.storageRoots, in the same order, as a name plus usage line,
     * and handles a pick through detailCallback. Unlike the OTG list, it does not filter on
     * readability.
     */
    private void showExternalStorageDialog() {
        try {
            if (detailDialog != null)
                detailDialog.dismiss();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        ArrayList<Object> valueset = new ArrayList<Object>();
        long total;
        long free;
        long used = -1;
        double avail = -1;
        String size;
        DecimalFormat df = new DecimalFormat("##0.00");
        for(int i = 0; i < AppSettings.storageRoots.size(); i++) {
            File drivepath = AppSettings.storageRoots.get(i);
            String drivename = drivepath.getName();
            total = DeviceInfo.totalBytes(drivepath);
            free = DeviceInfo.freeBytes(drivepath);

            // When both sizes are known, used and a percentage are computed; otherwise both are
            // reset to -1 so no figure from the previous root appears.
            if(total != -1 && free != -1) {
                used = total-free;
                avail = (double)used/total*100;
            }  else {
                used = -1;
                avail = -1;
            }

            size = "";
            if(-1 != total && total >=0) {
                if(used < 0L) used = 0;
                size = "("+Formatter.formatFileSize(activity, used)+"/"+Formatter.formatFileSize(activity, total)+")";
                // Usage goes on a second line of the same label, after the root name: sizes in
                // brackets, then the localized used text and the percentage.
                drivename += "\n "+size;
                if(avail >= 0)
                    drivename += ", "+activity.getString(R.string.used)+":"+df.format(avail)+"%";
            }
            valueset.add(drivename);
        }

        if(detailCallback == null) {

            detailCallback = new TaskWithExtras<Integer>(){

                @Override
                public void run(Integer selected_idx) {
                    // Nothing happens for a null index or when no roots exist; the index is also
                    // range-checked against the current list, which may have changed since the
                    // dialog was built.
                    if(selected_idx == null || AppSettings.storageRoots == null || AppSettings.storageRoots.size()==0) {
                        return;
                    }
                    try {
                        if(selected_idx >=0 && selected_idx<AppSettings.storageRoots.size()) {
                            File drivepath = AppSettings.storageRoots.get(selected_idx);
                            // Permission is requested for an existing directory, or for an OTG
                            // path when OtgFileUtils.requestSafIfNeeded returns false.
                            // requestSafIfNeeded is only called when the directory check fails and
                            // the path is an OTG path.
                            if((drivepath != null && drivepath.exists() && drivepath.isDirectory()) ||
                                    (drivepath != null && OtgFileUtils.isOtgPath(drivepath.getAbsolutePath()) && !OtgFileUtils.requestSafIfNeeded(activity, drivepath.getAbsolutePath())) ) {
                                activity.requestPermission(drivepath.getAbsolutePath());
                            }
                        }

                    } catch(Exception e) {
                        ErrorLogger.log(e);
                    }
                }

            };
        }

        // A new dialog is built on each call, after the old one was dismissed above.
        detailDialog = new SystemDetailDialog(activity, null, detailCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        BitmapDrawable d = null;
        try {
            // One usb_gray icon is shared by all items; if loading fails it stays null.
            d = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.usb_gray);
        } catch(Exception e) {
            ErrorLogger.log(e);
        }

        java.util.ArrayList<org.test.flashtest.browser.dialog.DialogItem> value = new java.util.ArrayList<org.test.flashtest.browser.dialog.DialogItem>();
        // Item i carries label i and index i, so the index handed to detailCallback matches the
        // position in storageRoots.
        for(int i=0; i<AppSettings.storageRoots.size(); i++) {
            CharSequence str = (CharSequence) valueset.get(i);
            value.add(new org.test.flashtest.browser.dialog.DialogItem(str, i, d, null));
        }

        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(value);
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();

    }

}
