/*
 * Shows a delete confirmation that lists files, where tapping a row flips its mark on the caller's
 * own FileItem object. showDelete stores the title, a weak reference to the list and the callback,
 * then calls show(). show() runs onCreate, which registers a storage receiver, loads the check
 * icons and binds the list. The Delete button passes true; Cancel, a back-cancel and a storage
 * eject or unmount event pass null. The caller then reads the marked flags on its items to learn
 * which ones were chosen.
 */
package fc.dialogs;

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
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.ErrorLogger;

/**
 * The class is its own cancel and click listener, so onCancel and onClick cover the button and
 * back-cancel exits.
 */
public class FCFileDeleteDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Used for resources, the inflater and the receiver, which is registered and unregistered on
     * this context.
     */
    private Context context;

    /**
     * Non-null only while registered. Both release paths null it, so unregisterReceiver runs at
     * most once and never meets an unknown receiver, which would throw.
     */
    private MediaReceiver mediaReceiver;

    private Button deleteBtn;
    private Button cancelBtn;
    private TextView titleView;
    private ListView fileList;

    private BitmapDrawable selectOnIcon;
    private BitmapDrawable selectOffIcon;

    /**
     * A weak reference, so the dialog does not keep the caller's list alive before binding; after
     * binding, FileAdapter holds it strongly.
     */
    private WeakReference<ArrayList<FileItem>> itemsRef;
    /**
     * Receives true on Delete, or null on every other exit. Calls to it are not null-checked, so
     * it must be set before show().
     */
    private TaskWithExtras<Boolean> callback;
    private String title;

    private LayoutInflater inflater;

    private FileAdapter adapter;

    protected FCFileDeleteDialog() {
        super(null);
    }

    public FCFileDeleteDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * Lists the items, each marked or not, for the user to confirm; the callback gets true when
     * the marked ones are to be deleted, null otherwise.
     */
    public static FCFileDeleteDialog showDelete(Context context, String title, ArrayList<FileItem> items, TaskWithExtras<Boolean> callback) {
        FCFileDeleteDialog dialog = new FCFileDeleteDialog(context);
        // Set before show(), which runs onCreate and binds them.
        dialog.title = title;
        dialog.itemsRef = new WeakReference<ArrayList<FileItem>>(items);
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filedelete_dialog);
        // Only the width is forced to fill the screen; the height stays as the layout and theme
        // give it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        mediaReceiver = new MediaReceiver();
        // Registered on the outer context, so it remains until onCancel or onStop takes it off.
        context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

        setOnCancelListener(this);
        loadDrawables();
        bindViews();
    }

    @SuppressWarnings("deprecation")
    private void loadDrawables() {
        selectOnIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void bindViews() {
        // If the list was already collected, the dialog closes at once. dismiss() does not fire
        // onCancel, so the callback is not called.
        if (itemsRef.get() == null) {
            dismiss();
            return;
        }
        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        deleteBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position outside the list, and the guard ignores it.
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null) {
                    // Changes the caller's item directly, then redraws so the row icon matches the
                    // new mark.
                    item.marked = !item.marked;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        titleView.setText(title);
        // The adapter is built once all views are found, and it keeps the list strongly from here
        // on.
        adapter = new FileAdapter(itemsRef.get());
        fileList.setAdapter(adapter);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or other cancel reports null, the same result as the Cancel button.
        callback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        // onStop also runs after dismiss() from a button, so the receiver is released even without
        // a cancel.
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (deleteBtn == v) {
            // The callback runs before dismiss(), while the dialog is still showing.
            callback.run(true);
            dismiss();
        } else if (cancelBtn == v) {
            callback.run(null);
            dismiss();
        }
    }

    /**
     * Keeps a row's icon and label in the view tag so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Positions are indices into the caller's list, and item ids are the positions themselves.
     */
    class FileAdapter extends BaseAdapter {

        private ArrayList<FileItem> items;

        public FileAdapter(ArrayList<FileItem> items) {
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ViewGroup view = null;
            // With no view to recycle, a row is inflated from the same item layout as the copy
            // dialog and tagged with a new holder; otherwise the existing holder is reused.
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.checkIv);
                holder.label = (TextView) view.findViewById(R.id.nameTv);
                view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null) {
                String name = item.name;
                // A directory with sortKey above 0 gets the number appended. For example, "music"
                // with sortKey 12 shows as "music ( 12 )".
                if (item.file.isDirectory()) {
                    if (item.sortKey > 0) {
                        name += " ( " + String.valueOf(item.sortKey) + " )";
                    }
                }
                holder.label.setText(name);
                holder.icon.setVisibility(View.VISIBLE);
                // Both branches set the icon so a recycled row drops the previous item's mark.
                if (item.marked) {
                    holder.icon.setImageDrawable(selectOnIcon);
                } else {
                    holder.icon.setImageDrawable(selectOffIcon);
                }
            }

            return view;
        }

    }

    /**
     * Closes the dialog and reports null when storage is ejected, removed, unmounted or shared.
     */
    private class MediaReceiver extends BroadcastReceiver {
        /**
         * create a filter for SDCard state changed event
         *
         * @return {@link IntentFilter} for states
         */
        public IntentFilter createIntentFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file URI, and without a data scheme the filter would not match
            // them.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.log("FCFileDeleteDialog", "Received MEDIA event: " + intent);
            if (FCFileDeleteDialog.this.isShowing()) {
                // This passes when the context is null, or when it is not a finishing Activity.
                // dismiss() is inside a try because it can throw once the window is gone.
                if (FCFileDeleteDialog.this.context == null || (FCFileDeleteDialog.this.context instanceof Activity && ((Activity) FCFileDeleteDialog.this.context).isFinishing()) == false) {
                    callback.run(null);
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }
        }
    }

}
