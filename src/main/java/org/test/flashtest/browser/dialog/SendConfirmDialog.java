/*
 * Shows a confirmation dialog for sending a list of files, with a row of shortcut icons that each
 * send the files to one app through a chooser. show builds the dialog and starts AppListLoadTask,
 * which fills the shared items list from an app-private text file, or from targetPackages when the
 * file yields nothing, and then adds one icon view per item. The add button lets the user pick one
 * more activity, and a long press removes an icon. When allMimeTypes is set, FileTypeCheckTask may
 * clear it if every file has the same type code. Every dismissal ends in release, which stops both
 * tasks, saves the list if loading had finished, and drops the context, files and dialog.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.d.KakaoShareDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.naverattach.NaverAttachFileActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import com.renvanix.util.text.StringSplitter;

public class SendConfirmDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    /**
     * Default shortcut packages, used only when the saved list produces no items; each is added
     * only if it is installed and its label and icon load.
     */
    private final String[] targetPackages = {
            "com.kakao.talk",
            "jp.naver.line.android",
            "com.android.bluetooth",
            "com.snapchat.android",
            "com.facebook.orca",
            "com.google.android.gm",
            "com.evernote"
    };

    /**
     * Held weakly; updateRightBarVisibility and the long-press listener check get() for null,
     * while addItemView expects the row to still exist.
     */
    private WeakReference<LinearLayout> containerRef;
    private Context context;
    private ArrayList<File> files;
    private AlertDialog dialog;
    private boolean allMimeTypes;
    /**
     * Set only in show, when the locale string lowercases to the compared value; it gates the
     * neutral button and the separate share-dialog path in SendItemClickListener.
     */
    private boolean isKorean;
    private SendItemClickListener itemClickListener;
    private RemoveItemListener itemLongClickListener;
    /**
     * Both tasks are created in show and are cancelled and nulled by release.
     */
    private AppListLoadTask loadTask;
    private FileTypeCheckTask scanTask;

    /**
     * App-private file written by saveItems and read by loadItems, one shortcut per line.
     */
    private final String listFileName = "AppItem_List_Data.txt";
    /**
     * Shared by the load task, the icon views and saveItems; its order is the order of the icons
     * in the row.
     */
    private ArrayList<ShareTarget> items = new ArrayList<SendConfirmDialog.ShareTarget>();

    /**
     * Only stores the arguments. Nothing is shown until show is called, and release later clears
     * the passed files list itself.
     */
    public SendConfirmDialog(Context context, ArrayList<File> files, boolean allTypes) {
        this.context = context;
        this.files = files;
        this.allMimeTypes = allTypes;
    }

    public void show(CharSequence title, CharSequence message) {
        try {
            // For example "ko_KR" lowercases to the compared value; any failure is logged and
            // leaves isKorean false.
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale.toString().toLowerCase().equals("ko_kr")) {
                isKorean = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView = inflater.inflate(R.layout.multi_filesend_confirm_dialog, null);
        builder.setView(dlgView);

        TextView messageTv = (TextView) dlgView.findViewById(R.id.messageTv);
        messageTv.setText(message);

        ImageButton addAppBtn = (ImageButton) dlgView.findViewById(R.id.addAppBtn);
        addAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = "";
                if (allMimeTypes) {
                    type = "*/*";
                }

                Intent intent = FileIntentHelper.createSendIntent(context, files, type);
                PickActivityDialog dialog = new PickActivityDialog();
                dialog.show(context, intent, new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] param) {
                        handleAppSelected(param);
                    }

                    public void handleAppSelected(String[] infos) {
                        try {
                            // The picker reports the chosen activity as a two-element array of
                            // package name and activity name; anything else is ignored.
                            if (infos == null || infos.length != 2) {
                                return;
                            }

                            ShareTarget item = createItemForActivity(infos[0], infos[1]);
                            if (item != null) {
                                int size = items.size();
                                // contains uses ShareTarget.equals, which compares package names,
                                // so a second activity from a package already in the row is not
                                // added.
                                if (!items.contains(item)) {
                                    items.add(item);

                                    addItemView(item);
                                    updateRightBarVisibility();

                                    // The long-press hint appears only when an icon was actually
                                    // added.
                                    ToastUtil.showToastWithDuration(context,
                                            context.getString(R.string.msg_long_clock_delete_icon), Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        });

        LinearLayout container = (LinearLayout) dlgView.findViewById(R.id.appContainerLayout);
        containerRef = new WeakReference<LinearLayout>(container);

        builder.setPositiveButton(R.string.menu_item_send, this);
        builder.setNegativeButton(R.string.cancel, this);
        // The neutral button exists only for a Korean locale on Lollipop or later; it redirects
        // the same send intent to an activity of this app with setClass.
        if (isKorean) {
            if (LollipopFileUtils.isLollipopOrLater()) {
                builder.setNeutralButton("네이버메일", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String type = "";
                            if (allMimeTypes) {
                                type = "*/*";
                            }

                            Intent intent = FileIntentHelper.createSendIntent(context, files, type);
                            intent.setClass(context, NaverAttachFileActivity.class);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                            ErrorLogger.log(ex);
                        }
                    }
                });
                // AlertDialog creates its buttons only when it is shown, so the icon is applied
                // 100 ms later through the app's UI handler, by which time the dialog field is
                // assigned. If release has already run, the null check skips the work.
                ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            if (button != null) {
                                Drawable dw = ResourcesCompat.getDrawable(context.getResources(), R.drawable.naver_mail, null);
                                int h = dw.getIntrinsicHeight();
                                // Compound drawables need explicit bounds, so the intrinsic size
                                // is used; the leading space separates the text from the icon.
                                dw.setBounds(0, 0, dw.getIntrinsicWidth(), h);
                                button.setCompoundDrawables(dw, null, null, null);
                                button.setText(" " + button.getText());
                            }
                        }
                    }
                }, 100);
            }
        }

        dialog = builder.create();
        // Any dismissal, including back press and the dismiss calls in this class, ends in
        // release.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });
        dialog.show();

        // The listeners are created before the load task starts, so every icon view added by
        // onLoadFinished gets them.
        itemClickListener = new SendItemClickListener();
        itemLongClickListener = new RemoveItemListener();

        loadTask = new AppListLoadTask();
        loadTask.startTask(new Void[]{null});

        if (allMimeTypes) {
            scanTask = new FileTypeCheckTask(files, this);
            scanTask.startTask(new Void[]{null});
        }
    }

    /**
     * Handles the positive and negative buttons; the neutral button has its own listener. The
     * positive button sends all files through the generic send path, but only when the list is
     * non-empty.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String type = "";
            if (allMimeTypes) {
                type = "*/*";
            }

            if (context != null && files != null && files.size() > 0) {
                FileIntentHelper.sendFiles(context, files, type);
            }

            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }

        // release runs here as well as from the dismiss listener. A second call is harmless
        // because the first one has already nulled the tasks, emptied items and dropped files.
        release();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        release();
    }

    /**
     * Stops and clears everything tied to this dialog; after it runs, the object cannot be shown
     * again because context and files are gone.
     */
    private void release() {
        boolean loadFinished = true;
        if (loadTask != null) {
            // The load task's cancelled flag is set in the finally block of onLoadFinished, so
            // true here means the list was fully loaded. It is read before cancelTask sets it,
            // which keeps a half-loaded list from overwriting the saved file.
            loadFinished = loadTask.cancelled;
            loadTask.cancelTask();
            loadTask = null;
        }

        if (scanTask != null) {
            scanTask.cancelTask();
            scanTask = null;
        }

        // Saving needs the context, so it must happen before context is set to null below.
        if (loadFinished && items != null && items.size() > 0) {
            saveItems(context);
        }

        items.clear();

        if (files != null) {
            files.clear();
            files = null;
        }

        context = null;
        if (containerRef != null) {
            containerRef.clear();
        }

        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = null;
    }

    /**
     * Only whether package info exists matters; NameNotFoundException means the package is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a package-level shortcut from the application label and icon. It returns null when
     * the package is unknown, the label is empty, or the icon cannot be turned into a bitmap.
     */
    private ShareTarget createItemForPackage(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
            String label = appinfo.loadLabel(pm).toString();
            try {
                Drawable icon = pm.getApplicationIcon(appinfo);
                BitmapDrawable iconbm = null;
                if (icon instanceof BitmapDrawable) {
                    iconbm = (BitmapDrawable) icon;
                }
                // Icons that are not a BitmapDrawable are drawn into a new ARGB bitmap of the
                // icon's intrinsic size, so every ShareTarget holds a BitmapDrawable. An icon
                // without a positive intrinsic size makes createBitmap throw, and the outer catch
                // turns that into null.
                if (iconbm == null) {
                    Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);

                    iconbm = new BitmapDrawable(bm);
                }

                if (StringUtils.isNotEmpty(label) && iconbm != null) {
                    return new ShareTarget(iconbm, label, packageName);
                }
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Works like createItemForPackage but for one component: the label still comes from the owning
     * application, while the icon is the activity's own.
     */
    private ShareTarget createItemForActivity(String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
            String label = info.applicationInfo.loadLabel(pm).toString();
            try {
                Drawable icon = info.loadIcon(pm);
                BitmapDrawable iconbm = null;
                if (icon instanceof BitmapDrawable) {
                    iconbm = (BitmapDrawable) icon;
                }
                if (iconbm == null) {
                    Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);

                    iconbm = new BitmapDrawable(bm);
                }

                if (StringUtils.isNotEmpty(label) && iconbm != null) {
                    return new ShareTarget(iconbm, label, packageName, activityName);
                }
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Appends one icon view at the end of the row. The ShareTarget is stored as the view's tag,
     * which is how both listeners find the item behind a view.
     */
    private void addItemView(ShareTarget item) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.multi_filesend_confirm_dialog_imageitem, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.thumbIV);
        iconView.setImageDrawable(item.icon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerRef.get().addView(view, lp);
        view.setTag(item);
        view.setOnClickListener(itemClickListener);
        view.setOnLongClickListener(itemLongClickListener);
    }

    /**
     * Shows the divider bar on every icon except the last, whose bar is made INVISIBLE so it keeps
     * its space. With three icons, children 0 and 1 show the bar and child 2 hides it; running
     * this again after an add or a removal gives the former last icon its bar back.
     */
    private void updateRightBarVisibility() {
        ViewGroup scrollParent = containerRef.get();
        if (scrollParent != null && scrollParent.getChildCount() > 0) {
            for (int i = 0; i < scrollParent.getChildCount(); i++) {
                boolean show;
                if (i == scrollParent.getChildCount() - 1) {
                    show = false;
                } else {
                    show = true;
                }

                View view = scrollParent.getChildAt(i);
                if (view == null) {
                    continue;
                }
                view = view.findViewById(R.id.rightBarView);
                if (view == null) {
                    continue;
                }

                if (show) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // inner class
    // //////////////////////////////////////////////////////////////////////////////////////////

    class SendItemClickListener implements View.OnClickListener {
        /**
         * Sends all files to the tapped shortcut's package through a chooser. It then dismisses
         * this dialog in every case, even when the tag is not a ShareTarget.
         */
        @Override
        public void onClick(View v) {
            final Object o = v.getTag();
            if (o != null && o instanceof ShareTarget) {
                final ShareTarget target = (ShareTarget) o;
                String type = "";
                if (allMimeTypes) {
                    type = "*/*";
                }

                Intent sendIntent = FileIntentHelper.createSendIntent(context, files, type);
                // setPackage limits the chooser to the activities of that one package.
                sendIntent.setPackage(target.packageName);

                // For the first default package with a text/plain intent and exactly one file, the
                // intent is rebuilt while the app-wide deathOnFileUriDisabled flag is false. The
                // finally block sets it back to true even if building throws; if the flag was
                // already false, the first intent is kept.
                if ("com.kakao.talk".equals(sendIntent.getPackage())
                        && "text/plain".equals(sendIntent.getType())) {
                    if (files.size() == 1) {
                        if (ImageViewerApp.getInstance().deathOnFileUriDisabled) {
                            try {
                                ImageViewerApp.getInstance().deathOnFileUriDisabled = false;
                                sendIntent = FileIntentHelper.createSendIntent(context, files, type);
                            } finally {
                                ImageViewerApp.getInstance().deathOnFileUriDisabled = true;
                            }
                        }
                    }
                }

                final Intent fsendIntent = sendIntent;
                // Captured as finals for the callback below; the chooser title uses the first
                // file's name and the file count.
                final String name = files.get(0).getName();
                final int count = files.size();
                try {
                    // In a Korean locale that package goes through the separate share dialog,
                    // which calls back with the Context to start the chooser from; every other
                    // case starts it from this dialog's context.
                    if (isKorean && "com.kakao.talk".equals(fsendIntent.getPackage())) {
                        KakaoShareDialog kakaoShareDialog = new KakaoShareDialog();
                        kakaoShareDialog.share(context, files, new TaskWithExtras() {
                            @Override
                            public void run(Object param) {
                                handleShareContext((Context) param);
                            }

                            public void handleShareContext(Context shareCtx) {
                                try {
                                    startSendChooser(shareCtx, fsendIntent, name, count, target.label);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    } else {
                        startSendChooser(context, sendIntent, name, count, target.label);
                    }
                } catch (Exception ex) {
                    ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                    ErrorLogger.log(ex);
                }
            }

            // Dismissing triggers release through the dismiss listener, so later code cannot rely
            // on context or files.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Builds the chooser title from the send-to string and the first file name: with one file
         * "<title> (a.zip)", with three "<title> (a.zip ... )". The toast puts the shortcut's
         * label into the msg_send_to_app format string.
         */
        private void startSendChooser(Context target, Intent sendIntent, String name, int count, String label) {
            String title = target.getString(R.string.popup_menitem_sendto);
            if (count == 1) {
                title = title + " (" + name + ")";
            } else {
                title = title + " (" + name + " ... )";
            }
            target.startActivity(Intent.createChooser(sendIntent, title));
            ToastUtil.showToastWithDuration(target, String.format(target.getString(R.string.msg_send_to_app), label), Toast.LENGTH_LONG);
        }
    }

    class RemoveItemListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Object o = v.getTag();
            if (o != null && o instanceof ShareTarget) {
                ShareTarget item = (ShareTarget) o;

                ViewGroup scrollParent = containerRef.get();
                if (scrollParent != null) {
                    for (int i = 0; i < scrollParent.getChildCount(); i++) {
                        View child = scrollParent.getChildAt(i);
                        if (child == v) {
                            scrollParent.removeView(child);
                            for (int j = 0; j < items.size(); j++) {
                                ShareTarget t = items.get(j);
                                if (t == item) {
                                    t.removed = true;
                                    items.remove(j);
                                    break;
                                }
                            }
                        }
                    }

                    // The row is laid out again and the divider bars are recomputed so the new
                    // last icon hides its bar; the vibration confirms the removal.
                    scrollParent.invalidate();
                    scrollParent.requestLayout();

                    updateRightBarVisibility();
                    DeviceUtil.vibrate2();
                }
            }
            return true;
        }
    }

    /**
     * One shortcut: package, optional activity, display label and icon. removed is set by a long
     * press.
     */
    static class ShareTarget {
        String packageName;
        String label;
        String activityName;
        boolean removed = false;
        /**
         * saveItems never writes the icon. Only label, package and activity are stored, and the
         * icon is loaded again from PackageManager.
         */
        transient BitmapDrawable icon;

        public ShareTarget(BitmapDrawable iconbm, String label, String packageName) {
            this.icon = iconbm;
            this.label = label;
            this.packageName = packageName;
        }

        public ShareTarget(BitmapDrawable iconbm, String label, String packageName, String activityName) {
            this.icon = iconbm;
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o instanceof ShareTarget && StringUtils.isNotEmpty(packageName)) {
                ShareTarget t = (ShareTarget) o;
                if (packageName.equals(t.packageName)) {
                    ret = true;
                } else {
                    ret = super.equals(o);
                }
            } else {
                ret = super.equals(o);
            }

            return ret;
        }

        @Override
        public int hashCode() {
            if (StringUtils.isNotEmpty(packageName)) {
                return packageName.hashCode();
            }
            return super.hashCode();
        }
    }

    /**
     * Loads the shortcut list as a background task and then adds the icon views. cancelled is set
     * both by cancelTask and, once loading completes, in the finally block of onLoadFinished;
     * release reads it as "finished".
     */
    class AppListLoadTask extends CommonTask {
        private boolean cancelled = false;

        public AppListLoadTask() {

        }

        /**
         * Clears items and reloads them from the saved file. If nothing was loaded, it falls back
         * to the installed default packages. The stop checks between steps let release end it
         * early; failures are logged and keep whatever was collected.
         */
        protected Void loadAppItems(Void... params) {
            if (isStopRequested()) {
                return null;
            }

            try {
                items.clear();

                loadItems(context);
                if (isStopRequested()) {
                    return null;
                }

                if (items.size() == 0) {
                    for (int i = 0; i < targetPackages.length; i++) {
                        if (isPackageInstalled(targetPackages[i])) {
                            ShareTarget item = createItemForPackage(targetPackages[i]);
                            if (item != null) {
                                items.add(item);
                            }
                        }
                        if (isStopRequested()) {
                            return null;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * Runs after loading. It adds one view per item in list order and then fixes the divider
         * bars; the finally block marks the task finished even if adding views fails.
         */
        protected void onLoadFinished(Void result) {
            super.onPostExecute(result);
            try {
                if (isStopRequested()) {
                    return;
                }

                int size = items.size();
                if (size > 0 && containerRef != null && containerRef.get() != null) {
                    for (int i = 0; i < items.size(); i++) {
                        ShareTarget t = items.get(i);
                        addItemView(t);
                    }

                    updateRightBarVisibility();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cancelled = true;
            }
        }

        /**
         * These untyped overrides forward to the typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] om) {
            return loadAppItems((Void[]) om);
        }

        @Override
        protected void onPostExecute(Object om) {
            onLoadFinished((Void) om);
        }

        /**
         * Only the first call cancels. The running load sees the stop at its next isStopRequested
         * check.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        private boolean isStopRequested() {
            return cancelled || isCancelled();
        }
    }

    static class FileTypeCheckTask extends CommonTask {
        private WeakReference<SendConfirmDialog> dialogRef;
        private boolean cancelled = false;
        private ArrayList<File> files;

        protected Void scanFileTypes(Void... params) {
            if (isStopRequested()) {
                return null;
            }

            try {
                boolean typeChanged = false;
                if (files != null && files.size() > 0) {
                    // -1 means no previous file yet, so the first file is only recorded, not
                    // compared.
                    int lastType = -1;
                    for (File file : files) {
                        if (isStopRequested()) {
                            return null;
                        }

                        int fileType = FileUtils2.getFileTypeCodeOfFile(file);
                        if (lastType != -1) {
                            if (lastType != fileType) {
                                typeChanged = true;
                                break;
                            }
                        }
                        lastType = fileType;
                    }
                }

                // all files share one type, so the generic "*/*" type is not needed
                if (!typeChanged) {
                    if (dialogRef != null && dialogRef.get() != null) {
                        if (dialogRef.get().allMimeTypes) {
                            dialogRef.get().allMimeTypes = false;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        public FileTypeCheckTask(ArrayList<File> files, SendConfirmDialog owner) {
            this.files = files;
            dialogRef = new WeakReference<SendConfirmDialog>(owner);
        }

        /**
         * Marks the task done and drops its reference to the files; the list itself is cleared by
         * the dialog's release.
         */
        protected void onTaskFinished(Void result) {
            super.onPostExecute(result);
            cancelled = true;
            files = null;
        }

        @Override
        protected Object doInBackground(Object[] om) {
            return scanFileTypes((Void[]) om);
        }

        @Override
        protected void onPostExecute(Object om) {
            onTaskFinished((Void) om);
        }

        /**
         * Only the first call cancels; scanFileTypes notices at its next isStopRequested check,
         * between files.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        private boolean isStopRequested() {
            return cancelled || isCancelled();
        }
    }

    // each line is stored as label/##/packageName/##/activityName
    private void saveItems(final Context context) {
        // Writes one line per item that is not marked removed, in list order. Null fields are
        // replaced by empty strings on the item itself, so all three slots always appear; a
        // package-only item gives a line such as "Label/##/pkg/##/".
        FileOutputStream out = null;
        BufferedWriter bw = null;

        // An empty list writes nothing, so the previously saved file is kept.
        if (items == null || items.size() == 0) {
            return;
        }

        try {
            // MODE_PRIVATE replaces the file contents on each save rather than appending.
            out = context.openFileOutput(listFileName, Context.MODE_PRIVATE);
            bw = new BufferedWriter(new OutputStreamWriter(out));
            for (ShareTarget item : items) {
                if (item.removed) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                if (item.label == null) {
                    item.label = "";
                }

                sb.append(item.label).append("/##/");
                if (item.packageName == null) {
                    item.packageName = "";
                }
                sb.append(item.packageName).append("/##/");

                if (item.activityName == null) {
                    item.activityName = "";
                }
                sb.append(item.activityName);

                bw.write(sb.toString() + "\n");
            }
            bw.flush();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Appends the saved shortcuts to items and then puts the last executed activity in front. A
     * missing file makes openFileInput throw, which is only logged; the last-executed step is
     * skipped too, and the empty list sends the caller to the default packages.
     */
    private void loadItems(final Context context) {
        InputStream in = null;
        BufferedReader br = null;
        try {
            in = context.openFileInput(listFileName);
            br = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = br.readLine()) != null) {
                StringSplitter ss = new StringSplitter(line, "/##/");
                int index = 0;
                String pname = null;
                String aname = null;
                ShareTarget item = null;
                // Slots are label, package and activity. The saved label is read only to advance,
                // since labels are loaded again from PackageManager.
                while (ss.hasNext()) {
                    switch (index++) {
                        case 0: {
                            String label = ss.next();
                            break;
                        }
                        case 1: {
                            pname = ss.next();
                            break;
                        }
                        case 2: {
                            aname = ss.next();
                            break;
                        }
                    }
                }

                // Lines for this fixed package, the same one the R class lives in, are dropped.
                if ("org.dalvero.zippertools".equals(pname)) {
                    continue;
                }

                // A line with both names becomes an activity shortcut, one with only a package
                // becomes a package shortcut, and one without a package is skipped.
                if (StringUtils.isNotEmpty(pname) && StringUtils.isNotEmpty(aname)) {
                    item = createItemForActivity(pname, aname);
                } else if (StringUtils.isNotEmpty(pname)) {
                    item = createItemForPackage(pname);
                }

                // Duplicates by package name are skipped, so the first line for a package wins.
                if (item != null && !items.contains(item)) {
                    items.add(item);
                }
            }

            // put the last executed activity first if it is not in the list yet
            ShareTarget last = getLastExecuted(context);
            if (last != null) {
                if (StringUtils.isNotEmpty(last.packageName) && StringUtils.isNotEmpty(last.activityName)) {
                    boolean foundLast = false;
                    for (ShareTarget item : items) {
                        // A listed item matches the last activity when the stored names end with
                        // the item's names: an item with package a.b and activity a.b.Send matches
                        // a last entry of x.a.b and a.b.Send. Package-only items never match.
                        if (item.activityName != null
                                && last.packageName.endsWith(item.packageName) && last.activityName.endsWith(item.activityName)) {
                            foundLast = true;
                            break;
                        }
                    }

                    if (!foundLast) {
                        ShareTarget item = createItemForActivity(last.packageName, last.activityName);
                        if (item != null) {
                            items.add(0, item);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Reads the preference written by saveLastExecuted and returns a target without an icon. It
     * returns null when the value is empty or lacks a package or class name.
     */
    public static ShareTarget getLastExecuted(final Context context) {
        ShareTarget item = null;
        String value = PreferenceStore.getStringOrNull(context, "last_exe_activity");
        if (StringUtils.isNotEmpty(value)) {
            StringSplitter ss = new StringSplitter(value, "/##/");
            int index = 0;
            String label = null;
            String pname = null;
            String aname = null;
            while (ss.hasNext()) {
                switch (index++) {
                    case 0: {
                        label = ss.next();
                        break;
                    }
                    case 1: {
                        pname = ss.next();
                        break;
                    }
                    case 2: {
                        aname = ss.next();
                        break;
                    }
                }
            }
            if (StringUtils.isNotEmpty(pname) && StringUtils.isNotEmpty(aname)) {
                item = new ShareTarget(null, label, pname, aname);
            }
        }

        return item;
    }

    /**
     * Stores the explicit component of an intent in the same separator format. The leading
     * separator leaves the label slot empty, so package and class sit in the second and third
     * slots that getLastExecuted reads; intents without a component are not recorded.
     */
    public static void saveLastExecuted(Context context, Intent intent) {
        try {
            ComponentName name = intent.getComponent();
            if (name != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("/##/");
                sb.append(name.getPackageName());
                sb.append("/##/");
                sb.append(name.getClassName());

                PreferenceStore.setString(context, "last_exe_activity", sb.toString());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
