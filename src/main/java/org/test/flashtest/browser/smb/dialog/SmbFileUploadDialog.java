/*
 * Shows a confirmation dialog before uploading local files to an SMB destination. It lists
 * FileItem entries with toggleable marked flags, shows the destination path, and offers skip,
 * overwrite and rename radios for name conflicts. showUploadDialog sets title, copy type,
 * destination, a weak reference to the list and the callback, then calls show(); onCreate builds
 * the views and registers a storage-media receiver. The conflict radio starts from
 * AppSettings.getInstance().uiTheme, and confirming writes the choice back, persists it through
 * PreferenceStore, and passes true to the callback. Cancel, a cancel, or a media event passes
 * null, and onCancel or onStop unregisters the receiver.
 */
package org.test.flashtest.browser.smb.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class SmbFileUploadDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = "SmbFileUploadDialog";

    private Context context;
    private String title;
    /**
     * Only 1 and 2 change the confirm button's text; other values keep the layout's label.
     */
    private int copyType;
    /**
     * Weak so the dialog does not keep the caller's list alive; the adapter holds the same list
     * strongly once built.
     */
    private WeakReference<ArrayList<FileItem>> files;
    private String destPath;
    /**
     * Set in onCreate and cleared on the first unregister, so later cleanup calls skip
     * unregisterReceiver, which Android rejects when repeated.
     */
    private UploadMediaReceiver receiver;
    private TaskWithExtras<Boolean> callback;
    private LayoutInflater inflater;

    // Views
    private RadioGroup copyTypeGroup;
    private RadioButton skipRadio;
    private RadioButton overwriteRadio;
    private RadioButton renameRadio;
    private Button copyButton;
    private Button cancelButton;
    private TextView titleView;
    private ListView fileListView;
    private TextView pathView;
    private UploadFileAdapter adapter;

    // Drawable
    private BitmapDrawable selectOnDrawable;
    private BitmapDrawable selectOffDrawable;

    public SmbFileUploadDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since the window stops accepting features once content is
        // added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_dialog);

        // 380 dp is converted to pixels and truncated by the int cast, fixing the dialog height
        // regardless of list length.
        int height = (int) DisplayUtil.dipToPixels(context, 380.0F);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = height;
        getWindow().setAttributes(lp);

        receiver = new UploadMediaReceiver();
        // Registered on the outer context; onCancel and onStop unregister from that same context.
        context.registerReceiver(receiver, receiver.buildMediaFilter());

        setOnCancelListener(this);

        initResources();
        initViews();
    }

    private void initResources() {
        selectOnDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void initViews() {
        // If the caller's list was collected, the dialog closes at once without views and without
        // running the callback.
        if (files.get() == null) {
            dismiss();
            return;
        }
        copyButton = (Button) findViewById(R.id.copyBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        pathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);
        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null) {
                    // Flips marked on the caller's own FileItem, so the caller sees the choice;
                    // the redraw updates the icon.
                    item.marked = !item.marked;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        copyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 1 = copy, 2 = move
        if (copyType == 1) {
            // The label tracks copyType; confirming reports true either way.
            copyButton.setText(R.string.copy);
        } else if (copyType == 2) {
            copyButton.setText(R.string.move);
        }

        // 0 = skip, 1 = overwrite, 2 = rename
        switch (AppSettings.getInstance().uiTheme) {
        // Restores the last mode saved by onClick. A value outside 0..2 leaves no radio checked by
        // this code.
        case 0:
            copyTypeGroup.check(R.id.skipRadio);
            break;
        case 1:
            copyTypeGroup.check(R.id.overwriteRadio);
            break;
        case 2:
            copyTypeGroup.check(R.id.renameRadio);
            break;
        default:
            break;
        }
        titleView.setText(title);
        pathView.setText(destPath);
        // Selecting the TextView is what lets a marquee-ellipsized long path scroll.
        pathView.setSelected(true);

        adapter = new UploadFileAdapter(files.get());
        fileListView.setAdapter(adapter);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached only by a real cancel such as the back key; the buttons dismiss instead, so the
        // callback runs once per close.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onStop() {
        // onStop runs on every dismiss and covers the button and media-event closes; it skips
        // unregistering if onCancel already did.
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyButton == v) {
            // Maps the checked radio to 0, 1 or 2 on the shared AppSettings. With no radio checked
            // (id -1), the earlier value is kept.
            switch (copyTypeGroup.getCheckedRadioButtonId()) {
            case R.id.overwriteRadio:
                AppSettings.getInstance().uiTheme = 1;
                break;
            case R.id.renameRadio:
                AppSettings.getInstance().uiTheme = 2;
                break;
            case R.id.skipRadio:
                AppSettings.getInstance().uiTheme = 0;
                break;
            default:
                break;
            }
            // Persisted every time, so the preference matches the in-memory value before the
            // callback starts the upload.
            PreferenceStore.setInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);
            callback.run(true);
            dismiss();
        } else if (cancelButton == v) {
            callback.run(null);
            dismiss();
        }
    }

    public static SmbFileUploadDialog showUploadDialog(final Context context, String title, int copyType, String destPath,
            final ArrayList<FileItem> files, TaskWithExtras<Boolean> callback) {
        SmbFileUploadDialog dialog = new SmbFileUploadDialog(context);
        // Requested before show(), while the window still accepts features.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        // All fields must be set before show(), since onCreate reads title, copyType, files and
        // destPath, and the handlers read callback.
        dialog.title = title;
        dialog.copyType = copyType;
        dialog.files = new WeakReference<ArrayList<FileItem>>(files);
        dialog.destPath = destPath;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    private class UploadMediaReceiver extends BroadcastReceiver {
        public IntentFilter buildMediaFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file: URI, and without a data scheme this filter would not
            // match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.debug(TAG, "Received MEDIA event: " + intent);

            // Acts only while the dialog is showing and its host is not a finishing Activity; a
            // null or non-Activity context also passes.
            if (SmbFileUploadDialog.this.isShowing() && (SmbFileUploadDialog.this.context == null
                    || !(SmbFileUploadDialog.this.context instanceof Activity)
                    || !((Activity) SmbFileUploadDialog.this.context).isFinishing())) {
                callback.run(null);
                try {
                    // dismiss may throw if the window is gone; the exception is logged instead of
                    // escaping onReceive.
                    SmbFileUploadDialog.this.dismiss();
                } catch (Exception e) {
                    ErrorLogger.error(e);
                }
            }
        }
    }

    /**********************************************************************************************************************************
     * 
     * Adapter
     * 
     **********************************************************************************************************************************/

    class UploadFileAdapter extends BaseAdapter {
        private ArrayList<FileItem> items;

        public UploadFileAdapter(ArrayList<FileItem> files) {
            this.items = files;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside 0..size-1 yield null, and both callers skip null items.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UploadViewHolder holder;
            ViewGroup view;
            // Recycles rows: it inflates and tags a holder only for a null convertView, otherwise
            // it reads the holder back from the tag.
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new UploadViewHolder();
                holder.checkIcon = (ImageView) view.findViewById(R.id.checkIv);
                holder.nameText = (TextView) view.findViewById(R.id.nameTv);
                view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
                holder = (UploadViewHolder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null) {
                String txt = item.name;
                // A directory with a positive sortKey shows that number in parentheses; for
                // example, name docs with sortKey 12 renders as docs ( 12 ). Files, and
                // directories with zero or negative keys, show the bare name. item.file must be
                // non-null here.
                if (item.file.isDirectory() && item.sortKey > 0) {
                    txt += " ( " + String.valueOf(item.sortKey) + " )";
                }
                holder.nameText.setText(txt);
                holder.checkIcon.setVisibility(View.VISIBLE);
                // Both branches set a drawable, so a recycled row drops the previous item's state.
                if (item.marked) {
                    holder.checkIcon.setImageDrawable(selectOnDrawable);
                } else {
                    holder.checkIcon.setImageDrawable(selectOffDrawable);
                }
            }
            return view;
        }
    }

    class UploadViewHolder {
        public ImageView checkIcon;
        public TextView nameText;
    }

}
