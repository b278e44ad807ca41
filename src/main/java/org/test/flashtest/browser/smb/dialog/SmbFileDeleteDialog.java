/*
 * Shows a confirmation dialog that lists SMB items to delete and lets the user toggle each item's
 * selected flag before confirming. The static showDeleteDialog fills in the title, a weak
 * reference to the caller's list and the callback, then calls show(). show() runs onCreate, which
 * builds the views and registers a storage-media receiver. The adapter draws the caller's own
 * SmbFileItem objects, so toggles made here are on those objects when the callback fires. The
 * callback gets true on Delete and null on Cancel, a cancel, or a media event; the receiver is
 * unregistered by onCancel or onStop, whichever runs first.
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
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.ErrorLogger;

public class SmbFileDeleteDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = "SmbFileDeleteDialog";

    private Context context;
    private String title;
    /**
     * Held weakly so the dialog does not keep the caller's list alive. Once initViews builds the
     * adapter, the adapter holds the same list strongly.
     */
    private WeakReference<ArrayList<SmbFileItem>> files;
    /**
     * Non-null only from registration in onCreate until the first unregister. Nulling it stops a
     * second unregisterReceiver call, which Android rejects with IllegalArgumentException.
     */
    private DeleteMediaReceiver receiver;
    private TaskWithExtras<Boolean> callback;
    private LayoutInflater inflater;

    // Views
    private Button deleteButton;
    private Button cancelButton;
    private TextView titleView;
    private ListView fileListView;
    private DeleteFileAdapter adapter;

    // Drawable
    private BitmapDrawable selectOnDrawable;
    private BitmapDrawable selectOffDrawable;

    public SmbFileDeleteDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, because the window stops accepting
        // features once it has content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filedelete_dialog);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the width is stretched to the screen; the height follows the layout.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        receiver = new DeleteMediaReceiver();
        // Registered on the outer context, so it must be unregistered on that same context, as
        // onCancel and onStop both do.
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
        // A null here means the caller's list was already collected. The dialog closes without
        // building views and without running the callback.
        if (files.get() == null) {
            dismiss();
            return;
        }
        deleteButton = (Button) findViewById(R.id.deleteBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        fileListView = (ListView) findViewById(R.id.fileList);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SmbFileItem item = (SmbFileItem) adapter.getItem(position);
                if (item != null) {
                    // Flips the flag on the caller's own object; notifyDataSetChanged redraws the
                    // rows so the check icon matches.
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        titleView.setText(title);

        adapter = new DeleteFileAdapter(files.get());
        fileListView.setAdapter(adapter);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel and Delete close with dismiss, not cancel, so this runs only for real cancels
        // such as the back key. The callback therefore fires once per close.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onStop() {
        // Dialog.onStop runs on every dismiss, so this is the cleanup path for Delete, Cancel and
        // media-event closes. The null check skips it when onCancel already unregistered.
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (deleteButton == v) {
            callback.run(true);
            dismiss();
        } else if (cancelButton == v) {
            callback.run(null);
            dismiss();
        }
    }

    public static SmbFileDeleteDialog showDeleteDialog(final Context context, String title, final ArrayList<SmbFileItem> files,
            TaskWithExtras<Boolean> callback) {
        SmbFileDeleteDialog dialog = new SmbFileDeleteDialog(context);
        // Requested before show(), while the window still accepts features.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        // These assignments must precede show(): show() runs onCreate, where initViews reads files
        // and title, and the later handlers read callback.
        dialog.title = title;
        dialog.files = new WeakReference<ArrayList<SmbFileItem>>(files);
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    private class DeleteMediaReceiver extends BroadcastReceiver {
        public IntentFilter buildMediaFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file: URI for the mount point. A filter with no data scheme
            // would not match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.debug(TAG, "Received MEDIA event: " + intent);

            // Acts only while the dialog is showing and its host is not a finishing Activity; a
            // null or non-Activity context also passes. For example, if media is ejected while the
            // owning Activity is closing, both the callback and dismiss are skipped.
            if (SmbFileDeleteDialog.this.isShowing() && (SmbFileDeleteDialog.this.context == null
                    || !(SmbFileDeleteDialog.this.context instanceof Activity)
                    || !((Activity) SmbFileDeleteDialog.this.context).isFinishing())) {
                callback.run(null);
                // dismiss can throw if the window is already gone; the exception is logged so it
                // does not escape onReceive.
                try {
                    SmbFileDeleteDialog.this.dismiss();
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

    class DeleteFileAdapter extends BaseAdapter {
        private ArrayList<SmbFileItem> items;

        public DeleteFileAdapter(ArrayList<SmbFileItem> files) {
            this.items = files;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null rather than throwing for positions outside 0..size-1; both callers
            // check for null.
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
            DeleteViewHolder holder;
            ViewGroup view;
            // Rows are recycled. A row is inflated, and its child views cached in a holder tag,
            // only when convertView is null; reused rows just fetch the holder back.
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new DeleteViewHolder();
                holder.checkIcon = (ImageView) view.findViewById(R.id.checkIv);
                holder.nameText = (TextView) view.findViewById(R.id.nameTv);
                view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
                holder = (DeleteViewHolder) convertView.getTag();
            }

            SmbFileItem item = (SmbFileItem) getItem(position);
            if (item != null) {
                String txt = item.path;
                // Workgroup items get a folder suffix. For example, path docs shows as docs (*
                // followed by the folder string and a closing parenthesis.
                if (item.isWorkgroup) {
                    txt += " (*" + context.getString(R.string.folder) + ")";
                }
                holder.nameText.setText(txt);
                holder.checkIcon.setVisibility(View.VISIBLE);
                // Both branches set a drawable, so a recycled row never keeps the previous item's
                // check state.
                if (item.selected) {
                    holder.checkIcon.setImageDrawable(selectOnDrawable);
                } else {
                    holder.checkIcon.setImageDrawable(selectOffDrawable);
                }
            }
            return view;
        }
    }

    class DeleteViewHolder {
        public ImageView checkIcon;
        public TextView nameText;
    }

}
