/*
 * Lets the user choose and reorder which accessory items become launcher dynamic shortcuts. On
 * create, ShortcutLoadTask loads the items in the background using the saved order preference,
 * then builds a ShortcutListAdapter that serves as both the list's data and its drag-drop
 * listener. Checking a row moves it to the top, unchecking it may move it lower, and no more than
 * maxShortcuts rows can be checked at once. Save writes every row's order key to the
 * "pref_shortcut_orders" preference as JSON, then replaces the published shortcuts with the
 * checked rows through ShortcutHelper.
 */
package org.test.flashtest.appshortcut;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.AccessoryLoader;
import org.test.flashtest.PermissionBaseActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

import tools.AccessoryItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class DynamicShortcutEditActivity extends PermissionBaseActivity implements View.OnClickListener {
    /**
     * Limit on checked rows, enforced when a checkbox is clicked; a fourth check is undone with a
     * toast.
     */
    private final int maxShortcuts = 3;
    private DragSortListView listView;
    private Button saveButton;
    private Button cancelButton;
    private ShortcutListAdapter adapter;
    private ProgressBar progressBar;
    private ShortcutLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_shortcut_activity);

        // ShortcutManager needs API 25. Below that the activity closes before any view or the load
        // task is set up, so those fields stay null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            //nothing to do.
            finish();
            return;
        }

        listView = (DragSortListView) findViewById(R.id.toolLV);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button)findViewById(R.id.cancelBtn);

        progressBar = (ProgressBar) findViewById(R.id.loadingPB);
        LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.dynamic_shortcut_edit_list_header, null);
        // The header is added before the list gets an adapter in onLoaded, which older ListView
        // versions require.
        listView.addHeaderView(headerView);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        loadTask = new ShortcutLoadTask();
        // The list stays empty behind the progress bar until the load reaches onLoaded, which
        // creates the adapter.
        loadTask.startTask(new Void[]{null});

        if (!hasWriteStoragePermission())
            requestRequiredPermissions();
    }

    @Override
    @Deprecated
    public int getContainerId() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadTask is still null when onCreate returned early on an old API level.
        if (loadTask != null)
            loadTask.cancelLoading();
    }

    @Override
    public void onClick(View v) {
        if (saveButton == v) {
            // adapter is null until loading finishes; saving before then stores and publishes
            // nothing, but the activity still finishes with RESULT_OK.
            if (adapter != null && adapter.getCount() > 0) {
                // save the order of shortcuts
                try {
                    List<AccessoryItem> activeList = new ArrayList<AccessoryItem>();
                    JSONObject orderIdJson = new JSONObject();
                    JSONArray orderArray = new JSONArray();
                    // Every row's order key is stored in its current list order, checked or not,
                    // so the full order survives for the next load.
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        AccessoryItem item = (AccessoryItem) adapter.getItem(i);
                        orderArray.put(item.getOrderKey());
                        // Inserting at index 0 reverses the checked rows, e.g. checked rows A, B,
                        // C in that order give the list [C, B, A].
                        if (item.selected)
                            activeList.add(0, item);
                    }
                    orderIdJson.put("list", orderArray);
                    // Stored shape is {"list":[key, key, ...]}; the load task only treats the
                    // preference as missing when this string is empty.
                    PreferenceStore.setString(this, "pref_shortcut_orders", orderIdJson.toString());

                    // Clearing first means unchecked items disappear, so saving replaces the
                    // published set rather than adding to it.
                    ShortcutHelper.clearShortcuts(this);
                    ShortcutHelper.publishShortcuts(this, activeList);
                } catch (Exception e) {
                    // Any failure, in JSON building or in the shortcut manager, is only logged;
                    // the activity still finishes.
                    ErrorLogger.log(e);
                }
            }

            setResult(RESULT_OK, getIntent());
            finish();
        } else if (cancelButton == v) {
            finish();
        }
    }

    /**
     * Drags start only from the row's drag handle image; removal is off and sorting is on, and the
     * dragged row floats on a grey background.
     */
    private DragSortController createDragController(DragSortListView listView) {
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.dragHandleIv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);
        controller.setRemoveMode(1);
        controller.setBackgroundColor(Color.parseColor("#C0C0C0"));
        return controller;
    }

    /**
     * Backs the list, reorders its own item list on drag drops and on checkbox clicks, and
     * refreshes the view after each move.
     */
    private class ShortcutListAdapter extends BaseAdapter implements View.OnClickListener, DragSortListView.DropListener {
        private ArrayList<AccessoryItem> items = new ArrayList<AccessoryItem>();
        private LayoutInflater inflater;

        public ShortcutListAdapter(ArrayList<AccessoryItem> items) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the list is copied; the AccessoryItem objects are shared with the load task, so
            // selection flags set here are the ones saved.
            this.items.addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShortcutViewHolder holder;
            // Views are recycled through a holder kept in the view's tag, so the lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_edit_list_item, parent, false);
                holder = new ShortcutViewHolder();
                holder.dragHandle = (ImageView) convertView.findViewById(R.id.dragHandleIv);
                holder.label = (TextView) convertView.findViewById(R.id.textTv);
                holder.icon = (ImageView)convertView.findViewById(R.id.iconIv);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.selChk);

                convertView.setTag(holder);
            } else {
                holder = (ShortcutViewHolder)convertView.getTag();
            }
            AccessoryItem item = (AccessoryItem)getItem(position);
            if (item != null) {
                holder.label.setText(item.label);
                holder.icon.setImageResource(item.iconResId);
                holder.checkBox.setChecked(item.selected);
                holder.checkBox.setOnClickListener(this);
                // The checkbox tag holds the row's current position; every reorder calls
                // notifyDataSetChanged, which rebinds rows and refreshes these tags.
                holder.checkBox.setTag(position);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing, and callers check for null.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids follow rows rather than items once they are
            // reordered.
            return position;
        }

        @Override
        public void drop(int from, int to) {
            // Example: items [A, B, C, D] with drop(0, 2) remove A to give [B, C, D], then insert
            // it at 2 to give [B, C, A, D]. Dragging does not keep checked rows grouped at the
            // top.
            if (getCount() <= 1 || from == to)
                return; //no need to drop

            AccessoryItem item = (AccessoryItem)getItem(from);
            items.remove(from);
            items.add(to, item);
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.selChk) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int pos = (Integer)tag;
                    AccessoryItem item = (AccessoryItem)getItem(pos);
                    if (item != null) {
                        CheckBox chk = (CheckBox)v;
                        // By the time the click listener runs, the checkbox already shows the new
                        // state, while item.selected still holds the old one until the end of this
                        // method.
                        boolean checked = chk.isChecked();
                        if (!checked) {
                            // need to move (sort)
                            int sort = -1;
                            for (int i = 0; i < items.size(); i++) {
                                if (!items.get(i).selected) {
                                    sort = i;
                                    break;
                                }
                            }
                            // Nothing moves when every row is checked (sort stays -1), when the
                            // first unchecked row is at index 0, or when it lies above the clicked
                            // row.
                            if (sort > 0) {
                                if (sort > pos) {
                                    items.remove(item);
                                    items.add(sort, item);
                                    notifyDataSetChanged();
                                }
                            }

                        } else {
                            // The clicked item is not yet marked selected, so numOfSel + 1 is the
                            // count after this check, e.g. three already checked gives 4 > 3 and
                            // the check is refused.
                            int numOfSel = 0;
                            for (AccessoryItem itm : items) {
                                if (itm.selected)
                                    numOfSel++;
                            }
                            if (numOfSel + 1 > maxShortcuts) {
                                // Returning here skips the assignment below, so the item stays
                                // unselected.
                                item.selected = false;
                                chk.setChecked(false);
                                notifyDataSetChanged();
                                ToastUtil.showToastResWithDuration(DynamicShortcutEditActivity.this, R.string.app_shortcut_select_max_item, Toast.LENGTH_SHORT);
                                return;
                            }

                            // A newly checked row moves to the top, e.g. checking C in [A, B, C]
                            // gives [C, A, B].
                            if (pos > 0) {
                                //need to sort
                                items.remove(item);
                                items.add(0, item);
                                notifyDataSetChanged();
                            }
                        }
                        // The same item object is updated after any move, so the flag stays with
                        // it wherever it now sits.
                        item.selected = checked;
                    }
                }
            }
        }
    }

    /**
     * Loads the items off the main thread and then installs the adapter and drag controller. The
     * finished flag, together with isCancelled, stops both steps from touching the views after
     * cancelLoading or destruction.
     */
    class ShortcutLoadTask extends CommonTask {

        private ArrayList<AccessoryItem> shortcuts = new ArrayList<AccessoryItem>();
        private boolean finished = false;

        @Override
        protected Object doInBackground(Object... params) {
            // The work always returns null; the casts only adapt the untyped CommonTask
            // signatures.
            return loadShortcuts((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinished())
                progressBar.setVisibility(View.VISIBLE);
        }

        protected Void loadShortcuts(Void... args) {
            if (!isFinished()) {
                AccessoryLoader loader = new AccessoryLoader(DynamicShortcutEditActivity.this);
                // Fills shortcuts, the same list the adapter later copies, using the saved order
                // preference.
                loader.loadAccessoriesFromPref(shortcuts, "pref_shortcut_orders");

                String orders = PreferenceStore.getString2(DynamicShortcutEditActivity.this, "pref_shortcut_orders", "");
                // With no saved order yet, every item starts unchecked, whatever flags the loader
                // set.
                if (TextUtils.isEmpty(orders)) {
                    //disable all selection
                    for (AccessoryItem itm : shortcuts) {
                        itm.selected = false;
                    }
                }
            }
            return null;
        }

        protected void onLoaded(Void result) {
            // Calls the parent's onPostExecute directly, because this class's own onPostExecute
            // calls onLoaded and would loop.
            super.onPostExecute(result);
            // A cancelled or finished load leaves the views untouched.
            if (isFinished()) {
                finished = true;
                return;
            }
            progressBar.setVisibility(View.GONE);
            finished = true;

            // Once adapter is set, the save button starts storing and publishing.
            adapter = new ShortcutListAdapter(shortcuts);
            listView.setAdapter(adapter);

            DragSortController controller = createDragController(listView);
            // One controller acts as both the float view manager and the touch listener, and the
            // adapter receives the drops, so dragged rows reorder its data.
            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            listView.setDragEnabled(true);
            listView.setDropListener(adapter);
        }

        public void cancelLoading() {
            if (!finished) {
                finished = true;
                // cancel(false) does not interrupt running work; loadShortcuts checks isFinished
                // only when it starts.
                this.cancel(false);
            }
        }

        private boolean isFinished() {
            return finished || isCancelled();
        }
    }

    private class ShortcutViewHolder {
        ImageView dragHandle;
        TextView label;
        ImageView icon;
        CheckBox checkBox;
    }
}
