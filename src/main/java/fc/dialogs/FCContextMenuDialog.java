/*
 * Lists DialogItem labels in a rounded-corner dialog and reports the chosen item's code through a
 * TaskWithExtras<Integer> callback, or null on cancel. The setters for items, header text and
 * title-bar visibility can run before or after onCreate. Before it, they only store values that
 * onCreate applies. Once the ready flag is set, they write straight to the live views. MenuAdapter
 * supplies the rows and also handles clicks, accepting at most one per second and dismissing
 * before it calls back. clearState empties the adapter, the callback extras, the tag and the logo.
 */
package fc.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

/**
 * context menu dialog.
 */
public class FCContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
	private Context context;

	private TaskWithExtras<Integer> callback;
	private List<? extends DialogItem> items;
	/** check whether the dialog is already initialized and ready for use */
	private boolean ready = false;
	private ListView listView;
	private RelativeLayout titleBar;
	private ImageView logo;
	private TextView titleView;
	private LayoutInflater inflater;
	private MenuAdapter menuAdapter;
	private Object tag;
	private Drawable logoDrawable; //logo for titlebar
	private int pendingIndex;
	private boolean titleVisible = true;
	private String headerText = "";
	/**
	 * Time in ms of the last accepted item click. Because it starts at 0, the first click always
	 * passes the one-second check.
	 */
	private long lastClickTime = 0;
	
	public FCContextMenuDialog(Context context, List<? extends DialogItem> items, TaskWithExtras<Integer> callback) {
		super(context);
		this.context = context;
		this.items = items;
		this.callback = callback;
		setOnCancelListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//custom title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_context_menu_dialog);
		
        //set the dialog display metrics
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        
        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logo = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);
        //create the adapter
        menuAdapter = new MenuAdapter();
        // Loads the items passed to the constructor, or to setItems before creation.
        menuAdapter.setItems(items);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(menuAdapter);
        setOnCancelListener(this);
        
        // Applies the flag stored by setTitleVisible. The logo is set only when the bar is shown
        // and logoDrawable is non-null.
        if(titleVisible) {
        	titleBar.setVisibility(View.VISIBLE);
        	if(logoDrawable!=null) {
        		logo.setImageDrawable(logoDrawable);
        	}
        } else {
        	titleBar.setVisibility(View.GONE);
        }
        titleView.setText(headerText);
        titleView.setSelected(true);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // From here on the setters write through to the views. The items field is dropped because
        // the adapter now holds the list.
        ready = true;
        //release the resources
        items = null;
	}
	
	/**
	 * set header text
	 * @param headerText
	 */
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
		// Before onCreate only the field changes; onCreate later copies it into titleView.
		if(ready) {
			titleView.setText(headerText);
		}
	}
	
	/**
	 * set dialog items. this can be invoked before dialog creation.
	 * @param items
	 */
	public void setItems(List<? extends DialogItem> items) {
		// Before creation the list waits in the field for onCreate. Afterwards it goes straight to
		// the adapter, which refreshes the list.
		if(ready) {
			menuAdapter.setItems(items);
		} else {
			this.items = items;
		}
	}

	/**
	 * scroll list view to top
	 */
	public void scrollToTop() {
		// Does nothing before creation, because listView is not yet bound.
		if(ready) {
			listView.setSelection(0);
		}
	}

	/**
	 * set tag.
	 * @param tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * get tag
	 * @return object
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * set the visibility of dialog title bar.
	 * @param isShow
	 */
	public void setTitleVisible(boolean isShow) {
		if(ready) {
			if(isShow) {
				titleBar.setVisibility(View.VISIBLE);
			} else {
				titleBar.setVisibility(View.GONE);
			}
		}
		// The flag is stored in both cases, so a later onCreate honours it.
		this.titleVisible = isShow;
	}
	
	/**
	 * clear the menu state
	 */
	public void clearState() {
		//clear adapter items
		menuAdapter.setItems(null);
		//clear callback extras
		callback.removeExtras();
		//clear tag and other temporary variables
		tag = null;
		logoDrawable = null;
		pendingIndex = 0;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel passes null, while a picked item passes its integer code.
		callback.run(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * list adapter for displaying dialog items
	 */
	private class MenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private List<? extends DialogItem> items;
		private TextView messageView;

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		public void setItems(List<? extends DialogItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as 0 rows.
			return items==null?0:items.size();
		}
		
		public DialogItem getItemAt(int position) {
			// Out-of-range positions give null instead of throwing; for example, position 5 with 5
			// items returns null.
			return ((position>=0 && position<items.size())?items.get(position):null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			// Reuses a recycled row when the ListView offers one; only new rows are inflated.
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.fc_context_menu_item, parent, false);
            } else {
                view = (ViewGroup) convertView;
            }
			
			messageView = (TextView)view.findViewById(R.id.messageTv);
			DialogItem item = getItemAt(position);
			if(item!=null){
				messageView.setText(item.label);
			}
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//handling the clicks too fast ( interval click )
			long currClickTime = System.currentTimeMillis();
			// Clicks within 1000 ms of the last accepted click are dropped. For example, with
			// lastClickTime at 10000, a click at 10600 is ignored, and one at 11000 passes and
			// becomes the new reference. Ignored clicks do not move the reference.
			if((currClickTime - lastClickTime)<1000) {
				return;
			}
			lastClickTime = currClickTime;
				
			
			//dialog item call back
			DialogItem item = getItemAt(position);
			// The dialog is dismissed before the callback runs, and the callback gets item.code,
			// not the list position. A null item leaves the dialog open.
			if(item!=null) {
				//dismiss the dialog
				FCContextMenuDialog.this.dismiss();
				//call back
				callback.run(item.code);
			}
		}
	}
	

}
