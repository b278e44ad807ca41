/*
 * Asks the user to confirm copying or moving a list of FileItems to a destination path. The user
 * can toggle each item's marked flag and pick a conflict option (skip, overwrite or rename), which
 * is read from AppSettings.uiTheme and saved back to it and to the preference store. showCopy
 * stores the inputs and calls show(). onCreate then sizes the window, registers a media-event
 * receiver, loads the check icons and the inflater, binds the views and builds FileListAdapter
 * over the list. The copy button saves the option and runs the callback with true; cancel, a
 * back-cancel and media events run it with null. The list is reached through a WeakReference, and
 * if it is gone when bindViews runs, the dialog dismisses itself without binding views.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class FCFileCopyDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private final String logTag = "FCFileCopyDialog";
	
	private Context context;
	private String title;
	private String destPath;
	private Button copyButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView pathView;
	private RadioGroup copyTypeGroup;
	private RadioButton skipOption, overwriteOption, renameOption;
	private ListView fileList;

	private MediaReceiver mediaReceiver;
	private TaskWithExtras<Boolean> callback;
	/** items to copy or move */
	private WeakReference<ArrayList<FileItem>> itemsRef;
	private FileListAdapter adapter;
	private LayoutInflater inflater;
	/** copy-mode: 1 = copy-mode, 2 = move-mode */
	private int copyMode;
	private BitmapDrawable checkedIcon;
	private BitmapDrawable uncheckedIcon;


	public FCFileCopyDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//custom title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_filecopy_dialog);
		
        //set the dialog display metrics
        float dialogHeight = DisplayUtil.dpToPx(context, 380.0F);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = (int) dialogHeight;
        getWindow().setAttributes(params);
        
        // Registered here and released by whichever of onCancel or onStop runs first.
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		setOnCancelListener(this);
        // Icons and the inflater must be ready before bindViews, because the adapter built there
        // uses them to draw rows.
        loadResources();
        bindViews();
	}
	
	private void loadResources() {
		checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private void bindViews() {
		// If the weakly held list is gone, the dialog closes at once and the view fields stay
		// null.
		if(itemsRef.get()==null)
		{
			dismiss();
		}
		else
		{
			copyButton = (Button)findViewById(R.id.copyBtn);
			cancelButton = (Button)findViewById(R.id.cancelBtn);
			titleView = (TextView)findViewById(R.id.titleTv);
			pathView = (TextView)findViewById(R.id.destPathTv);
			copyTypeGroup = (RadioGroup)findViewById(R.id.copyTypeRadiogrp);
			skipOption = (RadioButton)findViewById(R.id.skipRadio);
			overwriteOption = (RadioButton)findViewById(R.id.overwriteRadio);
			renameOption = (RadioButton)findViewById(R.id.renameRadio);
			fileList = (ListView)findViewById(R.id.fileList);
			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Flips marked on the FileItem object itself, which is the same object the
					// caller's list holds. notifyDataSetChanged then redraws the check icons.
					FileItem item = (FileItem) adapter.getItem(position);
					if(item!=null) {
						item.marked = !item.marked;
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			copyButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			
			// copyMode 1 labels the button copy and 2 labels it move. Any other value keeps the
			// label from the layout.
			if(copyMode==1) {
				copyButton.setText(R.string.copy);
			} else if(copyMode==2) {
				copyButton.setText(R.string.move);
			}
			//set the copy option from Settings
			switch(AppSettings.getInstance().uiTheme) {
				case 0:
					copyTypeGroup.check(R.id.skipRadio);
					break;
				case 1:
					copyTypeGroup.check(R.id.overwriteRadio);
					break;
				case 2:
					copyTypeGroup.check(R.id.renameRadio);
					break;
			}
			titleView.setText(title);
			pathView.setText(destPath);
			pathView.setSelected(true);
			
			// The adapter holds the list strongly from here on.
			adapter = new FileListAdapter(itemsRef.get());
			fileList.setAdapter(adapter);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel reports null and releases the receiver, with the field nulled so onStop does
		// not unregister it again.
		callback.run(null);
		if(mediaReceiver!=null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mediaReceiver!=null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Listens for eject, removal, unmount and share broadcasts on file: URIs. While the dialog is
	 * visible and its Activity is not finishing, any of these cancels the dialog.
	 */
	private class MediaReceiver extends BroadcastReceiver {
		public IntentFilter createMediaFilter() {
			IntentFilter f = new IntentFilter();
			f.addAction(Intent.ACTION_MEDIA_EJECT);
			f.addAction(Intent.ACTION_MEDIA_REMOVED);
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_SHARED);
			f.addDataScheme(ContentResolver.SCHEME_FILE);
			return f;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug(logTag, "Received MEDIA event: " + intent);
			//check if this dialog is showing and it's parent is not destroying
			boolean showDialog = true;
			// The check is skipped when the dialog is hidden or its Activity is finishing. The
			// try/catch logs any exception from dismiss().
			if(!isShowing()) {
				showDialog = false;
			} else if(FCFileCopyDialog.this.context!=null && FCFileCopyDialog.this.context instanceof Activity) {
				Activity activity = (Activity) FCFileCopyDialog.this.context;
				if(activity.isFinishing()) {
					showDialog = false;
				}
			}
			
			if(showDialog) {
				callback.run(null);
				try {
					dismiss();				
				} catch(Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(copyButton==v) {
			// Maps the checked radio button back to 0, 1 or 2 and saves it under
			// "sel_file_browser_copytype_key", so the next dialog preselects it. If no button
			// matches, the previous value is saved unchanged.
			int selectId=copyTypeGroup.getCheckedRadioButtonId();
			switch (selectId) {
				case R.id.skipRadio:
					AppSettings.getInstance().uiTheme = 0;
					break;
				case R.id.overwriteRadio:
					AppSettings.getInstance().uiTheme = 1;
					break;
				case R.id.renameRadio:
					AppSettings.getInstance().uiTheme = 2;
					break;
			}
			PreferenceStore.setInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);
			// The option is saved before the callback runs, so the callback sees the new value in
			// AppSettings.
			callback.run(true);
			dismiss();
		} else if(cancelButton==v) {
			callback.run(null);
			dismiss();
		}
	}

	/**
	 * open file copy dialog
	 * @param context
	 * @param title
	 * @param copyMode
	 * @param destPath
	 * @param cutList
	 * @param callback
	 * @return {@link FCFileCopyDialog}
	 */
	public static FCFileCopyDialog showCopy(Context context, String title, int copyMode, String destPath, ArrayList<FileItem> cutList, TaskWithExtras<Boolean> callback) {
		// Every input must be set before show(), which runs onCreate. The list is wrapped weakly,
		// so until the adapter is built the dialog does not keep it alive.
		FCFileCopyDialog dialog = new FCFileCopyDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		dialog.title = title;
		dialog.copyMode = copyMode;
		dialog.itemsRef = new WeakReference<ArrayList<FileItem>>(cutList);
		dialog.destPath = destPath;
		dialog.callback = callback;
		dialog.show();
		return dialog;
	}
	
	class FileListAdapter extends BaseAdapter
	{
		private ArrayList<FileItem> items;
		
		public FileListAdapter(ArrayList<FileItem> items)
		{
			this.items=items;
		}
		
		@Override
		public int getCount()
		{
			// items must be non-null here. bindViews builds the adapter only after checking that
			// the reference still holds a list.
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return (position>=0 && position<items.size())? items.get(position):null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			ItemViewHolder holder;
			// New rows are inflated and their subviews cached in the row's tag. Recycled rows
			// reuse the cached holder.
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
				holder=new ItemViewHolder();
				holder.icon = (ImageView)view.findViewById(R.id.checkIv);
				holder.nameView = (TextView)view.findViewById(R.id.nameTv);
				view.setTag(holder);
            } else {
                view = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }
			
			FileItem item = (FileItem) getItem(position);
			if(item!=null){
				String nameStr = item.name;
				// Directories with a positive sortKey get it appended; for example, "Photos" with
				// sortKey 12 shows as "Photos ( 12 )". Files and zero values show the name alone.
				if(item.file.isDirectory() && item.sortKey>0) {
					nameStr += " ( "+String.valueOf(item.sortKey)+" )";
				}
				holder.nameView.setText(nameStr);
               	holder.icon.setVisibility(View.VISIBLE);
				// The icon is set from marked on every call, because a recycled row still carries
				// the previous item's icon.
				if(item.marked){
					holder.icon.setImageDrawable(checkedIcon);
            	}
         		else {
         			holder.icon.setImageDrawable(uncheckedIcon);
         		}
			}
			
			return view;
		}
		
	}
	
	/**
	 * Cached in each row's tag, so getView skips findViewById on recycled rows.
	 */
	class ItemViewHolder
	{
		ImageView icon;
		TextView nameView;
	}
}
