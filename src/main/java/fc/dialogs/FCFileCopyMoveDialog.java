/*
 * Shows a dialog that lists the files about to be copied or moved, lets the user toggle a mark on
 * each row and pick skip, overwrite or rename for name clashes, then reports the chosen action
 * through a callback. The static create method fills title, destination, a weak reference to the
 * caller's list and the callback before calling show(). show() runs onCreate, which sizes the
 * window, registers a storage receiver, loads the check icons and binds those fields into views.
 * Copy or Move saves the clash choice to AppSettings and PreferenceStore, then passes 1 or 2 to
 * the callback. Cancel, a back-cancel and a storage eject or unmount event pass null instead.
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

/**
 * The class is its own cancel and click listener, so onCancel and onClick handle the button and
 * back-cancel exits.
 */
public class FCFileCopyMoveDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String tag = "FCFileCopyMoveDialog";
    /**
     * Used for resources, the inflater and the receiver, which is registered and unregistered on
     * this same context.
     */
    private Context context;

    /**
     * Non-null only while registered. onCancel and onStop both check it and then null it, so
     * unregisterReceiver runs at most once; unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    private MediaReceiver mediaReceiver;

    private Button copyBtn;
    private Button moveBtn;
    private Button cancelBtn;
    private TextView titleView;
    private TextView destPathView;
    private RadioGroup copyTypeGroup;
    private RadioButton skipRadio;
    private RadioButton overwriteRadio;
    private RadioButton renameRadio;
    private ListView fileList;

    private BitmapDrawable selectOnIcon;
    private BitmapDrawable selectOffIcon;

    /**
     * A weak reference, so the dialog does not hold the caller's list alive before binding; once
     * bound, FileAdapter keeps a strong reference. The items are the caller's own objects, so mark
     * toggles made here are seen by the caller.
     */
    private WeakReference<ArrayList<FileItem>> itemsRef;
    /**
     * Receives 1 for copy, 2 for move, or null for a cancel or media event. It must be set before
     * show(), because several paths call it without a null check.
     */
    private TaskWithExtras<Integer> callback;
    private String title;
    private String destPath;

    private LayoutInflater inflater;

    private FileAdapter adapter;

    public FCFileCopyMoveDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filecopy_move_dialog);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The height is capped at the smaller of screen height minus the 20 dp value and the 380
        // dp value. For example, if the screen is 1000 px and dpToPx gives 40 and 760, the result
        // is min(960, 760) = 760.
        float viewHeight = Math.min((int) (screenHeight - DisplayUtil.dpToPx(context, 20.0f)), DisplayUtil.dpToPx(context, 380.0f));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) viewHeight;
        getWindow().setAttributes(layoutParams);
        mediaReceiver = new MediaReceiver();
        // Registered on the outer context rather than the dialog, so it stays registered until
        // onCancel or onStop removes it.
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
        // Precondition: itemsRef must already be set, as create does. If the list has been
        // collected, the dialog closes right away; dismiss() does not fire onCancel, so no
        // callback runs.
        if (itemsRef.get() == null) {
            dismiss();
            return;
        }
        copyBtn = (Button) findViewById(R.id.copyBtn);
        moveBtn = (Button) findViewById(R.id.moveBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);
        fileList = (ListView) findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position outside the list, and the guard skips it.
                FileItem item = (FileItem) adapter.getItem(position);
                if (item != null) {
                    // Flips the mark on the caller's FileItem in place, then redraws so the row
                    // icon switches between the on and off drawables.
                    item.marked = !item.marked;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        copyBtn.setOnClickListener(this);
        moveBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // 0 = skip, 1 = overwrite, 2 = rename
        switch (AppSettings.getInstance().uiTheme) {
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
        destPathView.setText(destPath);
        destPathView.setSelected(true);
        // The adapter is built last, after every view is found, and from here on it holds the list
        // strongly.
        adapter = new FileAdapter(itemsRef.get());
        fileList.setAdapter(adapter);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on a back press or other cancel, so the caller gets null just as with the Cancel
        // button.
        callback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        // onStop also runs after dismiss() from the buttons, so the receiver is released even when
        // onCancel never ran.
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyBtn == v || moveBtn == v) {
            // The checked button is mapped to 0, 1 or 2 and stored before the callback runs, so
            // the callback can read AppSettings.getInstance().uiTheme for this operation.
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

            // Also written to PreferenceStore under this key so it can be read back later.
            PreferenceStore.setInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);

            // Example: Move with Rename checked stores 2 and passes 2 to the callback; Copy with
            // Skip checked stores 0 and passes 1.
            int type = 0;
            if (v == copyBtn) {
                type = 1;
            } else if (v == moveBtn) {
                type = 2;
            }
            // The callback runs before dismiss(), so it executes while the dialog is still
            // showing.
            callback.run(type);
            dismiss();
        } else if (cancelBtn == v) {
            callback.run(null);
            dismiss();
        }
    }

    /**
     * Fields are assigned before show(), because show() triggers onCreate, which reads title,
     * destPath and itemsRef. requestFeature must come before any content is set on the window.
     */
    public static FCFileCopyMoveDialog create(Context context, String title, String destPath, ArrayList<FileItem> items, TaskWithExtras<Integer> callback) {
        FCFileCopyMoveDialog dialog = new FCFileCopyMoveDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.title = title;
        dialog.itemsRef = new WeakReference<ArrayList<FileItem>>(items);
        dialog.destPath = destPath;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    /**
     * Holds the row's icon and label in the view tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Reads the list and its FileItem objects directly. Positions are list indices, and item ids
     * are the positions themselves.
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
            // A null convertView means there is no row to recycle, so one is inflated and tagged.
            // Otherwise the holder stored on the recycled view is reused.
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
                // A directory with a positive sortKey shows that number in parentheses. For
                // example, name docs with sortKey 3 shows as "docs ( 3 )"; files, and a sortKey of
                // 0 or less, show the bare name.
                if (item.file.isDirectory()) {
                    if (item.sortKey > 0) {
                        name += " ( " + String.valueOf(item.sortKey) + " )";
                    }
                }
                holder.label.setText(name);
                // Both branches set a drawable because a recycled row still shows its previous
                // item's icon.
                holder.icon.setVisibility(View.VISIBLE);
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
     * Closes the dialog with a null callback when storage is ejected, removed, unmounted or
     * shared.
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
            // Media intents carry a file URI, and a filter with no data scheme does not match
            // intents that have data, so this line is needed for any match.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.log(tag, "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing.
            if (FCFileCopyMoveDialog.this.isShowing()) {
                // This passes when the context is null, or when it is not a finishing Activity, so
                // a non-Activity context also passes. dismiss() is wrapped because it can throw
                // once the window is gone.
                if (FCFileCopyMoveDialog.this.context == null || (FCFileCopyMoveDialog.this.context instanceof Activity && ((Activity) FCFileCopyMoveDialog.this.context).isFinishing()) == false) {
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
