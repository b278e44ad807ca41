/*
 * Loads the tools with AccessoryLoader into one list, which the adapter shows and reorders in
 * place as rows are dropped. Tick boxes write each row's selected flag into the same objects. Save
 * turns the current order into a JSON object whose "list" array holds each tool's order key,
 * stores it, and ends with RESULT_OK. Cancel ends without storing anything.
 */
package tools;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.AccessoryLoader;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;

/**
 * Lets the user reorder the start page's tools by dragging and tick the ones its tools menu shows.
 * The order is stored under "pref_accessory_orders", which AccessoryLoader reads.
 */
public class AccessoryEditActivity extends AppCompatActivity implements View.OnClickListener {
    private DragSortListView listView;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Holds the tools in their on-screen order; Save reads that order from here.
     */
    private AccessoryListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessory_edit_activity);

        listView = (DragSortListView) findViewById(R.id.toolLV);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ArrayList<AccessoryItem> accessories = new ArrayList<AccessoryItem>();
        new AccessoryLoader(this).loadAccessories(accessories);
        adapter = new AccessoryListAdapter(accessories);
        listView.setAdapter(adapter);

        // Drags start on touch down, only on a row's handle. Rows cannot be removed by swiping,
        // and the dragged row gets a grey background.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.dragHandleIv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setBackgroundColor(Color.parseColor("#C0C0C0"));
        listView.setFloatViewManager(controller);
        // The controller also needs the list's touch events to notice a press on a handle.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        // The adapter applies each drop to its own list.
        listView.setDropListener(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            try {
                JSONArray orderArray = new JSONArray();
                // Order keys follow the rows as shown: tools A, B, C give
                // {"list":[keyA,keyB,keyC]}.
                for (int i = 0; i < adapter.getCount(); ++i) {
                    orderArray.put(((AccessoryItem) adapter.getItem(i)).getOrderKey());
                }
                JSONObject orderJson = new JSONObject();
                orderJson.put("list", orderArray);
                PreferenceStore.setString(this, "pref_accessory_orders", orderJson.toString());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // The incoming intent is handed back as the result data.
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (v == cancelButton) {
            // No result is set, so the caller gets RESULT_CANCELED, Activity's default.
            finish();
        } else if (v.getId() == R.id.selChk && v.getTag() instanceof Integer) {
            AccessoryItem item = (AccessoryItem) adapter.getItem((Integer) v.getTag());
            if (item != null) {
                item.selected = ((CheckBox) v).isChecked();
            }
        }
    }

    class AccessoryListAdapter extends BaseAdapter implements DragSortListView.DropListener {
        private ArrayList<AccessoryItem> items;
        private LayoutInflater inflater;

        AccessoryListAdapter(ArrayList<AccessoryItem> items) {
            this.items = items;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing; onClick checks for it.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so after a move it belongs to the row's place, not to the
            // tool.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_edit_list_item, parent, false);
            }
            AccessoryItem item = items.get(position);
            ((TextView) convertView.findViewById(R.id.textTv)).setText(item.label);
            ((ImageView) convertView.findViewById(R.id.iconIv)).setImageResource(item.iconResId);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.selChk);
            checkBox.setChecked(item.selected);
            // Rows are recycled, so the position is set again on each bind. After a drop,
            // notifyDataSetChanged rebinds the rows and the tags follow the new order.
            checkBox.setTag(position);
            checkBox.setOnClickListener(AccessoryEditActivity.this);
            return convertView;
        }

        @Override
        public void drop(int from, int to) {
            if (from == to) {
                return;
            }
            // Removes, then inserts: with A, B, C, D, drop(0, 2) gives B, C, A, D.
            AccessoryItem item = items.remove(from);
            items.add(to, item);
            notifyDataSetChanged();
        }
    }
}
