/*
 * Shows a list of menu items in a rounded dialog and reports the choice through a callback:
 * tapping an item dismisses the dialog and passes that item's code, while cancelling passes null.
 * Items, title, icon and title visibility can be set before the dialog is created. They are held
 * in fields until onCreate builds the views and sets ready, after which the setters update the
 * views directly. A private adapter binds each item to a row and handles clicks. On HONEYCOMB_MR1
 * and later, a down arrow fades in while rows remain below the visible area.
 */
package org.test.flashtest.browser.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.ErrorLogger;

public class ContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
	private Context context;
	private TaskWithExtras<Integer> callback;

	private List<? extends DialogItem> items;
	private Drawable icon;
	private RelativeLayout titleBar;
	private ImageView logoView;
	private TextView titleView;
	private ListView menuList;
	private MenuItemAdapter adapter;

	private LayoutInflater inflater;
	/**
	 * Becomes true only at the end of onCreate; until then the view fields are null, so the
	 * setters just store their values.
	 */
	private boolean ready = false;
	private boolean titleVisible = true;
	private ImageView downArrow;
	private String title = "";

	private long lastClickTime = 0;
	/**
	 * Tag and position are kept for the caller; the dialog's own logic never reads them, and reset
	 * clears both.
	 */
	private Object tag;
	private int position;

	public ContextMenuDialog(Context context, List<? extends DialogItem> items, TaskWithExtras<Integer> callback) {
		super(context);
		this.context = context;
		this.items = items;
		this.callback = callback;
		setOnCancelListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.context_menu_dialog);

		menuList = (ListView) findViewById(R.id.listview);
		titleBar = (RelativeLayout) findViewById(R.id.titlebar);
		logoView = (ImageView) findViewById(R.id.logo);
		titleView = (TextView) findViewById(R.id.titleTv);
		downArrow = (ImageView) findViewById(R.id.downArrowIv);

		adapter = new MenuItemAdapter();
		// Items given before creation are handed over here and the field is cleared at the end of
		// onCreate; later setItems calls go straight to the adapter.
		adapter.setItems(items);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(adapter);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Show the down arrow while more items are below the visible area
			menuList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					int last = listView.getLastVisiblePosition();
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						// Example: with 10 items and last visible position 6, 6 < 9 so the arrow
						// fades in; once row 9 is visible it fades out, and an empty list always
						// hides it.
						if (adapter.getCount() > 0 && last < adapter.getCount() - 1) {
							fadeArrow(downArrow, true);
						} else {
							fadeArrow(downArrow, false);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			// Runs once after half a second so the list has laid out its rows; before layout the
			// last visible position does not reflect what actually fits on screen.
			menuList.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						int last = menuList.getLastVisiblePosition();
						if (adapter.getCount() > 0 && last < adapter.getCount() - 1) {
							fadeArrow(downArrow, true);
						} else {
							fadeArrow(downArrow, false);
						}
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}
			}, 500);
		}
		setOnCancelListener(this);

		// The arrow starts hidden. Below HONEYCOMB_MR1 the int overload of ImageView hides it, and
		// since no fade is ever scheduled there, it stays hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			downArrow.setAlpha(0.0f);
		} else {
			downArrow.setAlpha(0);
		}

		if (this.titleVisible) {
			titleBar.setVisibility(View.VISIBLE);
			// A null icon leaves the layout's own logo in place.
			if (icon != null) {
				logoView.setImageDrawable(icon);
			}
		} else {
			titleBar.setVisibility(View.GONE);
		}
		titleView.setText(title);
		titleView.setSelected(true);

		// getView inflates rows with this inflater; rows are built in a later layout pass, so it
		// is set in time.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ready = true;
		items = null;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		// Before creation the icon is only stored for onCreate; afterwards a null icon leaves the
		// current image unchanged.
		if (ready) {
			if (icon != null) {
				logoView.setImageDrawable(icon);
			}
		}
	}

	public void setTitleText(String title) {
		this.title = title;
		if (ready) {
			titleView.setText(title);
		}
	}

	public void setItems(List<? extends DialogItem> items) {
		// Before creation the list is buffered in the dialog's field for onCreate; afterwards the
		// adapter takes it and refreshes the rows.
		if (ready) {
			adapter.setItems(items);
		} else {
			this.items = items;
		}
	}

	public void scrollToTop() {
		if (ready) {
			menuList.setSelection(0);
		}
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return this.tag;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return this.position;
	}

	public void setTitleVisible(boolean show) {
		if (ready) {
			if (show) {
				titleBar.setVisibility(View.VISIBLE);
			} else {
				titleBar.setVisibility(View.GONE);
			}
		}
		// Stored in every case so that onCreate applies it when this is called before creation.
		titleVisible = show;
	}

	/**
	 * Needs the adapter, which onCreate creates. Clears the rows, the callback's extras, tag, icon
	 * field and position. The title, title visibility and any logo already shown stay as they are.
	 */
	public void reset() {
		adapter.setItems(null);
		callback.removeExtras();
		tag = null;
		icon = null;
		position = 0;
	}

	/**
	 * Acts as both adapter and click listener: it owns the current item list, binds each item to a
	 * context_menu_item row, and turns a row click into a callback with the item's code.
	 */
	private class MenuItemAdapter extends BaseAdapter implements OnItemClickListener {
		private List<? extends DialogItem> items;
		private ImageView iconView;
		private TextView labelView;
		private ImageView rightIconView;
		// When set, the next getCount() triggers one more data-set refresh
		private AtomicBoolean dirty = new AtomicBoolean(false);

		/**
		 * Null is allowed and shows an empty list; the refresh here is followed by one more on the
		 * next getCount through the dirty flag.
		 */
		public void setItems(List<? extends DialogItem> items) {
			this.items = items;
			notifyDataSetChanged();
			setDirty(true);
		}

		@Override
		public int getCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return items != null ? items.size() : 0;
		}

		/**
		 * Returns null for positions outside the list; the bounds check goes through getCount, so
		 * it may also fire the pending refresh.
		 */
		public DialogItem getMenuItem(int position) {
			return position >= 0 && position < getCount() ? items.get(position) : null;
		}

		@Override
		public Object getItem(int position) {
			return getMenuItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout baseView;
			if (convertView == null) {
				baseView = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
			} else {
				baseView = (RelativeLayout) convertView;
			}

			// These fields are rebound on every call and refer only to the row being built.
			iconView = (ImageView) baseView.findViewById(R.id.icon);
			labelView = (TextView) baseView.findViewById(R.id.label);
			rightIconView = (ImageView) baseView.findViewById(R.id.right_icon);

			DialogItem item = getMenuItem(position);
			// Both icon slots are reset on each bind, so a recycled row never keeps the previous
			// item's images.
			if (item != null) {
				if (item.icon != null) {
					iconView.setImageDrawable(item.icon);
				} else {
					iconView.setImageDrawable(null);
				}
				if (item.selectedIcon != null) {
					rightIconView.setVisibility(View.VISIBLE);
					rightIconView.setImageDrawable(item.selectedIcon);
				} else {
					rightIconView.setVisibility(View.GONE);
				}
				labelView.setText(item.label);
			}

			return baseView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignore clicks that follow the previous one within a second
			long thisTime = System.currentTimeMillis();
			// Example: lastClickTime starts at 0, so the first click passes. After a click at 5000
			// ms, one at 5800 is dropped (800 < 1000) without moving lastClickTime, so one at 6001
			// passes.
			if (thisTime - lastClickTime < 1000) {
				return;
			}
			lastClickTime = thisTime;

			DialogItem item = getMenuItem(position);
			if (item != null) {
				// The menu is closed before the chosen action runs.
				dismiss();
				callback.run(item.code);
			}
		}

		public void setDirty(boolean dirty) {
			this.dirty.set(dirty);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		callback.run(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void fadeArrow(final View view, boolean show) {
		if (show) {
			view.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					view.setAlpha(1.0f);
				}
			});
		} else {
			view.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setAlpha(0.0f);
				}
			});
		}
	}
}
