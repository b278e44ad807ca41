/*
 * Builds and shows an alert dialog that lists DetailItem rows for a file, with an optional
 * thumbnail. It can start a DetailsLoadTask to append more rows and an Md5Task to fill the md5
 * row. Both tasks call back on the UI thread into addItems and setMd5. The caller's item list is
 * used directly as the adapter's data, and the md5 and location rows are found by the indexes the
 * caller passes in. Closing the dialog in any way nulls dialog and cancels the tasks through
 * release, so late results are ignored.
 */
package org.test.flashtest.browser.dialog.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.common.util.text.clipboard.ClipboardHelper;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.browser.dialog.details.DetailItem.ItemType;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class FileDetailsDialog
{
	/**
	 * Kept weak so that list listeners and button handlers do not hold the context alive.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * True only for a non-empty path. It enables the change button on the location row.
	 */
	private boolean hasPath;
	private DetailAdapter adapter;
	private Md5Task hashTask;
	private DetailsLoadTask loadTask;
	private ViewGroup thumbnailLayout;
	private ImageView thumbnailView;
	private LayoutInflater inflater;
	private ListView detailList;
	private ArrayList<DetailItem> items;
	private File file;
	private FileItem source;
	/**
	 * Row positions in items. Out-of-range values make setLocation and setMd5 do nothing.
	 */
	private int locationIndex;
	private int md5Index;
	private String path;
	public AlertDialog dialog;
	
	public FileDetailsDialog()
	{
		
	}
	
	/**
	 * compute md5 asynchronously if caller set computeMd5 true 
	 */
  public void show(Context context, String title, ArrayList<DetailItem> items, File fileSrc, Drawable dlgIcon, Bitmap thumnail, 
  		String path, int locationIndex, int md5Index, boolean computeMd5)
  {
  	showWithSource(context, title, items, fileSrc, dlgIcon, thumnail, path, locationIndex, md5Index, computeMd5, false, null);
  }

  /**
   * compute md5 asynchronously if caller set computeMd5 true 
   * @param computeDetails asynchronously compute details if caller set this true
   * @param itemSource - required source file item if caller set computeDetails true
   */
	public void showWithSource(Context context, String title, ArrayList<DetailItem> items, File fileSrc, Drawable dlgIcon, Bitmap thumnail, 
  		String path, int locationIndex, int md5Index, boolean computeMd5, boolean computeDetails, FileItem itemSource)
  {
  	this.contextRef = new WeakReference<Context>(context);
  	// The list is stored by reference, so addItems and release change the caller's list.
  	this.items = items;
  	this.file = fileSrc;
  	this.path = path;
  	this.locationIndex = locationIndex;
  	this.md5Index = md5Index;
  	this.source = itemSource;
  	
  	if(TextUtils.isEmpty(path) == false)
  		hasPath = true;
  	else
  		hasPath = false;

  	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout, null, false);
  	detailList = (ListView)contentView.findViewById(R.id.detailList);
  	thumbnailLayout = (ViewGroup)contentView.findViewById(R.id.thumbnailLayout);
  	thumbnailView = (ImageView)contentView.findViewById(R.id.thumbnailView);

  	// With no thumbnail the whole thumbnail area is hidden rather than left empty.
  	if(thumnail == null)
  	{
  		thumbnailLayout.setVisibility(View.GONE);
  	}
  	else
  	{
  		thumbnailLayout.setVisibility(View.VISIBLE);
  		thumbnailView.setImageBitmap(thumnail);
  	}

  	adapter = new DetailAdapter();
  	detailList.setAdapter(adapter);
  	// A long press copies that row's value to the clipboard. For Label and Button rows the value
  	// is the empty string set by their constructors.
  	detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position >= 0 && position < items.size())
				{
					String value = items.get(position).value;
		      if(contextRef != null && contextRef.get() != null)
		      {
		      	ClipboardHelper.copyText(value, contextRef.get());
		      }
				}
				return true;
			}});
  	detailList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position < 0 || position >= items.size())
					return;
				
				String title = items.get(position).key;
				if(contextRef != null
						&& contextRef.get() != null
						&& contextRef.get().getString(R.string.location).equals(title))
				{
					if(position >= 0 && position < items.size())
					{
						String locStr = items.get(position).value;
						if(StringUtils.isNotEmpty(locStr))
						{
						}
					}
				}
			}});
  	
  	RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
  	builder.setTitle(title);
  	builder.setView(contentView);
  	// OK, cancel and dismiss all clear dialog and call release. A cancel is normally followed by a
  	// dismiss, so release can run twice; a second run only sets the stop flags again and clears an
  	// already empty list.
  	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				FileDetailsDialog.this.dialog = null;
				release();
			}});
  	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
				FileDetailsDialog.this.dialog = null;
				release();
			}});
  	builder.setIcon(dlgIcon);
  	
  	dialog = builder.create();
  	dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				FileDetailsDialog.this.dialog = null;
				release();
			}});
  	// The dialog is shown before the tasks start, so setMd5 and setLocation see a non-null dialog
  	// when results arrive.
  	dialog.show();
  	
		if(computeDetails && itemSource != null)
		{
			loadTask = new DetailsLoadTask(context, FileDetailsDialog.this, itemSource);
	  	// Given top priority so the extra rows appear quickly while the dialog is open.
	  	loadTask.setPriority(Thread.MAX_PRIORITY);
			loadTask.start();
		}
  	
		if(computeMd5)
		{
			// This is given fileSrc, not itemSource, so md5 can be computed without a FileItem.
			hashTask = new Md5Task(context, FileDetailsDialog.this, fileSrc);
			hashTask.start();
		}
  }
  
  /**
   * Hides the list and empties items so no stale rows are drawn. Cancelling makes both tasks drop
   * their results.
   */
  private void release()
  {
  	detailList.setVisibility(View.INVISIBLE);
  	if(hashTask != null)
  	{
  		hashTask.cancel();
  	}
  	if(loadTask != null)
  	{
  		loadTask.cancel();
  	}
  	if(items != null)
  		items.clear();
  }

  /**
   * Reads the outer items list on every call, so calling notifyDataSetChanged after a change is
   * enough to redraw.
   */
  private class DetailAdapter extends BaseAdapter implements View.OnClickListener
  {
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if(position >= 0 && position < items.size())
				return items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// The view type is the row kind's code, so ListView only passes in a recycled
			// convertView that was built for the same kind.
			if(position >= 0 && position < items.size())
				return items.get(position).type.getCode();
			else
				return ItemType.Content.getCode();
		}
		
		@Override
		public int getViewTypeCount()
		{
			return ItemType.count();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			// An unknown code yields null and no view is built.
			ItemType type = ItemType.fromCode(getItemViewType(position));
			
			if(type == null)
				return null;
			
			switch(type)
			{
				case Content:
					v = buildContentView(position, convertView, parent);
					break;

				case Label:
					v = buildLabelView(position, convertView, parent);
					break;

				case Button:
					v = buildButtonView(position, convertView, parent);
					break;
			}
			return v;
		}

		private View buildContentView(int position, View convertView, ViewGroup parant)
		{
			ContentHolder holder = null;
			ViewGroup layout = null;
			// A new row inflates its layout and stores a holder in the tag. A recycled row reuses
			// that holder instead of calling findViewById again.
			if(convertView == null)
			{
				layout = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_content_item, parant, false);
				holder = new ContentHolder(layout);
				layout.setTag(holder);
			}
			else
			{
				layout = (ViewGroup)convertView;
				holder = (ContentHolder)layout.getTag();
			}

			String key = "";
			String value = "";
			if(position >= 0 && position < items.size())
			{
				key = items.get(position).key;
				value = items.get(position).value;
			}
			holder.key.setText(key);
			holder.value.setText(value);
			
			// The change button appears only on the location row, and only when a path was
			// supplied. For example, with path "/sdcard" and locationIndex 2, only row 2 shows it.
			if(hasPath == true && position == locationIndex)
			{
				holder.changeButton.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.changeButton.setVisibility(View.GONE);
			}
			// Every change button shares the adapter as its listener. onClick tells them apart by
			// view id.
			holder.changeButton.setOnClickListener(this);
			
			return layout;
		}
		
		private View buildLabelView(int position, View convertView, ViewGroup parant)
		{
			LabelHolder holder = null;
			ViewGroup layout = null;
			if(convertView == null)
			{
				layout = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_label_item, parant, false);
				holder = new LabelHolder(layout);
				layout.setTag(holder);
			}
			else
			{
				layout = (ViewGroup)convertView;
				holder = (LabelHolder)layout.getTag();
			}
			
			String text = "";
			if(position >= 0 && position < items.size())
				text = items.get(position).text;
			
			holder.label.setText(text);
			return layout;
		}
		
		private View buildButtonView(int position, View convertView, ViewGroup parant)
		{
			ButtonHolder holder = null;
			ViewGroup layout = null;
			if(convertView == null)
			{
				layout = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_button_item, parant, false);
				holder = new ButtonHolder(layout);
				layout.setTag(holder);
			}
			else
			{
				layout = (ViewGroup)convertView;
				holder = (ButtonHolder)layout.getTag();
			}
			
			if(position >= 0 && position < items.size())
			{
				final DetailItem item = items.get(position);
				holder.button.setText(item.text);
				if(item.action != null)
				{
					holder.button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							item.action.run();
						}});
				}
			}
			return layout;
		}

    @Override
    public void onClick(View v)
    {
    	// Opens the permission dialog for the file. A non-empty path it returns becomes the new
    	// path and is written into the location row.
    	if(v.getId() == R.id.changeBtn)
    	{
    		if(contextRef != null && contextRef.get() != null)
    		{
    			FilePermissionDialog.show(contextRef.get(), file.getName(), file, FileDetailsDialog.this.path, 
    					new TaskWithExtras<String>(){
								@Override
								public void run(final String path)
								{
									applyPath(path);
								}
    					  			
    					public void applyPath(String path)
    					{
    						if(path != null && path.length() > 0)
    						{
    							FileDetailsDialog.this.path = path;
    							setLocation(FileDetailsDialog.this.path);
    						}
    					}
    			});
    		}
    	}
    }
  }
  
  /**
   * View holders cache the row's child views. Each is stored in the row's tag when the row is
   * first inflated.
   */
  class ContentHolder
  {
  	TextView key;
  	TextView value;
  	Button changeButton;
  	
  	ContentHolder(View layout)
  	{
  		key = (TextView)layout.findViewById(R.id.keyTv);
    	value = (TextView)layout.findViewById(R.id.valueTv);
    	changeButton = (Button)layout.findViewById(R.id.changeBtn);
  	}
  }
  
  class LabelHolder
  {
  	TextView label;
  	
  	LabelHolder(View layout)
  	{
  		label = (TextView)layout.findViewById(R.id.labelTv);
  	}
  }
  
  class ButtonHolder
  {
  	Button button;
  	ButtonHolder(View layout)
  	{
  		button = (Button)layout.findViewById(R.id.button);
  		// From Lollipop on, the button gets 5dp margins and a rounded background. This assumes its
  		// parent is a LinearLayout.
  		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
  		{
  			int px = (int)DisplayUtil.dpToPx(5.0f);
  			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)button.getLayoutParams();
    		lp.setMargins(px, px, px, px);
    		button.setLayoutParams(lp);
    		button.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
  		}
  	}
  }
  
  /** shows the md5 computed in the background in its row */
  public void setMd5(String md5)
  {
  	// After dismissal dialog is null, so a hash that arrives late is ignored.
  	if(dialog != null)
  	{
	  	if(md5Index >= 0 && md5Index < items.size())
	  	{
	  		items.get(md5Index).value = md5;
	  		adapter.notifyDataSetChanged();
	  	}
  	}
  }
  
  /**
   * Appends the rows after the existing ones. Errors while adding are logged and do not propagate.
   */
  public void addItems(ArrayList<DetailItem> items2Add)
  {
  	if(items2Add != null)
  	{
  		try
  		{
  			items.addAll(items2Add);
  			adapter.notifyDataSetChanged();
  		}
  		catch(Exception e)
  		{
  			ErrorLogger.log(e);
  		}
  	}
  }
  
  /**
   * Replaces the value in the location row, but only while the dialog is showing and the index is
   * valid.
   */
  public void setLocation(String location)
  {
  	if(dialog != null)
  	{
	  	if(locationIndex >= 0 && locationIndex < items.size())
	  	{
	  		items.get(locationIndex).value = location;
	  		adapter.notifyDataSetChanged();
	  	}
  	}
  }
  
}
